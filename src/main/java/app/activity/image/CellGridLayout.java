/*
 * Arranges a fixed set of views into equal-weight cells, using one per-line count for portrait and
 * another for landscape. rebuild creates two hidden groups, index 0 for portrait and 1 for
 * landscape. Each group has a container with one LinearLayout per line, plus blank TextViews that
 * pad the last line to full length. layoutViews detaches every view from its current parent,
 * places it into the chosen group and shows only that group's container. The constructors call
 * rebuild but not layoutViews, so nothing appears until layoutViews is called; setViews does both
 * and reuses the last orientation.
 */
package app.activity.image;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import lib.ui.widget.WidgetUtils;

public class CellGridLayout extends FrameLayout {

    public CellGridLayout(Context context, List<View> views, int portraitCol, int landscapeCol) {
        super(context);
        this.views = new View[views.size()];
        for (int i = 0, o = views.size(); i < o; ++i) {
            this.views[i] = views.get(i);
        }
        numbers[0] = portraitCol;
        numbers[1] = landscapeCol;
        rebuild(context);
    }

    public CellGridLayout(Context context, View[] views, int portraitCol, int landscapeCol) {
        super(context);
        this.views = views;
        numbers[0] = portraitCol;
        numbers[1] = landscapeCol;
        rebuild(context);
    }

    public View[] getViews() {
        return views;
    }

    public void setViews(View[] views) {
        this.views = views;
        rebuild(getContext());
        layoutViews(portrait);
    }

    public void setViews(List<View> views) {
        this.views = new View[views.size()];
        for (int i = 0, o = views.size(); i < o; ++i) {
            this.views[i] = views.get(i);
        }
        rebuild(getContext());
        layoutViews(portrait);
    }

    /**
     * 设置填充单元格优先。
     *
     * @param v true填充单元格优先。
     */
    public void setFillCellFirstPortrait(boolean v) {
        fillCellFirstPortrait = v;
    }

    /**
     * 设置填充单元格优先。
     *
     * @param v true填充单元格优先。
     */
    public void setFillCellFirstLandscape(boolean v) {
        fillCellFirstLandscape = v;
    }

    /**
     * Line count is the ceiling of views.length / numbers[o]. For example, 7 views with 3 per line
     * give 3 lines and 3 × 3 - 7 = 2 spare TextViews. A count of 0 throws ArithmeticException
     * here.
     */
    private void buildGroup(Context context, int o) {
        int cols = views.length / numbers[o];
        if (0 != views.length % numbers[o]) {
            rows[o] = cols + 1;
            spareViews[o] = new View[rows[o] * numbers[o] - views.length];
            for (int i = 0, p = spareViews[o].length; i < p; ++i) {
                spareViews[o][i] = new TextView(context);
            }
        } else {
            rows[o] = cols;
            spareViews[o] = null;
        }
        containers[o] = new LinearLayout(context);
        // In group 0 the lines sit side by side (a horizontal container of vertical lines); in
        // group 1 they stack (a vertical container of horizontal lines).
        containers[o].setOrientation(0 == o ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        containers[o].setVisibility(View.GONE);
        addView(containers[o], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        cellRows[o] = new LinearLayout[rows[o]];
        // With one view per line no inner layouts are made; every line index points at the
        // container itself, so views are added straight into it.
        if (1 == numbers[o]) {
            for (int i = 0; i < rows[o]; ++i) {
                cellRows[o][i] = containers[o];
            }
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            for (int i = 0; i < rows[o]; ++i) {
                cellRows[o][i] = new LinearLayout(context);
                cellRows[o][i].setOrientation(0 == o ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                containers[o].addView(cellRows[o][i], layoutParams);
            }
        }
    }

    /**
     * removeAllViews drops both old containers, so cellRows and spareViews always belong to the
     * latest build. Call rebuild again after the views or counts change and before layoutViews.
     */
    public void rebuild(Context context) {
        removeAllViews();
        buildGroup(context, 0);
        buildGroup(context, 1);
    }

    /**
     * 布局视图。
     * 布局前先rebuild。
     *
     * @param v true为竖屏。
     */
    public void layoutViews(boolean v) {
        portrait = v;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        int o = !v ? 1 : 0;
        boolean fillCellFirstCurrent = o == 0 ? fillCellFirstPortrait : fillCellFirstLandscape;
        // Fill-cell-first puts view i on line i / numbers[o], filling each line before the next;
        // otherwise view i goes to line i % rows[o], dealing consecutive views across lines. With
        // 7 views, 3 per line and 3 lines, the first gives lines {0,1,2}, {3,4,5}, {6,spare,spare}
        // and the second gives {0,3,6}, {1,4,spare}, {2,5,spare}.
        if (fillCellFirstCurrent) {
            int i = 0;
            for (; i < views.length; ++i) {
                cellRows[o][i / numbers[o]].addView(WidgetUtils.detachFromParent(views[i]), lp);
            }
            // Spares keep counting from the same i, so they always fill the slots after the last
            // real view.
            if (spareViews[o] != null) {
                for (int p = 0; p < spareViews[o].length; ++p, ++i) {
                    cellRows[o][i / numbers[o]].addView(WidgetUtils.detachFromParent(spareViews[o][p]), lp);
                }
            }
        } else {
            int rc = rows[o];
            int i = 0;
            for (; i < views.length; ++i) {
                cellRows[o][i % rc].addView(WidgetUtils.detachFromParent(views[i]), lp);
            }
            if (spareViews[o] != null) {
                for (int p = 0; p < spareViews[o].length; ++p, ++i) {
                    cellRows[o][i % rc].addView(WidgetUtils.detachFromParent(spareViews[o][p]), lp);
                }
            }
        }
        // Only the selected group's container is shown; the other stays in the hierarchy as GONE.
        containers[0].setVisibility(0 == o ? LinearLayout.VISIBLE : LinearLayout.GONE);
        containers[1].setVisibility(1 == o ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    private View[] views;
    private View[][] spareViews = new View[2][]; // 用于补齐的视图。
    /**
     * Views per line, index 0 for portrait and 1 for landscape.
     */
    private int[] numbers = new int[2];
    private int[] rows = new int[2];
    private LinearLayout[] containers = new LinearLayout[2];
    private LinearLayout[][] cellRows = new LinearLayout[2][];
    /**
     * Last orientation passed to layoutViews, reused by both setViews methods.
     */
    private boolean portrait = true;
    /**
     * The two fill flags are read only in layoutViews, so changing them has no effect until the
     * next layout.
     */
    private boolean fillCellFirstPortrait = false; // 竖屏填充单元格优先。
    private boolean fillCellFirstLandscape = true;
}
