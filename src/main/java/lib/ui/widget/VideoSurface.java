/*
 * Plays one video onto this TextureView through a MediaPlayer that openVideo creates only once
 * both a Uri (setVideoUri) and a drawing Surface (onSurfaceTextureAvailable) exist, whichever
 * arrives last. Until onPrepared sets the prepared flag, seekOnPrepare and playWhenReady hold the
 * requested position and play state, and onPrepared applies them. Losing the surface saves the
 * position and releases the player, so the next surface reopens the same Uri there, paused.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import lib.log.Logger;

/**
 * Plays one video Uri through a MediaPlayer onto a TextureView, keeping the video's aspect ratio.
 * The PlaybackControl gets this view as its MediaPlayerControl; TextureView.getBitmap(Bitmap)
 * reads the frame shown.
 */
public class VideoSurface extends TextureView
        implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {

    private MediaPlayer player;
    private Surface surface;
    private PlaybackControl controller;
    private Uri uri;
    /**
     * Start position in ms for the next prepare; while unprepared it also serves as the reported
     * current position.
     */
    private int seekOnPrepare;
    /**
     * True only between onPrepared and the next releasePlayer; each player call that needs a
     * prepared player checks it first.
     */
    private boolean prepared;
    private boolean playWhenReady;
    private int videoWidth, videoHeight;
    private final AspectRatio aspectRatio = new AspectRatio();
    private int bufferPercent;

    public VideoSurface(Context context) {
        super(context);
        // Without this listener the surface would never arrive and openVideo would never create a
        // player.
        setSurfaceTextureListener(this);
    }

    public void setMediaController(PlaybackControl controller) {
        this.controller = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            // A controller attached before preparation starts disabled; onPrepared enables it.
            controller.setControlsEnabled(prepared);
        }
    }

    /**
     * Opens the video; it starts at positionMs once prepared. Playback waits for start().
     */
    public void setVideoUri(Uri uri, int positionMs) {
        this.uri = uri;
        seekOnPrepare = positionMs;
        playWhenReady = false;
        videoWidth = videoHeight = 0;
        // Opens at once if the surface already exists; otherwise onSurfaceTextureAvailable opens
        // it later.
        openVideo();
        requestLayout();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    // The player is opened once both the Uri and the surface are there.
    private void openVideo() {
        // Dropping any earlier player first resets prepared, so each open starts from a clean
        // state.
        releasePlayer();
        if (uri == null || surface == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                requestLayout();
                // A position of 0 needs no seek, as playback starts at the beginning anyway.
                if (seekOnPrepare > 0) {
                    mp.seekTo(seekOnPrepare);
                }
                // A start() made before preparation finished only set this flag, so playback
                // begins here.
                if (playWhenReady) {
                    mp.start();
                }
                if (controller != null) {
                    controller.setControlsEnabled(true);
                    controller.show();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercent = percent;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Cleared so a later reopen of the same Uri does not start playing by itself.
                playWhenReady = false;
                if (controller != null) {
                    controller.hide();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error(VideoSurface.class, "onError: what=" + what + " extra=" + extra);
                releasePlayer();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            player.setSurface(surface);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once and onPrepared above runs when the player is ready; a
            // failure before that releases the player and leaves the view empty.
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error(VideoSurface.class, "openVideo: " + e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // These resets run even with no player, so the view always ends unprepared with controls
        // off.
        prepared = false;
        bufferPercent = 0;
        if (controller != null) {
            controller.setControlsEnabled(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The frame keeps the video's aspect ratio inside the space given.
        aspectRatio.setAspectRatio(videoWidth, videoHeight);
        AspectRatio.Size size = aspectRatio.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size.width, size.height);
    }

    // SurfaceTextureListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        openVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The position is kept, so the video reopens where it was when the surface comes back.
        if (prepared) {
            // For example, at 42000 ms the position is stored, and the reopened player seeks back
            // to 42000 ms and waits for start().
            seekOnPrepare = player.getCurrentPosition();
            playWhenReady = false;
        }
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself; the Surface wrapping
        // it is released just above.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    // MediaPlayerControl

    @Override
    public void start() {
        playWhenReady = true;
        if (prepared) {
            player.start();
        }
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation the pending start position is reported, so a controller shows where
        // playback will begin.
        return prepared ? player.getCurrentPosition() : seekOnPrepare;
    }

    @Override
    public void seekTo(int pos) {
        if (prepared) {
            player.seekTo(pos);
        } else {
            seekOnPrepare = pos;
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // A player exists from openVideo on, before it is prepared, so this checks for the player
        // itself rather than the prepared flag.
        return player != null ? player.getAudioSessionId() : 0;
    }
}
