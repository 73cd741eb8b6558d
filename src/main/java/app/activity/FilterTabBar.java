/*
 * Shows the editing controls for one filter's parameters as a bottom bar, one parameter at a time.
 * showFilter stores the filter's parameter list and calls showCurrentFilter, which unbinds all
 * eight stacked controls and binds only the one matching the current parameter's type. The more
 * button cycles the index on tap and opens a pick list on long press. The preset button snapshots
 * every parameter into a Preset and applies a chosen one back through ParamSync. Controls report
 * edits through notifyChanged, which forwards them to the Listener.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.List;

import app.activity.image.PresetDialog;
import app.database.AppDatabase.Preset;
import lib.image.filter.AngleParameter;
import lib.image.filter.BaseFilter;
import lib.image.filter.ChoiceParameter;
import lib.image.filter.FloatParameter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.ObjectParameter;
import lib.image.filter.Parameter;
import lib.image.filter.StringParameter;
import lib.image.filter.UriParameter;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

class FilterTabBar extends LinearLayout {

    /**
     * One control per parameter type, all stacked in the same FrameLayout; the index in this array
     * is what showCurrentFilter uses to pick a control.
     */
    private final ParameterItemView[] controls = new ParameterItemView[8];
    private final EditorModule parameters;
    private final Listener listener;
    private final ImageButton moreButton;
    private final ImageButton presetButton;

    /**
     * Position in filters of the parameter being shown; kept across showFilter calls unless
     * restart is set, and wrapped back into range by showCurrentFilter.
     */
    private int currentIndex = 0;
    /**
     * Key under which the preset dialog stores presets, built in showFilter as name plus "." plus
     * the filter's name.
     */
    private String presetName = "";
    private List<Parameter> filters = null;

    public interface Listener {
        void onChanged();
    }

    public FilterTabBar(Context context, EditorModule params, View button, Listener l) {
        super(context);
        parameters = params;
        listener = l;

        setPadding(0, 0, 0, LocaleManager.getDimensionPx(context, R.dimen.tab_bottom_row_padding_bottom));
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // All eight controls share this weighted container, so it takes the width left over by the
        // buttons added after it.
        FrameLayout viewGroup = new FrameLayout(context);
        LayoutParams groupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        groupLayoutParams.weight = 1;
        addView(viewGroup, groupLayoutParams);

        controls[0] = new ColorParameterView(context, this);
        controls[1] = new SliderControl(context, this);
        controls[2] = new SliderParameterView(context, this);
        controls[3] = new TextControl(context, this);
        controls[4] = new ChoiceParameterView(context, this);
        controls[5] = new UriParameterView(context, this);
        controls[6] = new ItemParameterView(context, this);
        controls[7] = new HueParameterView(context, this);

        viewGroup.addView(controls[0], groupLayoutParams);
        viewGroup.addView(controls[1], groupLayoutParams);
        viewGroup.addView(controls[2], groupLayoutParams);
        viewGroup.addView(controls[3], groupLayoutParams);
        viewGroup.addView(controls[4], groupLayoutParams);
        viewGroup.addView(controls[5], groupLayoutParams);
        viewGroup.addView(controls[6], groupLayoutParams);
        viewGroup.addView(controls[7], groupLayoutParams);

        ColorStateList iconTint = LocaleManager.getIconTintColor(context);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonLayoutParams.leftMargin = LocaleManager.getDimensionPx(getContext(), R.dimen.tab_bottom_parameter_padding);
        moreButton = new ImageButton(context);
        moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, iconTint));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps to the first parameter after the last, e.g. with 3 parameters index 2 goes
                // to 0; only reachable when the button is visible, which needs more than one
                // parameter.
                currentIndex = (currentIndex + 1) % filters.size();
                showCurrentFilter();
            }
        });
        moreButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return showFilterMenu();
            }
        });
        addView(moreButton, buttonLayoutParams);

        LinearLayout.LayoutParams presetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        presetLayoutParams.leftMargin = LocaleManager.dpToPx(getContext(), 4);
        presetButton = new ImageButton(context);
        presetButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_preset, iconTint));
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the current values of every parameter so the dialog has the present
                // state to offer for saving.
                Preset pres = new Preset();
                for (Parameter param : filters) {
                    ParamSync.writeParameter(pres, param);
                }

                // The context passed to the constructor must be a BaseActivity for this cast to
                // hold.
                PresetDialog dialog = new PresetDialog((BaseActivity) context, presetName);
                dialog.showPresets(new PresetDialog.PresetListener() {
                    @Override
                    public void onSelect(Preset preset) {
                        // Update parameters with the selected preset
                        boolean changed = false;
                        for (Parameter param : filters) {
                            if (ParamSync.applyParameter(preset, param)) {
                                changed = true;
                            }
                        }

                        // Propagate changes
                        if (changed) {
                            notifyChanged();
                        }
                    }
                }, pres);
            }
        });
        addView(presetButton, presetLayoutParams);

        if (button != null) {
            addView(button, buttonLayoutParams);
        }

        // Starts the bar hidden with nothing bound until showFilter is called.
        hideAll();
    }

    /**
     * Passes the value to all eight controls, whether or not they are bound.
     */
    public void setProgressAll(int value) {
        for (int i = 0; i < controls.length; i++) {
            controls[i].setValue(value);
        }
    }

    /**
     * Each of the eight controls receives the result, bound or not.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < controls.length; i++) {
            controls[i].onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unbinds every control and hides both buttons and the bar; showFilter calls this first so
     * visibility is decided afresh for each filter.
     */
    public void hideAll() {
        controls[0].unbind();
        controls[1].unbind();
        controls[2].unbind();
        controls[3].unbind();
        controls[4].unbind();
        controls[5].unbind();
        controls[6].unbind();
        controls[7].unbind();
        moreButton.setVisibility(GONE);
        presetButton.setVisibility(GONE);
        setVisibility(GONE);
    }

    private void showCurrentFilter() {
        // Needs a non-null, non-empty list, since % 0 throws; keeps a stale index valid, e.g.
        // index 4 with 3 parameters becomes 1.
        currentIndex = currentIndex % filters.size();

        // Unbinding everything first leaves only the control chosen below bound to a parameter.
        controls[0].unbind();
        controls[1].unbind();
        controls[2].unbind();
        controls[3].unbind();
        controls[4].unbind();
        controls[5].unbind();
        controls[6].unbind();
        controls[7].unbind();
        Parameter p = filters.get(currentIndex);
        // The first matching type wins; a parameter of none of these types leaves every control
        // unbound.
        if (p instanceof IntParameter) {
            controls[0].bind(p);
        } else if (p instanceof IntRangeParameter) {
            controls[1].bind(p);
        } else if (p instanceof FloatParameter) {
            controls[2].bind(p);
        } else if (p instanceof StringParameter) {
            controls[3].bind(p);
        } else if (p instanceof ChoiceParameter) {
            controls[4].bind(p);
        } else if (p instanceof UriParameter) {
            controls[5].bind(p);
        } else if (p instanceof ObjectParameter) {
            controls[6].bind(p);
        } else if (p instanceof AngleParameter) {
            controls[7].bind(p);
        }
    }

    public void showFilter(String name, BaseFilter item, boolean restart) {
        hideAll();

        presetName = name + "." + item.getName();
        // The preset button's visibility is set below independently of this list, so it can be
        // shown for a filter that has no parameters while the bar itself stays gone.
        filters = item.getParameters();
        if (restart) {
            currentIndex = 0;
        }

        // flag 0x40 hides the preset button
        if ((item.getOrder() & 0x40) == 0) {
            presetButton.setVisibility(VISIBLE);
        }

        if (filters != null) {
            // The bar is shown only for at least one parameter, and the more button only when
            // there is more than one to cycle through.
            int size = filters.size();
            if (size > 0) {
                setVisibility(VISIBLE);
                if (size > 1) {
                    moreButton.setVisibility(VISIBLE);
                }
                showCurrentFilter();
            }
        }

        postInvalidate();
    }

    public void setEditFlags(boolean isEdit, boolean preview) {
        parameters.getPhotoView().setMagnifying(isEdit, preview);
    }

    /**
     * A null listener is allowed; any exception thrown by onChanged is caught and dropped so the
     * calling control carries on.
     */
    public void notifyChanged() {
        if (listener != null) try {
            listener.onChanged();
        } catch (Exception e) {
        }
    }

    private boolean showFilterMenu() {
        // Returning false leaves the long press unconsumed when there is nothing to choose
        // between.
        if (filters == null || filters.size() <= 1) {
            return false;
        }

        final Context context = getContext();
        final DropDownPopup popup = new DropDownPopup(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setMinimumWidth(LocaleManager.dpToPx(context, 160));

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.hidePopup();
                Object tag = v.getTag();
                // Each row is tagged with its list index below, so the click jumps straight to
                // that parameter.
                if (tag != null && tag instanceof Integer) {
                    int idx = (Integer) tag;
                    currentIndex = idx;
                    showCurrentFilter();
                }
            }
        };

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WidgetUtils.getDropdownItemHeight(context));
        int pads = LocaleManager.dpToPx(context, 16);
        int size = filters.size();
        for (int i = 0; i < size; i++) {
            Parameter param = filters.get(i);
            TextView text = new TextView(context);

            text.setText(param.getDescription());
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setBackgroundResource(R.drawable.widget_item_bg);
            text.setPadding(pads, 0, pads, 0);
            text.setTag(Integer.valueOf(i));
            text.setOnClickListener(clickListener);

            content.addView(text, buttonParams);
        }

        popup.setContentView(content);
        popup.showCentered(moreButton);
        return true;
    }
}
