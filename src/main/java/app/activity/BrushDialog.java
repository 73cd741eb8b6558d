/*
 * Shows a popup for editing one or more brush settings, each made of size, hardness and opacity,
 * with a live circular preview. The constructor copies every setting into per-setting arrays and
 * builds a tab for each setting that has at least one enabled value. It then wires three sliders
 * whose listeners write into the row of the selected setting and redraw the preview. Switching
 * tabs runs refreshControls, which shows or hides the rows and loads that setting's values into
 * the sliders. The caller's settings change only when button 0 is pressed, after which the
 * listener is called.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import app.locale.LocaleManager;
import lib.shape.Brush;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class BrushDialog {
    /**
     * Draws a filled gray circle whose diameter matches the brush size on screen, blurred by a
     * mask filter built from the hardness and faded by the alpha.
     */
    private static class PreviewView extends View {
        private boolean softEdge;
        private Paint pb;
        private Path path;
        private float size;
        private float sc;

        public PreviewView(Context context) {
            super(context);
            pb = new Paint();
            pb.setAntiAlias(true);
            pb.setDither(false);
            pb.setFilterBitmap(true);
            pb.setColor(LocaleManager.getColor(context, R.color.common_gray));
            pb.setStyle(Paint.Style.FILL);
            pb.setStrokeJoin(Paint.Join.ROUND);
            pb.setStrokeCap(Paint.Cap.ROUND);
            pb.setStrokeWidth(0);
            path = new Path();
            size = Brush.getMaxThickness(context);
            sc = 1;
            pb.setStrokeWidth(size);
        }

        public void setZoom(float v) {
            sc = v;
        }

        public void setSoftEdge(boolean e) {
            softEdge = e;
        }

        public void applyBrush(int size, int hardness, int alpha) {
            // Dividing by the zoom here, then scaling the canvas by it in onDraw, draws the circle
            // at the slider size in pixels: size 40 at zoom 2 stores 20, which is drawn 40 pixels
            // wide.
            this.size = size / sc;
            pb.setStrokeWidth(this.size);
            // With softEdge the blur filter is computed from the maximum thickness instead of the
            // current size; refreshControls turns softEdge on for settings whose size is disabled.
            pb.setMaskFilter(Brush.createBlurFilterFor(getContext(), softEdge ? Brush.getMaxThickness(getContext()) : this.size, hardness));
            pb.setAlpha(alpha);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.scale(sc, sc, 0, 0);
            path.reset();
            // The centre coordinates are divided by sc because the canvas is already scaled by sc,
            // so the circle lands in the middle of the view.
            path.addCircle(getWidth() / sc / 2F, getHeight() / sc / 2F, size / 2F, Path.Direction.CW);
            path.close();
            canvas.drawPath(path, pb);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Blur mask filters are not drawn by older hardware-accelerated pipelines, so this
            // view uses a software layer when acceleration is on.
            WidgetUtils.useSoftwareLayerIfAccelerated(this);
        }
    }

    /**
     * True for a setting whose size is disabled; its preview uses the soft edge.
     */
    private final boolean[] useDefaultSize;
    private final String[] titles;
    /**
     * One row per setting, holding size, hardness and alpha in that column order; disabled columns
     * hold in-range defaults.
     */
    private final int[][] values;
    private final boolean[][] enabledFlags;
    /**
     * For each column, whether any setting enables it; a column that no setting uses is hidden
     * with GONE rather than INVISIBLE.
     */
    private final boolean[] groupHasAny;
    /**
     * Maps a tab position to its index in the settings list, because settings with nothing enabled
     * get no tab.
     */
    private final Integer[] indices;
    private final LTabBar tabBar;
    private final PreviewView preview;
    private final TableRow sizeRow;
    private final LSlider sizeSlider;
    private final TableRow hardnessRow;
    private final LSlider hardnessSlider;
    private final TableRow opacityRow;
    private final LSlider opacitySlider;
    private final TextView hardnessNotice;
    /**
     * An index into the settings list, not a tab position.
     */
    private int selectedIndex = 0;


    public BrushDialog(Context context, float imageZoom, final BrushSettings[] list, int defaultIndex, final OnApplyListener listener) {
        final int count = list.length;
        values = new int[count][];
        enabledFlags = new boolean[count][];
        groupHasAny = new boolean[3];
        useDefaultSize = new boolean[count];

        ArrayList<String> tabTitles = new ArrayList<String>();
        ArrayList<Integer> tabIndices = new ArrayList<Integer>();
        int activeIndex = 0;
        int maxThickness = Brush.getMaxThickness(context);
        for (int i = 0; i < count; i++) {
            final BrushSettings brushSettings = list[i];
            values[i] = new int[3];
            enabledFlags[i] = new boolean[3];
            // A negative value marks the control as disabled and is replaced by a default that
            // lies within the slider range. Apply copies back only enabled values, so a disabled
            // setting keeps its negative marker.
            values[i][0] = brushSettings.size >= 0 ? brushSettings.size : maxThickness;
            values[i][1] = brushSettings.hardness >= 0 ? brushSettings.hardness : 100;
            values[i][2] = brushSettings.alpha >= 0 ? brushSettings.alpha : 255;
            enabledFlags[i][0] = brushSettings.size >= 0;
            enabledFlags[i][1] = brushSettings.hardness >= 0;
            enabledFlags[i][2] = brushSettings.alpha >= 0;
            useDefaultSize[i] = brushSettings.size < 0;
            if (enabledFlags[i][0] || enabledFlags[i][1] || enabledFlags[i][2]) {
                // activeIndex becomes the tab position of defaultIndex, and stays 0 if that
                // setting gets no tab. Example: three settings with the middle one fully disabled
                // and defaultIndex 2 give tabs for settings 0 and 2, so activeIndex is 1.
                if (i == defaultIndex)
                    activeIndex = tabTitles.size();
                tabTitles.add(LocaleManager.getString2(context, brushSettings.labelRes));
                tabIndices.add(i);
            }
        }
        for (int i = 0; i < 3; i++) {
            boolean any = false;
            for (int j = 0; j < count; j++) {
                if (enabledFlags[j][i]) {
                    any = true;
                    break;
                }
            }
            groupHasAny[i] = any;
        }

        titles = tabTitles.toArray(new String[tabTitles.size()]);
        indices = tabIndices.toArray(new Integer[tabIndices.size()]);

        PopupBuilder pb = new PopupBuilder(context);

        LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = lf.inflate(R.layout.style_popup, null);

        LocaleManager.setViewStrings(context, content, new int[]{R.id.hardness_notice_text}, new int[]{131});

        tabBar = (LTabBar) content.findViewById(R.id.tabbar);
        tabBar.setItems(titles, -1);
        tabBar.setOnSelectListener(new LTabBar.OnSelectListener() {
            @Override
            public boolean onSelect(int index, String title) {
                selectedIndex = indices[index];
                refreshControls();
                return true;
            }
        });
        // The check counts settings, not tabs, so the bar is hidden only when the list itself has
        // at most one setting.
        if (count <= 1)
            tabBar.setVisibility(View.GONE);

        preview = new PreviewView(context);
        preview.setZoom(imageZoom);
        LinearLayout ll = (LinearLayout) content.findViewById(R.id.preview);
        ll.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, Brush.getScale() + 50)));

        sizeRow = (TableRow) content.findViewById(R.id.size_row);
        sizeSlider = (LSlider) content.findViewById(R.id.size_slider);
        // Size starts at 1, so a shown brush always has width; the upper bound equals the default
        // given to disabled sizes.
        sizeSlider.setRange(1, maxThickness);
        LRangeButton lrb = (LRangeButton) content.findViewById(R.id.size_text);
        lrb.setText(LocaleManager.getString2(context, 127));
        lrb.setSlider(sizeSlider);

        hardnessRow = (TableRow) content.findViewById(R.id.hardness_row);
        hardnessSlider = (LSlider) content.findViewById(R.id.hardness_slider);
        hardnessSlider.setRange(0, 100);
        hardnessNotice = (TextView) content.findViewById(R.id.hardness_notice_text);
        lrb = (LRangeButton) content.findViewById(R.id.hardness_text);
        lrb.setText(LocaleManager.getString2(context, 130));
        lrb.setSlider(hardnessSlider);

        opacityRow = (TableRow) content.findViewById(R.id.opacity_row);
        opacitySlider = (LSlider) content.findViewById(R.id.opacity_slider);
        // Opacity spans the full 0 to 255 paint alpha range, while hardness uses 0 to 100, where
        // 100 hides the notice.
        opacitySlider.setRange(0, 255);
        lrb = (LRangeButton) content.findViewById(R.id.opacity_text);
        lrb.setText(LocaleManager.getString2(context, 86));
        lrb.setSlider(opacitySlider);

        sizeSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {

            }

            @Override
            public void onStopTracking(LSlider slider) {

            }

            @Override
            public String formatValue(int progress) {
                return null;
            }

            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                // Each slider listener rereads all three sliders, so the preview always shows the
                // combined values.
                preview.applyBrush(sizeSlider.getProgress(), hardnessSlider.getProgress(), opacitySlider.getProgress());
                // Stored even when size is disabled for this setting; the apply loop skips
                // disabled values.
                values[selectedIndex][0] = sizeSlider.getProgress();
            }
        });
        hardnessSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {

            }

            @Override
            public void onStopTracking(LSlider slider) {

            }

            @Override
            public String formatValue(int progress) {
                return null;
            }

            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                preview.applyBrush(sizeSlider.getProgress(), hardnessSlider.getProgress(), opacitySlider.getProgress());
                // Unlike size and opacity, hardness is stored and the notice updated only when
                // this setting enables hardness, so the notice stays hidden for a setting without
                // it.
                if (enabledFlags[selectedIndex][1]) {
                    values[selectedIndex][1] = hardnessSlider.getProgress();
                    hardnessNotice.setVisibility(values[selectedIndex][1] == 100 ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
        opacitySlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {

            }

            @Override
            public void onStopTracking(LSlider slider) {

            }

            @Override
            public String formatValue(int progress) {
                return null;
            }

            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                preview.applyBrush(sizeSlider.getProgress(), hardnessSlider.getProgress(), opacitySlider.getProgress());
                values[selectedIndex][2] = opacitySlider.getProgress();
            }
        });

        // Placed after all rows, sliders and listeners exist, because a selection reaching
        // onSelect runs refreshControls, which uses them.
        tabBar.setSelectedItem(activeIndex);

        pb.setButtonText(2, LocaleManager.getString2(context, 46));
        pb.setButtonText(0, LocaleManager.getString2(context, 48));
        pb.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popup, int which) {
                popup.dismiss2();
                // Only button 0 copies the values back, and it does so for every enabled value.
                if (which == 0) {
                    for (int i = 0; i < count; i++) {
                        if (enabledFlags[i][0])
                            list[i].size = values[i][0];
                        if (enabledFlags[i][1])
                            list[i].hardness = values[i][1];
                        if (enabledFlags[i][2])
                            list[i].alpha = values[i][2];
                    }
                    // Called once, after every setting has been updated.
                    listener.onApply();
                }
            }
        });
        pb.setCustomView(content);
        pb.setPaddingMode(0);
        pb.setPercentSize(100, 0);
        pb.show();
    }

    /**
     * Loads the selected setting into the controls. A control that is disabled for this setting
     * but used by another becomes INVISIBLE, keeping its space so rows do not shift between tabs;
     * a control that no setting uses is GONE.
     */
    private void refreshControls() {
        if (groupHasAny[0]) {
            sizeRow.setVisibility(enabledFlags[selectedIndex][0] ? View.VISIBLE : View.INVISIBLE);
        } else {
            sizeRow.setVisibility(View.GONE);
        }
        if (groupHasAny[1]) {
            if (enabledFlags[selectedIndex][1]) {
                // The notice shows while hardness is below 100.
                hardnessNotice.setVisibility(values[selectedIndex][1] == 100 ? View.INVISIBLE : View.VISIBLE);
                hardnessRow.setVisibility(View.VISIBLE);
            } else {
                hardnessNotice.setVisibility(View.INVISIBLE);
                hardnessRow.setVisibility(View.INVISIBLE);
            }
        } else {
            hardnessNotice.setVisibility(View.GONE);
            hardnessRow.setVisibility(View.GONE);
        }
        if (groupHasAny[2]) {
            opacityRow.setVisibility(enabledFlags[selectedIndex][2] ? View.VISIBLE : View.INVISIBLE);
        } else {
            opacityRow.setVisibility(View.GONE);
        }

        // Disabled controls are still loaded with their defaults, which lie inside each slider's
        // range.
        sizeSlider.setProgress(values[selectedIndex][0]);
        hardnessSlider.setProgress(values[selectedIndex][1]);
        opacitySlider.setProgress(values[selectedIndex][2]);
        // softEdge is set before this final applyBrush, so the preview ends in the right edge mode
        // even if a slider listener above redrew it with the previous one.
        preview.setSoftEdge(useDefaultSize[selectedIndex]);
        preview.applyBrush(sizeSlider.getProgress(), hardnessSlider.getProgress(), opacitySlider.getProgress());
    }

    public interface OnApplyListener {
        void onApply();
    }

    /**
     * A negative size, hardness or alpha disables that control for this setting and stays negative
     * after apply; labelRes supplies the tab title.
     */
    public static class BrushSettings {
        public int size;
        public int hardness;
        public int alpha;
        public int labelRes;

        public BrushSettings(int size, int hardness, int opacity, int labelRes) {
            this.size = size;
            this.hardness = hardness;
            // The opacity argument is stored as alpha.
            alpha = opacity;
            this.labelRes = labelRes;
        }
    }
}
