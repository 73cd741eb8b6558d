/*
 * Lets the user set two pixel values through a physical width, height and density in a popup. show
 * reads the stored density (160 when missing, unparsable or not positive) and turns the incoming
 * pixel fields into the popup's width and height with PaperSizeView.mmRatio. It then wires two
 * unit toggle buttons and a PaperSizeView whose orientation and size events rewrite those fields.
 * Pressing button 0 multiplies the converted width and height by the converted density, rounds the
 * results into the output fields and saves the density. The four static label fields are loaded at
 * the start of each show call and read later by the click listeners.
 */
package app.activity.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.activity.BaseActivity;
import app.database.AppDatabase;
import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class AdvancedSizeDialog {

    /**
     * 高级大小对话框。
     *
     * @param activity 当前活动。
     * @param oWidth   宽度输出。
     * @param oHeight  高度输出。
     * @param onChange 值变化监听器。
     */
    public static void show(BaseActivity activity, EditText oWidth, EditText oHeight, Runnable onChange) {
        // The labels are static rather than local, so the listeners read them when clicked, and
        // each later call to show replaces them for the listeners of every dialog already shown.
        sizeUnitMetric = LocaleManager.getString(activity, 154);
        sizeUnitImperial = LocaleManager.getString(activity, 155);
        pixelUnitPrimary = LocaleManager.getString(activity, 156);
        pixelUnitSecondary = LocaleManager.getString(activity, 157);

        LinearLayout contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View advanceView = layoutInflater.inflate(R.layout.advanced_size_popup, null);
        contentView.addView(advanceView);

        EditText width = (EditText) advanceView.findViewById(R.id.width);
        EditText height = (EditText) advanceView.findViewById(R.id.height);
        Button sizeUnit = (Button) advanceView.findViewById(R.id.size_unit);
        EditText pixel = (EditText) advanceView.findViewById(R.id.pixel);
        Button pixelUnit = (Button) advanceView.findViewById(R.id.pixel_unit);
        LinearLayout paperList = (LinearLayout) advanceView.findViewById(R.id.size_list);
        // unit[0] is the size unit (0 shows sizeUnitMetric) and unit[1] the density unit (0 shows
        // pixelUnitPrimary). A shared array lets the anonymous listeners change the state, since
        // captured locals must be effectively final; the dialog starts at {0, 1}.
        int[] unit = new int[]{0, 1};

        float pixel_per_inch = 0;
        // Any exception while reading or parsing leaves the value at 0, which the check below
        // turns into 160; a stored "abc" or "-5" likewise ends up as 160.
        try {
            String ppi_config = AppDatabase.getInstance().getConfig("Common.Popup.AdvancedSize.PPI", "160");
            pixel_per_inch = Float.parseFloat(ppi_config);
        } catch (Exception ignore) {
        }
        if (pixel_per_inch <= 0) {
            pixel_per_inch = 160;
        }

        // An empty or unparsable output field counts as 0 before conversion.
        float oldwidth = PaperSizeView.mmRatio(WidgetUtils.parseFloatOrDefault(oWidth, 0), pixel_per_inch);
        float oldheight = PaperSizeView.mmRatio(WidgetUtils.parseFloatOrDefault(oHeight, 0), pixel_per_inch);
        width.setText("" + oldwidth);
        WidgetUtils.moveCursorToEndLater(width);
        height.setText("" + oldheight);
        WidgetUtils.moveCursorToEndLater(height);
        sizeUnit.setText(0 == unit[0] ? sizeUnitMetric : sizeUnitImperial);
        pixel.setText("" + pixel_per_inch);
        WidgetUtils.moveCursorToEndLater(pixel);
        pixelUnit.setText(0 == unit[1] ? pixelUnitPrimary : pixelUnitSecondary);
        // Leaving unit 0 passes both fields through mmToInches and leaving unit 1 passes them
        // through inchesToMm; then unit[0] flips and the button label is refreshed to match.
        sizeUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == unit[0]) {
                    width.setText("" + PaperSizeView.mmToInches(WidgetUtils.parseFloatOrDefault(width, 0)));
                    height.setText("" + PaperSizeView.mmToInches(WidgetUtils.parseFloatOrDefault(height, 0)));
                    WidgetUtils.moveCursorToEnd(width);
                    WidgetUtils.moveCursorToEnd(height);
                    unit[0] = 1;
                } else {
                    width.setText("" + PaperSizeView.inchesToMm(WidgetUtils.parseFloatOrDefault(width, 0)));
                    height.setText("" + PaperSizeView.inchesToMm(WidgetUtils.parseFloatOrDefault(height, 0)));
                    WidgetUtils.moveCursorToEnd(width);
                    WidgetUtils.moveCursorToEnd(height);
                    unit[0] = 0;
                }
                sizeUnit.setText(0 == unit[0] ? sizeUnitMetric : sizeUnitImperial);
            }
        });

        // Same toggle for the density field: inchesToMmAlt when leaving unit 0 and mmToInchesAlt
        // when leaving unit 1.
        pixelUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == unit[1]) {
                    pixel.setText("" + PaperSizeView.inchesToMmAlt(WidgetUtils.parseFloatOrDefault(pixel, 0)));
                    WidgetUtils.moveCursorToEnd(pixel);
                    unit[1] = 1;
                } else {
                    pixel.setText("" + PaperSizeView.mmToInchesAlt(WidgetUtils.parseFloatOrDefault(pixel, 0)));
                    WidgetUtils.moveCursorToEnd(pixel);
                    unit[1] = 0;
                }
                pixelUnit.setText(0 == unit[1] ? pixelUnitPrimary : pixelUnitSecondary);
            }
        });

        PaperSizeView paperSizeView = new PaperSizeView(activity);
        // Orientation starts at 0 when width does not exceed height (a square counts as 0) and at
        // 1 otherwise.
        paperSizeView.setPaperOrientation(oldwidth <= oldheight ? 0 : 1);
        paperSizeView.setOnEventListener(new PaperSizeView.OnPaperSizeListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                float mmWidth = WidgetUtils.parseFloatOrDefault(width, 0);
                float mmHeight = WidgetUtils.parseFloatOrDefault(height, 0);
                // Orientation 1 expects width not below height and any other value expects width
                // not above height. The fields are swapped only when the current values break
                // that, e.g. width 100 and height 200 under orientation 1 become 200 and 100.
                boolean changed = orientation == 1 ? mmWidth < mmHeight : mmWidth > mmHeight;
                if (changed) {
                    // 交换
                    width.setText("" + mmHeight);
                    height.setText("" + mmWidth);
                    WidgetUtils.moveCursorToEnd(width);
                    WidgetUtils.moveCursorToEnd(height);
                }
            }

            @Override
            public void onSizeChanged(String size, float paperWidth, float paperHeight) {
                // A picked size goes through inchesToMm while unit[0] is 0 and is used as given
                // otherwise. Under orientation 1 the two values are written into the fields
                // swapped.
                String mmWidth, mmHeight;
                if (0 == unit[0]) {
                    mmWidth = "" + PaperSizeView.inchesToMm(paperWidth);
                    mmHeight = "" + PaperSizeView.inchesToMm(paperHeight);
                } else {
                    mmWidth = "" + paperWidth;
                    mmHeight = "" + paperHeight;
                }
                if (paperSizeView.getPaperOrientation() == 1) {
                    width.setText("" + mmHeight);
                    height.setText("" + mmWidth);
                    WidgetUtils.moveCursorToEnd(width);
                    WidgetUtils.moveCursorToEnd(height);
                } else {
                    width.setText("" + mmWidth);
                    height.setText("" + mmHeight);
                    WidgetUtils.moveCursorToEnd(width);
                    WidgetUtils.moveCursorToEnd(height);
                }
            }
        });
        // PaperSizeView scrolls inside the size_list area, and its scrollbar stays visible because
        // fading is off.
        ScrollView nestedScrollView = new ScrollView(activity);
        nestedScrollView.setScrollbarFadingEnabled(false);
        nestedScrollView.addView(paperSizeView);
        paperList.addView(nestedScrollView);

        PopupBuilder pb = new PopupBuilder(activity);
        pb.setButtonText(2, LocaleManager.getString(activity, 46));
        pb.setButtonText(0, LocaleManager.getString(activity, 43));
        pb.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int buttonId) {
                // Every button closes the popup; only button 0 applies the values.
                dialog.dismiss2();
                if (0 == buttonId) {
                    float mmWidth, mmHeight, ppi;
                    // In size unit 0 the fields pass through mmToInches, and in density unit 0 the
                    // density passes through inchesToMmAlt. In the other units the typed numbers
                    // are used directly, with empty or unparsable text read as 0.
                    if (0 == unit[0]) {
                        mmWidth = PaperSizeView.mmToInches(WidgetUtils.parseFloatOrDefault(width, 0));
                        mmHeight = PaperSizeView.mmToInches(WidgetUtils.parseFloatOrDefault(height, 0));
                    } else {
                        mmWidth = WidgetUtils.parseFloatOrDefault(width, 0);
                        mmHeight = WidgetUtils.parseFloatOrDefault(height, 0);
                    }
                    if (0 == unit[1]) {
                        ppi = PaperSizeView.inchesToMmAlt(WidgetUtils.parseFloatOrDefault(pixel, 0));
                    } else {
                        ppi = WidgetUtils.parseFloatOrDefault(pixel, 0);
                    }
                    // onChange runs before the output fields are written. Any exception it throws
                    // is swallowed, so the outputs and the saved density are still updated.
                    if (onChange != null) {
                        try {
                            onChange.run();
                        } catch (Exception ignore) {
                        }
                    }
                    // Adding 0.5 before the int cast rounds non-negative products to the nearest
                    // pixel, e.g. 1.25 × 150 = 187.5 → 188.0 → 188. Negative products are
                    // truncated toward zero instead (-187.5 → -187).
                    oWidth.setText("" + ((int) (mmWidth * ppi + 0.5f)));
                    oHeight.setText("" + ((int) (mmHeight * ppi + 0.5f)));
                    WidgetUtils.moveCursorToEnd(oWidth);
                    WidgetUtils.moveCursorToEnd(oHeight);
                    // The saved text is ppi after any unit conversion. The next show call displays
                    // it while unit[1] is 1.
                    AppDatabase.getInstance().setConfig("Common.Popup.AdvancedSize.PPI", "" + ppi);
                }
            }
        });
        pb.setCustomView(contentView);
        pb.show();
    }

    /**
     * Button labels shared by all dialogs, assigned in show and read by its toggle listeners.
     */
    private static String sizeUnitMetric;
    private static String sizeUnitImperial;
    private static String pixelUnitPrimary;
    private static String pixelUnitSecondary;
}
