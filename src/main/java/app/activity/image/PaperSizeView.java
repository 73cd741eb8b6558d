/*
 * Offers portrait and landscape radio buttons above a grid of named paper-size buttons, three per
 * row, and reports each user choice, in inches, to one listener. A static table of sizes backs
 * both the grid and the lookup helpers callers use to turn a stored size name into its name, label
 * or dimensions. Unknown names fall back to A1. The remaining static helpers convert between
 * inches and millimeters.
 */
package app.activity.image;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.locale.LocaleManager;

import lib.ui.widget.WidgetUtils;

public class PaperSizeView extends LinearLayout {

    /**
     * One table entry. name is the key callers store, labelRes is a string id used instead of
     * label when nonzero, and width and height are the portrait dimensions in inches.
     */
    private static class PaperSize {
        String name;
        String label;
        int labelRes;
        float width, height;

        public PaperSize(String name, String label, int labelRes, float width, float height) {
            this.name = name;
            this.label = label;
            this.labelRes = labelRes;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The order sets the grid layout and the button ids (100 + index). Index 1 is the fallback for
     * unknown names, so inserting entries before it changes that fallback.
     */
    private static final PaperSize[] SIZES = new PaperSize[] {
            new PaperSize("A0", "A0", 158,  33.1f, 46.8f),
            new PaperSize("A1", "A1", 159,  23.4f, 33.1f),
            new PaperSize("A2", "A2", 160,  16.5f, 23.4f),
            new PaperSize("A3", "A3", 161,  11.7f, 16.5f),
            new PaperSize("A4", "A4", 162,   8.3f, 11.7f),
            new PaperSize("A5", "A5", 163,   5.8f,  8.3f),
            new PaperSize("Letter", "Letter", 164, 8.5f, 11),
            new PaperSize("Legal", "Legal", 165, 8.5f, 14),
            new PaperSize("Tabloid", "Tabloid", 166, 11, 17),
            new PaperSize("3x5", "3.5\" \u00D7 5\"", 0, 3.5f, 5.0f),
            new PaperSize("4x6", "4\" \u00D7 6\"", 0,    4.0f, 6.0f),
            new PaperSize("5x7", "5\" \u00D7 7\"", 0,    5.0f, 7.0f),
            new PaperSize("6x8", "6\" \u00D7 8\"", 0,    6.0f, 8.0f),
            new PaperSize("8x10", "8\" \u00D7 10\"", 0,  8.0f, 10.0f),
            new PaperSize("8x12", "8\" \u00D7 12\"", 0,  8.0f, 12.0f),
    };

    private RadioButton portraitButton, landscapeButton;
    /**
     * 0 for portrait and 1 for landscape, set by the radio buttons or by setPaperOrientation.
     */
    private int orientation;

    /**
     * Events come only from user clicks; setPaperOrientation changes the buttons without
     * notifying.
     */
    public static interface OnPaperSizeListener {
        void onOrientationChanged(int orientation);
        /**
         * @param w width in inches.
         * @param h height in inches.
         */
        void onSizeChanged(String name, float w, float h);
    }
    private OnPaperSizeListener listener;
    public void setOnEventListener(OnPaperSizeListener l) { listener = l; }

    public PaperSizeView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp1.weight = 1;
        lp1.bottomMargin = LocaleManager.dpToPx(context, 8);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp2.weight = 1;

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, lp1);

        portraitButton = WidgetUtils.newRadioButton(context);
        portraitButton.setSingleLine(true);
        portraitButton.setText(LocaleManager.getString2(context, 111));
        portraitButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(portraitButton, lp2);

        landscapeButton = WidgetUtils.newRadioButton(context);
        landscapeButton.setSingleLine(true);
        landscapeButton.setText(LocaleManager.getString2(context, 110));
        landscapeButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(landscapeButton, lp2);

        // The two radio buttons sit in a plain LinearLayout, not a RadioGroup, so each click
        // unchecks the other by hand.
        portraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                landscapeButton.setChecked(false);
                orientation = 0; // portrait
                if(listener != null) {
                    // Exceptions thrown by the listener are caught and printed, so they do not
                    // propagate out of the click handler.
                    try { listener.onOrientationChanged(orientation); }
                    catch(Exception e) { e.printStackTrace(); }
                }
            }
        });

        landscapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                portraitButton.setChecked(false);
                orientation = 1; // landscape
                if(listener != null) {
                    try { listener.onOrientationChanged(orientation); }
                    catch(Exception e) { e.printStackTrace(); }
                }
            }
        });

        // Portrait is checked until a caller passes another value to setPaperOrientation.
        setPaperOrientation(0);

        LinearLayout layout = null;
        for(int i = 0; i < SIZES.length; i++) {
            // A new horizontal row starts at indexes 0, 3, 6 and so on. For example, the 15 sizes
            // fill five rows of three.
            if(layout == null || i % 3 == 0) {
                layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                addView(layout);
            }
            Button b = new Button(context);
            if(SIZES[i].labelRes != 0) {
                b.setText(LocaleManager.getString2(context, SIZES[i].labelRes));
            }
            else {
                b.setText(SIZES[i].label);
            }
            // Ids 100 + index give each size button a distinct id within this view.
            b.setId(100 + i);
            b.setSingleLine(true);
            // Copied into a final local so each click handler captures its own button's index.
            final int index = i;
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Always the table's portrait width and height, whichever orientation is
                    // selected.
                    float w = SIZES[index].width;
                    float h = SIZES[index].height;
                    if(listener != null) {
                        try { listener.onSizeChanged(SIZES[index].name, w, h); }
                        catch(Exception e) { e.printStackTrace(); }
                    }
                }
            });
            layout.addView(b, lp2);
        }
    }

    public int getPaperOrientation() { return orientation; }

    /** @param o 0 for portrait, 1 for landscape. */
    public void setPaperOrientation(int o) {
        orientation = o;
        // Any value other than 1 is treated as portrait.
        if(orientation == 1) {
            portraitButton.setChecked(false);
            landscapeButton.setChecked(true);
        }
        else {
            portraitButton.setChecked(true);
            landscapeButton.setChecked(false);
        }
    }

    /**
     * Returns name if the table has it, otherwise A1's name. Matching is exact, so "a4" gives A1.
     */
    public static String matchSizeName(String name) {
        for(int i = 0; i < SIZES.length; i++) {
            if(SIZES[i].name.equals(name)) return SIZES[i].name;
        }
        return SIZES[1].name; // A1
    }

    /**
     * Uses the localized string when labelRes is nonzero. For an unknown name it returns A1's raw
     * label field.
     */
    public static String getSizeLabel(Context context, String name) {
        for(int i = 0; i < SIZES.length; i++) {
            if(SIZES[i].name.equals(name)) {
                return SIZES[i].labelRes != 0 ?
                        LocaleManager.getString2(context, SIZES[i].labelRes) :
                        SIZES[i].label;
            }
        }
        return SIZES[1].label; // A1
    }

    /**
     * Returns a new array {width, height} in inches, in portrait form. For example, "Tabloid"
     * gives {11, 17}, and an unknown name gives A1's {23.4, 33.1}.
     */
    public static float[] getSizeDims(String name) {
        int i;
        for(i = 0; i < SIZES.length; i++) {
            if(SIZES[i].name.equals(name)) break;
        }
        if(i >= SIZES.length) {
            i = 1; // A1
        }
        float[] wh = new float[2];
        wh[0] = SIZES[i].width;
        wh[1] = SIZES[i].height;
        return wh;
    }

    ///////////////////////////////////////////////////

    private static float round2(float v) {
        // Adds half a hundredth, scales by 100 and truncates, so positive values round half up to
        // two decimals. For example, 25.4 becomes 25.405, then 2540.5, then 2540, and the result
        // is 25.4.
        return ((int) ((v + 0.005f) * 100)) / 100f;
    }

    /**
     * Converts millimeter unit to inch.
     */
    public static float mmToInches(float mm) {
        // For example, 210 mm gives about 8.27 inches, unrounded.
        return mm / 25.4f;
    }

    /**
     * Converts inch unit to millimeter.
     * The result is rounded to 2 decimal places and
     * also returned in float.
     */
    public static float inchesToMm(float i) {
        // For example, A4's 8.3 in gives 210.82 mm.
        return round2(i * 25.4f);
    }

    /**
     * Converts millimeter unit to inch.
     */
    public static float mmToInchesAlt(float mm) {
        // Computes the same quotient as mmToInches.
        return mm / 25.4f;
    }

    /**
     * Converts inch unit to millimeter.
     * The result is rounded to 2 decimal places and
     * also returned in float.
     */
    public static float inchesToMmAlt(float i) {
        // Computes the same rounded product as inchesToMm.
        return round2(i * 25.4f);
    }

    /** Converts inches to rounded millimeters and divides them by the given value. */
    public static float mmRatio(float length, float pagePdfSd) {
        // Converts length from inches to millimeters rounded to two decimals, then divides by
        // pagePdfSd. For example, 2 in and 10 give 50.8 / 10 = 5.08. A pagePdfSd of zero yields
        // infinity or NaN, because float division does not throw.
        float i = round2(length * 25.4f);
        return i / pagePdfSd;
    }
}
