/*
 * Builds the pop-up editors for a selected drawing object and passes the edits back to that
 * object. When text editing is requested with the "ObjectMenu" source, onTextEdit sends ShapeText
 * items to a full text dialog and every other item to a drop-down menu. The menu is built from
 * sliders, buttons and check boxes chosen by the item's runtime type. Those controls change the
 * item directly and redraw the host view. The text dialog stages its changes in a private preview
 * view and copies them to the item only when confirmed. Both paths finish by calling the item's
 * onAttached and reporting the item to a callback held, like the context and view, only through
 * weak references.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.iuarshi.android.photo.editor.R;

import java.lang.ref.WeakReference;

import lib.shape.ArrowShape;
import lib.shape.BaseLineShape;
import lib.shape.SemiCircleShape;
import lib.shape.CurveShape;
import lib.shape.EditableItem;
import lib.shape.FontEntry;
import lib.shape.RoundedRectShape;
import lib.shape.PolygonCurve;
import lib.shape.PolygonShape;
import lib.shape.ShapeText;
import lib.shape.TextObjectCallback;
import lib.shape.TriangleShape;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

/**
 * Acts as the text-edit listener for editable items, so every menu or dialog here starts from
 * onTextEdit.
 */
public class ObjectMenuController implements EditableItem.TextEditListener {
    /**
     * All three collaborators are held weakly, so this controller does not keep them alive. Each
     * getter can return null once the referent is collected, and callers check for that before
     * building any UI.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<View> viewRef;
    private WeakReference<TextObjectCallback> callbackRef;

    public ObjectMenuController(Context context, View view, TextObjectCallback callback) {
        contextRef = new WeakReference<Context>(context);
        viewRef = new WeakReference<View>(view);
        callbackRef = new WeakReference<TextObjectCallback>(callback);
    }

    /**
     * Returns null once the context has been collected; the menu and dialog methods bail out in
     * that case.
     */
    protected final Context getContext(){
        return contextRef.get();
    }
    protected final View getView(){
        return viewRef.get();
    }

    /**
     * Reports a finished edit to the callback, if the callback is still reachable. Called from
     * both the menu's dismiss handler and the text dialog's confirm branch.
     */
    private void dispatchSelection(EditableItem object) {
        TextObjectCallback callback = callbackRef.get();
        if(callback != null) {
            // Any Throwable from the listener is caught and printed, so a failing callback does
            // not escape into the popup or dialog code that called this method.
            try {
                callback.onObjectChanged(object);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills one table with rows for the item's type, wraps it in a horizontal root and shows it as
     * a drop-down anchored to the host view. Each control writes straight to the shape and posts a
     * redraw, so changes appear live and there is no cancel step. The final callback runs when the
     * popup is dismissed.
     */
    private void showObjectMenu(final EditableItem item, float x, float y) {
        final Context context = getContext();
        final View view = getView();
        // Without a live context and view there is nothing to build on or anchor to, so no popup
        // is created.
        if(context == null || view == null) return;

        final DropDownPopup popup = new DropDownPopup(context);
        int dp4 = LocaleManager.dpToPx(context, 4);
        ColorStateList iconTint = LocaleManager.getIconTintColor(context);

        LinearLayout root = new LinearLayout(context);
        // The root is at least as wide as the host view, so the menu spans it.
        root.setMinimumWidth(view.getWidth());
        root.setOrientation(LinearLayout.HORIZONTAL);

        TableLayout tableLayout = new TableLayout(context);
        LinearLayout.LayoutParams tableLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the table take all horizontal space left in the root.
        tableLP.weight = 1;
        tableLP.topMargin = dp4;
        root.addView(tableLayout, tableLP);

        TableLayout.LayoutParams rowLP = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        // The same row parameters are passed for every row, giving each row equal bottom and side
        // margins.
        rowLP.bottomMargin = rowLP.leftMargin = rowLP.rightMargin = dp4;

        // Parameters for a label cell in column 0, with a gap before the control to its right.
        TableRow.LayoutParams cellLP1 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        cellLP1.column = 0;
        cellLP1.rightMargin = LocaleManager.dpToPx(context, 8);

        // Parameters for a control cell in column 1; weight 1 stretches it over the rest of the
        // row.
        TableRow.LayoutParams cellLP2 = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        cellLP2.column = 1;
        cellLP2.weight = 1;

        // Parameters for a single control that starts in column 0 and spans both columns, used for
        // check boxes and button strips.
        TableRow.LayoutParams cellLP = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        cellLP.column = 0;
        cellLP.weight = 1;
        cellLP.span = 2;

        // Caps the width of every slider label button so long labels do not squeeze the sliders.
        int titleWidth = LocaleManager.dpToPx(context, 120);
        // The branches form an else-if chain tested in this order, so only the first matching type
        // gets rows. An item that matches none still gets an empty table in the popup.
        if(item instanceof BaseLineShape){
            final BaseLineShape shape = (BaseLineShape)item;
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            LSlider slider = new LSlider(context);
            // Thickness slider from 1 to 200, seeded from the shape; formatValue shows the value
            // with a px suffix.
            slider.setRange(1, 200);
            slider.setProgress(shape.getLineThickness());
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider slider) {}
                @Override
                public void onStopTracking(LSlider slider) {}
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    shape.setLineThickness(progress);
                    // Each slider change mutates the shape immediately and schedules a redraw of
                    // the host view.
                    view.postInvalidate();
                }
                @Override
                public String formatValue(int progress) {
                    return progress + "px";
                }
            });
            // The range button is built from the slider and sits in the label column beside it.
            LRangeButton btn = new LRangeButton(slider, context);
            btn.setText(LocaleManager.getString2(context, 132));
            btn.setMaxWidth(titleWidth);

            row.addView(btn, cellLP1);
            row.addView(slider, cellLP2);

            // Nested inside the line branch, so the tail row appears only when the item is a
            // BaseLineShape and also an ArrowShape. It is inserted before the check box rows.
            if(item instanceof ArrowShape){
                final ArrowShape arrow = (ArrowShape) item;
                row = new TableRow(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                tableLayout.addView(row, rowLP);

                slider = new LSlider(context);
                // Tail thickness runs from 0 to 100 and is shown as a percentage.
                slider.setRange(0, 100);
                slider.setProgress(arrow.getTailThickness());
                slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                    @Override
                    public void onStartTracking(LSlider slider) {}
                    @Override
                    public void onStopTracking(LSlider slider) {}
                    @Override
                    public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                        arrow.setTailThickness(progress);
                        view.postInvalidate();
                    }
                    @Override
                    public String formatValue(int progress) {
                        return progress + "%";
                    }
                });
                btn = new LRangeButton(slider, context);
                btn.setText(LocaleManager.getString2(context, 564));
                btn.setMaxWidth(titleWidth);

                row.addView(btn, cellLP1);
                row.addView(slider, cellLP2);
            }

            // Each check box gets its own row and spans both columns.
            row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            final CheckBox cb1 = WidgetUtils.newCheckBox(context);
            cb1.setSingleLine(true);
            cb1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            cb1.setText(LocaleManager.getString2(context, 137));
            cb1.setChecked(shape.isLineCapRound());
            cb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check box state has already changed when onClick runs, so isChecked
                    // gives the new value to copy into the shape.
                    shape.setLineCapRound(cb1.isChecked());
                    view.postInvalidate();
                }
            });
            row.addView(cb1, cellLP);

            row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            final CheckBox cb2 = WidgetUtils.newCheckBox(context);
            cb2.setSingleLine(true);
            cb2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            cb2.setText(LocaleManager.getString2(context, 565));
            cb2.setChecked(shape.isSnapEnabled());
            cb2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shape.setSnapEnabled(cb2.isChecked());
                }
            });
            row.addView(cb2, cellLP);
        }else if(item instanceof CurveShape){
            final CurveShape shape = (CurveShape)item;

            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            // Fixed point-count choices. If the shape's current count is not among them, no button
            // starts selected.
            final int values[] = {3, 5, 7, 9};
            final Button[] buttons = new Button[values.length];
            // Read once to set the initial selection; the click handler uses the tag of the
            // clicked button instead.
            int value = shape.getPointCount();
            OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the boxed choice set in the loop below; views without a tag
                    // are ignored.
                    Integer i = (Integer) v.getTag();
                    if(i != null){
                        int value = i;
                        shape.setPointCount(value);
                        view.postInvalidate();

                        // All buttons in the strip are re-marked after a click, so only the button
                        // whose value equals the new count stays selected.
                        for(int k = 0; k < values.length; k++) {
                            buttons[k].setSelected(values[k] == value);
                        }
                    }
                }
            };

            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(buttonLayout, cellLP);

            LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLP.weight = 1;

            // Button i shows, carries as its tag and selects by values[i]. All buttons share one
            // listener, which tells them apart by tag.
            for(int i = 0; i < values.length; i++){
                Button b = new Button(context);
                b.setText(values[i] + "");
                b.setTag(values[i]);
                b.setSelected(values[i] == value);
                b.setOnClickListener(onClick);
                buttonLayout.addView(b, buttonLP);
                buttons[i] = b;
            }

            row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            LSlider slider = new LSlider(context);
            slider.setRange(1, 200);
            slider.setProgress(shape.getLineThickness());
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider slider) {}
                @Override
                public void onStopTracking(LSlider slider) {}
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    shape.setLineThickness(progress);
                    // Unlike the straight-line branch, a curve also recomputes its bounds after a
                    // thickness change, before the redraw.
                    shape.updateBounds();
                    view.postInvalidate();
                }
                @Override
                public String formatValue(int progress) {
                    return progress + "px";
                }
            });
            LRangeButton btn = new LRangeButton(slider, context);
            btn.setText(LocaleManager.getString2(context, 132));
            btn.setMaxWidth(titleWidth);

            row.addView(btn, cellLP1);
            row.addView(slider, cellLP2);

            row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            final CheckBox cb1 = WidgetUtils.newCheckBox(context);
            cb1.setSingleLine(true);
            cb1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            cb1.setText(LocaleManager.getString2(context, 137));
            cb1.setChecked(shape.isLineCapRound());
            cb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shape.setLineCapRound(cb1.isChecked());
                    view.postInvalidate();
                }
            });
            row.addView(cb1, cellLP);
        }else if(item instanceof SemiCircleShape){
            final SemiCircleShape shape = (SemiCircleShape)item;
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            LSlider slider = new LSlider(context);
            // Concave length runs from 0 to 95 and is shown as a percentage.
            slider.setRange(0, 95);
            slider.setProgress(shape.getConcaveLength());
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider slider) {}
                @Override
                public void onStopTracking(LSlider slider) {}
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    shape.setConcaveLength(progress);
                    view.postInvalidate();
                }
                @Override
                public String formatValue(int progress) {
                    return progress + "%";
                }
            });
            LRangeButton btn = new LRangeButton(slider, context);
            btn.setText(LocaleManager.getString2(context, 133));
            btn.setMaxWidth(titleWidth);

            row.addView(btn, cellLP1);
            row.addView(slider, cellLP2);
        }else if(item instanceof TriangleShape){
            final TriangleShape shape = (TriangleShape)item;
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            LSlider slider = new LSlider(context);
            // Roundness for triangles runs from 0 to 100 and is shown as a percentage.
            slider.setRange(0, 100);
            slider.setProgress(shape.getRoundness());
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider slider) {}
                @Override
                public void onStopTracking(LSlider slider) {}
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    shape.setRoundness(progress);
                    view.postInvalidate();
                }
                @Override
                public String formatValue(int progress) {
                    return progress + "%";
                }
            });
            LRangeButton btn = new LRangeButton(slider, context);
            btn.setText(LocaleManager.getString2(context, 137));
            btn.setMaxWidth(titleWidth);

            row.addView(btn, cellLP1);
            row.addView(slider, cellLP2);
    }else if(item instanceof RoundedRectShape){
            RoundedRectShape opacityShape = (RoundedRectShape)item;
            final RoundedRectShape shape = opacityShape;
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            LSlider slider = new LSlider(context);
            slider.setRange(0, 100);
            slider.setProgress(shape.getRoundness());
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider slider) {}
                @Override
                public void onStopTracking(LSlider slider) {}
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    shape.setRoundness(progress);
                    view.postInvalidate();
                }
                @Override
                public String formatValue(int progress) {
                    return progress + "%";
                }
            });
            LRangeButton btn = new LRangeButton(slider, context);
            btn.setText(LocaleManager.getString2(context, 137));
            btn.setMaxWidth(titleWidth);

            row.addView(btn, cellLP1);
            row.addView(slider, cellLP2);

            // texts[i] labels the corner flag values[i]; the two arrays must stay the same length
            // and in the same order.
            final String texts[] = {
                    LocaleManager.getString2(context, 95) + " - " + LocaleManager.getString2(context, 92),
                    LocaleManager.getString2(context, 95) + " - " + LocaleManager.getString2(context, 94),
                    LocaleManager.getString2(context, 97) + " - " + LocaleManager.getString2(context, 92),
                    LocaleManager.getString2(context, 97) + " - " + LocaleManager.getString2(context, 94)
            };

            final int values[] = {
                    RoundedRectShape.CORNER_TOP_LEFT,
                    RoundedRectShape.CORNER_TOP_RIGHT,
                    RoundedRectShape.CORNER_BOTTOM_LEFT,
                    RoundedRectShape.CORNER_BOTTOM_RIGHT
            };

            // Mask snapshot used only to set the initial check states.
            int value = shape.getCorners();
            // Each check box toggles its own bit in the shape's mask
            OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    if(i != null) {
                        // The mask is read again on every click rather than taken from the
                        // snapshot, so toggles from several boxes build on each other.
                        int value = shape.getCorners();
                        boolean checked = ((CheckBox)v).isChecked();
                        // Checking sets the box's bit and unchecking clears only that bit. With
                        // TOP_LEFT and BOTTOM_RIGHT set, unchecking TOP_LEFT leaves just
                        // BOTTOM_RIGHT.
                        if (checked) {
                            value |= i;
                        } else {
                            value &= ~i;

                        }
                        shape.setCorners(value);
                        view.postInvalidate();
                    }
                }
            };

            LinearLayout buttonLayout = null;
            LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLP.weight = 1;

            // Two check boxes per row
            for(int i = 0; i < texts.length; i++){
                // A null layout means the current row is full. At i = 0 a new row starts, i = 1
                // fills it and resets to null, and i = 2 starts the second row, giving 2 rows of
                // 2.
                if(buttonLayout == null){
                    row = new TableRow(context);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    tableLayout.addView(row, rowLP);

                    buttonLayout = new LinearLayout(context);
                    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                    row.addView(buttonLayout, cellLP);
                }

                CheckBox cb1 = WidgetUtils.newCheckBox(context);
                cb1.setSingleLine(true);
                cb1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                cb1.setText(texts[i]);
                cb1.setTag(values[i]);
                // A box starts checked when its corner's bit is set in the shape's mask.
                cb1.setChecked((values[i] & value) != 0);
                cb1.setOnClickListener(onClick);
                buttonLayout.addView(cb1, buttonLP);

                // After every second box the layout is dropped, so the next box opens a new row.
                if((i + 1) % 2 == 0){
                    buttonLayout = null;
                }
            }

        }else if(item instanceof PolygonShape){
            final PolygonShape shape = (PolygonShape)item;
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            LSlider slider = new LSlider(context);
            // Side count is limited to 3 through 24.
            slider.setRange(3, 24);
            slider.setProgress(shape.getSides());
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider slider) {}
                @Override
                public void onStopTracking(LSlider slider) {}
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    shape.setSides(progress);
                    view.postInvalidate();
                }
                @Override
                public String formatValue(int progress) {
                    return null;
                }
            });
            LRangeButton btn = new LRangeButton(slider, context);
            btn.setText(LocaleManager.getString2(context, 141));
            btn.setMaxWidth(titleWidth);

            row.addView(btn, cellLP1);
            row.addView(slider, cellLP2);

            row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            slider = new LSlider(context);
            // Concave length for polygons uses the same 0 to 95 percent range as the semicircle.
            slider.setRange(0, 95);
            slider.setProgress(shape.getConcaveLength());
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider slider) {}
                @Override
                public void onStopTracking(LSlider slider) {}
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    shape.setConcaveLength(progress);
                    view.postInvalidate();
                }
                @Override
                public String formatValue(int progress) {
                    return progress + "%";
                }
            });
            btn = new LRangeButton(slider, context);
            btn.setText(LocaleManager.getString2(context, 143));
            btn.setMaxWidth(titleWidth);

            row.addView(btn, cellLP1);
            row.addView(slider, cellLP2);
        }else if(item instanceof PolygonCurve){
            final PolygonCurve shape = (PolygonCurve)item;
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            // ids1[i] is the icon for curve type values1[i]; the two arrays are parallel.
            final int ids1[] = {
                    R.drawable.ic_polygon_curve_none,
                    R.drawable.ic_polygon_curve_semi,
                    R.drawable.ic_polygon_curve_full
            };
            final int values1[] = {0, 1, 2};
            final ImageButton[] buttons1 = new ImageButton[values1.length];
            // Current curve type, used only to mark the initially selected icon button.
            int value = shape.getCurveType();

            OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    if(i != null) {
                        int value = i;
                        shape.setCurveType(value);
                        view.postInvalidate();

                        for(int k = 0; k < values1.length; k++) {
                            buttons1[k].setSelected(values1[k] == value);
                        }
                    }
                }
            };

            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(buttonLayout, cellLP);

            LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLP.weight = 1;

            for(int i = 0; i < ids1.length; i++){
                ImageButton b = new ImageButton(context);
                // Icons are tinted with the colour state list read at the start of the method.
                b.setImageDrawable(LocaleManager.getTintedDrawable(context, ids1[i], iconTint));
                b.setTag(values1[i]);
                b.setSelected(values1[i] == value);
                b.setOnClickListener(onClick);
                buttonLayout.addView(b, buttonLP);
                buttons1[i] = b;
            }

            row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            tableLayout.addView(row, rowLP);

            // Second strip, for point counts 4, 8 and 12; the same rule applies that no button
            // starts selected for any other count.
            final int values[] = {4, 8, 12};
            final Button[] buttons = new Button[values.length];
            // The value variable is reused for the point count now that the curve-type buttons are
            // built.
            value = shape.getPointCount();

            // Reassigning onClick does not affect the curve-type buttons, which already hold the
            // earlier listener instance.
            onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    if(i != null) {
                        int value = i;
                        shape.setPointCount(value);
                        view.postInvalidate();

                        for(int k = 0; k < values.length; k++) {
                            buttons[k].setSelected(values[k] == value);
                        }
                    }
                }
            };

            // A fresh layout and fresh parameters are needed because the previous ones now belong
            // to the first row.
            buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(buttonLayout, cellLP);

            buttonLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLP.weight = 1;

            for(int i = 0; i < values.length; i++) {
                Button b = new Button(context);
                b.setText(values[i] + "");
                b.setTag(values[i]);
                b.setSelected(values[i] == value);
                b.setOnClickListener(onClick);
                buttonLayout.addView(b, buttonLP);
                buttons[i] = b;
            }
        }

        // When the popup closes, the item's onAttached runs and then the callback is notified.
        // This happens however the popup was closed.
        popup.setContentView(root);
        popup.setDismissCallback(new DropDownPopup.OnDismissCallback() {
            @Override
            public void onDismiss3(DropDownPopup dialog) {
                item.onAttached();
                dispatchSelection(item);
            }
        });

        // Screen coordinates of the host view, used to place the popup in absolute terms.
        int xy[] = new int[2];
        view.getLocationOnScreen(xy);

        // Line shapes are pushed 48 dp below the touch point and all other types 8 dp.
        int offset;
        if(item instanceof BaseLineShape){
            offset = LocaleManager.dpToPx(context, 48);
        }else{
            offset = LocaleManager.dpToPx(context, 8);
        }

        // The popup lines up with the view's left edge on screen, and its top is the view's screen
        // top plus the touch y plus the offset. For example, a view top of 300, y of 120 and an
        // offset of 16 give 436.
        popup.showDropDown(view, 2,
                Gravity.TOP | Gravity.LEFT,
                xy[0],
                xy[1] + (int)y + offset);
    }

    /**
     * Only requests whose source is "ObjectMenu" open any UI. source must not be null, because
     * equals is called on it.
     */
    @Override
    public void onTextEdit(EditableItem item, float x, float y, String source) {
        if(source.equals("ObjectMenu")){
            // Text items go to the full text dialog and every other type to the property
            // drop-down.
            if(item instanceof ShapeText){
                showTextEditDialog((ShapeText)item);
            }else{
                showObjectMenu(item, x, y);
            }
        }
    }

    /**
     * Draws a private ShapeText that mirrors the dialog's pending text, font, alignment and
     * spacing, so the real item stays untouched until confirmation.
     */
    private static class TextPreviewView extends View{
        private final ShapeText model;

        public TextPreviewView(Context context){
            super(context);
            // Background is the drawable LocaleManager returns for a null asset name.
            WidgetUtils.setBackgroundCompat(this, LocaleManager.getAssetDrawable(context, null));

            // The model gets a filled body whose fill colours are both set to the common gray
            // colour, so preview text draws in that one colour.
            model = new ShapeText(context);
            model.setFillEnabled(true);
            {
                int color = LocaleManager.getColor(context, R.color.common_gray);
                model.getFillColor().setColors(color, color);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            model.setBounds(0, 0, w, h);
            model.drawWithTransform(canvas);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Switched to a software layer once attached, whenever the view is hardware
            // accelerated.
            WidgetUtils.useSoftwareLayerIfAccelerated(this);
        }

        // The preview shows at most the first two lines
        public void setText(String s) {
            // Null becomes empty. For example "a\nb\nc" shows "a\nb" and "a" shows "a". A string
            // of only newlines, such as "\n\n", splits to an empty array and takes the empty-text
            // branch.
            String text = s == null? "" : s;
            String[] parts = text.split("\n");
            // The split result is never null; only the length check matters.
            if(parts != null && parts.length > 0) {
                model.setText(parts.length > 1? parts[0] + "\n" + parts[1] : parts[0]);
            }else{
                model.setText("");
            }
            postInvalidate();
        }

        public FontEntry getFont() {
            return model.getFont();
        }
        public void setFont(FontEntry font) {
            model.setFont(font);
            postInvalidate();
        }
        public String getFontName() {
            return model.getFontSource();
        }

        public void setFontName(String name) {
            model.setFontSource(name);
        }

        public int getAlignment() {
            return model.getAlign();
        }
        public void setAlignment(int align) {
            model.setAlign(align);
            postInvalidate();
        }
        public int getSpacing() {
            return model.getLineHeight();
        }
        public void setSpacing(int spacing) {
            model.setLineHeight(spacing);
            postInvalidate();
        }
    }

    /**
     * Keeps four things in step for one font choice: the preview's font, the preview's font source
     * name, and the button's typeface and label. font must not be null, because its typeface and
     * name are read.
     */
    private void applyFont(TextPreviewView preview, Button button, FontEntry font, String name) {
        preview.setFont(font);
        preview.setFontName(name);
        button.setTypeface(font.getTypeface());
        button.setText(font.getName());
    }

    /**
     * Builds the text dialog. All edits go to the preview first and are copied to the item only
     * when button 0 is pressed. The dialog is shown only after the font picker reports it has
     * loaded.
     */
    private void showTextEditDialog(final ShapeText item) {
        final Context context = getContext();
        final View view = getView();
        // Both the context and the host view are required, the latter for the final redraw, so the
        // dialog is skipped if either has been collected.
        if(context == null || view == null) return;

        final PopupBuilder dialog = new PopupBuilder(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int dp8 = LocaleManager.dpToPx(context, 8);
        ColorStateList iconTint = LocaleManager.getIconTintColor(context);

        // Preview strip with a fixed height of 100 dp at the top of the dialog.
        final TextPreviewView preview = new TextPreviewView(context);
        {
            int previewHeight = LocaleManager.dpToPx(context, 100);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, previewHeight);
                    lp.bottomMargin = dp8;
            root.addView(preview, lp);
        }

        final EditText text = WidgetUtils.newEditText(context);
        // Multi-line text input showing five lines, with content aligned to the top.
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setLines(5);
        text.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textLP.weight = 1;
        root.addView(text, textLP);

        // The text is set before the watcher is attached, so this first fill does not reach the
        // preview; the preview gets the same text explicitly further down.
        text.setText(item.getText());
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke updates the preview only, never the item.
                preview.setText(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Seeded from the item's aspect state and applied through resetLockRatio on confirm.
        final CheckBox aspectFix = WidgetUtils.newCheckBox(context);
        aspectFix.setText(LocaleManager.getString2(context, 145));
        // The text field's layout parameters, weight 1 included, are shared by the check box,
        // button rows and buttons.
        root.addView(aspectFix, textLP);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setPadding(0, dp8, 0, 0);
        root.addView(buttonLayout, textLP);

        // The label is set from the item's alignment further down; a click opens the alignment
        // chooser, which relabels this button.
        final Button alignBtn = new Button(context);
        buttonLayout.addView(alignBtn, textLP);
        alignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(context, preview, alignBtn);
            }
        });

        // Opens the line-spacing slider, which edits the preview only.
        final Button spacingBtn = new Button(context);
        spacingBtn.setText(LocaleManager.getString2(context, 556));
        buttonLayout.addView(spacingBtn, textLP);
        spacingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSliderDialog(context, preview, spacingBtn);
            }
        });

        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setPadding(0, dp8, 0, 0);
        root.addView(buttonLayout, textLP);


        final Button fontBtn = new Button(context);
        // Used both by the full picker and by the neighbour buttons, so every font change goes
        // through applyFont.
        final FontPicker.OnFontSelectedListener fontListener = new FontPicker.OnFontSelectedListener() {
            @Override
            public void onFontSelected(FontEntry font, String name) {
                applyFont(preview, fontBtn, font, name);
            }
        };

        ImageButton minusBtn = new ImageButton(context);
        minusBtn.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_minus, iconTint));
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the picker for the font one step before the preview's current one. The plus
                // button below passes 1 for the next font.
                FontPicker.selectNeighbor(-1, preview.getFont(), preview.getFontName(), fontListener);
            }
        });
        buttonLayout.addView(minusBtn);

        fontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a BaseActivity for this cast and for the whenLoaded call
                // below.
                FontPicker.show((BaseActivity)context,
                        preview.getFont(), preview.getFontName(), fontListener);
            }
        });
        buttonLayout.addView(fontBtn, textLP);

        ImageButton plusBtn = new ImageButton(context);
        plusBtn.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontPicker.selectNeighbor(1, preview.getFont(), preview.getFontName(), fontListener);
            }
        });
        buttonLayout.addView(plusBtn);

        // Copies the item's current state into the controls and preview, so opening and confirming
        // without edits writes the same values back.
        preview.setText(item.getText());
        aspectFix.setChecked(item.isAspectFixed());
        preview.setAlignment(item.getAlign());
        int align = item.getAlign();

        // Alignment 1 and 2 each get their own label and any other value falls back to the label
        // for 0. This matches the order used in showChoiceDialog.
        if(align == 1){
            alignBtn.setText(LocaleManager.getString2(context, 93));
        }else if(align == 2){
            alignBtn.setText(LocaleManager.getString2(context, 94));
        }else{
            alignBtn.setText(LocaleManager.getString2(context, 92));
        }

        preview.setSpacing(item.getLineHeight());

        // Sets the initial font on both the preview and the font button in one step.
        applyFont(preview, fontBtn, item.getFont(), item.getFontSource());

        // Only button 0 commits; the other button, id 2, just closes the dialog.
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        dialog.setButtonText(0, LocaleManager.getString2(context, 48));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int id) {
                // Every staged property is copied from the text field, check box and preview into
                // the item.
                if(id == 0){
                    item.setText(text.getText().toString());
                    item.resetLockRatio(aspectFix.isChecked());
                    item.setAlign(preview.getAlignment());
                    item.setLineHeight(preview.getSpacing());
                    item.setFont(preview.getFont());
                    item.setFontSource(preview.getFontName());
                    // onAttached and onFinish run only after every property is set, so they see
                    // the final values. The redraw and callback come after them.
                    item.onAttached();
                    item.onFinish();
                    view.postInvalidate();

                    dispatchSelection(item);
                }
                // The dialog is dismissed whichever button was pressed.
                dialog.dismiss2();
            }
        });
        dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {

            }
        });
        dialog.setCustomView(root);
        dialog.setPercentSize(100, 0);
        // Showing is deferred until the font picker has loaded, so the dialog may appear later
        // than this call returns.
        FontPicker.whenLoaded((BaseActivity) context, new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Offers the three alignment values 0, 1 and 2 as a row of buttons centred on the caller's
     * button. Picking one updates the preview and the button label but not the item.
     */
    private void showChoiceDialog(Context context, TextPreviewView preview, Button button) {
        DropDownPopup dialog = new DropDownPopup(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);

        int[] values = new int[]{0, 1, 2};
        String[] texts = new String[]{
                LocaleManager.getString2(context, 92),
                LocaleManager.getString2(context, 93),
                LocaleManager.getString2(context, 94)
        };

        // Falls back to the first entry when the alignment matches none of the others
        int alignment = preview.getAlignment();
        // For example, alignment 2 selects index 2, while an unknown value such as 7 leaves index
        // 0 selected.
        int selectedValue = 0;
        for(int i = 1; i < values.length; i++){
            if(alignment == values[i]){
                selectedValue = i;
                break;
            }
        }

        int minWidth = LocaleManager.dpToPx(context, 90);

        for(int i = 0; i < values.length; i++){
            final int which = i;
            Button btn = new Button(context);
            btn.setText(texts[which]);
            btn.setMinimumWidth(minWidth);
            // Only the button for the current alignment starts selected.
            btn.setSelected(i == selectedValue);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes first. Then the preview takes the chosen value, the
                    // caller's button shows the matching label, and the host view is redrawn if it
                    // still exists.
                    dialog.hidePopup();
                    preview.setAlignment(values[which]);
                    button.setText(texts[which]);
                    View view = getView();
                    if(view != null){
                        view.postInvalidate();
                    }
                }
            });
            root.addView(btn);
        }

        dialog.setContentView(root);
        dialog.showCentered(button);
    }

    /**
     * Shows a single slider for line spacing, at least 280 dp wide, centred on the caller's
     * button.
     */
    private void showSliderDialog(Context context, TextPreviewView preview, Button button) {
        DropDownPopup dialog = new DropDownPopup(context);

        int xPadding = LocaleManager.dpToPx(context, 8);
        int yPadding = xPadding;
        LinearLayout root = new LinearLayout(context);
        root.setPadding(xPadding, yPadding, xPadding, yPadding);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setMinimumWidth(LocaleManager.dpToPx(context, 280));

        final LSlider slider = new LSlider(context);
        // Spacing runs from 50 to 150 and is displayed as a percentage, seeded from the preview's
        // current spacing.
        slider.setRange(50, 150);
        slider.setProgress(preview.getSpacing());
        slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
            @Override
            public void onStartTracking(LSlider slider) {}
            @Override
            public void onStopTracking(LSlider slider) {}
            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                // Changes go to the preview only; the item receives them when the text dialog is
                // confirmed.
                preview.setSpacing(progress);
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;

        root.addView(slider, lp);

        dialog.setContentView(root);
        dialog.showCentered(button);
    }
}
