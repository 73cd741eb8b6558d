/*
 * Hosts one filter category page. The constructor maps the category string to a localized title
 * and a filter option set, and wraps that set in a FilterPanel renderer. It then subscribes to
 * photo view events, which onChanged turns into renderer calls for the bitmap, lifecycle, overlay
 * and toolbar state. The apply action closes the renderer, and the category string doubles as the
 * page title and listener key.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;

import app.editor.ChangeEvent;
import com.iuarshi.android.photo.editor.R;
import lib.image.filter.BaseFilter;
import lib.image.filter.FilterFactory;
import app.locale.LocaleManager;

// Panel for the filter categories: effects and frames
public class FilterPanel2 extends EditorModule {
    /**
     * Category key such as "Filter.Effect2" or "Filter.Frame"; any other value falls back to the
     * default filter set and title.
     */
    private String filterType;

    /**
     * Localized title shown when the page receives event type 1, resolved once in the constructor.
     */
    private String label;

    /**
     * Renderer that owns the filter option list; almost every event handler delegates to it.
     */
    private FilterPanel filterRenderer;

    public FilterPanel2(EditorLayout owner, String filterType) {
        super(owner);

        Context context = getContext2();

        this.filterType = filterType;

        // Effect2 uses string 425 and Frame uses 426; every other category gets 424.
        if (this.filterType.equals("Filter.Effect2")) {
            this.label = LocaleManager.getString(context, 425);
        } else if (this.filterType.equals("Filter.Frame")) {
            this.label = LocaleManager.getString(context, 426);
        } else {
            this.label = LocaleManager.getString(context, 424);
        }

        addControls(context);
    }

    @Override
    public String getPageTitle() {
        return this.filterType;
    }

    @Override
    public int getPageMode() {
        return 4;
    }

    @Override
    public boolean isRootPage() {
        return !isCompareActive();
    }

    /**
     * filterType must already be set, because both the mode choice and the listener key depend on
     * it.
     */
    private void addControls(final Context context) {
        setAction(R.drawable.ic_menu_apply, LocaleManager.getString(context, 48), new Runnable() {
            public void run() {
                filterRenderer.close();
            }
        });

        // Pick the filter set for this category
        int mode = 0;

        // Mode 1 is effects, mode 2 is frames and 0 is the default set; the same three-way split
        // as the title choice in the constructor.
        if (this.filterType.equals("Filter.Effect2")) {
            mode = 1;
        } else if (this.filterType.equals("Filter.Frame")) {
            mode = 2;
        }

        filterRenderer = new FilterPanel(this, FilterFactory.createFilterOptions(context, mode));

        // Listeners are registered only after filterRenderer is assigned, so onChanged never runs
        // against a null renderer; each call subscribes this page to one event type.
        getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 7, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 9, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 10, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 12, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 21, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 20, this);
    }

    @Override
    public void onEditableChanged(boolean isEditable) {
        super.onEditableChanged(isEditable);

        // The renderer switches to vertical layout exactly when the editable state is on.
        this.filterRenderer.setVertical(isEditable);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        this.filterRenderer.release();
    }

    @Override
    public long getDelay() {
        return this.filterRenderer.estimateMemory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.filterRenderer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onChanged(ChangeEvent msg) {
        super.onChanged(msg);

        // Only the event types registered in addControls reach this switch; any other type is
        // ignored.
        switch (msg.type) {
            case 1:
                setButtonStates(true, true);
                setTitle(this.label, getPhotoView().getImageInfo().getName());

                // The new source bitmap is handed to the renderer, and the right button starts
                // disabled until a filter event (type 7) enables it.
                this.filterRenderer.setSourceBitmap(msg.bitmap);

                setRightButtonEnabled2(false);
                break;
            case 2:
                this.filterRenderer.onStart();
                this.filterRenderer.release();
                break;
            case 9:
                this.filterRenderer.onStop();
                break;
            case 10:
                this.filterRenderer.onDestroy();
                break;
            case 12:
                this.filterRenderer.applyOverlayFlags();
                break;
            case 7:
                // The right button is enabled only when the selected filter is not interactive.
                setRightButtonEnabled2(!((BaseFilter) msg.argObject).isInteractive());
                break;
            case 5:
                setZoom(msg.argInt);
                break;
            case 21:
                // The event carries the overlay size as an int array, width at index 0 and height
                // at index 1.
                int[] size = (int[]) msg.argObject;
                this.filterRenderer.setOverlaySize(size[0], size[1]);
                break;
            case 20:
                this.filterRenderer.setToolbarMode(msg.argInt);
                break;
        }
    }
}
