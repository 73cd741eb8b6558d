/*
 * Provides a toolbar for viewing a photo in a CropView: a fit button, a zoom percentage that opens
 * a popup, and a compare button that shows the original image while it is held. The popup holds a
 * zoom slider, up to three saved zoom presets, the background display modes and a bitmap
 * interpolation option. From the popup, dialogs open for a custom zoom, for editing the presets
 * and the maximum zoom, and for background settings. Presets and the maximum zoom are loaded from
 * AppDatabase by updateButtonVisibility and rewritten by saveZoomPresets, both through the shared
 * zoomLevels slots; background and display choices go to the view and to AppSettings. setPhotoView
 * must be called before presets are loaded or the popup is opened, because those paths use the
 * view without a null check.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.Space;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.AppDatabase;
import app.editor.CropView;
import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.util.text.MessageBuilder;
import lib.shape.GravityPicker;
import lib.storage.ScreenUtils;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Overrides the ToolbarLayout methods onContextReady, updateButtonSizes and applyTextStyle to
 * build, size and style its three controls.
 */
public class ZoomBar	extends ToolbarLayout {

    /** Zoom bar event listener. */
    public static interface ZoomListener {

        /**
         * Receives the new zoom as a factor, which is the chosen percent divided by 100, so 150
         * arrives as 1.5. It is called only after photoView.setScale, and only when a view is
         * attached.
         */
        public void onZoomChanged(float zoom);

        /**
         * Fired after a background mode button is used in the popup, once the mode has been
         * applied to the view and saved.
         */
        public void onChanged();

    }

    /** Returns the icon of a background display mode. */
    public static int getBackgroundIcon(int mode) {
        // Modes 1, 2 and 3 have their own icons. Mode 0 and any other value fall back to the
        // no-background icon, so an unknown mode still gets a drawable.
        return mode == 2 ? R.drawable.ic_bg_checkerboard :
               mode == 1 ? R.drawable.ic_bg_box :
               mode == 3 ? R.drawable.ic_bg_grid : R.drawable.ic_bg_none;
    }


    /**
     * The view that every zoom, compare and background action reads or writes, set through
     * setPhotoView. setZoom checks it for null, but the popup, the preset loader and the dialogs
     * dereference it directly.
     */
    private CropView photoView;
    private ImageButton fitButton, compareButton;
    private TextView zoomText;
    private LinearLayout zoomLayout;

    /**
     * There is a single listener; setOnEventListener replaces it, and a null listener silently
     * disables both events.
     */
    private ZoomListener listener;

    /**
     * Three preset slots in percent, kept sorted ascending by saveZoomPresets. An unused slot
     * holds -1, so it sorts to the front and its popup button is hidden. The slot count also caps
     * how many presets the preset dialog lets the user select.
     */
    private final int[] zoomLevels = new int[3];

    /**
     * One formatter is shared by all methods. Every caller sets the percent parameter right before
     * build(), so no value carries over from an earlier use.
     */
    private final MessageBuilder percentFormat = new MessageBuilder("{#percent#}%");
    /**
     * Formats megapixels in the locale returned by LocaleManager, with at most one fraction digit.
     */
    private final NumberFormat numberFormat;


    public ZoomBar(Context context) {
        super(context);

        numberFormat = NumberFormat.getInstance(LocaleManager.getLocale(context));
        numberFormat.setMaximumFractionDigits(1);
    }

    @Override
    protected void onContextReady(Context context) {
        // Horizontal padding for the zoom text container; lp1 makes each control fill the
        // toolbar's height.
        int padding = LocaleManager.dpToPx(context, 4);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        ColorStateList iconTint = LocaleManager.getIconTintColor(context);

        // Fit button.
        fitButton = new ImageButton(context);
        fitButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_fit, iconTint));
        fitButton.setBackgroundResource(R.drawable.widget_control_bg);
        // setZoom(0) passes a scale of 0f to the view and reports 0 to the listener.
        fitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // changed zoom scale to 0 (fit with screen view)
                setZoom(0);
            }
        });
        addView(fitButton, lp1);

        // Zoom button.
        zoomLayout = new LinearLayout(context);
        zoomLayout.setOrientation(LinearLayout.HORIZONTAL);
        zoomLayout.setGravity(Gravity.CENTER_VERTICAL);
        zoomLayout.setBackgroundResource(R.drawable.widget_control_bg);
        zoomLayout.setPadding(padding, 0, padding, 0);
        // A tap anywhere in the container, not only on the text, opens the zoom popup.
        zoomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTextAppearance();
            }
        });
        addView(zoomLayout, lp1);

        zoomText = new TextView(context);
        WidgetUtils.setBackgroundCompat(zoomText,
        		LocaleManager.tintDrawable(LocaleManager.getDrawable(context, R.drawable.widget_zoom_textview_bg), iconTint));
        int p = LocaleManager.dpToPx(context, 2);
        zoomText.setPadding(p, p, p, p);
        zoomText.setGravity(Gravity.CENTER_HORIZONTAL);
        // The text view is neither focusable nor clickable, so taps on it fall through to
        // zoomLayout's click listener.
        zoomText.setFocusable(false);
        zoomText.setClickable(false);
        zoomLayout.addView(zoomText);

        // Compare button.
        compareButton = new ImageButton(context);
        // Stays hidden until setCompareEnabled(true) shows it.
        compareButton.setVisibility(View.GONE);
        compareButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_compare, iconTint));
        compareButton.setBackgroundResource(R.drawable.widget_control_bg);
        compareButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking removes the pointer-index bits, so the pointer-specific variants of
                // these actions are matched as well.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // show original image
                    compareButton.setSelected(true);
                    photoView.setOriginalViewMode(true);
                    break;
                // CANCEL is handled like UP so that the original view is switched off even when
                // the gesture is taken away from the button instead of released.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // restored an edited photo image
                    compareButton.setSelected(false);
                    photoView.setOriginalViewMode(false);
                    break;
                }
                // Returning false leaves the event to the ImageButton's own handling, so its
                // pressed state and click processing still run.
                return false;
            }
        });
        addView(compareButton, lp1);
    }

    public void setPhotoView(CropView toolView) {
        photoView = toolView;
    }

    public void setOnEventListener(ZoomListener listener) {
        this.listener = listener;
    }

    /**
     * Builds text such as "4000 x 3000 - 12 MP". The product is computed in double, so large sizes
     * cannot overflow int. For example, 1920 x 1080 gives 2.0736, which is shown as 2.1 with one
     * fraction digit and the locale's separator.
     */
    private String getBitmapSize(int imageW, int imageH, boolean mpSize) {
        // image size('width x height') text.
        String text = imageW + " x " + imageH;

        if (mpSize) {
            // image size in megapixels.
            String s = numberFormat.format((double)imageW * imageH / 1000000.0);
            text += " - " + s + " MP";
        }

        return text;
    }

	/**
	 * When mpSize is false, only "width x height" is shown as extra title text.
	 */
	public void setImageSize(int imageW, int imageH, boolean mpSize) {
        setTitleExtraText(getBitmapSize(imageW, imageH, mpSize));
    }

    /**
     * Shows the zoom percentage in the zoom button.
     */
    public void setZoomForDisplay(int scale) {
        // the percent of zoom image size per original image.
        percentFormat.setParam("percent", ""+scale);
        // For example, 150 yields "150%". The value is shown as given, with no rounding or
        // clamping here.
        zoomText.setText(percentFormat.build());
    }

    public void setControlsEnabled(boolean enableScale, boolean enableCompare) {
        // Clears any size text set by setImageSize before the controls are toggled.
        setTitleExtraText(null);

        setScaleEnabled(enableScale);
        setCompareEnabled(enableCompare);
    }

    public void setScaleEnabled(boolean enable) {
        // The fit button and the zoom container always share the same visibility.
        fitButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        zoomLayout.setVisibility(!enable ? View.GONE : View.VISIBLE);
    }

    public void setCompareEnabled(boolean enable) {
        compareButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** Update the size of child's sizes in toolbar view. */
    @Override
    protected void updateButtonSizes() {
        // The base class sizes its own parts first; the minimum button width is then applied to
        // the fit button, the zoom text and the compare button.
        super.updateButtonSizes();

        Context context = getThemedContext();

        // Update toolbar button size.
        int buttonWidth = getMinButtonWidth();
        fitButton.setMinimumWidth(buttonWidth);
        zoomText.setMinimumWidth(buttonWidth);

        // Add down arrow of zoom combobox button.
        if (isWideLayout()) {
        	ColorStateList iconTint = LocaleManager.getIconTintColor(context);
            Drawable down = LocaleManager.getTintedDrawable(context, R.drawable.ic_combo_down_nor, iconTint);

            zoomText.setCompoundDrawablesWithIntrinsicBounds(null, null, down, null);
            zoomText.setCompoundDrawablePadding(LocaleManager.dpToPx(context, 2));
        } else {
            zoomText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            zoomText.setCompoundDrawablePadding(0);
        }
        compareButton.setMinimumWidth(buttonWidth);
    }

    @Override
    protected void applyTextStyle() {
        setTextSizes(16, 14);
        // The zoom text uses a fixed 14dp size, converted to pixels, separately from setTextSizes.
        WidgetUtils.setTextSizePx(zoomText, LocaleManager.dpToPx(getContext(), 14));

    }


    /**
     * Takes a percent and converts it to a factor, so 250 becomes 2.5f. Without a photo view
     * nothing happens and no event fires. Exceptions from the listener are caught, so a failing
     * listener cannot break the button handlers that call this method.
     */
    private void setZoom(int scale) {
        if (photoView != null) {
            float tempScale = scale / 100f;
            photoView.setScale(tempScale);

            // post event updated zoom scale.
            if (listener != null)
                try { listener.onZoomChanged(tempScale); } catch (Exception e) {}
        }
    }

    /**
     * Copies up to three values from zoomList into zoomLevels, pads empty slots with -1, drops
     * anything past the third value, and then sorts. For example, [200, 100] becomes [-1, 100,
     * 200]. The maximum is always pushed to photoView; the maximum and the presets are written to
     * AppDatabase only when save is true.
     */
    private void saveZoomPresets(ArrayList<Integer> zoomList, int maxScale, boolean save) {

        // copy zoom preset items.
        for (int i = 0; i < zoomLevels.length; i++)
            zoomLevels[i] = (i < zoomList.size()) ? zoomList.get(i) : -1;

        // Sorting array.
        Arrays.sort(zoomLevels);

        // Define the maximum zoom magnification rate
        photoView.setMaxScale(maxScale / 100f);

        if (save) {
            String oldZoomList = "";

            // Joins only the positive slots and puts a comma before every item except the first,
            // so [-1, 100, 200] is stored as "100,200".
            for (int i = 0, index = 0; i < zoomLevels.length; i++) {
                if (zoomLevels[i] > 0)
                    oldZoomList += ((index++ > 0) ? "," : "") + zoomLevels[i];
            }

            // save the maximum zoom scale value.
            AppDatabase.getInstance().setConfigInt("Home.MaxZoom", maxScale);

            // save the zoom preset list.
            AppDatabase.getInstance().setConfig("Home.ZoomList", oldZoomList);
        }
    }


    /** Loads the saved maximum zoom and zoom presets. */
    public void updateButtonVisibility() {

        // Load array of zoom preset.
        int maxScale = AppDatabase.getInstance().getConfigInt("Home.MaxZoom", 200);
        // A stored maximum below 100 is raised to 100, and 200 is used when nothing has been
        // saved.
        if (maxScale < 100)
            maxScale = 100;

        // With no saved list, the defaults are 100 and the maximum, for example "100,200".
        String oldZoomList = AppDatabase.getInstance().getConfig("Home.ZoomList", "100," + maxScale);
        String[] tempList = oldZoomList.split(",");

        // Keep the previous zoom ratio.
        ArrayList<Integer> zoomList = new ArrayList<Integer>();

        // Non-numeric pieces are logged and skipped, and zero or negative values are dropped. A
        // damaged stored list therefore still yields a usable list, which may be empty.
        for (String s : tempList) {
            try {
                int px = Integer.parseInt(s);
                if (px > 0)
                    zoomList.add(px);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Because save is false, loading only fills zoomLevels and sets the view's maximum scale;
        // nothing is written back to the database.
        saveZoomPresets(zoomList, maxScale, false);
    }

    /**
     * Shows the zoom popup.
     */
    public final void applyTextAppearance() {
        // Builds a new popup on every call: a size line, a zoom slider with a custom-zoom button,
        // fit and preset buttons with an options button, a background mode row with a settings
        // button, and an interpolation check box. Most buttons hide the popup before they act. The
        // preset options button and the check box leave it open, so the refresh callback can
        // update it in place.
        final Context context = getContext();

        final DropDownPopup popup = new DropDownPopup(context);

        int p1 = LocaleManager.dpToPx(context, 8), p2 = LocaleManager.dpToPx(context, 6);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p1, p1, p1, p1);
        // The popup is 95% of the screen width in dp, capped at 420dp. A 360dp screen gives 342dp;
        // a 600dp screen gives 570, which is capped to 420.
        int screenWidth = (int)(ScreenUtils.getScreenWidthDp(context) * 0.95f );
        screenWidth = Math.min(screenWidth, 420);
        root.setMinimumWidth(LocaleManager.dpToPx(context, screenWidth));

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // lp2 gives every button in a row equal weight, so the buttons share the row width.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);

        ColorStateList iconTint = LocaleManager.getIconTintColor(context);

        // print image size to popup view
        TextView sizeTextView = new TextView(context);
        sizeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The popup always shows the megapixel count, unlike the title text, where it is optional.
        sizeTextView.setText(getBitmapSize(photoView.getBitmapWidth(),
                photoView.getBitmapHeight(), true));
        root.addView(sizeTextView, lp1);

        // layout of zoom slider view
        LinearLayout sliderLayout = new LinearLayout(context);
        sliderLayout.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(sliderLayout, lp1);

        // create zoom change slider
        final LSlider slider = new LSlider(context);
        slider.setShowLabel(false);
        // The range comes from the view's own limits in percent, so scales of 0.5 to 2.0 give a
        // range of 50 to 200.
        slider.setRange((int)(photoView.getMinScale() * 100),
            (int)(photoView.getMaxScale() * 100));
        // The value is rounded rather than truncated, so a scale of 1.4999 shows 150 instead of
        // 149.
        slider.setProgress(Math.round(photoView.getScale() * 100));
        slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {}

            @Override
            public void onStopTracking(LSlider slider) {
                // Releasing the slider closes the popup; the zoom has already been applied while
                // dragging.
                popup.hidePopup();
            }

            @Override
            public void onProgressChanged2(LSlider slider, int value, boolean fromUser) {
                // change zoom scale by manual value
                if (fromUser)
                	setZoom(value);
            }

            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        sliderLayout.addView(slider, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // print plus button to popup view
        ImageButton plusButton = new ImageButton(context);
        plusButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
        plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                popup.hidePopup();
                // The popup is hidden first, and the custom dialog starts from the slider's
                // current percent.
                showCustomZoomDialog(slider.getProgress());
			}
        });
        sliderLayout.addView(plusButton);

        // print percentage ratio list preset to popup view
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setPadding(0, p2, 0, 0);
        root.addView(buttonLayout, lp1);

        // print fit button to popup view
        ImageButton fitButton = new ImageButton(context);
        fitButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_fit, iconTint));
        fitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.hidePopup();
				setZoom(0);
			}
	    });
        buttonLayout.addView(fitButton, lp2);

        // The buttons are kept so that the preset refresh callback can relabel, show and hide the
        // same buttons after the presets change.
        final Button[] zoomButtons = new Button[zoomLevels.length];

        for (int i = 0; i < zoomLevels.length; i++) {
            Button button = new Button(context);
            button.setSingleLine(true);

            // The listener reads zoomLevels[index] at click time, not the value at build time, so
            // it follows later preset edits.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.hidePopup();

                    // changed zoom scale by clicked button.
                    setZoom(zoomLevels[index]);
                }
            });

            int scale = zoomLevels[i];
            percentFormat.setParam("percent", scale+"");
            button.setText(percentFormat.build());
            // Empty slots (-1) are hidden, so only saved presets appear.
            button.setVisibility(scale > 0 ? View.VISIBLE : View.GONE);
            buttonLayout.addView(button, lp2);

            zoomButtons[i] = button;
        }

        // option button.
        ImageButton optionButton = new ImageButton(context);
        optionButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_menu, iconTint));
        buttonLayout.addView(optionButton, lp2);
        optionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs after the presets are confirmed. It updates the preset buttons
                // of this open popup and resets the slider's range, because saveZoomPresets also
                // changes the view's maximum scale.
                showPresetDialog(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < zoomLevels.length; i++) {
                            int scale = zoomLevels[i];

                            percentFormat.setParam("percent", ""+scale);

                            Button button = zoomButtons[i];
                            button.setText(percentFormat.build());
                            button.setVisibility(scale > 0 ? View.VISIBLE : View.GONE);
                        }

                        slider.setRange((int)(photoView.getMinScale() * 100), (int)(photoView.getMaxScale() * 100));
                        slider.setProgress((int)(photoView.getScale() * 100));
                    }
                });
            }
        });

        // create layout of photo background view.
        LinearLayout backgroundLayout = new LinearLayout(context);
        backgroundLayout.setOrientation(LinearLayout.HORIZONTAL);
        backgroundLayout.setGravity(Gravity.CENTER_VERTICAL);
        backgroundLayout.setPadding(0, p2 + p2, 0, 0);
        root.addView(backgroundLayout, lp1);

        // create background mode buttons.
        final int[] bgModeIcons = { 0, 1, 2, 3 };
        int modeButton = 0;
        int mode = photoView.getBackgroundMode();

        // The search starts at 1 because button 0 is the default, so any mode not found among 1 to
        // 3 leaves the first button selected.
        for (int i = 1; i < bgModeIcons.length; i++) {
            if (mode == bgModeIcons[i]) {
            	modeButton = i;
            	break;
            }
        }

        for (int i = 0; i < bgModeIcons.length; i++) {
        	ImageButton button = new ImageButton(context);
        	button.setImageDrawable(LocaleManager.getTintedDrawable(context, getBackgroundIcon(bgModeIcons[i]),iconTint));
        	button.setSelected(i == modeButton);

        	final int index = i;
        	button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    popup.hidePopup();

	                int backgroundMode = bgModeIcons[index];

	                // The mode is applied to the view and saved before the redraw is requested and
	                // onChanged fires.
	                photoView.setBackgroundMode(backgroundMode);
	                // Save the new background display mode.
	                AppSettings.setBackgroundMode(backgroundMode);
	                photoView.postInvalidate();

	                if (listener != null)
                        try { listener.onChanged(); } catch (Exception e) {}
	            }
        	});
        	backgroundLayout.addView(button, lp2);
        }

        // option background mode setting button
        ImageButton button2 = new ImageButton(context);
        button2.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, iconTint));
        button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.hidePopup();
                // The popup is closed before the background settings dialog opens.
                showBackgroundDialog(context);
            }
        });
        backgroundLayout.addView(button2, lp2);

        // create layout of the view option.
        LinearLayout viewLayout = new LinearLayout(context);
        viewLayout.setOrientation(LinearLayout.HORIZONTAL);
        viewLayout.setGravity(Gravity.CENTER_VERTICAL);
        viewLayout.setPadding(0, p2, 0, 0);
        root.addView(viewLayout, lp1);

        // bitmap interpolation option.
        CheckBox interpolated = WidgetUtils.newCheckBox(context);
        interpolated.setText(LocaleManager.getString2(context, 359));
        // The check box starts from the view's current setting. Each toggle applies the new value
        // to the view and saves it through AppSettings right away, with no confirm step.
        interpolated.setChecked(photoView.getCanvasBitmapInterpolation());
        interpolated.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                // interpolate the displayed bitmap
                boolean dithering = checkBox.isChecked();
                photoView.setCanvasBitmapInterpolation(dithering);
                AppSettings.setBitmapInterpolated(dithering);
            }
        });
        viewLayout.addView(interpolated);

        // show popup dialog
        popup.setContentView(root);
        // The popup is shown centred on the zoom text.
        popup.showCentered(zoomText);
    }

    /**
     * Asks for any zoom percent, without the limits of the presets or the slider. The weighted
     * Space takes the free width, which pushes the field and the % sign to the right.
     */
    private void showCustomZoomDialog(int zoomScale) {
        Context context = getContext();

        PopupBuilder dialog = new PopupBuilder(context);
        LinearLayout.LayoutParams lp1;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);

        Space space = new Space(context);
        lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.weight = 1f;
        root.addView(space, lp1);

        // Zoom scale text input.
        final EditText inputText = WidgetUtils.newEditText(context);
        inputText.setText(zoomScale + "");
        WidgetUtils.moveCursorToEndLater(inputText);
        // Number input accepts digits only, so no sign or decimal point can be typed.
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputText.setMinimumWidth(LocaleManager.dpToPx(context, 100));
        root.addView(inputText);

        TextView unitText = new TextView(context);
        unitText.setText(" %");
        root.addView(unitText);

        // button 0 confirms, button 2 cancels.
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        dialog.setButtonText(0, LocaleManager.getString2(context, 48));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss2();

	            if (which == 0) {
	                // changed custom zoom scale.
	                int customScale = WidgetUtils.parseIntOrDefault(inputText, 0);
	                setZoom(Math.max(customScale, 1));
	            }
			}
        });
        dialog.setCustomView(root);
        dialog.show();
    }

    /**
     * Lets the user pick the maximum zoom from the fixed list, starting at the first entry of at
     * least 100. zoomScale is a one-element array, so the new maximum is shared with the preset
     * dialog. Picking a smaller maximum also deselects any preset above it.
     */
    private void showZoomPicker(final int[] zoomScale, final Button maxButton,
            final int[] zoomList, final Button[] zoomButtons, final ArrayList<Integer> zoomIndexes) {
        Context context = getContext();

        PopupBuilder dialog = new PopupBuilder(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 357), null);
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));

        // Skip the items below 100%.
        int index = 0;
        // zoomList is ascending, so with the preset dialog's list the loop stops at 100, at index
        // 3. That leaves 22 items, from 100% to 4000%.
        while (index < zoomList.length) {
            if (zoomList[index] >= 100)
                break;
            index++;
        }

        // copy an item array and selected a zoom scale.
        int selectedButton = -1;
        String[] items = new String[zoomList.length - index];

        // selectedButton stays -1 when the current maximum matches none of the listed items.
        for (int i = 0; i < items.length; i++) {
            int scale = zoomList[index + i];
            if (scale == zoomScale[0])
                selectedButton = i;

            percentFormat.setParam("percent", scale+"");
            items[i] = percentFormat.build();
        }

        dialog.setItems(items);
        dialog.setSelectedItem(selectedButton);
        final int startIndex = index;
        dialog.setItemListener(new PopupBuilder.ItemSelectListener() {
                @Override
                public void onItemSelected(PopupBuilder dialog, int which) {
                    dialog.dismiss2();
                    // which counts from the trimmed item list, so startIndex maps it back to a
                    // position in zoomList.
                    zoomScale[0] = zoomList[startIndex + which];

                    // The loop walks backwards, so removing an entry never shifts the entries
                    // still to be checked. Every selected preset above the new maximum loses its
                    // selection, both in the list and on its button.
                    for (int i = zoomIndexes.size() - 1; i >= 0; i--) {
                        int n = zoomIndexes.get(i);

                        if (zoomList[n] > zoomScale[0]) {
                            zoomIndexes.remove(i);
                            zoomButtons[n].setSelected(false);
                        }
                    }

                    percentFormat.setParam("percent", zoomScale[0]+"");
                    maxButton.setText(percentFormat.build());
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
    
    private void showPresetDialog(final Runnable refreshZoombar) {
        final Context context = getContext();

        final PopupBuilder dialog = new PopupBuilder(context);
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        dialog.setButtonText(0, LocaleManager.getString2(context, 48));

        LinearLayout.LayoutParams lpMatchWrap, lpMatchWeight;
        int p = LocaleManager.dpToPx(context, 8);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // create zoom description text.
        TextView textView = new TextView(context);
        MessageBuilder msg = new MessageBuilder(LocaleManager.getString2(context, 358));
        msg.setParam("max", zoomLevels.length + "");
        textView.setText(msg.build());

        root.addView(textView);

        // parameter of maximum zoom scale %.
        final int[] maxScale = new int[] { photoView != null ? (int)(photoView.getMaxScale() * 100) : 200 };

        // zoom magnification rate
        final int[] zoomList = { 25, 50, 75, 100, 125, 150, 200,
                300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500,
                2000, 2500, 3000, 3500, 4000 };
        // number of items is an array of zoom magnification rate.
        int itemCount = zoomList.length;

        // An index array for the selected zoom ratio.
        final ArrayList<Integer> zoomIndexes = new ArrayList<Integer>();

        // Maps each saved preset to its position in zoomList. Empty slots (-1) and values not in
        // the list find no match and are left out. Because zoomLevels is sorted, zoomIndexes
        // starts in ascending order.
        for (int i = 0; i < zoomLevels.length; i++) {
            int scale = zoomLevels[i];

            for (int j = 0; j < itemCount; j++) {
                if (zoomList[j] == scale) {
                    zoomIndexes.add(j);
                    break;
                }
            }
        }

        // This array is filled later by the button loop. The maximum picker receives the reference
        // now, and the loop has filled it before any click can happen.
        final Button[] zoomButtons = new Button[itemCount];
        final Button maxButton = new Button(context);
        percentFormat.setParam("percent", maxScale[0]+"");
        maxButton.setText(percentFormat.build());
        maxButton.setSingleLine(true);
        maxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showZoomPicker(maxScale, maxButton, zoomList, zoomButtons, zoomIndexes);
			}
		});

        OnClickListener zoomListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the button's position in zoomList as an Integer; views without a
                // tag are ignored.
                Integer indexObject = (Integer)v.getTag();

                if (indexObject != null) {
                    // For a selected button, remove is called with the Integer object, so it
                    // deletes that value from the list rather than the element at that position.
                    if (v.isSelected()) {
                        // Deactivate toggle zoom ratio.
                        zoomIndexes.remove(indexObject);
                        v.setSelected(false);
                    } else {
                        // number of selected zoom ratios.
                        int indexes = zoomIndexes.size();

                        // At the limit, the last entry in the list gives way. With [3, 6, 8]
                        // selected (100, 200 and 400%), choosing 500% (index 9) drops 8, deselects
                        // its button and inserts 9 at the freed position, giving [3, 6, 9].
                        if (indexes >= zoomLevels.length) {
                            // Delete the last selected button.
                            indexes--;

                            int index = zoomIndexes.get(indexes);
                            zoomIndexes.remove(indexes);
                            zoomButtons[index].setSelected(false);
                        }

                        // Mark zoom button(selected).
                        zoomIndexes.add(indexes, indexObject.intValue());
                        v.setSelected(true);

                        // Update the maximum zoom scale value.
                        int scale = zoomList[indexObject.intValue()];
                        // Selecting a preset above the current maximum raises the maximum to that
                        // preset, so every selected preset stays reachable.
                        if (scale > maxScale[0]) {
                            maxScale[0] = scale;

                            percentFormat.setParam("percent", maxScale[0]+"");
                            maxButton.setText(percentFormat.build());
                        }
                    }
                }
            }
        };

        LinearLayout subLayout = null;
        lpMatchWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpMatchWrap.topMargin = p;
        lpMatchWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpMatchWeight.weight = 1f;

        // The 25 values at five per row make five rows of buttons; the maximum zoom row follows
        // them.
        for (int i = 0; i < itemCount; i++) {
            // print 5 buttons per row.
            if (i % 5 == 0) {
                subLayout = new LinearLayout(context);
                subLayout.setOrientation(LinearLayout.HORIZONTAL);
                subLayout.setGravity(Gravity.CENTER_VERTICAL);
                root.addView(subLayout, lpMatchWrap);
            }

            Button button = new Button(context);

            percentFormat.setParam("percent", zoomList[i]+"");
            button.setText(percentFormat.build());
            button.setTag(i);
            button.setSingleLine(true);
            button.setOnClickListener(zoomListener);

            // Buttons for presets that are already saved start selected.
            if (zoomIndexes.contains(i))
                button.setSelected(true);

            subLayout.addView(button, lpMatchWeight);
            zoomButtons[i] = button;
        }

        // maximum zoom row.
        subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(subLayout, lpMatchWrap);

        // define the max-zoom scale group.
        lpMatchWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpMatchWeight.weight = 1f;

        // Maximum zoom title.
        TextView maxTitle = new TextView(context);
        maxTitle.setText(LocaleManager.getString2(context, 357));
        subLayout.addView(maxTitle, lpMatchWeight);

        // Maximum zoom button.
        subLayout.addView(maxButton, lpMatchWeight);

        dialog.setCustomView(root);
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder dialog, int which) {
                    dialog.dismiss2();

                    // Only the confirm button (0) saves. The presets are collected in selection
                    // order, saveZoomPresets sorts them and sets the new maximum, and then the
                    // popup is refreshed.
                    if (which == 0) {
                        ArrayList<Integer> newZoomList = new ArrayList<Integer>();

                        for (int n: zoomIndexes)
                            newZoomList.add(zoomList[n]);

                        // Save the zoom presets.
                        saveZoomPresets(newZoomList, maxScale[0], true);

                        refreshZoombar.run();
                    }
                }
            });
        dialog.show();
    }

    /**
     * Edits checkerboard, grid and canvas background settings in an inflated layout. The controls
     * start from the view's current values, and edits change only the swatches and fields. Nothing
     * reaches photoView or AppSettings until the confirm button is pressed, so cancelling discards
     * every edit.
     */
    private void showBackgroundDialog(Context context) {
        ColorStateList iconTintColor = LocaleManager.getIconTintColor(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = inflater.inflate(R.layout.background_setting_dialog, null);

        int[] idRes = { R.id.checkerboard_size_text, R.id.grid_text, R.id.background_color_text };
        int[] txRes = { 104, 105, 120 };
        LocaleManager.setViewStrings(context, root, idRes, txRes);

        // define the checkerboard size parameter.
        final LSlider slider = (LSlider)root.findViewById(R.id.checkerboard_size_slider);
        // The checkerboard scale is a percent from 50 to 200. The slider applies nothing while it
        // moves; its value is read on confirm.
        slider.setRange(50, 200);
        slider.setProgress(photoView.getBackgroundCheckerboardScale());
        slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {}

            @Override
            public void onStopTracking(LSlider slider) {}

            @Override
            public void onProgressChanged2(LSlider slider, int value,
                    boolean fromUser) {}

            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });

        // checkerboard square color #1.
        final LColorCodeView checkerboardColor0 = (LColorCodeView)root.findViewById(R.id.checkerboard_color0);
        checkerboardColor0.setColor(photoView.getCheckerboardColorAt(0));
        checkerboardColor0.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorPicker(checkerboardColor0, false);
                }
            });

        // checkerboard square color #2.
        final LColorCodeView checkerboardColor1 = (LColorCodeView)root.findViewById(R.id.checkerboard_color1);
        checkerboardColor1.setColor(photoView.getCheckerboardColorAt(1));
        checkerboardColor1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorPicker(checkerboardColor1, false);
                }
            });

        // checkerboard color reset button.
        ImageButton checkerboardReset = (ImageButton)root.findViewById(R.id.checkerboard_color_clear);
        checkerboardReset.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo,iconTintColor));
        // Puts the fixed default checkerboard colors into the two swatches only; they take effect
        // on confirm.
        checkerboardReset.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset checkerboard colors to default.
                    checkerboardColor0.setColor(-1);
                    checkerboardColor1.setColor(-4144960);
                }
            });

        // grid size width
        final EditText gridWidthText = (EditText)root.findViewById(R.id.width);
        gridWidthText.setText(photoView.getBackgroundGridWidth() + "");
        WidgetUtils.moveCursorToEndLater(gridWidthText);

        // grid size height
        final EditText gridHeightText = (EditText)root.findViewById(R.id.height);
        gridHeightText.setText(photoView.getBackgroundGridHeight() + "");
        WidgetUtils.moveCursorToEndLater(gridHeightText);

        // grid position.
        final GravityPicker gridPositionPicker = new GravityPicker(false);
        gridPositionPicker.setOffsets(photoView.getBackgroundGridPositionX(),
                photoView.getBackgroundGridPositionY());
        final Button gridPositionButton = (Button)root.findViewById(R.id.grid_position);
        gridPositionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // display grid position select dialog.
                    gridPositionPicker.showPicker(context, LocaleManager.getString2(context, 91),
                            gridPositionButton);
                }
            });
        gridPositionButton.setText(gridPositionPicker.getLabel(context));

        // grid square color #1.
        final LColorCodeView gridColor0 = (LColorCodeView)root.findViewById(R.id.grid_color0);
        gridColor0.setColor(photoView.getBackgroundGridColorAt(0));
        gridColor0.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // display the color picker dialog.
                    showColorPicker(gridColor0, true);
                }
            });

        // grid square color #2.
        final LColorCodeView gridColor1 = (LColorCodeView)root.findViewById(R.id.grid_color1);
        gridColor1.setColor(photoView.getBackgroundGridColorAt(1));
        gridColor1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorPicker(gridColor1, true);
                }
            });

        // Grid color reset button.
        ImageButton gridColorReset = (ImageButton)root.findViewById(R.id.grid_color_clear);
        gridColorReset.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, iconTintColor));
        // Puts the fixed default grid colors into the two swatches only; they take effect on
        // confirm.
        gridColorReset.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restore grid color to default value.
                    gridColor0.setColor(-2130706433);
                    gridColor1.setColor(Integer.MIN_VALUE);
                }
            });

        // canvas background color.
        final LColorCodeView backgroundColor = (LColorCodeView)root.findViewById(R.id.background_color);
        backgroundColor.setColor(photoView.getCanvasBackgroundColor());
        backgroundColor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorPicker(backgroundColor, false);
                }
            });

        PopupBuilder dialog = new PopupBuilder(context);
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        dialog.setButtonText(0, LocaleManager.getString2(context, 48));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder dialog, int which) {
                    // Each value is set on the view first, and the view's value is then saved.
                    // What is stored is read back from the view rather than taken straight from
                    // the controls.
                    if (which == 0) {
                        // save preference the checkerboard background option.
                        int checkerboardSize = slider.getProgress();
                        photoView.setBackgroundCheckerboardScale(checkerboardSize);
                        AppSettings.setCheckerboardSize(checkerboardSize);

                        photoView.setBackgroundCheckerboardColors(checkerboardColor0.getColor(),
                                checkerboardColor1.getColor());
                        AppSettings.setCheckerboardColor(photoView.getBackgroundCheckerboardColor());

                        // save preference the grid background option.
                        int gridWidth = WidgetUtils.parseIntOrDefault(gridWidthText, 0);
                        int gridHeight = WidgetUtils.parseIntOrDefault(gridHeightText, 0);
                        photoView.setBackgroundGridSize2(gridWidth, gridHeight);
                        AppSettings.setGridSize(photoView.getBackgroundGridSize());

                        photoView.setBackgroundGridColorAt(gridColor0.getColor(),
                            gridColor1.getColor());
                        AppSettings.setGridColor(photoView.getBackgroundGridColor());

                        photoView.setBackgroundGridPositionAt(gridPositionPicker.getHorizontalOffset(),
                                gridPositionPicker.getVerticalOffset());
                        AppSettings.setGridPosition(gridPositionPicker.serialize());

                        // save preference the canvas background color.
                        photoView.setCanvasBackgroundColor(backgroundColor.getColor());
                        AppSettings.setCanvasBackgroundColor(photoView.getCanvasBackgroundColor());

                        // update display.
                        photoView.postInvalidate();
                    }

                    // The dialog is dismissed for every button, after saving when the confirm
                    // button is used.
                    dialog.dismiss2();
                }
            });

        // Focus moves to the root view, so the dialog does not open with a grid text field
        // focused.
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        dialog.setCustomView(root);

        dialog.show();
    }

    /**
     * Edits a swatch in place: the picker starts from the swatch's color and writes the chosen
     * color back on dismiss. Alpha editing is turned on only for the two grid colors.
     */
    private void showColorPicker(final LColorCodeView view, final boolean alpha) {
        ColorPicker picker = new ColorPicker() {
                @Override
                public int getDefaultColor() {
                    return view.getColor();
                }

                @Override
                public void onDismissed(int newColor) {
                    view.setColor(newColor);
                }
            };
        picker.setAlphaChannel(alpha);
        picker.show(getContext());
    }

}
