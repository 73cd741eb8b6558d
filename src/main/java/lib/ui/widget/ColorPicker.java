package lib.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

/**
 * Colour dialog: the pages (square, wheel, HSV, RGB and the recent colours) in a tab bar, a
 * preview, an optional alpha slider and an optional eyedropper. The eyedropper hides the dialog
 * (hideDialog); the caller then samples the image and hands the colour back through
 * setPickerColor, which shows the dialog again. refresh closes the dialog without a result.
 * Button 0 reports the colour to onDismissed and keeps it among the recent colours.
 */
public abstract class ColorPicker implements PickerTarget {

    private String title;
    private boolean eyedropperVisible;
    private boolean alphaChannel = true;
    private int color;

    private PopupBuilder dialog;
    private ActionItem[] pages;
    private PresetPanel presetPanel;
    private LColorCodeView preview;
    private LSlider alphaSlider;

    public abstract int getDefaultColor();

    public abstract void onDismissed(int color);

    /**
     * Called when the dialog opens and when it closes, whichever way.
     */
    public void onShow() {
    }

    public void onHide() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEyedropperVisible(boolean visible) {
        eyedropperVisible = visible;
    }

    public void setAlphaChannel(boolean enabled) {
        alphaChannel = enabled;
    }

    public void show(Context context) {
        color = getDefaultColor();
        if (!alphaChannel) {
            // Without an alpha channel the colour is forced opaque, e.g. 0x00336699 becomes
            // 0xff336699.
            color |= 0xff000000;
        }
        presetPanel = new PresetPanel(context);
        pages = new ActionItem[] { new ColorPickerView(context), new ColorPickerView2(context),
                new HsvPanel(context), new RgbPanel(context), presetPanel };

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        LTabBar tabBar = new LTabBar(context);
        view.addView(tabBar);
        // The pages share one frame; hidden pages are INVISIBLE so the frame keeps its size.
        final FrameLayout content = new FrameLayout(context);
        // -1 is MATCH_PARENT; the frame is fixed at 220 dp high.
        view.addView(content, new LinearLayout.LayoutParams(-1, LocaleManager.dpToPx(context, 220)));
        String[] titles = new String[pages.length];
        ActionItem.OnActionListener pageListener = new ActionItem.OnActionListener() {
            @Override
            public void onAction(int action, ActionItem item) {
                // The colour pages report opaque colours and keep the current alpha; a recent
                // colour comes back whole.
                setColor(item == presetPanel ? action : (color & 0xff000000) | (action & 0x00ffffff), item);
            }
        };
        for (int i = 0; i < pages.length; i++) {
            titles[i] = pages[i].getTitle();
            pages[i].setListener(pageListener);
            // Every page starts at the current colour; later setColor updates only the visible
            // page, so a page catches up when its tab is picked.
            pages[i].setLevel(color);
            pages[i].setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            content.addView(pages[i]);
        }
        tabBar.setItems(titles, 0);
        for (int i = 0; i < pages.length; i++) {
            // Tab button i is taken to be child i of the tab bar, in page order.
            if (pages[i].getIcon() != null) {
                ((Button) tabBar.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(
                        pages[i].getIcon(), null, null, null);
            }
        }
        tabBar.setOnSelectListener(new LTabBar.OnSelectListener() {
            @Override
            public boolean onSelect(int index, String text) {
                for (int i = 0; i < pages.length; i++) {
                    pages[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
                }
                pages[index].setLevel(color);
                // Switching tabs always leaves the recent colours' delete mode.
                presetPanel.exitDeleteMode();
                return true;
            }
        });

        int padding = LocaleManager.dpToPx(context, 8);
        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setPadding(0, padding, 0, 0);
        preview = new LColorCodeView(context);
        // The preview takes all width left beside the eyedropper button, which wraps its text
        // (-2).
        bottom.addView(preview, new LinearLayout.LayoutParams(0, -1, 1));
        if (eyedropperVisible) {
            Button eyedropper = new Button(context);
            eyedropper.setText("Pick");
            eyedropper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDialog();
                }
            });
            bottom.addView(eyedropper, new LinearLayout.LayoutParams(-2, -1));
        }
        view.addView(bottom);
        if (alphaChannel) {
            alphaSlider = new LSlider(context);
            alphaSlider.setRange(0, 255);
            alphaSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                    // Only drags by the user set the colour; the setProgress call in setColor must
                    // not come back here as a new colour.
                    if (fromUser) {
                        // Progress 128 on 0xff336699 gives 0x80336699.
                        setColor((progress << 24) | (color & 0x00ffffff), slider);
                    }
                }

                @Override
                public void onStartTracking(LSlider slider) {
                }

                @Override
                public void onStopTracking(LSlider slider) {
                }

                @Override
                public String formatValue(int value) {
                    return value + "";
                }
            });
            view.addView(alphaSlider);
        }
        // Runs only now because setColor needs pages and preview in place; it also moves the
        // slider to the starting alpha.
        setColor(color, null);

        dialog = new PopupBuilder(context);
        dialog.setTitleAndMessage(title, null);
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        dialog.setButtonText(0, LocaleManager.getString2(context, 48));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder b, int button) {
                b.dismiss2();
                // Only button 0 keeps and reports the colour; button 2 and every other way of
                // closing report nothing.
                if (button == 0) {
                    presetPanel.addColor(color);
                    onDismissed(color);
                }
            }
        });
        dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder b) {
                presetPanel.flushPresets();
                onHide();
            }
        });
        dialog.setCustomView(view);
        dialog.show();
        onShow();
    }

    /**
     * Takes the colour and brings every view but its source up to date.
     */
    private void setColor(int newColor, View source) {
        color = alphaChannel ? newColor : newColor | 0xff000000;
        for (ActionItem page : pages) {
            // The source page already shows the colour, and hidden pages catch up when selected.
            if (page != source && page.getVisibility() == View.VISIBLE) {
                page.setLevel(color);
            }
        }
        preview.setColor(color);
        if (alphaSlider != null && alphaSlider != source) {
            // The unsigned shift gives the alpha as 0 to 255: 0x80336699 >>> 24 is 128, where >>
            // would give -128.
            alphaSlider.setProgress(color >>> 24);
        }
    }

    /**
     * Shows the dialog again after an eyedropper pick.
     */
    public void showDialog() {
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }

    /**
     * Hides the dialog so the caller can sample a colour from the image.
     */
    public void hideDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    @Override
    public void setPickerColor(int color) {
        // Ignored when the dialog was never shown.
        if (dialog != null) {
            setColor(color, null);
            showDialog();
        }
    }

    @Override
    public void refresh() {
        if (dialog != null) {
            // Closes without onDismissed; the dismiss listener still flushes the presets and calls
            // onHide.
            dialog.dismiss2();
        }
    }
}
