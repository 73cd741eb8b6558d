/*
 * Base class for an ad source that keeps the context, an integer mode and an optional state
 * listener. Subclasses supply sizing and attach their views to a parent; the lifecycle hooks do
 * nothing by default. destroy runs onDestroy and then clears the context, so getContext returns
 * null afterwards.
 */
package app.ads;

import android.content.Context;
import android.view.ViewGroup;

public abstract class AdController {
    private Context context;
    private int mode;
    private AdStateListener listener;

    public AdController(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setListener(AdStateListener listener) {
        this.listener = listener;
    }

    public AdStateListener getListener() {
        return listener;
    }

    protected final Context getContext() {
        return context;
    }

    protected final int getMode() {
        return mode;
    }

    public abstract void attach(ViewGroup parent);

    /**
     * Implementations return true when the size has changed and the host must attach again.
     */
    public abstract boolean refreshSize();

    public abstract int getWidth();

    public abstract int getHeight();

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void destroy() {
        onDestroy();
        context = null;
    }

    public interface AdStateListener {
        void onAdLoaded();

        void onAdFailed();
    }
}
