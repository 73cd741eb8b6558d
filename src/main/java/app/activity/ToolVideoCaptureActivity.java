/*
 * An Android screen that plays a video chosen through the system picker or passed in by the
 * launching intent, and lets the user grab the current frame as a bitmap. The frame can then be
 * cropped in an EditorPanel popup and handed to SaveDialogBuilder for export. The activity acts as
 * the VideoSurface's playback controller: the surface hands over its MediaPlayerControl through
 * setMediaPlayer. Button, slider and timer events then drive that player, and a DragHandler
 * message loop auto-hides the controls and refreshes the time bar once a second while playing.
 * onPause saves the position and pauses, and onResume seeks back to it.
 */
package app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import app.ads.AdBannerView;
import app.editor.ImageSource;
import lib.error.CodedException;
import lib.util.DragHandler;
import lib.image.bitmap.BitmapUtils;
import lib.log.Logger;
import lib.storage.FileUtils;
import lib.ui.widget.LSlider;
import lib.ui.widget.PlaybackControl;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.VideoSurface;
import app.locale.LocaleManager;

@SuppressWarnings("deprecation")
public class ToolVideoCaptureActivity extends BaseActivity 
	implements PlaybackControl, DragHandler.HandlerCallback {
	
	/**
	 * Passed to the EditorPanel created in the capture popup.
	 */
	private final String tag = "Tools.VideoCapture.Crop";
	
	private VideoSurface videoView;
	/**
	 * Null until the video surface calls setMediaPlayer, so most uses check for null first.
	 */
	private MediaController.MediaPlayerControl mediaPlayer;
	private LinearLayout timeBar, buttonBar;
	private TextView positionLabel, durationLabel;
	private LSlider seekBar;
	private ImageButton openButton, rewindButton, playButton, forwardButton;
	private ImageButton captureButton;
	private AdBannerView adBanner;
	private SaveDialogBuilder exporter;
	private SaveDialogBuilder.EditorHost exportHost;
	
	private Uri videoUri;
	/**
	 * Playback position in milliseconds, saved by applyOrientationLock and restored by
	 * isApiLevel17; loadVideo resets it to 0 so a new video starts at its beginning.
	 */
	private int resumePosition;
	/**
	 * True while the controls count as visible; the hide message clears it and setTimeout sets it
	 * again.
	 */
	private boolean controlsShowing;
	/**
	 * True while the user drags the seek slider, so updateProgress leaves the slider and labels
	 * alone and the refresh loop stops rescheduling.
	 */
	private boolean userSeeking;
	private ToolVideoCaptureActivity.AudioNoisyReceiver noisyReceiver;
	/**
	 * Shared buffer for formatTime, cleared on each call, so each result must be turned into a
	 * String before the next call.
	 */
	StringBuilder timeBuilder;
	Formatter timeFormatter;
	/**
	 * Makes the launch intent load only once per activity instance, so a later onResume does not
	 * replace a video picked meanwhile.
	 */
	private boolean intentHandled = false;
	/**
	 * Owned by this activity: recycled before each new capture and in onDestroy, and replaced by
	 * the cropped copy when the user crops.
	 */
	private Bitmap frameBitmap;
	
	@Override
	protected boolean supportsHardwareAccel() {
		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Prepare view
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.base_layout, null);
		setContentView(view);
		
		setTitleText(LocaleManager.getString2(this, 259));
		setActionEnabled(false);
		timeBuilder = new StringBuilder();
	    timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
	    
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    // Weight 1 lets the video area fill the space left over by the buttons and the ad. The
	    // same params object is reused for each button, so the buttons share the bar's width
	    // equally.
	    params.weight = 1.0f;
	    
	    RelativeLayout relativeLayout = new RelativeLayout(this);
	    view.addView(relativeLayout, params);
	    
	    videoView = new VideoSurface(this);
	    videoView.setMediaController(this);
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
    		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    relativeLayout.addView(videoView, lp);
	    
	    // Time bar
	    timeBar = new LinearLayout(this);
	    timeBar.setOrientation(LinearLayout.HORIZONTAL);
	    timeBar.setBackgroundColor(
    		LocaleManager.getColor(this, R.color.common_mask_medium));
	    int margin = LocaleManager.dpToPx(this, 8);
	    timeBar.setPadding(margin, margin, margin, margin);
	    
	    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
    		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    relativeLayout.addView(timeBar, rlp);
	    
	    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    llp.gravity = Gravity.CENTER_VERTICAL;
	    
	    LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
    		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    sliderParams.weight = 1.0f;
	    sliderParams.gravity = Gravity.CENTER_VERTICAL;
	    
	    positionLabel = new TextView(this);
	    positionLabel.setText(formatTime(0));
	    timeBar.addView(positionLabel, llp);
	    
	    seekBar = new LSlider(this);
	    // The slider works in thousandths of the duration, and it stays disabled until
	    // setControlsEnabled turns it on.
	    seekBar.setRange(0, 1000);
	    seekBar.setEnabled(false);
	    seekBar.setOnSliderChangeListener(seekListener);
	    timeBar.addView(seekBar, sliderParams);
	    
	    durationLabel = new TextView(this);
	    durationLabel.setText(formatTime(0));
	    timeBar.addView(durationLabel, llp);
	    
	    // Buttons
	    buttonBar = new LinearLayout(this);
	    buttonBar.setOrientation(LinearLayout.HORIZONTAL);
	    view.addView(buttonBar);
	    final ColorStateList tint = LocaleManager.getIconTintColor(this);
	    
	    openButton = new ImageButton(this);
	    openButton.setImageDrawable(
    		LocaleManager.getTintedDrawable(this, R.drawable.ic_media_open, tint));
	    openButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent();
	    		intent.setAction(Intent.ACTION_GET_CONTENT);
        		intent.addCategory(Intent.CATEGORY_OPENABLE);
        		intent.setType("video/*");
        		
        		// Launch activity
    			startActivityWithFallback(null, intent, 100, 21);
	    	}
	    });
    	buttonBar.addView(openButton, params);
    	
    	rewindButton = new ImageButton(this);
    	rewindButton.setImageDrawable(
    		LocaleManager.getTintedDrawable(this, R.drawable.ic_media_rew, tint));
    	rewindButton.setEnabled(false);
    	rewindButton.setOnClickListener(rewindListener);
    	buttonBar.addView(rewindButton, params);
	    
	    playButton = new ImageButton(this);
	    playButton.setImageDrawable(
    		LocaleManager.getTintedDrawable(this, R.drawable.ic_media_pause, tint));
	    // The starting icon is only a placeholder; updatePlayButton swaps it based on the player
	    // state.
	    playButton.setEnabled(false);
	    playButton.setOnClickListener(playPauseListener);
	    buttonBar.addView(playButton, params);
	    
	    forwardButton = new ImageButton(this);
	    forwardButton.setImageDrawable(
    		LocaleManager.getTintedDrawable(this, R.drawable.ic_media_fwd, tint));
	    forwardButton.setEnabled(false);
	    forwardButton.setOnClickListener(forwardListener);
	    buttonBar.addView(forwardButton, params);
	    
	    captureButton = new ImageButton(this);
	    captureButton.setImageDrawable(
    		LocaleManager.getTintedDrawable(this, R.drawable.ic_media_capture, tint));
	    captureButton.setEnabled(false);
	    captureButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// Despite its name, this call captures the current video frame and opens the crop
	    		// popup.
	    		showPermissionDeniedDialog();
	    	}
	    });
	    buttonBar.addView(captureButton, params);
		
	    // Export vars
	    exportHost = new SaveDialogBuilder.EditorHost() {
	    	private ImageSource imageSource = new ImageSource();
	    	
			@Override
			public Bitmap getBitmap() {
				return frameBitmap;
			}
			
			@Override
			public boolean hasExif() {
				return (frameBitmap != null && frameBitmap.hasAlpha());
			}
			
			@Override
			public ImageSource getDocument() {
				return imageSource;
			}

			@Override
			public boolean isDirty() {
				return false;
			}

			@Override
			public boolean isEditable() {
				return false;
			}

			@Override
			public void setSavePath(String savePath) {
				// Do nothing
			}

			@Override
			public String getFileName() {
				return null;
			}

			@Override
			public void applyState(PhotoInfo info) {
				// Do nothing
			}

			@Override
			public void save() {
				// Do nothing
			}
			
	    };
	    exporter = new SaveDialogBuilder(this, exportHost);
		
		// Ad
		adBanner = new AdBannerView(this, 1);
		view.addView(adBanner, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Volume keys control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	private void requestStoragePermissions() {
		// The first resume after the permission check parses the intent; later resumes skip it.
		if(!intentHandled) {
    		intentHandled = true;
    		
    		// Handle intent
    		Intent intent = this.getIntent();
	    	String action = intent.getAction();
	    	Logger.debug(getClass(), "parseIntent: action=" + action);
	    	
	    	if(action != null) {
	    		Uri uri = null;
	    		
	    		// A SEND intent carries the video in EXTRA_STREAM, and any other action is read
	    		// from the intent's data URI. Either way the URI can be null, which loadVideo
	    		// ignores.
	    		if(Intent.ACTION_SEND.equalsIgnoreCase(action)) {
	    			Bundle extras = intent.getExtras();
			        
	    			if(extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
	    				uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
			        }
	    		}
	    		else {
	    			uri = this.getIntent().getData();
	    		}
	    		
	    		loadVideo(uri);
	    	}
		}
	}
	
	private void loadVideo(Uri uri) {
		if(uri != null) {
			videoUri = uri;
			// Starts playback right away at offset 0.
			videoView.setVideoUri(videoUri, 0);
			videoView.start();
			resumePosition = 0;
		}
	}
	
	private DragHandler handler = new DragHandler(this);
	private LSlider.SliderChangeListener seekListener = 
		new LSlider.SliderChangeListener() {
			@Override
			public void onStartTracking(LSlider seekBar) {
				// A one-hour timeout keeps the controls on screen for the whole drag. Removing
				// message 2 stops the refresh loop while the user holds the thumb.
				setTimeout(3600000);
				userSeeking = true;
				handler.removeMessages(2);
			}
			
			@Override
			public void onProgressChanged2(LSlider seekBar, 
            		int progress, boolean fromUser) {
				// Only user drags seek, and they need a player to act on.
				if(!fromUser || mediaPlayer == null) {
	                // We're not interested in programmatically generated changes to 
					// the progress bar's position.
	                return;
	            }
				
				long duration = mediaPlayer.getDuration();
                // Converts thousandths to milliseconds, e.g. progress 250 of a 120000 ms video
                // seeks to 30000 ms. The long math keeps duration*progress from overflowing int.
                long newposition = (duration * progress) / 1000L;
                mediaPlayer.seekTo((int)newposition);
                
                if(positionLabel != null) {
                	positionLabel.setText(formatTime((int)newposition));
                }
            }
			
			@Override
            public void onStopTracking(LSlider seekBar) {
            	userSeeking = false;
            	updateProgress();
				updatePlayButton();
				// Resets the hide timer to 3 s, then sends message 2 to restart the refresh loop
				// that onStartTracking stopped.
				setTimeout(3000);
                
				handler.sendEmptyMessage(2);
            }
            
			@Override
			public String formatValue(int value) {
				// Shows the slider value as a whole percent, e.g. 250 becomes "25%".
				return (value / 10) + "%";
			}
	};
	
	private void showPermissionDeniedDialog() {
		// Capture frame
		frameBitmap = 
			BitmapUtils.recycleBitmap(frameBitmap);
		
		// Pausing first freezes the frame being read and leaves the play icon in step with the
		// player.
		videoView.pause();
		updatePlayButton();
		
		int w = videoView.getVideoWidth();
		int h = videoView.getVideoHeight();
		
		// The video reports no size yet, so there is nothing to capture and an alert is shown
		// instead.
		if(!(w > 0 && h > 0)) {
			showAlertResId(260, (String)null, (CodedException)null);
		}
		else {
			// When the pixel count exceeds an eighth of the cache size, both sides shrink by the
			// square root of the ratio so their product lands at about the limit. For example,
			// with max 1000000 a 2000x1000 frame gets f≈0.7071, which gives 1414x707.
			long max = DeviceInfo.getCacheSizeBytes(this) / 8;
			
			// Don't allocate more than 1/8 of available memory
			if(max > 0 && w * h > max) {
				float f = (float)Math.sqrt((float)max / (w * h));
				w = (int)(w * f);
				h = (int)(h * f);
			}
			
			// Create bitmap
			try {
				frameBitmap = BitmapUtils.createBitmap(
					w, h, Bitmap.Config.ARGB_8888);
			}
			catch(CodedException e) {
				showAlertResId(25, null, e);
				return;
			}
			
			// Read data from video view into the bitmap
			videoView.getBitmap(frameBitmap);
			
			if(frameBitmap == null) {
				showAlertResId(260, (String)null, (CodedException)null);
				return;
			}
			
			PopupBuilder dialog = new PopupBuilder(this);
			dialog.setButtonText(2, 
				LocaleManager.getString2(this, 46));
			dialog.setButtonText(0, 
				LocaleManager.getString2(this, 329));
			
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			int margin = LocaleManager.dpToPx(this, 8);
			layout.setPadding(margin, margin, margin, margin);
			final EditorPanel panel = new EditorPanel(this, tag);
			panel.setBitmap(frameBitmap);
			panel.setModeViewEnabled(false);
			panel.setInverseButtonVisible(false);
			panel.setOptionViewEnabled(false);
			panel.setMode(1);
			layout.addView(panel, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			// Listener
			dialog.setButtonListener(new PopupBuilder.ButtonListener() {
				@SuppressLint("SimpleDateFormat") @Override
				public void onButtonClick(PopupBuilder dialog, int which) {
					// Every button closes the popup; only button 0 goes on to export.
					dialog.dismiss2();
					
					if(which == 0) {
						String fileName = null;
						
						// Builds the file name from the video path without its extension. Any
						// failure leaves it null, and the timestamp name below takes over.
						try {
							fileName = FileUtils.removeExtension(
								FileUtils.getFileName(videoUri.getPath()));
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						
						if(fileName == null) {
							Date date = new Date();
							fileName = "video" + 
								new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).
									format(date);
						}
						
						// Check if we need to crop
						Rect rect = panel.getRect();
						if(rect.width() != frameBitmap.getWidth() || 
				    			rect.height() != frameBitmap.getHeight()) {
							boolean error = false;
							
							try {
								Bitmap bmp = BitmapUtils.createBitmap(
					    			rect.width(), rect.height(), 
					    			frameBitmap.getConfig());
								Rect dest = new Rect(0, 0, 
									rect.width(), rect.height());
								Canvas canvas = new Canvas(bmp);
								BitmapUtils.drawBitmapRect(canvas, 
									frameBitmap, rect, dest, null, false);
								BitmapUtils.releaseCanvas(canvas);
								
								// Free old memory
								frameBitmap = BitmapUtils.recycleBitmap(frameBitmap);
								
								// Update vars
								frameBitmap = bmp;
							}
							catch(CodedException e) {
								error = true;
								e.printStackTrace();
							}
							finally {
								// If cropping fails, a toast is shown and export goes ahead with
								// the uncropped frame.
								if(error) {
									ToastHelper toast = new ToastHelper(
										ToolVideoCaptureActivity.this);
									toast.showMessage(LocaleManager.getString2(
										ToolVideoCaptureActivity.this, 263));
								}
							}
						}
						
						// Load document
						exportHost.getDocument().loadFromPath(
							ToolVideoCaptureActivity.this, 
							Uri.parse("capture://video/" + fileName), 
							frameBitmap.getWidth(), frameBitmap.getHeight());
						
						// Show save dialog
						exporter.showSaveDialog();
					}
				}
			});
			dialog.setDismissListener(new PopupBuilder.DismissListener() {
				@Override
				public void onDismiss2(PopupBuilder dialog) {
					// Resets the panel whichever way the popup was closed.
					panel.reset();
				}
			});
			dialog.setCustomView(layout);
			dialog.setPercentSize(100, -1);
			dialog.show();
		}
	}

	public void applyOrientationLock() {
		if(mediaPlayer != null) {
			// Saves the position before pausing, so isApiLevel17 can seek back to it after the
			// next resume.
			resumePosition = mediaPlayer.getCurrentPosition();
			
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			
			updatePlayButton();
		}
	}

	public void isApiLevel17() {
		if(mediaPlayer != null) {
			// Restores the position saved in onPause and redraws the time bar to match.
			mediaPlayer.seekTo(resumePosition);
			updateProgress();
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		applyFullscreen(AppSettings.isStatusBarShown());
		
		// The intent is read only once the base activity reports its permissions are ready.
		if(arePermissionsReady()) {
			requestStoragePermissions();
		}
		
		adBanner.updateAdState();
		// Runs after the intent is handled, so a newly loaded video, whose resumePosition is 0,
		// starts at its beginning.
		isApiLevel17();
		
		// Set auto pause if headphones are removed
		noisyReceiver = new ToolVideoCaptureActivity.
			AudioNoisyReceiver(this);
		
		// A new receiver is registered on each resume and unregistered in onPause. It pauses
		// playback when audio is about to switch to the speaker, for example when headphones are
		// unplugged.
		registerReceiver(noisyReceiver, 
			new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
	
	@Override
    protected void onPause() {
		applyOrientationLock();
		adBanner.onPause();
		
		// Remove auto pause
		if(noisyReceiver != null) {
			try {
				unregisterReceiver(noisyReceiver);
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
			
			noisyReceiver = null;
		}
		
		super.onPause();
    }
	
	@Override
	protected void onDestroy() {
		// Free memory
		frameBitmap = 
			BitmapUtils.recycleBitmap(frameBitmap);
		
		adBanner.release();
		
		super.onDestroy();
	}
	
	@Override
	public List<ItemInfo> getMenuItems() {
		return NavMenu.buildMenuItems(this);
	}
	
	@Override
	public boolean handleCustomMenuItem(int id) {
		return NavMenu.handleMenuItem(this, id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Loads only a successful result from the picker launched with request code 100.
		if(resultCode == RESULT_OK && requestCode == 100 && data != null) {
			loadVideo(data.getData());
		}
	}
	
	@Override
	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		mediaPlayer = player;
		// Refreshes the play icon as soon as a player becomes available.
		updatePlayButton();
	}

	@Override
	public void show() {
		setTimeout(3000);
	}  
	
	private void refreshScreenLayout() {
		// Only disables buttons the player cannot use; it never enables them again. Players
		// lacking these methods throw IncompatibleClassChangeError, which is ignored.
		try {
			// Some player implementations may lack these methods
			if(playButton != null && 
					(mediaPlayer == null || !mediaPlayer.canPause())) {
				playButton.setEnabled(false);
			}
			if(rewindButton != null && 
					(mediaPlayer == null || !mediaPlayer.canSeekBackward())) {
				rewindButton.setEnabled(false);
			}
			if(forwardButton != null && 
					(mediaPlayer == null || !mediaPlayer.canSeekForward())) {
				forwardButton.setEnabled(false);
			}
		}
		catch(IncompatibleClassChangeError e) {
			// This feature is not supported
		}
	}

	@Override
	public void setTimeout(int timeout) {
		// On first showing, the time bar is refreshed and unsupported buttons are disabled.
		if(!controlsShowing) {
			updateProgress();
			refreshScreenLayout();
			controlsShowing = true;
		}
		
		updatePlayButton();
		// Starts a progress refresh, then replaces any pending hide message with one that fires
		// after the given timeout.
		handler.sendEmptyMessage(2);
		
		handler.removeMessages(1);
		handler.sendMessageDelayed(handler.obtainMessage(1), timeout);
	}
	
	@Override 
	public void hide() {
		if(controlsShowing) {
	        handler.removeMessages(2);
	        controlsShowing = false;
	    	updateProgress();
	    	updatePlayButton();
		}
	}
	
	@Override
	public void setControlsEnabled(boolean enabled) {
		if(playButton != null) {
			playButton.setEnabled(enabled);
		}
		if(forwardButton != null) {
			forwardButton.setEnabled(enabled);
		}
		if(rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if(captureButton != null) {
			captureButton.setEnabled(enabled);
		}
		if(seekBar != null) {
			seekBar.setEnabled(enabled);
		}
		
		refreshScreenLayout();
	}
	
	// Event handler
	@Override
	public void handleMessage(DragHandler h, Message msg) {
		// Ignores messages from any handler other than this activity's own.
		if(h != handler) {
			return;
		}
		
		int pos;
        switch(msg.what) {
            case 1:
                // Hide controls
                hide();
                break;
            case 2:
                // Refresh progress while playing
                pos = updateProgress();
                
                // Reschedules only while playing, visible and not seeking. Waiting 1000 minus the
                // position modulo 1000 lines ticks up with whole seconds, e.g. position 12345
                // gives a 655 ms wait.
                if(!userSeeking && controlsShowing && 
                		mediaPlayer != null && mediaPlayer.isPlaying()) {
                    Message msg2 = h.obtainMessage(2);
                    h.sendMessageDelayed(msg2, 1000 - (pos % 1000));
                }
                break;
            default:
            	break;
        }
	}

	private View.OnClickListener rewindListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Jumps back 5 s from the current position.
			int pos = mediaPlayer.getCurrentPosition() - 5000;
			mediaPlayer.seekTo(pos);
			updateProgress();
			setTimeout(3000);
		}
	};

	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			togglePlayback();
			setTimeout(3000);
		}
	};

	private View.OnClickListener forwardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Jumps forward 15 s from the current position.
			int pos = mediaPlayer.getCurrentPosition() + 15000;
			mediaPlayer.seekTo(pos);
			updateProgress();
			setTimeout(3000);
		}
	};
	
	private String formatTime(int msec) {
		// Splits milliseconds into h:mm:ss, or mm:ss when under an hour. For example, 3725000
		// gives "1:02:05" and 65000 gives "01:05".
		int totalSeconds = msec / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;
        timeBuilder.setLength(0);
        
        return hours > 0 ? 
    		timeFormatter.format(
    			"%d:%02d:%02d", hours, minutes, seconds).toString() : 
    				timeFormatter.format(
    		    			"%02d:%02d", minutes, seconds).toString();
	}
	
	private int updateProgress() {
		int position = 0;
		
		if(mediaPlayer != null && !userSeeking) {
	        position = mediaPlayer.getCurrentPosition();
	        int duration = mediaPlayer.getDuration();
	        
	        // Maps the position to thousandths of the duration using long math, e.g. 30000 of
	        // 120000 ms gives 250. A zero duration skips the slider update so there is no division
	        // by zero.
	        if(seekBar != null && duration > 0) {
	            // Use long to avoid overflow
	            long pos = 1000L * position / duration;
	            seekBar.setProgress((int)pos);
	        }
	        if(durationLabel != null) {
	            durationLabel.setText(formatTime(duration));
	        }
	        if(positionLabel != null) {
	            positionLabel.setText(formatTime(position));
	        }
	    }
		
		return position;
	}
	
	private void updatePlayButton() {
		if(playButton != null) {
			// Shows the pause icon while playing and the play icon otherwise, including when there
			// is no player.
			if(mediaPlayer != null && mediaPlayer.isPlaying()) {
		        playButton.setImageDrawable(LocaleManager.getTintedIcon(
		    		this, R.drawable.ic_media_pause));
			}
		    else {
		        playButton.setImageDrawable(LocaleManager.getTintedIcon(
		    		this, R.drawable.ic_media_play));
		    }
		}
	}
	
	private void togglePlayback() {
		// With no player, this only refreshes the icon.
		if(mediaPlayer != null) {
		    if(mediaPlayer.isPlaying()) {
		        mediaPlayer.pause();
		    }
		    else {
		        mediaPlayer.start();
		    }
		}
		updatePlayButton();
	}
	
	// Receiver which handles audio manager events
	private static class AudioNoisyReceiver extends BroadcastReceiver {
		private final ToolVideoCaptureActivity activity;
		
		public AudioNoisyReceiver(ToolVideoCaptureActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pauses through the same path as onPause, which also saves the position and updates
			// the play button.
			if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equalsIgnoreCase(
					intent.getAction())) {
				// Pause player
				activity.applyOrientationLock();
			}
		}
	};
}
