/*
 * A hidden-by-default, right-aligned bar holding one horizontal row of three buttons.
 * setImageFilter decides how many buttons show from the filter's output type. For each shown
 * button it takes the text, icon, enabled and selected state from the filter at that index. A
 * click forwards the button's index to the listener given at construction, so indexes 0 to 2 tie
 * the buttons, the filter's options and the listener together. The bar hides itself when there is
 * no filter or the output type is zero or negative.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import lib.image.filter.BaseFilter;
import app.locale.LocaleManager;

import static app.locale.LocaleManager.getIconTintColor;
import static app.locale.LocaleManager.getTintedDrawable;

public class ImageFilterBar extends LinearLayout {
    public interface FilterClickListener {
        void onFilterClick(int index);
    }

    private FilterClickListener listener;
    /**
     * Fixed at three slots; each index here is the same index passed to the filter getters and to
     * onFilterClick.
     */
    private Button[] filterButtons = new Button[3];
    private BaseFilter imageFilter;

    public ImageFilterBar(Context context, FilterClickListener listener) {
        super(context);
        this.listener = listener;

        setOrientation(VERTICAL);
        setGravity(Gravity.RIGHT);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(HORIZONTAL);
        addView(buttonLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        int minButtonWidth = LocaleManager.dpToPx(context, 64);
        // One params object is shared by all three buttons; MATCH_PARENT height keeps every button
        // as tall as the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < 3; ++i) {
            // A final per-iteration copy, so each click listener reports its own button's index
            // rather than the loop's last value.
            final int index = i;
            Button button = new Button(context);
            button.setSingleLine(true);
            button.setMinimumWidth(minButtonWidth);
            button.setVisibility(GONE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ImageFilterBar.this.listener != null) {
                        // Exceptions from the listener are caught and printed here, so a failing
                        // handler does not propagate out of the click dispatch.
                        try {
                            ImageFilterBar.this.listener.onFilterClick(index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            buttonLayout.addView(button, params);
            filterButtons[i] = button;
        }

        // Stays hidden until setImageFilter receives a filter whose output type is positive.
        setVisibility(GONE);
    }

    public void setImageFilter(BaseFilter filter) {
        imageFilter = filter;
        if (imageFilter == null) {
            setVisibility(GONE);
        } else {
            int outputType = imageFilter.getOutputType();
            // The output type is used as the count of buttons to show. For example, 2 shows
            // buttons 0 and 1 and hides button 2. Any value above 3 shows all three, because the
            // loop stops at 3. When the bar is hidden here, the buttons keep whatever state they
            // had before.
            if (outputType <= 0) {
                setVisibility(GONE);
            } else {
                setVisibility(View.VISIBLE);
                Context context = getContext();
                ColorStateList tint = getIconTintColor(context);
                for (int i = 0; i < 3; ++i) {
                    if (i < outputType) {
                        filterButtons[i].setVisibility(View.VISIBLE);
                        filterButtons[i].setText(imageFilter.getLabel(context, i));
                        filterButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                                getTintedDrawable(context, imageFilter.getStepValue(i), tint), null, null, null);
                        filterButtons[i].setEnabled(imageFilter.supportsValue(i));
                        filterButtons[i].setSelected(imageFilter.isOptionVisible(i));
                    } else {
                        // Hidden buttons also lose their text and icon, so a later filter with
                        // more outputs never briefly shows stale content.
                        filterButtons[i].setVisibility(View.GONE);
                        filterButtons[i].setText("");
                        filterButtons[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
                // Schedules a redraw; postInvalidate may be called from a thread other than the UI
                // thread.
                postInvalidate();
            }
        }
    }
}
