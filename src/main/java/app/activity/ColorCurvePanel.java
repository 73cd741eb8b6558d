/*
 * Builds an editor page for per-channel color curves: a curve overlay on the photo, a histogram
 * behind a collapsible toggle, channel buttons, a preset button and an options popup. Photo view
 * events drive the page: on type 1 it restores saved curve data, attaches the curve controller as
 * overlay, resets the histogram filter and starts a background histogram run. On type 11 with tool
 * code 0 it feeds a color map into the filter and runs it again. Each run hands its counts to the
 * nested HistogramView, which turns them into bar heights under its own lock and redraws. When the
 * progress dialog closes, the panel moves the histogram to the top or bottom according to the
 * controller's last Y. Channel clicks set the controller's channel, then read it back into button
 * states and the histogram's draw order.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.activity.image.CellGridLayout;
import app.activity.image.PresetDialog;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import app.editor.ColorCurveView;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.image.filter.BaseFilter;
import lib.image.filter.color.histogram.HistogramFilter;
import lib.util.text.MessageBuilder;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class ColorCurvePanel extends EditorModule {
    
    /**
     * Paints four channel histograms as filled bar paths. setHistogram is called from a background
     * task, so the arrays it swaps in and the draw order are guarded by this view's monitor, which
     * onDraw and setSelectedChannel also hold.
     */
    private static class HistogramView extends View {
        
        // Internal vars
        private final Paint paint;
        /**
         * Reused for every channel on every draw; it is reset before each channel so one channel's
         * bars are not repainted in the next channel's color.
         */
        private final Path path = new Path();
        
        // Normalizes each channel against the average of its 15 highest bins
        public void setHistogram(long[][] histogram) {
            // Null input is ignored and the last histogram stays on screen. The code expects at
            // least four channel arrays of 256 bins; a shorter array throws at color[255 - i].
            if (histogram != null) {
                long[] avg = new long[4];
                for (int c = 0; c < 4; c++) {
                    // Sorting a clone keeps the caller's bin order intact; after the ascending
                    // sort, indexes 241 to 255 hold the 15 largest counts.
                    long[] color = histogram[c].clone();
                    Arrays.sort(color);
                    long sum = 0;
                    for (int i = 0; i < 15; i++)
                        sum += color[255 - i];
                    avg[c] = sum / 15;
                }
                // One scale is shared by all channels: the largest of avg[0], avg[1] and avg[2],
                // but at least 1 so the division below is never by zero. For example, averages
                // 900, 1200 and 600 give 1200; a bin of 600 then maps to 1 - 0.5 = 0.5, and a bin
                // of 2400 is capped at 1 and maps to 0.
                long max = Math.max(Math.max(Math.max(avg[0], avg[1]), avg[2]), 1);
                float[][] curve_histogram = new float[4][];
                for (int c = 0; c < 4; c++) {
                    float[] color = new float[256];
                    for (int i = 0; i < 256; i++)
                        color[i] = 1f - Math.min(1f, histogram[c][i] / (float) max);
                    curve_histogram[c] = color;
                }
                // Both arrays are published in one locked step so onDraw never pairs new counts
                // with an old curve.
                synchronized (this) {
                    mHistogram = histogram;
                    mHistogramCurve = curve_histogram;
                }
                // postInvalidate, not invalidate, because this runs on the background thread of
                // computeHistogram.
                postInvalidate();
            }
        }
        
        /**
         * Raw counts; onDraw only tests them for null to know whether any histogram has arrived.
         */
        private long[][] mHistogram;
        private float[][] mHistogramCurve;
        /**
         * Order in which channels are painted. setSelectedChannel keeps the selected channel last
         * so its bars land on top.
         */
        private int[] drawOrder;
        private int selectedChannel = 0;
        
        public HistogramView(Context context) {
            super(context);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Stroke width only affects the outline rectangle; the bars are drawn with FILL.
            paint.setStrokeWidth(LocaleManager.dpToPx(context, 1));
            this.paint = paint;
            // Starts as 0, 1, 2, 3 until setSelectedChannel reorders it.
            drawOrder = new int[4];
            for (int i = 0; i < drawOrder.length; i++)
                drawOrder[i] = i;
        }
        
        // Override methods
        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Until the first histogram arrives nothing is drawn, not even the frame.
            if (mHistogram == null)
                return;
            // Draw histograms
            int pl = getPaddingLeft(), pt = getPaddingTop(), pr = getPaddingRight(), pb = getPaddingBottom();
            int width = getWidth(), height = getHeight();
            Paint paint = this.paint;
            paint.setColor(0xff808080);
            paint.setStyle(Paint.Style.STROKE);
            // The frame is drawn before the padding translation, so it spans the whole view.
            canvas.drawRect(0, 0, width - 1, height - 1, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.translate(pl, pt);
            // After translating by the padding, height and itemWidth cover only the content box.
            // For example, a 276 px wide view with 10 px padding on each side gives 256 / 256 = 1
            // px per bar.
            height -= (pt + pb);
            float itemWidth = (float) (width - (pl + pr)) / 256f;
            for (int ci = 0; ci < drawOrder.length; ci++) {
                int i = drawOrder[ci];
                float[] histogram = mHistogramCurve[i];
                // Channels 0, 1 and 2 shift 0xff0000 right by 0, 8 and 16 bits to get red, green
                // and blue; channel 3 and above use white. The selected channel is fully opaque
                // and the rest use alpha 0x90.
                paint.setColor(((i >= 3) ? 0xffffff : (0xff0000 >> i * 8)) |
                        ((i == selectedChannel) ? 0xff000000 : 0x90000000));
                Path path = this.path;
                path.reset();
                float x = 0;
                for (float e : histogram) {
                    // An empty bin adds no rectangle, but x still advances so later bars keep
                    // their slots.
                    if (e != 1f) {
                        float y = height * e;
                        path.addRect(x, y, x + itemWidth, height, Path.Direction.CW);
                    }
                    x += itemWidth;
                }
                canvas.drawPath(path, paint);
            }
        }
        
        /**
         * Rebuilds drawOrder as every other channel in ascending order, followed by the selected
         * one; channel 1 gives 0, 2, 3, 1. A channel outside 0 to 3 leaves 0, 1, 2, 3 and no bar
         * is opaque. It does not redraw, so callers invalidate afterwards.
         */
        public synchronized void setSelectedChannel(int channel) {
            selectedChannel = channel;
            int i = 0;
            for (int j = 0; j < drawOrder.length; j++)
                if (j != selectedChannel)
                    drawOrder[i++] = j;
            if (i < drawOrder.length)
                drawOrder[i++] = selectedChannel;
        }
    }
    
    /**
     * True while the histogram panel sits at the top of the middle layout. applyTitle flips it and
     * applyZoom applies it.
     */
    private boolean topAligned = false;
    private CellGridLayout bottomGrid;
    /**
     * Maps button position to controller channel: the first button, "RGB", selects channel 3, and
     * buttons R, G and B select 0, 1 and 2. channelNames is indexed in parallel.
     */
    private int[] channelOrder = new int[] {3, 0, 1, 2};
    private String[] channelNames = new String[] {"RGB", "R", "G", "B"};
    private Button[] channelButtons;
    private ImageButton upperToggleButton, lowerToggleButton, menuButton;
    private ColorCurveView curveController;
    private LinearLayout histogramPanel, histogramContainer;
    /**
     * A single params object, resized and reused whenever onEditableChanged moves the histogram to
     * a different parent.
     */
    private LinearLayout.LayoutParams histogramParams;
    private BaseFilter histogramFilter;
    private HistogramView histogramView;
    
    public ColorCurvePanel(EditorLayout layout) {
        super(layout);
        Context context = getContext2();
        
        // Init action bar
        setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
            @Override
            public void run() {
                runEditAction(null);
            }
        });
        
        // Init controller
        curveController = new ColorCurveView(getPhotoView());
        
        // General layout
        histogramPanel = new LinearLayout(context);
        histogramPanel.setOrientation(LinearLayout.VERTICAL);
        histogramPanel.setGravity(Gravity.RIGHT);
        // Bottom gravity matches the initial topAligned value of false; applyZoom switches between
        // TOP and BOTTOM later.
        getMiddleLayout().setOrientation(LinearLayout.HORIZONTAL);
        getMiddleLayout().setGravity(Gravity.BOTTOM);
        getMiddleLayout().addView(histogramPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Add buttons
        upperToggleButton = new ImageButton(context);
        upperToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateHistogramVisibility(true);
            }
        });
        histogramPanel.addView(upperToggleButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        histogramContainer = new LinearLayout(context);
        histogramContainer.setOrientation(LinearLayout.VERTICAL);
        histogramContainer.setGravity(Gravity.RIGHT);
        histogramPanel.addView(histogramContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        lowerToggleButton = new ImageButton(context);
        lowerToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateHistogramVisibility(true);
            }
        });
        histogramPanel.addView(lowerToggleButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Running applyZoom here means exactly one toggle button is visible from the start.
        topAligned = false;
        applyZoom();
        
        // Init histogram
        histogramView = new HistogramView(context);
        histogramView.setBackgroundColor(0xff000000);
        int padding = LocaleManager.getDimensionPx(context, (R.dimen.color_curve_histogram_padding));
        histogramView.setPadding(padding, padding, padding, padding);
        histogramParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Run on the photo view to produce the "histogram" value; onChanged also gives it the temp
        // values "initHistogram" and "colorMap".
        histogramFilter = new HistogramFilter(context, "LColorCurveFilter", "Color Curve");
        
        // Init bottom layout
        ColorStateList tint = LocaleManager.getIconTintColor(context);
        ArrayList<View> children = new ArrayList<>();
        channelButtons = new Button[channelOrder.length];
        for (int i = 0; i < channelOrder.length; i++) {
            Button button = createChannelButton(context, channelNames[i]);
            // A final copy of the loop index is captured so each listener looks up its own channel
            // in channelOrder. A click sets the channel, syncs the buttons and histogram from the
            // controller, then re-checks the alignment.
            final int channelIndex = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    curveController.setChannel(channelOrder[channelIndex]);
                    updateChannelSelection();
                    applyTitle();
                }
            });
            channelButtons[i] = button;
            children.add(button);
        }
        ImageButton importButton = createIconButton(context, R.drawable.ic_preset, tint);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current curve and a listener that loads a chosen preset into
                // the controller. The cast requires this panel's context to be a BaseActivity.
                new PresetDialog((BaseActivity) context, "Filter.Color.Curve.Values").showPresets(new PresetDialog.PresetListener() {
                    @Override
                    public void onSelect(AppDatabase.Preset preset) {
                        curveController.setCurve(preset);
                    }
                }, curveController.getCurve());
            }
        });
        children.add(importButton);
        final ImageButton menuButton = createIconButton(context, R.drawable.ic_menu, tint);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
            }
        });
        children.add(menuButton);
        this.menuButton = menuButton;
        // Holds the four channel buttons followed by the preset and menu buttons;
        // onEditableChanged lays them out again.
        bottomGrid = new CellGridLayout(context, children, 1, 2);
        getBottomLayout().addView(bottomGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Register listener
        getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 7, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 11, this);
    }
    
    @Override
    public String getPageTitle() {
        return "Filter.Color.Curve";
    }
    
    @Override
    public int getPageMode() {
        return 4;
    }
    
    @Override
    public boolean isRootPage() {
        // The page stops counting as a root page while compare mode is active.
        return !isCompareActive();
    }
    
    /**
     * Horizontal padding is removed so labels fit narrow grid cells; text wraps to two lines and
     * then ends with an ellipsis.
     */
    private Button createChannelButton(Context context, String title) {
        Button button = new Button(context);
        button.setText(title);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }
    
    private ImageButton createIconButton(Context context, int resId, ColorStateList tint) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(LocaleManager.getTintedDrawable(context, resId, tint));
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }
    
    /**
     * With saveSetting false, the visibility is read from the stored flag keyed by the page title,
     * defaulting to visible. With true, the current container visibility is inverted and the
     * result is stored. The arrow icons on both toggles swap to match.
     */
    private void updateHistogramVisibility(boolean saveSetting) {
        boolean visible;
        if (!saveSetting) {
            visible = AppDatabase.getInstance().getConfigBoolean(getPageTitle() + ".HistogramVisible", true);
        } else {
            visible = (histogramContainer.getVisibility() != View.VISIBLE);
        }
        if (visible) {
            histogramContainer.setVisibility(View.VISIBLE);
            upperToggleButton.setImageDrawable(LocaleManager.getTintedIcon(getContext2(), R.drawable.ic_arrow_down));
            lowerToggleButton.setImageDrawable(LocaleManager.getTintedIcon(getContext2(), R.drawable.ic_arrow_up));
        } else {
            histogramContainer.setVisibility(View.GONE);
            upperToggleButton.setImageDrawable(LocaleManager.getTintedIcon(getContext2(), R.drawable.ic_arrow_up));
            lowerToggleButton.setImageDrawable(LocaleManager.getTintedIcon(getContext2(), R.drawable.ic_arrow_down));
        }
        if (saveSetting)
            AppDatabase.getInstance().setConfigBoolean(getPageTitle() + ".HistogramVisible", visible);
    }
    
    /**
     * When top-aligned, only the lower toggle shows; otherwise only the upper one does.
     */
    private void applyZoom() {
        if (topAligned) {
            getMiddleLayout().setGravity(Gravity.TOP);
            upperToggleButton.setVisibility(View.GONE);
            lowerToggleButton.setVisibility(View.VISIBLE);
        } else {
            getMiddleLayout().setGravity(Gravity.BOTTOM);
            upperToggleButton.setVisibility(View.VISIBLE);
            lowerToggleButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * A last Y below 0.5 keeps or returns the panel to the bottom, and 0.5 or more moves it to the
     * top. For example, 0.7 while topAligned is false sets it true and applies TOP gravity.
     * applyZoom runs only when the state actually changes.
     */
    private void applyTitle() {
        if (curveController.getLastY() < 0.5f) {
            if (topAligned) {
                topAligned = false;
                applyZoom();
            }
        } else {
            if (!topAligned) {
                topAligned = true;
                applyZoom();
            }
        }
    }
    
    /**
     * The channel is read back from the controller, so this also works on event type 1 after saved
     * curve data has been loaded. A button is selected when its mapped channel matches; channel 3
     * selects the RGB button.
     */
    private void updateChannelSelection() {
        int channel = curveController.getChannel();
        for (int i = 0; i < channelButtons.length; i++)
            channelButtons[i].setSelected(channelOrder[i] == channel);
        histogramView.setSelectedChannel(channel);
        // Needed because setSelectedChannel only reorders and does not trigger a redraw.
        histogramView.postInvalidate();
    }
    
    /**
     * Runs the histogram filter on a background thread behind a progress dialog. When the dialog
     * closes, applyTitle repositions the panel. Each caught failure type is passed to replaceOp
     * with its own code.
     */
    private void computeHistogram() {
        ProgressTask progressTask = new ProgressTask(getContext2());
        progressTask.setDismissListener(new ProgressTask.OnTaskDismissListener() {
            @Override
            public void onDismissed(ProgressTask progressTask) {
                applyTitle();
            }
        });
        progressTask.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The histogram is read from the filter on the same thread, right after
                    // setFilter returns.
                    getPhotoView().setFilter(histogramFilter);
                    histogramView.setHistogram((long[][]) histogramFilter.getValue("histogram"));
                } catch (OutOfMemoryException e) {
                    replaceOp(25, null, e);
                } catch (NativeException e) {
                    replaceOp(26, null, e);
                } catch (CodedException e) {
                    replaceOp(39, null, e);
                }
            }
        });
    }
    
    /**
     * The popup holds three actions tagged 0 to 2, a one-pixel divider, and a titled block of
     * point-count buttons from 2 to 7 in rows of three.
     */
    private void showOptionsMenu() {
        Context context = getContext2();
        final DropDownPopup popup = new DropDownPopup(context);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                WidgetUtils.getDropdownItemHeight(context));
        int padding16dip = LocaleManager.dpToPx(context, 16);
        int[] menuRes = new int[] {418, 419, 421};
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.hidePopup();
                Object value = v.getTag();
                // Only the menu items below set an Integer tag; any other click is ignored after
                // the popup hides.
                if ((value != null) && (value instanceof Integer)) {
                    int which = (Integer) value;
                    // Tag 0 resets every channel, tag 1 resets only the current channel, and tag 2
                    // imports a curve file.
                    if (which == 0) {
                        curveController.resetAll();
                    } else if (which == 1) {
                        curveController.resetChannel(curveController.getChannel());
                    } else if (which == 2) {
                        FileImporter.importCurves((BaseActivity) getContext2(), getPageTitle(), new FileImporter.FileImportCallback() {
                            @Override
                            public void onImported(String filepath, String filename) {
                                // If the file cannot be loaded into the controller, a localized
                                // message with the file name is started through startOpByName.
                                if (!curveController.loadCurveData(filepath)) {
                                    MessageBuilder messageBuilder = new MessageBuilder(LocaleManager.getString2(context,
                                            423));
                                    messageBuilder.setArgument("filename", filename);
                                    startOpByName(messageBuilder.build(), null, null);
                                }
                            }
                        });
                    }
                }
            }
        };
        for (int i = 0; i < menuRes.length; i++) {
            // Create item
            TextView item = new TextView(context);
            item.setText(LocaleManager.getString2(context, menuRes[i]));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackgroundResource(R.drawable.widget_item_bg);
            item.setPadding(padding16dip, 0, padding16dip, 0);
            item.setTag(i);
            item.setOnClickListener(listener);
            
            // Add menu item
            mainLayout.addView(item, itemLayoutParams);
        }
        
        ImageView divider = new ImageView(context);
        divider.setBackgroundColor(LocaleManager.getColor(context, R.color.common_mask_high));
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LocaleManager.dpToPx(context, 1));
        itemParams.leftMargin = padding16dip / 2;
        itemParams.rightMargin = padding16dip / 2;
        mainLayout.addView(divider, itemParams);
        
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.setPadding(padding16dip, padding16dip, padding16dip, padding16dip);
        mainLayout.addView(layout2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView titleView = new TextView(context);
        titleView.setText(LocaleManager.getString2(context, 420));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        layout2.addView(titleView);
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.hidePopup();
                Object value = v.getTag();
                if ((value != null) && (value instanceof Integer)) {
                    int numberOfPoints = (Integer) value;
                    // The point count is saved only when addPoint accepts it, as the full
                    // curve data.
                    if (curveController.addPoint(curveController.getChannel(), numberOfPoints))
                        AppDatabase.getInstance().setConfig(getPageTitle() + ".NumberOfPoints", curveController.getCurveData());
                }
            }
        };
        // The current channel's point count is clamped to 2 to 7 so exactly one button is
        // preselected; for example, 9 selects 7 and 1 selects 2.
        int selectedNumberOfPoints = Math.min(Math.max(curveController.getPointCount(curveController.getChannel()),
                2), 7);
        int indexForLayout = 0;
        LinearLayout subLayout = null;
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 on a shared params object splits each row evenly among its buttons.
        buttonParams.weight = 1;
        for (int i = 2; i <= 7; i++) {
            // A new row starts when there is none yet or the current one holds three buttons, so
            // 2, 3, 4 go in the first row and 5, 6, 7 in the second.
            if ((subLayout == null) || (indexForLayout >= 3)) {
                subLayout = new LinearLayout(context);
                subLayout.setOrientation(LinearLayout.HORIZONTAL);
                subLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                subLayout.setPadding(0, padding16dip / 2, 0, 0);
                layout2.addView(subLayout);
                indexForLayout = 0;
            }
            Button button = new Button(context);
            button.setText(i + "");
            button.setTag(i);
            button.setSelected(i == selectedNumberOfPoints);
            button.setOnClickListener(listener2);
            subLayout.addView(button, buttonParams);
            indexForLayout++;
        }
        popup.setContentView(mainLayout);
        // When editing is not possible, the popup is aligned to the menu button and shifted up by
        // three button heights; otherwise it is centered on the button.
        if (!canEdit()) {
            popup.showAligned(menuButton, menuButton.getWidth(), -menuButton.getHeight() * 3);
        } else {
            popup.showCentered(menuButton);
        }
    }
    
    /**
     * The histogram is detached first so it can be added to either parent; Android rejects adding
     * a view that still has a parent. When editable, it gets a fixed size inside the collapsible
     * container. When not, the panel is hidden and the histogram goes full width into the bottom
     * layout with an 8 dp top margin.
     */
    @Override
    public void onEditableChanged(boolean editable) {
        super.onEditableChanged(editable);
        Context context = getContext2();
        WidgetUtils.detachFromParent(histogramView);
        if (editable) {
            histogramPanel.setVisibility(View.VISIBLE);
            histogramParams.width = LocaleManager.getDimensionPx(context, R.dimen.color_curve_histogram_width);
            histogramParams.height = LocaleManager.getDimensionPx(context, R.dimen.color_curve_histogram_height);
            histogramParams.topMargin = 0;
            histogramContainer.addView(histogramView, histogramParams);
        } else {
            histogramPanel.setVisibility(View.GONE);
            histogramParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            histogramParams.height = LocaleManager.getDimensionPx(context, R.dimen.color_curve_histogram_height);
            histogramParams.topMargin = LocaleManager.dpToPx(context, 8);
            getBottomLayout().addView(histogramView, histogramParams);
        }
        bottomGrid.layoutViews(editable);
    }
    
    @Override
    public void onChanged(ChangeEvent event) {
        super.onChanged(event);
        switch (event.type) {
            // Order matters here: curve data is restored before the overlay is attached and before
            // updateChannelSelection reads the channel. The filter is reset and sized to the
            // bitmap before it is flagged and run.
            case 1:
                setButtonStates(true, true);
                setTitle(LocaleManager.getString2(getContext2(), 411), getPhotoView().getImageInfo().getName());
                // Curve data is read from the same key the point-count buttons write, with an
                // empty string when nothing is stored.
                curveController.setCurveData(AppDatabase.getInstance().getConfig(getPageTitle() + ".NumberOfPoints", ""));
                getPhotoView().setOverlayController(curveController);
                updateHistogramVisibility(false);
                updateChannelSelection();
                // Stays disabled until an event of type 7 reports filter changes.
                setRightButtonEnabled2(false);
                histogramFilter.reset();
                histogramFilter.notifyValueChanged(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
                histogramFilter.putTempValue("initHistogram", true);
                computeHistogram();
                break;
            // Detaches the overlay and resets the controller so it starts clean when the page is
            // reopened.
            case 2:
                getPhotoView().setOverlayController(null);
                curveController.reset();
                break;
            case 5:
                setZoom(event.argInt);
                break;
            case 7:
                setRightButtonEnabled2(histogramFilter.hasChanges());
                break;
            // Only tool code 0 is handled. Earlier temp values are cleared, then the tool payload
            // is stored as "colorMap" before the histogram is computed again.
            case 11:
                app.editor.Layer.ToolEvent toolEvent = ((app.editor.Layer.ToolEvent) event.argObject);
                if (toolEvent.getCode() == 0) {
                    histogramFilter.clearTempValues();
                    histogramFilter.putTempValue("colorMap", toolEvent.getPayload());
                    computeHistogram();
                }
                break;
        }
    }
}
