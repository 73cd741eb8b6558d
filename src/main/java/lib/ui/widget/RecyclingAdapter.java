/*
 * Base adapter that remembers the views passed to trackView. On recycle, it clears images from
 * those views that are still alive, then calls the onRelease hook for subclasses.
 */
package lib.ui.widget;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Keeps weak references to views so their images can be released.
public abstract class RecyclingAdapter extends BaseAdapter {

    /**
     * Never pruned: entries whose view has been collected stay in the list and are skipped by
     * recycle.
     */
    private List<WeakReference<View>> recyclableViews = new ArrayList<>();

    protected void trackView(View view) {
        recyclableViews.add(new WeakReference<>(view));
    }

    private void releaseViewImages(View view) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageBitmap(null);
            iv.setImageDrawable(null);
        } else if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Subclass hook that runs after the views are cleared; an exception from it is printed and not
     * rethrown.
     */
    protected void onRelease() {
    }

    public void recycle() {
        // An exception while clearing ends the loop early but does not stop onRelease from
        // running.
        try {
            for (WeakReference<View> r : recyclableViews) {
                View v = r.get();
                if (v != null)
                    releaseViewImages(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            onRelease();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
