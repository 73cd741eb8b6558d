/*
 * Builds and drives a filter picker for the photo editor: a grid of preview cells, one per
 * BaseFilter, plus a tab bar and a brush toolbar for the chosen filter. setSourceBitmap renders
 * every filter onto a small center-cropped copy of the source in the background, then posts
 * message 0 so handleMessage pushes bitmaps, labels and selection into the FilterThumbView cells.
 * Tapping a cell runs selectFilter, which restores saved parameters and calls applyFilter to
 * render the photo view; tab bar edits are saved and re-applied. setVertical must run before the
 * grid can be seen, because it attaches the thumb container to one of two frames that start
 * hidden.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.List;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.util.DragHandler;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.AngleParameter;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.Parameter;
import lib.storage.ScreenUtils;
import lib.ui.widget.ProgressHelper;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

public class FilterPanel implements DragHandler.HandlerCallback {
    /**
     * Pixel format of the stored preview copies; at 2 bytes per pixel it matches the per-filter
     * term in estimateMemory.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
    private final Context context;
    private final EditorModule host;
    /**
     * Routes message codes to handleMessage: 0 redraws every cell from its holder, and any other
     * value blanks them.
     */
    private DragHandler handler = new DragHandler(this);

    /**
     * Filter last chosen by selectFilter or by the first-cell default in setSourceBitmap; null
     * after releaseThumbs, and applyOverlayFlags dereferences it without a check.
     */
    private BaseFilter currentFilter;

    private FilterTabBar toolBar;
    private FilterBrushToolbar adjustBar;
    private LinearLayout panelLayout;
    private LinearLayout contentLayout;
    private FrameLayout filterFrame;
    private HorizontalScrollView filterScroll;
    private FrameLayout orderFrame;
    private ScrollView orderScroll;
    private ImageButton addButton;
    private ImageButton toggleButton;
    private ImageButton orderAddButton;
    /**
     * Pixel size of the rendered preview bitmaps, computed once in the constructor; the on-screen
     * cell size comes from setVertical instead.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Size class last applied by setVertical; -1 matches neither 0 nor 1, so the first call always
     * sizes the cells.
     */
    private int layoutMode = -1;

    private BaseFilter[] filters;
    /**
     * One holder per filter, built in array order, linking a filter to its cell layout, thumb
     * view, label and rendered preview bitmap.
     */
    private EditorHolder[] thumbs;
    /**
     * Shared by every cell; setVertical changes their width and height and then reapplies these
     * same objects to all cells.
     */
    private LinearLayout.LayoutParams thumbParams;
    private LinearLayout.LayoutParams labelParams;
    private LinearLayout thumbContainer;

    public FilterPanel(final EditorModule host, BaseFilter[] filters) {
        this.context = host.getContext2();
        this.host = host;

        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        final ColorStateList tint = LocaleManager.getIconTintColor(context);

        panelLayout = new LinearLayout(context);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        // The two toolbars go into the photo-side bottom layout, while the thumbnail grid below
        // goes into the separate bottom layout and fills it through param2.
        this.host.getPhotoBottomLayout().addView(panelLayout, param1);

        adjustBar = new FilterBrushToolbar(context, this.host);
        panelLayout.addView(adjustBar, param1);
        toolBar = new FilterTabBar(context, this.host, null, new FilterTabBar.Listener() {
            @Override
            public void onChanged() {
                // The tab bar reports parameter edits; they are persisted first, then the photo is
                // re-rendered as a non-final change, which skips setting the filter mode,
                // reopening the grid and the category toast.
                saveParameters(currentFilter);
                applyFilter(currentFilter, false);
            }
        });
        panelLayout.addView(toolBar, param1);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.host.getBottomLayout().addView(contentLayout, param2);

        int paddingPx = LocaleManager.dpToPx(context, 42);

        filterFrame = new FrameLayout(context);
        // filterFrame and orderFrame both start hidden; setVertical shows exactly one of them.
        filterFrame.setVisibility(View.GONE);
        filterFrame.setPadding(0, LocaleManager.dpToPx(context, 1), 0, 0);
        contentLayout.addView(filterFrame, param1);
        filterScroll = new HorizontalScrollView(context);
        WidgetUtils.setThinScrollBar(filterScroll);
        filterScroll.setScrollbarFadingEnabled(false);
        // Leaves a 42 dp strip at the right edge, where the add and toggle buttons sit stacked on
        // top of the scroll view inside the same FrameLayout.
        filterScroll.setPadding(0, 1, paddingPx, 0);
        filterFrame.addView(filterScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        View.OnClickListener buttonListener;
        buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both plus buttons open the reorder dialog; when it completes, the new order is
                // stored under "<page title>.FilterOrder", the key the constructor reads at its
                // end, and message 0 refreshes the labels, badges and bitmaps of the reordered
                // cells.
                FilterOrderHelper.showReorderDialog((BaseActivity) context, filters, thumbs, new Runnable() {
                    @Override
                    public void run() {
                        String orderData = FilterOrderHelper.buildOrderString(thumbs);
                        AppDatabase.getInstance().setConfig(host.getPageTitle() + ".FilterOrder", orderData);
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        };

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.RIGHT);
        filterFrame.addView(buttonLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParam.weight = 1.0f;
        addButton = new ImageButton(context);
        addButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, tint));
        addButton.setOnClickListener(buttonListener);
        buttonLayout.addView(addButton, layoutParam);
        toggleButton = new ImageButton(context);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true flips the scroll view's visibility; see setPanelExpanded.
                setPanelExpanded(true);
            }
        });
        buttonLayout.addView(toggleButton, layoutParam);

        LinearLayout.LayoutParams orderParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        orderParam.weight = 1.0f;
        orderFrame = new FrameLayout(context);
        orderFrame.setVisibility(View.GONE);
        contentLayout.addView(orderFrame, orderParam);
        orderScroll = new ScrollView(context);
        orderScroll.setScrollbarFadingEnabled(false);
        orderFrame.addView(orderScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout extraButtonLayout = new LinearLayout(context);
        extraButtonLayout.setOrientation(LinearLayout.VERTICAL);
        extraButtonLayout.setGravity(Gravity.RIGHT);
        orderFrame.addView(extraButtonLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        orderAddButton = new ImageButton(context);
        orderAddButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, tint));
        orderAddButton.setOnClickListener(buttonListener);
        extraButtonLayout.addView(orderAddButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout sourceLayout;

        thumbContainer = new LinearLayout(context);
        thumbContainer.setOrientation(LinearLayout.HORIZONTAL);

        int thumbSizeDp;
        int thumbTextPx;
        float density = LocaleManager.getDensity(context);
        // Class 0 gets 64 by 42 dp previews and class 1 gets 80 by 80 dp; the second value feeds
        // thumbHeight.
        if (sizeClass(ScreenUtils.getSmallestWidthDp(context)) == 0) {
            thumbSizeDp = 64;
            thumbTextPx = 42;
        } else {
            thumbSizeDp = 80;
            thumbTextPx = 80;
        }
        // Dividing by density/2, clamped to [1, 2], keeps the rendered previews small on dense
        // screens: at density 3 the divisor is 1.5, so a 192 px value becomes (int)(192 / 1.5 +
        // 0.5) = 128 px; up to density 2 the divisor stays 1, and from density 4 up it is capped
        // at 2.
        float divisor = Math.min(Math.max(density / 2, 1.0f), 2.0f);
        thumbWidth = (int) ((LocaleManager.dpToPx(context, thumbSizeDp) / divisor) + 0.5f);
        thumbHeight = (int) ((LocaleManager.dpToPx(context, thumbTextPx) / divisor) + 0.5f);

        final int FILTERS_PER_ROW = 3;
        this.filters = filters;
        thumbs = new EditorHolder[this.filters.length];
        thumbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        sourceLayout = null;
        // Reassigning buttonListener leaves the two plus buttons untouched, since they already
        // hold the reorder listener; this new object handles thumbnail taps by reading the Integer
        // index stored as each thumb's tag.
        buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                if ((tag != null) && (tag instanceof Integer))
                    selectFilter(thumbs[(Integer) tag].filter);
            }
        };
        // Cells are grouped three per horizontal row layout: n counts the cells in the current
        // row, and a new row starts when n reaches 3, so 7 filters give rows of 3, 3 and 1. Every
        // row is a child of thumbContainer, whose orientation setVertical sets later.
        for (int i = 0, n = 0; i < this.filters.length; i++, n++) {
            if ((sourceLayout == null) || (n >= FILTERS_PER_ROW)) {
                sourceLayout = new LinearLayout(context);
                sourceLayout.setOrientation(LinearLayout.HORIZONTAL);
                thumbContainer.addView(sourceLayout);
                n = 0;
            }

            EditorHolder holder = new EditorHolder();
            holder.filter = this.filters[i];

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            FilterThumbView thumb = new FilterThumbView(context);
            thumb.setFillMode(true);
            thumb.setTag(i);
            thumb.setOnClickListener(buttonListener);
            layout.addView(thumb, thumbParams);
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            layout.addView(label, labelParams);
            sourceLayout.addView(layout);

            holder.layout = layout;
            holder.content = thumb;
            holder.label = label;
            this.thumbs[i] = holder;
        }

        // Reads the order that the reorder dialog saved for this page title and hands it, with
        // both arrays, to FilterOrderHelper.applyNameOrder.
        String orderData = AppDatabase.getInstance().getConfig(host.getPageTitle() + ".FilterOrder", "");
        FilterOrderHelper.applyNameOrder(orderData, this.filters, this.thumbs);
    }

    private void setPanelExpanded(boolean show) {
        // A true argument toggles, hiding the scroll view and plus button behind an up arrow when
        // they show and showing them otherwise, while false always shows them with a down arrow;
        // the paths that run after a filter is applied pass false to reopen the grid.
        boolean showControls = (!show) || (filterScroll.getVisibility() != View.VISIBLE);
        if (showControls) {
            filterScroll.setVisibility(View.VISIBLE);
            toggleButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_arrow_down));
            addButton.setVisibility(View.VISIBLE);
        } else {
            filterScroll.setVisibility(View.GONE);
            toggleButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_arrow_up));
            addButton.setVisibility(View.GONE);
        }
    }

    //Memory

    public void release() {
        releaseThumbs();
    }

    /**
     * Counts two thumbWidth by thumbHeight buffers at 4 bytes per pixel, for the scaled copy and
     * the work bitmap in setSourceBitmap, plus one 2-byte-per-pixel preview per filter. For 128 by
     * 84 previews and 10 filters: 10752 x 8 = 86016, plus 10 x 10752 x 2 = 215040, for 301056 in
     * total.
     */
    public long estimateMemory() {
        long value = 0;
        value += thumbWidth * thumbHeight * 4 * 2;
        value += thumbs.length * thumbWidth * thumbHeight * 2;
        return value;
    }

    //Filter

    private void applyFilter(final BaseFilter filter, boolean finalChange) {
        // When finalChange is true the photo view's filter mode is first set from the brush
        // toolbar, and the dismiss listener later also updates that toolbar, reopens the grid and
        // toasts the current filter's category if it has one.
        final boolean finalState = finalChange;
        if (finalChange)
            host.getPhotoView().setFilterMode(this.adjustBar.resolveMode(filter));

        ProgressTask task = new ProgressTask(context);
        task.setDismissListener(new ProgressTask.OnTaskDismissListener() {
            @Override
            public void onDismissed(ProgressTask task) {
                toolBar.showFilter(host.getPageTitle(), filter, finalState);
                if (finalState) {
                    adjustBar.onFilterChanged(filter);
                    setPanelExpanded(false);

                    String message = currentFilter.getCategory();
                    if (message != null)
                        new ToastHelper(context).showMessage(message);
                }
            }
        });
        // setFilter runs in the progress task's background runnable; each exception type is
        // reported to host.replaceOp with its own code instead of escaping the task.
        task.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    host.getPhotoView().setFilter(filter);
                } catch (OutOfMemoryException e) {
                    host.replaceOp(25, null, e);
                } catch (NativeException e) {
                    host.replaceOp(26, null, e);
                } catch (CodedException e) {
                    host.replaceOp(39, null, e);
                }
            }
        });
    }

    private void loadParameters(BaseFilter filter) {
        if (filter == null)
            return;

        Parameter p;
        for (int i = 0, n = filter.getParameterCount(); i < n; i++) {
            p = filter.getParameter(i);
            if (p instanceof IntParameter) {
                String name = host.getPageTitle() + "." + filter.getName() + ".Parameter." + p.getName();
                List<AppDatabase.HistoryEntry> list = AppDatabase.getInstance().getHistory(name);
                if (list.size() > 0) {
                    try {
                        int data = Integer.parseInt(list.get(0).data);
                        ((IntParameter) p).setValue(data);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (p instanceof AngleParameter) {
                String name = host.getPageTitle() + "." + filter.getName() + ".Parameter." + p.getName();
                List<AppDatabase.HistoryEntry> list = AppDatabase.getInstance().getHistory(name);
                if (list.size() > 0) {
                    try {
                        int data = Integer.parseInt(list.get(0).data);
                        ((AngleParameter) p).setValue(data);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private void saveParameters(BaseFilter filter) {
        // Writes each Int and Angle parameter's current value as decimal text under the same
        // history key that loadParameters reads, passing the existing list to addHistoryEntry.
        if (filter == null)
            return;

        Parameter p;
        for (int i = 0, n = filter.getParameterCount(); i < n; i++) {
            p = filter.getParameter(i);
            if (p instanceof IntParameter) {
                String name = host.getPageTitle() + "." + filter.getName() + ".Parameter." + p.getName();
                List<AppDatabase.HistoryEntry> list = AppDatabase.getInstance().getHistory(name);
                int value = ((IntParameter) p).getValue();
                AppDatabase.getInstance().addHistoryEntry(name, list, value + "", 1);
            } else if (p instanceof AngleParameter) {
                String name = host.getPageTitle() + "." + filter.getName() + ".Parameter." + p.getName();
                List<AppDatabase.HistoryEntry> list = AppDatabase.getInstance().getHistory(name);
                int value = ((AngleParameter) p).getValue();
                AppDatabase.getInstance().addHistoryEntry(name, list, value + "", 1);
            }
        }
    }

    private void selectFilter(BaseFilter filter) {
        // Selecting the filter that is already current does nothing. The old filter is reset
        // before the switch, and the new one is reset and given the photo's bitmap size before its
        // control panel becomes the overlay; saved parameters load after those calls, so the
        // stored values are what the final applyFilter renders with.
        if ((filter == null) || (filter == this.currentFilter))
            return;

        if (currentFilter != null) {
            currentFilter.reset();
        }

        // Selection is matched by identity, so only the cell whose holder references this exact
        // filter object is marked.
        for (EditorHolder holder : thumbs)
            holder.content.setSelected(holder.filter == filter);

        currentFilter = filter;
        // flag 0x80: the filter takes touch input on the photo view
        host.getPhotoView().setFilterFlag((currentFilter.getOrder() & 0x80) != 0);
        currentFilter.reset();
        currentFilter.notifyValueChanged(host.getPhotoView().getBitmapWidth(), host.getPhotoView().getBitmapHeight());
        host.getPhotoView().setOverlayObject(currentFilter.createControlPanel(context));
        host.getPhotoView().setOverlayObjectEnabled(true);
        loadParameters(currentFilter);
        applyFilter(currentFilter, true);
    }

    //Handler

    @Override
    public void handleMessage(DragHandler handler, Message msg) {
        // Messages from any other handler are ignored. Code 0 copies each holder's state into its
        // view; setSourceBitmap and the reorder dialog send it after changing bitmaps or order, so
        // the views are updated here rather than inside the background runnable.
        if (handler == this.handler) {
            if (msg.what == 0) {
                for (EditorHolder holder : thumbs) {
                    BaseFilter filter = holder.filter;
                    holder.label.setText(filter.getDescription());
                    // flag 0x10: show the badge on the thumbnail
                    holder.content.setShowBadge((filter.getOrder() & 0x10) != 0);
                    holder.content.setBitmap(holder.bitmap);
                    holder.content.setSelected(currentFilter == filter);
                }
            } else {
                // Any other code, which onStart sends, blanks the previews and the selection
                // without recycling the holder bitmaps.
                for (EditorHolder holder : thumbs) {
                    holder.content.setBitmap(null);
                    holder.content.setSelected(false);
                }
            }
        }
    }

    //Reset

    private void releaseThumbs() {
        // Recycles every preview and keeps recycleBitmap's return value in the holder, then
        // forgets the current filter, hides the tab bar controls and resets every filter. Runs on
        // release and at the start of each setSourceBitmap.
        for (EditorHolder holder : thumbs)
            holder.bitmap = BitmapUtils.recycleBitmap(holder.bitmap);

        BitmapUtils.clearCache();

        currentFilter = null;
        this.toolBar.hideAll();

        for (EditorHolder holder : thumbs)
            holder.filter.reset();
    }

    //Event

    public void close() {
        host.runEditAction(null);
    }

    /**
     * Rebuilds all previews for a new source. A null or recycled bitmap leaves every preview empty
     * and currentFilter null. Otherwise the photo view and brush toolbar are put in mode 1, and
     * the progress runnable renders the previews, makes the first cell's filter current and
     * applies it, then posts message 0; the dismiss callback shows that filter's controls. At
     * least one filter is needed, since thumbs[0] is read unconditionally.
     */
    public void setSourceBitmap(final Bitmap bitmap) {
        releaseThumbs();
        if ((bitmap == null) || bitmap.isRecycled()) {
            handler.sendEmptyMessage(0);
            return;
        }
        host.getPhotoView().setFilterMode(1);
        host.getPhotoView().setFilterBrushMode(1);
        adjustBar.loadFilterState(1, host.getPageTitle());
        adjustBar.restoreShapeSelection();
        ProgressHelper helper = new ProgressHelper(context);
        helper.setMessage(LocaleManager.getString2(context, 427));
        helper.setDismissCallback(new ProgressHelper.OnProgressDismissListener() {
            @Override
            public void onDismiss4(ProgressHelper helper) {
                toolBar.showFilter(host.getPageTitle(), currentFilter, true);
                adjustBar.onFilterChanged(currentFilter);
                setPanelExpanded(false);
            }
        });
        helper.runWithProgress(new Runnable() {
            @Override
            public void run() {
                Bitmap scaled = null;
                Bitmap temp = null;
                try {
                    // Every filter renders from the same center-cropped preview into temp. A null
                    // rectangle means the whole of temp is the result; otherwise only that
                    // rectangle is cropped out, and either way the stored copy is RGB_565. A
                    // filter that fails leaves its holder bitmap as releaseThumbs set it, so the
                    // other filters still render.
                    scaled = BitmapUtils.scaleBitmapCenterCrop(bitmap, thumbWidth, thumbHeight);
                    temp = BitmapUtils.createBitmap(scaled.getWidth(), scaled.getHeight(), scaled.getConfig());
                    Rect r;
                    for (EditorHolder holder : thumbs) {
                        try {
                            r = holder.filter.apply(scaled, temp, true);
                            if (r == null)
                                holder.bitmap = BitmapUtils.copyBitmap(temp, BITMAP_CONFIG, true);
                            else
                                holder.bitmap = BitmapUtils.cropBitmap(temp, r.left, r.top, r.width(), r.height(), BITMAP_CONFIG);
                        } catch (UnsatisfiedLinkError e) {
                            e.printStackTrace();
                        } catch (CodedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (CodedException e) {
                    e.printStackTrace();
                } finally {
                    // scaled and temp are recycled even when rendering throws.
                    BitmapUtils.recycleBitmap(scaled);
                    BitmapUtils.recycleBitmap(temp);
                    BitmapUtils.clearCache();
                }

                // The first filter becomes current without going through selectFilter, so no saved
                // parameters are loaded and no overlay control panel is installed for it.
                currentFilter = thumbs[0].filter;
                try {
                    host.getPhotoView().setFilter(thumbs[0].filter);
                } catch (OutOfMemoryException e) {
                    host.replaceOp(25, null, e);
                } catch (NativeException e) {
                    host.replaceOp(26, null, e);
                } catch (CodedException e) {
                    host.replaceOp(39, null, e);
                }
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Returns 0 for widths below 2 and 1 otherwise; the constructor passes the smallest-width dp
     * value and setVertical passes the current screen-width dp value.
     */
    private int sizeClass(int width) {
        if (width < 2)
            return 0;
        return 1;
    }

    public void setVertical(boolean isPortrait) {
        // In portrait the three-cell rows sit side by side inside the horizontal scroll, and in
        // landscape they stack inside the vertical scroll. The container is detached first because
        // an Android view can have only one parent.
        this.thumbContainer.setOrientation(isPortrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        WidgetUtils.detachFromParent(this.thumbContainer);
        if (isPortrait) {
            filterFrame.setVisibility(View.VISIBLE);
            orderFrame.setVisibility(View.GONE);
            filterScroll.addView(this.thumbContainer);
        } else {
            filterFrame.setVisibility(View.GONE);
            orderFrame.setVisibility(View.VISIBLE);
            orderScroll.addView(this.thumbContainer);
        }
        int mode = sizeClass(ScreenUtils.getScreenWidthDp(context));
        // The cell sizing below runs only when the size class changes; an orientation change
        // within one class stops here.
        if (layoutMode == mode)
            return;
        layoutMode = mode;

        int width;
        int height;
        int padding;
        int thumb;
        int lines;
        if (layoutMode == 0) {
            width = LocaleManager.dpToPx(context, 64);
            height = LocaleManager.dpToPx(context, 42);
            padding = LocaleManager.dpToPx(context, 6);
            thumb = LocaleManager.spToPx(context, 10);
            lines = 2;
        } else {
            width = LocaleManager.dpToPx(context, 80);
            height = LocaleManager.dpToPx(context, 80);
            padding = LocaleManager.dpToPx(context, 10);
            thumb = LocaleManager.spToPx(context, 12);
            lines = 3;
        }
        thumbParams.width = width;
        thumbParams.height = height;
        labelParams.width = width;
        // Each cell gets padding on its sides and bottom only, the badge and the label share one
        // text size, and setLayoutParams is called again so every cell re-measures with the
        // changed shared params.
        for (EditorHolder holder : thumbs) {
            holder.layout.setPadding(padding, 0, padding, padding);
            holder.content.setLayoutParams(thumbParams);
            holder.label.setLayoutParams(labelParams);
            holder.content.setBadgeTextSize(thumb);
            WidgetUtils.setTextSizePx(holder.label, thumb);
            holder.label.setMaxLines(lines);
        }
    }

    public void onStart() {
        // Blanks all previews and the selection through message 1, then has the brush toolbar save
        // its shape selection, which setSourceBitmap restores.
        handler.sendEmptyMessage(1);
        adjustBar.saveShapeSelection();
    }

    public void onStop() {
        adjustBar.onReset();
    }

    public void onDestroy() {
        adjustBar.refreshUi();
    }

    public void applyOverlayFlags() {
        Bitmap bitmap = host.getPhotoView().getBitmap();
        // Asks the current filter for flags at the photo bitmap's size; bit 4 wins over bit 8, and
        // bit 2 re-renders independently, so a value of 6 shows the overlay and re-applies. Needs
        // a current filter and a loaded photo bitmap.
        int flags = currentFilter.getCombinedValue(bitmap.getWidth(), bitmap.getHeight());
        // 4: show the overlay, 8: hide it, 2: apply the filter again
        if ((flags & 4) != 0)
            host.getPhotoView().setOverlayObjectEnabled(true);
        else if ((flags & 8) != 0)
            host.getPhotoView().setOverlayObjectEnabled(false);
        if ((flags & 2) != 0)
            applyFilter(currentFilter, false);
    }

    public void setOverlaySize(int width, int height) {
        // Only filters that report requiresRecompute react: the new width and height are queued as
        // pending values, and the filter is re-applied as a non-final change. With no current
        // filter nothing happens.
        if ((currentFilter != null) && currentFilter.requiresRecompute()) {
            currentFilter.setPendingValues(new int[] { width, height });
            applyFilter(currentFilter, false);
        }
    }

    public void setToolbarMode(int mode) {
        toolBar.setProgressAll(mode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        toolBar.forwardActivityResult(requestCode, resultCode, data);
    }
}
