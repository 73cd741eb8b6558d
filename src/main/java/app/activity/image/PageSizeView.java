/*
 * Shows two buttons that edit a page size with its orientation and an image fit mode. The values
 * are kept in the persistent config under keys starting with prefix, and the current choice is
 * mirrored into the caller's settings map. The size button opens a popup around a PaperSizeView
 * whose events update the fields; the fit button opens a list of fit labels. Every change goes
 * through updateLabels, which refreshes both button texts and rewrites the map. The config is
 * written only when saveSettings is called.
 */
package app.activity.image;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.AppDatabase;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.HashMap;

import lib.ui.widget.PopupBuilder;

public class PageSizeView extends LinearLayout {

    private Button sizeButton, fitButton;

    /**
     * A map supplied by the caller. putSettings stores "Size" as int[]{width, height} in points,
     * already swapped for orientation, and "Fit" as a string.
     */
    private HashMap<String, Object> settings;
    private String prefix;
    /**
     * A name from PaperSizeView's table. width and height hold that size in portrait form,
     * whatever the orientation.
     */
    private String sizeName;
    private int width, height; // points (1/72 inch)
    private boolean portrait;
    /**
     * 0, 1 or 2, matching the config strings Fit, Fill and Stretch.
     */
    private int fitMode;

    /**
     * The order must match the fitMode values: fitMode indexes this array, and the fit dialog
     * returns the row index as the new mode.
     */
    private static final int[] FIT_LABEL_IDS = new int[] {
            113, // Fit
            114, // Fill
            115, // Stretch
    };

    /**
     * Both buttons share lp2 with weight 1, so they split the row equally. loadSettings at the end
     * fills the fields and the settings map before first display.
     */
    public PageSizeView(final Context context, String prefix, HashMap<String, Object> settings) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);

        this.prefix = prefix;
        this.settings = settings;

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp2.weight = 1;

        sizeButton = new Button(context);
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupBuilder dialog = new PopupBuilder(context);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                final TextView sizeView = new TextView(context);
                sizeView.setText(getSizeText());
                sizeView.setGravity(Gravity.CENTER);
                layout.addView(sizeView);
                ImageView line = new ImageView(context);
                line.setBackgroundColor(LocaleManager.getColor(context, R.color.common_mask_high));
                LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 1));
                int lineMg = LocaleManager.dpToPx(context, 8);
                lineLp.setMargins(0, lineMg, 0, lineMg);
                layout.addView(line, lineLp);
                PaperSizeView sp = new PaperSizeView(context);
                sp.setOnEventListener(new PaperSizeView.OnPaperSizeListener() {
                    @Override
                    public void onOrientationChanged(int oriID) {
                        // PaperSizeView reports 1 for landscape, so any other value means
                        // portrait.
                        portrait = oriID != 1;

                        updateLabels();
                        sizeView.setText(getSizeText());
                    }

                    @Override
                    public void onSizeChanged(String name, float widthInch, float heightInch) {
                        sizeName = name;
                        // Inches become points, rounded to the nearest whole point. For example,
                        // A4's 8.3 in gives 597.6 + 0.5 = 598.1, stored as 598.
                        width = (int) (widthInch * 72 + 0.5f);
                        height = (int) (heightInch * 72 + 0.5f);

                        updateLabels();
                        sizeView.setText(getSizeText());
                    }
                });
                // The popup opens on the current orientation; PaperSizeView uses 0 for portrait
                // and 1 for landscape.
                sp.setPaperOrientation(portrait ? 0 : 1);
                layout.addView(sp);
                dialog.setButtonText(2,
                        LocaleManager.getString2(context, 47));
                dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                    @Override
                    public void onButtonClick(PopupBuilder dialog, int whichButton) {
                        dialog.dismiss2();
                    }
                });
                dialog.setCustomView(layout);
                dialog.show();
            }
        });
        addView(sizeButton, lp2);

        fitButton = new Button(context);
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] fitLabels = new String[FIT_LABEL_IDS.length];
                for(int i = 0; i < FIT_LABEL_IDS.length; i++) {
                    fitLabels[i] = LocaleManager.getString2(context, FIT_LABEL_IDS[i]);
                }

                PopupBuilder dialog = new PopupBuilder(context);

                dialog.setTitleAndMessage(LocaleManager.getString2(context, 112), null);
                dialog.setButtonText(2,
                        LocaleManager.getString2(context, 46));
                dialog.setItems(fitLabels);
                // Preselects the current mode. The tapped row's index becomes the new fitMode.
                dialog.setSelectedItem(fitMode);
                dialog.setItemListener(new PopupBuilder.ItemSelectListener() {
                    @Override
                    public void onItemSelected(PopupBuilder dlgInterface, int i) {
                        dlgInterface.dismiss2();
                        fitMode = i;
                        updateLabels();
                    }
                });
                dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                    @Override
                    public void onButtonClick(PopupBuilder dialog, int which) {
                        dialog.dismiss2();
                    }
                });
                dialog.show();
            }
        });
        addView(fitButton, lp2);

        loadSettings();
    }

    /**
     * Reads size, orientation and fit from the config. An unknown or empty size falls back to A1
     * through matchSizeName; orientation is portrait unless the value is exactly "Landscape"; fit
     * is mode 0 unless the value is "Fill" or "Stretch". It then derives the point dimensions and
     * calls updateLabels, which also overwrites the settings map.
     */
    public void loadSettings() {
        sizeName = PaperSizeView.matchSizeName(AppDatabase.getInstance().getConfig(prefix + "Size", ""));
        portrait = !AppDatabase.getInstance().getConfig(prefix + "Orientation", "Portrait").equals("Landscape");
        String fit = AppDatabase.getInstance().getConfig(prefix + "Fit", "Fit");
        if(fit.equals("Fill")) {
            fitMode = 1;
        }
        else if(fit.equals("Stretch")) {
            fitMode = 2;
        }
        else {
            fitMode = 0;
        }
        float[] wh = PaperSizeView.getSizeDims(sizeName);
        width = (int) (wh[0] * 72 + 0.5f);
        height = (int) (wh[1] * 72 + 0.5f);
        updateLabels();
    }

    /**
     * Writes the same three keys loadSettings reads, as the size name and the words
     * Portrait/Landscape and Fit/Fill/Stretch.
     */
    public void saveSettings() {
        AppDatabase.getInstance().setConfig(prefix + "Size", sizeName);
        AppDatabase.getInstance().setConfig(prefix + "Orientation", portrait ? "Portrait" : "Landscape");
        String fit;
        if(fitMode == 1) {
            fit = "Fill";
        }
        else if(fitMode == 2) {
            fit = "Stretch";
        }
        else {
            fit = "Fit";
        }
        AppDatabase.getInstance().setConfig(prefix + "Fit", fit);
    }

    private String getSizeText() {
        // The size label, then two spaces, then the portrait or landscape string.
        return PaperSizeView.getSizeLabel(getContext(), sizeName) + "  " +
                LocaleManager.getString2(getContext(), portrait ? 111 : 110
                );
    }

    public void setSizeButtonEnabled(boolean enabled) {
        sizeButton.setEnabled(enabled);
    }

    /**
     * Called after every field change, so the button texts and the settings map always follow the
     * fields.
     */
    private void updateLabels() {
        sizeButton.setText(getSizeText());
        fitButton.setText(LocaleManager.getString2(getContext(), FIT_LABEL_IDS[fitMode]));
        putSettings();
    }

    private void putSettings() {
        // Landscape swaps the stored portrait dimensions. For example, Letter at 612 x 792 points
        // is stored as {792, 612}.
        if(portrait) {
            settings.put("Size", new int[] { width, height });
        }
        else { // landscape
            settings.put("Size", new int[] { height, width });
        }
        if(fitMode == 1) {
            settings.put("Fit", "Fill");
        }
        else if(fitMode == 2) {
            settings.put("Fit", "Stretch");
        }
        else {
            settings.put("Fit", "Fit");
        }
    }
}
