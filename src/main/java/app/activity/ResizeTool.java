/*
 * Runs the editor's resize page. It builds a bottom row with a width slider, up to seven preset
 * width buttons and two image buttons, then keeps them in step with change events from the photo
 * view. Events of type 1 and 4 reset the stored image size, slider range and preset bar through
 * updateSize and updatePresetButtons. Type 19 stores the size the photo view reports back. Widths
 * chosen on the slider, on a preset, in the manual dialog (applyZoom) or in the history popup
 * (applyTitle) go to the photo view through setResizeWidth or setResizeSize. maxWidth, set by
 * updateSize, caps the presets, so a preset rebuild that runs before any size event sees maxWidth
 * 0.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.Space;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.image.AdvancedSizeDialog;
import app.activity.image.CellGridLayout;
import app.activity.image.PresetDialog2;
import app.database.AppDatabase;
import app.database.AppDatabase.HistoryEntry;
import app.editor.ChangeEvent;
import lib.util.text.MessageBuilder;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class ResizeTool extends EditorModule {
    /**
     * Width presets for layoutMode 0; LARGE_PRESETS serves the other modes. Both tables must stay
     * ascending, because updatePresetButtons scans from the end for the largest entry that fits
     * under maxWidth.
     */
    private static final int[] SMALL_PRESETS = { 32, 64, 120, 240, 320, 480, 640, 800, 1024, 2048, 4096 };
    private static final int[] LARGE_PRESETS = { 32, 64, 120, 160, 240, 320, 480, 640, 800, 1024, 1280, 2048, 4096 };

    private app.activity.image.CellGridLayout buttonBar;
    private android.support.v4.widget.Space spacer;
    
    private LinearLayout sizeRow;
    private ImageButton editButton, moreButton;
    private LSlider slider;
    /**
     * Only the first few of these buttons are placed in buttonBar; presetValues holds, slot for
     * slot, the width each one applies when clicked.
     */
    private final Button[] presetButtons = new Button[7];
    private final int[] presetValues = new int[7];
    /**
     * Image size from the last updateSize. The manual dialog scales one side from the other with
     * this aspect ratio.
     */
    private int imageWidth, imageHeight;

    /**
     * Upper bound for the slider and the presets; updateSize sets it to twice the image width when
     * the image is small next to maxPixels.
     */
    private int maxWidth, maxHeight;
    private long maxPixels;

    /**
     * Latest width and height, set by updateSize or by event 19; the apply action writes it to the
     * "Resize.Size" history as "w,h".
     */
    private int[] currentSize = new int[2];
    /**
     * -1 until the first onEditableChanged; 0 is editable on a screen narrower than 600dp, 1 is
     * editable and wider, 2 is not editable.
     */
    private int layoutMode = -1;

    public ResizeTool(EditorLayout rootLayout) {
        super(rootLayout);

        Context context = getContext2();
        // Message template from localized string 167; updateErrorHint fills its "width" and
        // "height" keys before each build.
        formatter = new MessageBuilder(LocaleManager.getString2(context, 167));
        
        addControls(context);
    }
    private final MessageBuilder formatter;

    @Override
    public String getPageTitle() {
        return "Resize";
    }
    
    @Override
    public int getPageMode() {
        return 512;
    }

    @Override
    public boolean isRootPage() {
        // Counts as a root page only while compare is not active.
        return !isCompareActive();
    }
    
    private void addControls(Context context) {
        // Runs the edit and then records currentSize in the "Resize.Size" history that the more
        // button's popup lists.
        setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
            @Override public void run() {
                runEditAction(null);
                
                List<HistoryEntry> history = AppDatabase.getInstance().getHistory("Resize.Size");
                AppDatabase.getInstance().addHistoryEntry("Resize.Size", history, currentSize[0] + "," + currentSize[1], 10);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int tabBottomRowPaddingBottom = LocaleManager.getDimensionPx(context, R.dimen.tab_bottom_row_padding_bottom);
        ColorStateList iconTintColor = LocaleManager.getIconTintColor(context);
            
        // bottom options
        {
            sizeRow = new LinearLayout(context);
            sizeRow.setOrientation(LinearLayout.HORIZONTAL);
            sizeRow.setGravity(Gravity.CENTER_VERTICAL);
            sizeRow.setPadding(0, 0, 0, tabBottomRowPaddingBottom);
            getBottomLayout().addView(sizeRow, params);

            editButton = new ImageButton(context);
            editButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
            editButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, iconTintColor));
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    applyZoom();
                }
            });
            sizeRow.addView(editButton);

            slider = new LSlider(context);
            // Empty range until the first updateSize supplies real bounds.
            slider.setRange(0, 0);
            slider.setProgress(0);
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override public void onStopTracking(LSlider slider) {}
                @Override public void onStartTracking(LSlider slider) {}
                @Override public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
                    // Only user drags are forwarded; the setProgress calls in updateSize and event
                    // 19 would otherwise send the value straight back to the photo view.
                    if (byUser)
                        getPhotoView().setResizeWidth(progress);
                }
                @Override public String formatValue(int progress) {
                    // The label pairs the slider width with the height the photo view derives for
                    // that width.
                    return progress + " x " + getPhotoView().getResizeHeight(progress);
                }
            });
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.weight = 1;
            sizeRow.addView(slider, params2);

            // The buttons are created here but not added anywhere; updatePresetButtons chooses
            // which ones go into buttonBar and sets their text.
            for (int i = 0; i < presetButtons.length; ++i) {
                Button button = new Button(context);
                button.setText("");
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());

                // Each listener reads presetValues[index] at click time, so relabelling a slot in
                // updatePresetButtons changes what its existing listener applies.
                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        getPhotoView().setResizeWidth(presetValues[index]);
                    }
                });
                presetButtons[index] = button;
            }
            
            // Used only in layout mode 2, to pad the button count before moreButton.
            spacer = new Space(context);

            moreButton = new ImageButton(context);
            moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, iconTintColor));
            moreButton.setPadding(0, moreButton.getPaddingTop(), 0, moreButton.getPaddingBottom());
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    applyTitle();
                }
            });

            // Starts empty; updatePresetButtons supplies its views.
            buttonBar = new CellGridLayout(context, new View[0], 1, 2);
            getBottomLayout().addView(buttonBar, params);
        }
            
        // Registers this page for event types 1, 2, 4 and 19; onChanged here acts on 1, 4 and 19
        // and passes every event to the superclass first.
        getPhotoView().addListener(getPageTitle(), getPageMode(), 1, 	    this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 2, 	    this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 19,this);
    }
    /**
     * Maximum pixels are read from the photo view on each call. Example: 1000x800 is 800000
     * pixels; with maxPixels 16000000 the quotient is 20, above 5, so maxWidth becomes 2000.
     */
    private void updateSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        maxPixels = getPhotoView().getMaxResizePixels();

        currentSize[0] = width;
        currentSize[1] = height;

        // Clamping to at least 1 keeps the division safe when either side is 0.
        long pixels = Math.max((long) width * height, 1);
        if (pixels > 0 && ((float) maxPixels / pixels) > 5f) { // current pixels < 20% of max pixels
            maxWidth = width * 2;
            maxHeight = height * 2;
        } else {
            maxWidth = width;
            maxHeight = height;
        }
        
        editButton.setEnabled(width > 0 && height > 0);
        // The more button only opens a history list, so it is enabled only when that list has
        // entries.
        moreButton.setEnabled(AppDatabase.getInstance().getHistoryCount("Resize.Size") > 0);

        // For a landscape image this is width/height rounded up, so the slider minimum keeps the
        // scaled height at least 1 pixel. Example: 1000x300 gives 3 + 1 = 4, then max(4, 100) =
        // 100.
        int ratio = width > height ? (width / height + ((width % height > 0) ? 1 : 0)) : 1;
        int minWidth = Math.max(ratio, width / 10);
        // Keeps the minimum within the range for tiny images, e.g. 3x1 gives ratio 3, width/10 =
        // 0, minimum 3.
        minWidth = Math.min(minWidth, width);

        slider.setRange(minWidth, maxWidth);
        slider.setProgress(width);
    }
    
    /**
     * Returns true and hides the hint when the size is acceptable. Otherwise it shows a suggested
     * size and returns false. A non-positive side suggests a square of about maxPixels. A side
     * above 30000 is clamped to 30000 and the other side is derived from maxPixels. An area above
     * maxPixels keeps the width and derives the height; e.g. 5000x4000 with maxPixels 16000000
     * suggests a height of 3200.
     */
    private boolean updateErrorHint(TextView hint, int width, int height) {
        int errorWidth, errorHeight;
        
        if (width < 1 || height < 1) {
            errorWidth  = (int) Math.sqrt(maxPixels);
            errorHeight = errorWidth;
        } else if (width > 30000) {
            errorWidth = 30000;
            errorHeight = (int) (maxPixels / errorWidth);
        } else if (height > 30000) {
            errorHeight = 30000;
            errorWidth = (int) (maxPixels / errorHeight);
        } else if (((long) width * height) > maxPixels) {
            errorWidth = width;
            errorHeight = (int) (maxPixels / errorWidth);
        } else {
            hint.setVisibility(View.INVISIBLE);
            return true;
        }

        // Both shown values are capped at 30000. Example: width 40000 with maxPixels 16000000
        // gives 30000 and 533.
        formatter.put("width",  "" + Math.min(errorWidth, 30000));
        formatter.put("height", "" + Math.min(errorHeight, 30000));
        
        hint.setText(formatter.build());
        hint.setVisibility(View.VISIBLE);
        
        return false;
    }

    /**
     * Opens the manual size dialog. The width fields are linked by the image's aspect ratio while
     * keep-ratio is checked, and sizes entered here are saved to the "Resize.ManualSize" history.
     */
    private void applyZoom() {
        final Context context = getContext2();

        final int origWidth = currentSize[0];
        // The height comes from the image aspect rather than currentSize[1]; e.g. a 4000x3000
        // image at width 1000 gives 750.
        final int origHeight = imageWidth != 0 ? Math.max(origWidth * imageHeight / imageWidth, 0) : 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.resize_popup, null);

        LocaleManager.setViewStrings(context, content, 
                new int[] { R.id.keep_aspect_ratio }, 
                new int[] { 145 });

        final EditText widthEdit = content.findViewById(R.id.width);
        widthEdit.setText("" + origWidth);
        WidgetUtils.moveCursorToEndLater(widthEdit);
        
        final EditText heightEdit = content.findViewById(R.id.height);
        heightEdit.setText("" + origHeight);
        WidgetUtils.moveCursorToEndLater(heightEdit);
        
        final CheckBox keepRatio = content.findViewById(R.id.keep_aspect_ratio);
        keepRatio.setChecked(true);

        final TextView errorView = content.findViewById(R.id.resize_error);
        errorView.setVisibility(View.INVISIBLE);

        ImageButton presetButton = content.findViewById(R.id.size_preset);
        presetButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_preset));

        ImageButton advancedButton = content.findViewById(R.id.size_advanced);
        advancedButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));

        // Holds width, height and the keep-ratio flag (1 or 0) in one array, so the anonymous
        // listeners below can update shared state.
        final int[] sizeState = new int[] { currentSize[0], currentSize[1], keepRatio.isChecked() ? 1 : 0 };

        widthEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                int size = WidgetUtils.parseIntOrDefault(widthEdit, 0);
                // Comparing with the stored value stops the two watchers from looping: the height
                // text set here makes the height watcher parse the value already in sizeState[1],
                // and it does nothing.
                if (size != sizeState[0]) {
                    sizeState[0] = size;
                    if (sizeState[2] != 0) {
                        // With the ratio kept, the height follows the image aspect; e.g. width
                        // 2000 on a 4000x3000 image sets 1500.
                        sizeState[1] = imageWidth != 0 ? Math.max(size * imageHeight / imageWidth, 0) : 0;
                        heightEdit.setText("" + sizeState[1]);
                    }
                    updateErrorHint(errorView, sizeState[0], sizeState[1]);
                }
            }
        });
        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                int size = WidgetUtils.parseIntOrDefault(heightEdit, 0);
                if (size != sizeState[1]) {
                    sizeState[1] = size;
                    if (sizeState[2] != 0) {
                        sizeState[0] = imageHeight != 0 ? Math.max(size * imageWidth / imageHeight, 0) : 0;
                        widthEdit.setText("" + sizeState[0]);
                    }
                    updateErrorHint(errorView, sizeState[0], sizeState[1]);
                }
            }
        });
        // Checking the box recomputes the height from the current width; unchecking leaves both
        // fields as they are.
        keepRatio.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sizeState[2] = keepRatio.isChecked() ? 1 : 0;
                if (sizeState[2] != 0) {
                    int width = sizeState[0];
                    sizeState[1] = imageWidth != 0 ? Math.max(width * imageHeight / imageWidth, 0) : 0;
                    heightEdit.setText("" + sizeState[1]);
                }
            }
        });

        // The preset dialog starts from the values typed so far. On selection the ratio lock is
        // cleared first, so setting the width does not overwrite the chosen height.
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int srcWidth  = WidgetUtils.parseIntOrDefault(widthEdit, 0);
                int srcHeight = WidgetUtils.parseIntOrDefault(heightEdit, 0);

                PresetDialog2.show(context, srcWidth, srcHeight, new PresetDialog2.PresetCallback() {
                    @Override public void onSizeSelected(int width, int height) {
                        sizeState[2] = 0;
                        keepRatio.setChecked(false);
                        
                        widthEdit.setText("" + width);
                        heightEdit.setText("" + height);

                        WidgetUtils.moveCursorToEnd(widthEdit);
                        WidgetUtils.moveCursorToEnd(heightEdit);
                    }
                });
            }
        });
        // The advanced dialog writes into the two fields itself; its callback only clears the
        // ratio lock.
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AdvancedSizeDialog.show((BaseActivity) context, widthEdit, heightEdit, new Runnable() {
                    @Override public void run() {
                        sizeState[2] = 0;
                        keepRatio.setChecked(false);
                    }
                });
            }
        });
            
        LinearLayout history = content.findViewById(R.id.history);
        LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hParams.weight = 1;
        
        // Entries are stored as "w,h"; entries with fewer than two parts get no button.
        final List<HistoryEntry> historyList = AppDatabase.getInstance().getHistory("Resize.ManualSize");
        for (HistoryEntry e : historyList) {
            final String[] parts = e.data.split(",");
            if (parts.length < 2) {
                continue;
            }

            Button button = new Button(context);
            button.setText(parts[0] + " x " + parts[1]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The lock is cleared before the width is set, so the width watcher does not
                    // replace the stored height.
                    sizeState[2] = 0;
                    keepRatio.setChecked(false);

                    int width  = 0, height = 0;
                    try {
                        width  = Integer.parseInt(parts[0]);
                        height = Integer.parseInt(parts[1]);
                    } catch (Exception e) {
                        width = 0;
                    }
                    
                    widthEdit.setText("" + width);
                    if (sizeState[2] == 0) 
                        heightEdit.setText("" + height);
                }
            });

            history.addView(button, hParams);
        }

        final PopupBuilder dialog = new PopupBuilder(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 129), null);
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        dialog.setButtonText(0, LocaleManager.getString2(context, 43));
        // Button 0 validates first; an invalid size keeps the dialog open with the hint shown, and
        // a valid one is applied and saved. Any other button just dismisses.
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override public void onButtonClick(PopupBuilder dialog, int button) {
                if (button == 0) {
                    int w = WidgetUtils.parseIntOrDefault(widthEdit, 0);
                    int h = WidgetUtils.parseIntOrDefault(heightEdit, 0);
		    if (!updateErrorHint(errorView, w, h))
		        return;
                    
                    getPhotoView().setResizeSize(w, h);

                    AppDatabase.getInstance().addHistoryEntry("Resize.ManualSize", historyList, w + "," + h, 5);
                }
                dialog.dismiss();
            }
        });
        dialog.setCustomView(content);
        dialog.show();
    }
    
    /**
     * Shows a drop-down of sizes from the "Resize.Size" history, two buttons per row; clicking one
     * hides the popup and applies both dimensions.
     */
    private void applyTitle() {
        final Context context = getContext2();

        final DropDownPopup popup = new DropDownPopup(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        int minWidth = LocaleManager.dpToPx(context, 140);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.hidePopup();

                // The tag packs width and height into one Long. Example: 1920x1080 is stored as
                // (1920 << 32) + 1080; shifting right by 32 gives 1920, and masking the low 32
                // bits gives 1080.
                Object tag = v.getTag();
                if (tag != null && tag instanceof Long) {
                    long scale = (Long) tag;
                    getPhotoView().setResizeSize((int) (scale >> 32), (int) (scale & 0xffffffffL));
                }
            }
        };

        LinearLayout row = null;
        int count = 0, cols = 0;
        for (HistoryEntry entry : AppDatabase.getInstance().getHistory("Resize.Size")) {
            String parts[] = entry.data.split(",");
            if (parts.length < 2) 
                continue;

            int width = 0, height = 0;
            try {
                width  = Integer.parseInt(parts[0]);
                height = Integer.parseInt(parts[1]);
            } catch (Exception e) { 
                e.printStackTrace();
            }

            // A failed parse leaves 0, so entries with unparsable or non-positive sides are
            // skipped here too.
            if (width <= 0 || height <= 0)
                continue;

            // A new row starts before every even-numbered button; cols counts the rows and sets
            // the popup offset below.
            if (row == null || (count % 2) == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(row);

                ++cols;
            }

            Button button = new Button(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minWidth);
            button.setText(width + " x " + height);
            // width in the upper 32 bits, height in the lower 32 bits
            button.setTag(Long.valueOf(height + ((long) width << 32)));
            button.setOnClickListener(clickListener);

            row.addView(button);

            ++count;
        }

        popup.setContentView(layout);

        if (canEdit()) {
            popup.showCentered(moreButton);
        } else {
            // Lifts the popup by half the button height per row plus one; e.g. 3 rows lift it by
            // twice moreButton's height.
            int extraOffset = moreButton.getHeight() * (cols + 1) / 2;
            popup.showAligned(moreButton, moreButton.getWidth(), -extraOffset);
        }
    }
    
    /**
     * Fills buttonBar with the largest presets that fit under maxWidth, then moreButton. Mode 0
     * shows up to 5 presets, the other modes up to 7.
     */
    private void updatePresetButtons() {
        int[] buttonPresets; int expected;
        ArrayList<View> views = new ArrayList<>();

        if (layoutMode >= 1) { buttonPresets = LARGE_PRESETS; expected = presetButtons.length; }
        else                 { buttonPresets = SMALL_PRESETS; expected = presetButtons.length - 2; }

        // After this loop, start is the count of presets no larger than maxWidth. If none fit,
        // e.g. maxWidth 0 before any size event, it ends at -1 and no preset is shown.
        int start = Math.max(buttonPresets.length - 1, 0);
        for ( ; start >= 0; --start) {
            if (buttonPresets[start] <= maxWidth) {
                ++start;
                break;
            }
        }

        int count = Math.min(start, expected);

        // Shows the last count presets that fit. Example: maxWidth 1000 in mode 0 gives start 8,
        // count 5 and first index 3, i.e. 240, 320, 480, 640 and 800.
        start = Math.max(start - expected, 0);
        for (int i = 0; i < presetButtons.length; ++i) {
            if (i < count) {
                presetValues[i] = buttonPresets[start];
                presetButtons[i].setText("" + presetValues[i]);
                presetButtons[i].setVisibility(View.VISIBLE);

                views.add(presetButtons[i]);

                ++start;
            } else if (layoutMode <= 1 && i < expected) {
                presetButtons[i].setVisibility(View.INVISIBLE);
                views.add(presetButtons[i]);
            }
        }
        
        // With the spacer added, mode 2 always ends with an even number of views once moreButton
        // is appended.
        if (layoutMode == 2 && (views.size() % 2) == 0) {
            views.add(spacer);
        }
        views.add(moreButton);
        
        buttonBar.setViews(views);
    }
    
    @Override
    public void onEditableChanged(boolean editable) {
        super.onEditableChanged(editable);

        // Editable pages choose mode 0 or 1 by a 600dp screen-width threshold; non-editable pages
        // use mode 2.
        int mode = 
                editable ?
                       (lib.storage.ScreenUtils.getScreenWidthDp(getContext2()) < 600 ? 0 : 1) : 2;
        // The preset bar is rebuilt only when the mode actually changes.
        if (layoutMode != mode) {
            layoutMode = mode;
            updatePresetButtons();
        }
        
        // When not editable the row stacks vertically, and the slider gets vertical padding to
        // separate it from the buttons.
        sizeRow.setOrientation(editable ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        int tabBottomRowSpacing = LocaleManager.getDimensionPx(getContext2(), R.dimen.tab_bottom_row_spacing_landscape);
        slider.setPadding(0, editable ? 0 : tabBottomRowSpacing, 0, editable ? 0 : tabBottomRowSpacing);

        buttonBar.layoutViews(editable);
    }

    @Override
    public void onChanged(ChangeEvent event) {
        super.onChanged(event);
        
        switch (event.type) {
        // Type 1 sets the title and resize mode, then falls into type 4 so the size, slider and
        // presets are refreshed as well.
        case 1: {
            setButtonStates(false, false);
            setTitle(LocaleManager.getString2(getContext2(), 598), getPhotoView().getImageInfo().getName());
            getPhotoView().setResizeMode(1);
        }
        // falls through to refresh the size
        case 4:
            updateSize(event.width, event.height);
            updatePresetButtons();
            setRightButtonEnabled2(false);
            break;
        
        // argObject carries {width, height}, and argInt decides whether the right button is
        // enabled. The slider update here is not by the user, so it is not sent back to the photo
        // view.
        case 19:
            int[] size = (int[]) event.argObject;
            currentSize[0] = size[0];
            currentSize[1] = size[1];
            setCropMode(currentSize[0], currentSize[1], true);
            slider.setProgress(size[0]);
            setRightButtonEnabled2(event.argInt != 0);
            break;

        default:
            break;
        }
    }
}
