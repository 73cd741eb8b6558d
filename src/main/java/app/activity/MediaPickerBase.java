/*
 * Abstract base for media pickers that holds the owning activity, an optional BaseImageTask host
 * that receives activity results, a memory-based cache size for subclasses and a callback for
 * selected URIs. Subclasses supply item views and loading and call onSelected to report a choice.
 * release ends the work by resetting and then finishing the host.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import app.database.AppDatabase;
import lib.storage.ScreenUtils;

public abstract class MediaPickerBase {

    private final BaseActivity activity;
    private BaseImageTask host;
    private final long cacheSize;
    private SelectionCallback listener;

    public interface SelectionCallback {
        public void onSelected(ArrayList<String> selected);
    }

    public MediaPickerBase(BaseActivity activity) {
        this.activity = activity;
        // An eighth of the available memory minus a screen-sized buffer, capped at 30,000,000
        long maxSize = DeviceInfo.getCacheSizeBytes(this.activity);
        // Example: 256,000,000 bytes on a 1080x1920 screen gives (256,000,000 - 4,147,200) / 8 =
        // 31,481,600, which the next line caps at 30,000,000.
        maxSize = (maxSize - (ScreenUtils.getScreenWidthPx(this.activity) * ScreenUtils.getScreenHeightPx(this.activity) * 2)) / 8;
        this.cacheSize = maxSize <= 30000000 ? maxSize : 30000000;
    }

    public final void setListener(SelectionCallback listener) {
        this.listener = listener;
    }

    public final BaseActivity getActivity() {
        return this.activity;
    }

    public final Context getContext() {
        return activity;
    }

    public abstract View getItemView(int row, int column);

    public abstract void bindViews(View view, View view2, View view3);

    public abstract void attachPanel(ImageResult panel);

    public abstract void loadItems(String sortOrder, boolean isInitialLoad);

    public abstract void reload();

    protected final long getCacheSize() {
        return this.cacheSize;
    }

    /**
     * Does nothing without a listener, and a listener's exception is printed rather than thrown
     * back into the subclass.
     */
    protected final void onSelected(ArrayList<String> uris) {
        if (listener != null) {
            try {
                listener.onSelected(uris);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onItemsSelected(ArrayList<String> items) {
    }

    public void onReset() {
    }

    public void release() {
        onReset();
        // Clearing host after onFinish means a second release does not finish it again, and later
        // results are dropped by forwardActivityResult.
        if (host != null) {
            host.onFinish();
            host = null;
        }
    }

    public BaseImageTask getHost() {
        return host;
    }

    public void setHost(BaseImageTask host) {
        this.host = host;
    }

    public final void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (host != null) {
            host.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    public static void addToHistory(BaseImageTask task, OutputSettings outputSettings, String configToolName, AppDatabase.Preset preset) {
        outputSettings.saveSettings(preset);
        task.writeSettings(preset);
        // A preset already named "HISTORY" is updated in place; any other is renamed to "HISTORY",
        // which changes the caller's object, and inserted as a new entry for configToolName.
        if (preset.name != null && preset.name.equals("HISTORY")) {
            AppDatabase.getInstance().updatePreset(preset);
        } else {
            preset.name = "HISTORY";
            AppDatabase.getInstance().insertPreset(configToolName, preset);
        }
    }
}
