/*
 * Contract for a playback control bound to a MediaPlayerControl, with enabling, a timeout, show
 * and hide.
 */
package lib.ui.widget;

import android.widget.MediaController;

public interface PlaybackControl {

    public void setMediaPlayer(MediaController.MediaPlayerControl player);
    public void setControlsEnabled(boolean enable);
    public void setTimeout(int timeoutMs);

    public void show();
    public void hide();

}
