/*
 * Resizes images in one of seven modes (fixed width, fixed height, width by height, longest side,
 * shortest side, long by short sides, or a percentage) and saves the result to the task's temp
 * path. Settings are loaded from and stored to a Preset. They are shown in a three-row panel that
 * swaps input fields per mode. applyChoice copies the typed values into the mode fields through
 * readInputs and validates them, returning an error text or null. At run time process calls
 * processImage, which picks percentage or bound decoding, samples the file down by a power of two
 * while decoding, scales to the exact target, then applies the EXIF rotation and mirroring.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.AppDatabase.Preset;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.util.text.MessageBuilder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.exif.ExifOrientation;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class ResizeOption extends BaseImageTask {
	/**
	 * Mode codes; the order of the array in showModePicker, not these values, sets the list order.
	 * Only TYPE_SIZE and TYPE_AXIS use the aspect checkbox and a pixel limit check in applyChoice.
	 */
	private static final int TYPE_WIDTH = 0;
	private static final int TYPE_HEIGHT = 1;
	private static final int TYPE_SIZE = 2;
	private static final int TYPE_LONGEST = 3;
	private static final int TYPE_SHORTEST = 4;
	private static final int TYPE_AXIS = 5;
	private static final int TYPE_RATIO = 6;

    /**
     * Holds one of the TYPE_ constants and picks which field group the panel, validation and
     * decoding use.
     */
    private int resizeMode;

	/**
	 * Single bounds: sizeWidth for TYPE_WIDTH and sizeHeight for TYPE_HEIGHT; in both modes the
	 * other side follows the image's proportions.
	 */
	private int sizeWidth;
	private int sizeHeight;
	/**
	 * Width and height pair for TYPE_SIZE, kept apart from the single-bound values so switching
	 * modes overwrites neither.
	 */
	private int sizeWidth2;
	private int sizeHeight2;
	/**
	 * Read only in TYPE_SIZE: when set, the image fits inside sizeWidth2 x sizeHeight2 instead of
	 * being stretched to it.
	 */
	private boolean keepAspectRatio;

	/**
	 * Single bounds for TYPE_LONGEST (axisLong) and TYPE_SHORTEST (axisShort), applied to
	 * whichever side of the source is longer or shorter.
	 */
	private int axisLong;
	private int axisShort;

	/**
	 * Long and short pair for TYPE_AXIS; the long value is put on the source's longer side, so the
	 * box follows the image's shape.
	 */
	private int axisLong2;
	private int axisShort2;
	private boolean axisKeepAspectRatio;

    /**
     * Percentage for TYPE_RATIO; applyChoice accepts 1 to 100.
     */
    private int ratio;

	/**
	 * Templates filled by key: the pixel line takes maxPixels and currentPixels, the size error
	 * takes width, height, pixels and maxPixels, and the missing value error takes name.
	 */
	private final MessageBuilder pixelLimitMessage;
	private final MessageBuilder sizeExceededMessage;
	private final MessageBuilder missingNameMessage;

	/**
	 * The three templates are built once here and refilled with put before each build.
	 */
	public ResizeOption(Context context, String requestId, String name) {
		super(context, requestId, name);
		pixelLimitMessage = new MessageBuilder(LocaleManager.getString2(context, 228));		
		sizeExceededMessage = new MessageBuilder(LocaleManager.getString2(context, 222));			
		missingNameMessage = new MessageBuilder(LocaleManager.getString2(context, 221));			
	}

    @Override
	public void readSettings(Preset preset) {
		// An unknown or absent mode name falls back to TYPE_SIZE through nameToMode; number
		// defaults are 500 pixels and 50 percent.
		resizeMode = nameToMode(preset.getString("ResizeMode", "Size"));
		sizeWidth = preset.getInt("ResizeSizeWidth", 500);
		sizeHeight = preset.getInt("ResizeSizeHeight", 500);
		sizeWidth2 = preset.getInt("ResizeSizeWidth2", 500);
		sizeHeight2 = preset.getInt("ResizeSizeHeight2", 500);
		keepAspectRatio = preset.getBoolean("ResizeSizeKeepAspectRatio", true);
        
        axisLong = preset.getInt("ResizeAxisLong", 500);
        axisShort = preset.getInt("ResizeAxisShort", 500);

        axisLong2 = preset.getInt("ResizeAxisLong2", 500);
        axisShort2 = preset.getInt("ResizeAxisShort2", 500);
        axisKeepAspectRatio = preset.getBoolean("ResizeAxisKeepAspectRatio", true);

        ratio = preset.getInt("ResizeRatio", 50);
	}

    @Override
	public void writeSettings(Preset preset) {
		// Keys mirror readSettings one for one, so a key renamed here must change there too.
		preset.putString("ResizeMode", modeToName(resizeMode));
		preset.putInt("ResizeSizeWidth", sizeWidth);
		preset.putInt("ResizeSizeHeight", sizeHeight);
		preset.putInt("ResizeSizeWidth2", sizeWidth2);
		preset.putInt("ResizeSizeHeight2", sizeHeight2);
		preset.putBoolean("ResizeSizeKeepAspectRatio", keepAspectRatio);

        preset.putInt("ResizeAxisLong", axisLong);
        preset.putInt("ResizeAxisShort", axisShort);

        preset.putInt("ResizeAxisLong2", axisLong2);
        preset.putInt("ResizeAxisShort2", axisShort2);
        preset.putBoolean("ResizeAxisKeepAspectRatio", axisKeepAspectRatio);

        preset.putInt("ResizeRatio", ratio);
	}
	
	private String modeToName(int type) {
		// Any code outside the six named ones, TYPE_SIZE included, is written as "Size", which
		// nameToMode maps back to TYPE_SIZE.
		return type == TYPE_WIDTH ? "Width" : type == TYPE_HEIGHT ? "Height" : type == TYPE_LONGEST ? "Long" : type == TYPE_SHORTEST ? "Short" : type == TYPE_AXIS ?"Axis" : type == TYPE_RATIO ? "Ratio" : "Size";
	}
	
	private int nameToMode(String modeName) {
		return modeName.equals("Width") ? TYPE_WIDTH : modeName.equals("Height") ? TYPE_HEIGHT : modeName.equals("Long") ? TYPE_LONGEST : modeName.equals("Short") ? TYPE_SHORTEST : modeName.equals("Axis") ? TYPE_AXIS: modeName.equals("Ratio") ? TYPE_RATIO : TYPE_SIZE;		
	}
	
	private String modeLabel(Context context, int mode) {
		// TYPE_AXIS joins the longest and shortest labels with " x ", and the fallback for
		// TYPE_SIZE joins the width and height labels the same way.
		return mode == TYPE_WIDTH ? LocaleManager.getString2(context, 87) : mode == TYPE_HEIGHT ? LocaleManager.getString2(context, 88) : mode == TYPE_LONGEST ? LocaleManager.getString2(context, 89) : mode == TYPE_SHORTEST ? LocaleManager.getString2(context, 90) : mode == TYPE_AXIS ?LocaleManager.getString2(context, 89) + " x " + LocaleManager.getString2(context, 90): mode == TYPE_RATIO ? LocaleManager.getString2(context, 128) : LocaleManager.getString2(context, 87) + " x " + LocaleManager.getString2(context, 88);
	}
	
	private void showModePicker(final MediaPickerBase page, final BaseActivity context) {		
        PopupBuilder.ButtonListener buttonListener;
        PopupBuilder popup = new PopupBuilder(context);
		popup.setTitleAndMessage(null, null);
		popup.setButtonText(2, LocaleManager.getString2(context, 46));
        // The list shows modes in this array's order, and the chosen position indexes back into
        // the same array, so labels and codes stay paired.
        final int[] type = {TYPE_WIDTH, TYPE_HEIGHT, TYPE_SIZE, TYPE_LONGEST, TYPE_SHORTEST, TYPE_AXIS, TYPE_RATIO};
		String[] modes = new String[type.length];
		// Every mode code is in the array, so the loop always replaces this -1 with the current
		// mode's row.
		int selectedIndex = -1;
		for (int i = 0; i < type.length; i++) {
			modes[i] = modeLabel(context, type[i]);
			if (type[i] == resizeMode)
				selectedIndex = i;
		}
		popup.setItems(modes);
		popup.setSelectedItem(selectedIndex);
		popup.setItemListener(new PopupBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(PopupBuilder pop, int position) {
                pop.dismiss2();
                // Changes the mode, then updateInputs loads that mode's stored values into the
                // fields and shows its field group.
                resizeMode = type[position];
                updateInputs(page);
            }
        });
        // Button 2 is the only button set; it closes the popup and leaves the mode unchanged.
        buttonListener = new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder pop, int id) {
                pop.dismiss2();
            }
        };
        popup.setButtonListener(buttonListener);
		popup.show();
	}

    @Override
	public void buildPanel(final MediaPickerBase page, final Context context) {
		// These ids let readInputs, updateInputs and fillInfo find fields inside the container;
		// those methods repeat the same numbers as literals, so both must change together.
		final int VIEW_ID_WIDTH = 1000;
		final int VIEW_ID_HEIGHT = 2000;
		final int VIEW_ID_SIZE = 3000;
        final int VIEW_ID_RATIO = 4000;
		// Shared by the edit fields so each takes the spare width of its row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1.0f;
		
		// 1
		TextView modeTitle = new TextView(context);
		modeTitle.setText(getString(127));
		Button modeButton = new Button(context);
		modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current typed values into the current mode's fields before the picker
                // can switch modes and refill the inputs.
                readInputs(page);
                showModePicker(page, (BaseActivity) context);
            }
        });
		// Rows are bound in order 0 (mode button), 1 (input container) and 2 (checkbox), the
		// indexes getItemView uses in the other methods.
		page.bindViews(modeTitle, modeButton, null);
        // Caps pixel fields at five digits, so at most 99999; the same array is reused by the
        // width, height and size fields.
        InputFilter[] filter = { new InputFilter.LengthFilter(5) };
		// 2
		FrameLayout layoutContainer = new FrameLayout(context);

        LinearLayout widthHeightLayout = new LinearLayout(context);
        widthHeightLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Added first, so it is child 0 of the container, the group shown for TYPE_SIZE and
        // TYPE_AXIS.
        layoutContainer.addView(widthHeightLayout);
        
		// width
        EditText widthEdit = WidgetUtils.newEditText(context);
        widthEdit.setId(VIEW_ID_WIDTH);
        widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		widthEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        widthEdit.setFilters(filter);
        widthHeightLayout.addView(widthEdit, lp);

        // x
        TextView xText = new TextView(context);
        xText.setText("X");
        widthHeightLayout.addView(xText);

        // height
        EditText heightEdit = WidgetUtils.newEditText(context);
        heightEdit.setId(VIEW_ID_HEIGHT);
        heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		heightEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        heightEdit.setFilters(filter);
        widthHeightLayout.addView(heightEdit, lp);

        // Glue
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fillInfo(page);
            }

            public void afterTextChanged(Editable s) {
            }
        };
        widthEdit.addTextChangedListener(textWatcher);
        heightEdit.addTextChangedListener(textWatcher);

		// size
        LinearLayout sizeLayout = new LinearLayout(context);
        sizeLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Child 1: a single field shared by the width, height, longest and shortest modes; the
        // empty TextView beside it only takes half of the row.
        layoutContainer.addView(sizeLayout);

        EditText sizeEdit = WidgetUtils.newEditText(context);
        sizeEdit.setId(VIEW_ID_SIZE);
        sizeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		sizeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        sizeEdit.setFilters(filter);
        sizeLayout.addView(sizeEdit, lp);

        TextView sizeText = new TextView(context);
        sizeText.setText("");
        sizeLayout.addView(sizeText, lp);

        // ratio
        LinearLayout ratioLayout = new LinearLayout(context);
        ratioLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Child 2, the percentage field; three digits allow up to 999, and applyChoice rejects
        // anything above 100.
        layoutContainer.addView(ratioLayout);

        EditText ratioEdit = WidgetUtils.newEditText(context);
        ratioEdit.setId(VIEW_ID_RATIO);
        ratioEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ratioEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        ratioEdit.setMinEms(6);
        InputFilter[] filter2 = { new InputFilter.LengthFilter(3) };
        ratioEdit.setFilters(filter2);
        ratioLayout.addView(ratioEdit, lp);

        TextView percentSizeText = new TextView(context);
        percentSizeText.setText("%");
        ratioLayout.addView(percentSizeText, lp);

		// The container becomes row 1.
		page.bindViews(null, layoutContainer, null);

        // 3
		CheckBox aspectRatio = WidgetUtils.newCheckBox(context);
		aspectRatio.setText(getString(145));
		// Row 2; shown only for TYPE_SIZE and TYPE_AXIS, and its state goes into keepAspectRatio
		// or axisKeepAspectRatio.
		page.bindViews(null, aspectRatio, null);
		
		// Fills the fields from the loaded settings; all rows must be bound first because
		// updateInputs looks them up by index.
		updateInputs(page);
	}
	
	/**
	 * Stores only the fields of the current mode. Item 1 is the input container and item 2 is the
	 * aspect checkbox. The literal ids must match the VIEW_ID constants set in buildPanel. An
	 * empty or unparsable field becomes 0, which applyChoice rejects.
	 */
	private void readInputs(MediaPickerBase page) {
        View contentView = page.getItemView(1, 1);
        CheckBox checkBox = (CheckBox) page.getItemView(2, 1);
		if (resizeMode == TYPE_WIDTH) {
			// The width, height, longest and shortest modes share field 3000, so only the current
			// mode's variable is changed.
			sizeWidth = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(3000), 0);
		} else if (resizeMode == TYPE_HEIGHT) {
			sizeHeight = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(3000), 0);
        } else if (resizeMode == TYPE_LONGEST) {
            axisLong = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(3000), 0);
        } else if (resizeMode == TYPE_SHORTEST) {
            axisShort = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(3000), 0);
		} else if (resizeMode == TYPE_AXIS) {
            axisLong2 = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(1000), 0);
            axisShort2 = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(2000), 0);
            axisKeepAspectRatio = checkBox.isChecked();
        } else if (resizeMode == TYPE_RATIO) {
            ratio = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(4000), 0);
		} else {
			sizeWidth2 = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(1000), 0);
			sizeHeight2 = WidgetUtils.parseIntOrDefault((EditText) contentView.findViewById(2000), 0);
			keepAspectRatio = checkBox.isChecked();
		}
	}
	
	private void updateInputs(MediaPickerBase page) {
        int type = 0;
        View contentView = page.getItemView(0, 1);
        Button button = (Button) contentView;
		button.setText(modeLabel(page.getContext(), resizeMode));
		
        int index = 0;
        contentView = page.getItemView(1, 1);
        FrameLayout container = (FrameLayout) contentView;
        contentView = page.getItemView(2, 1);
        CheckBox checkBox = (CheckBox) contentView;

		// The index picks the container child by the order in which buildPanel added it: 0 is the
		// width/height pair, 1 is the single size field, and 2 is the ratio field.
		if (resizeMode == TYPE_WIDTH) {
			index = 1;
            EditText editText = (EditText) container.findViewById(3000);
			editText.setText(""+sizeWidth);
			WidgetUtils.moveCursorToEndLater(editText);
		} else if (resizeMode == TYPE_HEIGHT) {
			index = 1;
            EditText editText = (EditText) container.findViewById(3000);
			editText.setText(""+sizeHeight);
			WidgetUtils.moveCursorToEndLater(editText);
        } else if (resizeMode == TYPE_LONGEST) {
            index = 1;
            EditText editText = (EditText) container.findViewById(3000);
            editText.setText(""+axisLong);
            WidgetUtils.moveCursorToEndLater(editText);
        } else if (resizeMode == TYPE_SHORTEST) {
            index = 1;
            EditText editText = (EditText) container.findViewById(3000);
            editText.setText(""+axisShort);
            WidgetUtils.moveCursorToEndLater(editText);
		} else if (resizeMode == TYPE_AXIS) {
            index = 0;
            EditText editText = (EditText) container.findViewById(1000);
			editText.setText(""+this.axisLong2);
			WidgetUtils.moveCursorToEndLater(editText);
            EditText editText2 = (EditText) container.findViewById(2000);
			editText2.setText(""+this.axisShort2);
			WidgetUtils.moveCursorToEndLater(editText2);
            checkBox.setChecked(axisKeepAspectRatio);
        } else if (resizeMode == TYPE_RATIO) {
            index = 2;
            EditText editText = (EditText) container.findViewById(4000);
            editText.setText("" + ratio);
            WidgetUtils.moveCursorToEndLater(editText);
		} else {
            index = 0;
            EditText editText = (EditText) container.findViewById(1000);
			editText.setText(""+sizeWidth2);
			WidgetUtils.moveCursorToEndLater(editText);
            EditText editText2 = (EditText) container.findViewById(2000);
			editText2.setText(""+sizeHeight2);
			WidgetUtils.moveCursorToEndLater(editText2);
			checkBox.setChecked(keepAspectRatio);
		}

        // Only the child at index stays VISIBLE; GONE lets the shown group use the whole
        // container.
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            type = (i == index) ? View.VISIBLE : View.GONE;
            container.getChildAt(i).setVisibility(type);
        }

        // INVISIBLE rather than GONE keeps the row's space, so the panel height doesn't change
        // between modes.
        checkBox.setVisibility((resizeMode == TYPE_SIZE || resizeMode == TYPE_AXIS) ? View.VISIBLE : View.INVISIBLE);

		// Refreshes the pixel line for the new mode, or clears it for single-value modes.
		fillInfo(page);
	}
	
    @Override
	public String applyChoice(final MediaPickerBase page) {
		// Pulls the typed values into the mode's fields first, so validation and the later decode
		// see what was entered.
		readInputs(page);
		
		long maxPixels;

		// Only the two-side modes have a fixed pixel total to check; the other modes leave
		// maxPixels at 0 and never compare against it.
		if (resizeMode == TYPE_SIZE || resizeMode == TYPE_AXIS) {
			maxPixels = getMaxPixels();
        } else {
			maxPixels = 0;
		}

		if (resizeMode == TYPE_WIDTH) {
            if (sizeWidth <= 0) {
                missingNameMessage.put("name", getString(87));
                return missingNameMessage.build();
            }
        } else if (resizeMode == TYPE_HEIGHT) {
            if (sizeHeight <= 0) {
                missingNameMessage.put("name", getString(88));
                return missingNameMessage.build();
            }
        } else if (resizeMode == TYPE_LONGEST) {
            if (axisLong <= 0) {
                missingNameMessage.put("name", getString(89));
                return missingNameMessage.build();
            }
        } else if (resizeMode == TYPE_SHORTEST) {
            if (axisShort <= 0) {
                missingNameMessage.put("name", getString(90));
                return missingNameMessage.build();
            }
		} else if (resizeMode == TYPE_AXIS) {
			if (axisLong2 <= 0) {
                // Refreshes the pixel line so it matches the values being rejected.
                fillInfo(page);
                missingNameMessage.put("name", getString(89));
                return missingNameMessage.build();
            } else if (axisShort2 <= 0) {
                fillInfo(page);
                missingNameMessage.put("name", getString(90));
                return missingNameMessage.build();
            } else if (axisLong2 * (long) axisShort2 > maxPixels) {
                fillInfo(page);
                sizeExceededMessage.put("width", "" + axisLong2);
                sizeExceededMessage.put("height", "" + axisShort2);
                sizeExceededMessage.put("pixels", "" + formatSize(axisLong2 * (long) axisShort2));
                sizeExceededMessage.put("maxPixels", "" + formatSize(maxPixels));
                return sizeExceededMessage.build();
            }
        } else if (resizeMode == TYPE_RATIO) {
            // The percentage must be 1 to 100, so ratio mode can only shrink or keep the size.
            if (ratio <= 0 || ratio > 100) {
                missingNameMessage.put("name", getString(128));
                return missingNameMessage.build();
            }
        } else {
            if (sizeWidth2 <= 0) {
                fillInfo(page);
                missingNameMessage.put("name", getString(87));
                return missingNameMessage.build();
            } else if (sizeHeight2 <= 0) {
                fillInfo(page);
                missingNameMessage.put("name", getString(88));
                return missingNameMessage.build();
            } else if (sizeWidth2 * (long) sizeHeight2 > maxPixels) {
                fillInfo(page);
                sizeExceededMessage.put("width", "" + sizeWidth2);
                sizeExceededMessage.put("height", "" + sizeHeight2);
                sizeExceededMessage.put("pixels", "" + formatSize(sizeWidth2 * (long) sizeHeight2));
                sizeExceededMessage.put("maxPixels", "" + formatSize(maxPixels));
                return sizeExceededMessage.build();
            }
		}
		// null means the choice is valid; any other return is the message to show.
		return null;
	}

    @Override
	public void fillInfo(MediaPickerBase page) {
		// Fields 1000 and 2000 hold the pair only in these two modes, so only they get a pixel
		// total; the flag passed to loadItems marks a total above the limit.
		if (resizeMode == TYPE_SIZE || resizeMode == TYPE_AXIS) {
            View widthAndHeight = page.getItemView(1, 1);
            EditText editText1 = (EditText)widthAndHeight.findViewById(1000);
            EditText editText2 = (EditText)widthAndHeight.findViewById(2000);
            long width = WidgetUtils.parseIntOrDefault(editText1, 0);
            long height = WidgetUtils.parseIntOrDefault(editText2, 0);
            // Example: 4000 by 3000 gives 12000000 pixels, which is compared with getMaxPixels().
            long currentPixels = width * height;
			long maxPixels = getMaxPixels();
			pixelLimitMessage.put("maxPixels", "" + formatSize(maxPixels));
			pixelLimitMessage.put("currentPixels", "" + formatSize(currentPixels));
			String info = pixelLimitMessage.build();
			page.loadItems(info, currentPixels > maxPixels);
		} else {
			// Single-value modes show an empty info line with no warning flag.
			page.loadItems("", false);
		}
	}
	
	// swap: the bounds are exchanged because the image is rotated by 90 or 270 degrees afterwards
	private Bitmap decodeBitmap(final ImageResult task, final boolean swap) {
		// A bound of 0 leaves that side free to follow the source's proportions; the array lets
		// the decode callback pass both bounds back out.
		final int[] bounds = new int[] { 0, 0 };
		final boolean keepAspectRatio2;
		Bitmap sourceBitmap;
        Bitmap bitmap;
		
		// Only the two-side modes use the checkbox; the single-bound modes work out the free side
		// below without it.
		if (resizeMode == TYPE_SIZE) {
			keepAspectRatio2 = keepAspectRatio;
        } else if (resizeMode == TYPE_AXIS) {
			keepAspectRatio2 = axisKeepAspectRatio;
        } else {
			keepAspectRatio2 = false;
		}
		
		BitmapFactory.Options options = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
		try {
			// decodeFile calls back with the file's dimensions before reading pixels, so the
			// callback can set the bounds and the sample size for the real decode.
			sourceBitmap = BitmapUtils.decodeFile(task.sourcePath, options, true, true, new BitmapUtils.OptionsCallback() {            	
                @Override
				public void onOptionsDecoded(BitmapFactory.Options options) {
					int sampleSize;
					// Records the file's full dimensions, before any sampling or rotation.
					task.originalWidth = options.outWidth;
					task.originalHeight = options.outHeight;

                    int width_ = options.outWidth;
                    int height_ = options.outHeight;

					if (resizeMode == TYPE_WIDTH) {
						// When the image will be turned by 90 or 270 degrees, the requested width
						// ends up as its height, so the bound goes on the other side.
						if (swap) {
							bounds[0] = 0;
							bounds[1] = sizeWidth;	
                        } else {
							bounds[0] = sizeWidth;
							bounds[1] = 0;							
						}
					} else if (resizeMode == TYPE_HEIGHT) {
						if (swap) {
							bounds[0] = sizeHeight;
							bounds[1] = 0;							
                        } else {
							bounds[0] = 0;
							bounds[1] = sizeHeight;
						}
                    } else if (resizeMode == TYPE_LONGEST) {
                        // The bound goes on the bigger side; with equal sides it goes on the
                        // height, which gives the same square.
                        if (width_ > height_) {
							bounds[0] = axisLong;
							bounds[1] = 0;							
                        } else {
							bounds[0] = 0;
							bounds[1] = axisLong;
                        }
                    } else if (resizeMode == TYPE_SHORTEST) {
                        // The bound goes on the smaller side; with equal sides it goes on the
                        // height.
                        if (width_ < height_) {
							bounds[0] = axisShort;
							bounds[1] = 0;							
                        } else {
							bounds[0] = 0;
							bounds[1] = axisShort;
                        }
					} else if (resizeMode == TYPE_AXIS) {
                        // Long and short bounds are matched to the source's own shape, so this
                        // mode needs no swap for rotation.
                        if (width_ > height_) {
                            bounds[0] = axisLong2;
                            bounds[1] = axisShort2;
                        } else {
                            bounds[0] = axisShort2;
                            bounds[1] = axisLong2;
                        }
                    } else {
						if (swap) {
							bounds[0] = sizeHeight2;
							bounds[1] = sizeWidth2;							
                        } else {
							bounds[0] = sizeWidth2;
							bounds[1] = sizeHeight2;
						}
					}
					
					int boundWidth = bounds[0];
					int boundHeight = bounds[1];
                    // Only the height is bounded here: sampleSize doubles while the height is
                    // still more than twice sampleSize times the bound.
                    if (boundWidth <= 0) {
                        sampleSize = 1;
                        while (height_ > ((sampleSize * 2) * boundHeight)) {
                            sampleSize *= 2;
                        }
                    } else if (boundHeight > 0) {
						sampleSize = 1;
                        while (width_ > ((sampleSize * 2) * boundWidth) || height_ > ((sampleSize * 2) * boundHeight)) {
							sampleSize *= 2;
						}
                    } else {
                        sampleSize = 1;
                        // Example: width 4000, bound 500: 4000 > 1000 gives 2, 4000 > 2000 gives
                        // 4, 4000 > 4000 fails, so the file decodes at 1000 wide and is scaled to
                        // 500 below.
                        while (width_ > ((sampleSize * 2) * boundWidth)) {
                            sampleSize *= 2;
                        }
                    }
					// Clearing inJustDecodeBounds makes the next decode read pixels at this sample
					// size.
					options.inSampleSize = sampleSize;
					options.inJustDecodeBounds = false;
				}				
			});
		
            // Bounds now hold the values set in the callback; the sizes below are worked out
            // against the decoded, already sampled bitmap.
            long maxPixels = getMaxPixels();
            int boundWidth = bounds[0];
            int boundHeight = bounds[1];
            int bitmapWidth = sourceBitmap.getWidth();
            int bitmapHeight = sourceBitmap.getHeight();
            long size;
            int newWidth;
            int newHeight;
            if (boundWidth > 0) {
                if (boundHeight > 0) {
                    // An exact match needs no scaling.
                    if (bitmapWidth == boundWidth && bitmapHeight == boundHeight) {
                        newWidth = bitmapWidth;
                        newHeight = bitmapHeight;
                    } else if (keepAspectRatio2) {
                        float scaleX = (float)boundWidth / bitmapWidth;
                        float scaleY = (float)boundHeight / bitmapHeight;
                        float scale = Math.min(scaleX, scaleY);
                        newWidth = (int)(bitmapWidth * scale + 0.5f);
                        newWidth = Math.max(newWidth, 1);
                        newHeight = (int)(bitmapHeight * scale + 0.5f);
                        newHeight = Math.max(newHeight, 1);
                    } else {
                        // Without aspect keeping, the image is stretched to the exact box.
                        newWidth = boundWidth;
                        newHeight = boundHeight;
                    }
                } else {
                    // Width bound only: the height follows proportionally. Example: decoded 1000 x
                    // 750 with width 500 gives 500 / 1000 x 750 + 0.5, truncated to 375.
                    if (bitmapWidth != boundWidth) {
                        newHeight = (int)((float)(boundWidth) / bitmapWidth * bitmapHeight + 0.5f);
                        newHeight = Math.max(newHeight, 1);
                    } else {
                        newWidth = bitmapWidth;
                        newHeight = bitmapHeight;
                    }
                    // Set after both branches, so the width always equals the bound.
                    newWidth = boundWidth;
                    size = (long) newWidth * newHeight;
                    // The free side depends on the source, so single-bound results are checked
                    // against the pixel limit here; the decoded bitmap is recycled before
                    // throwing, and the outer catch turns the exception into the error message.
                    if (size > maxPixels) {
                        BitmapUtils.recycleBitmap(sourceBitmap);
                        BitmapUtils.clearCache();
                        sizeExceededMessage.put("width", "" + newWidth);
                        sizeExceededMessage.put("height", "" + newHeight);
                        sizeExceededMessage.put("pixels", "" + formatSize(newWidth * (long) newHeight));
                        sizeExceededMessage.put("maxPixels", "" + formatSize(maxPixels));
                        throw new CodedException(sizeExceededMessage.build());
                    }
                }
            } else {
                // Height bound only, the mirror of the width case: the width follows the source's
                // proportions and the height is set to the bound.
                if (bitmapHeight != boundHeight) {
                    newWidth = (int)((float)(boundHeight) / bitmapHeight * bitmapWidth + 0.5f);
                    newWidth = Math.max(newWidth, 1);
                } else {
                    newWidth = bitmapWidth;
                    newHeight = bitmapHeight;
                }
                newHeight = boundHeight;
                size = (long) newWidth * newHeight;
                if (size > maxPixels) {
                    BitmapUtils.recycleBitmap(sourceBitmap);
                    BitmapUtils.clearCache();
                    sizeExceededMessage.put("width", "" + newWidth);
                    sizeExceededMessage.put("height", "" + newHeight);
                    sizeExceededMessage.put("pixels", "" + formatSize(newWidth * (long) newHeight));
                    sizeExceededMessage.put("maxPixels", "" + formatSize(maxPixels));
                    throw new CodedException(sizeExceededMessage.build());
                }
            }
		
            // Returns the decoded bitmap itself when it already has the target size; otherwise the
            // scaled bitmap is returned and the source is recycled in finally, whether scaling
            // succeeds or fails.
            if (sourceBitmap.getWidth() == newWidth && sourceBitmap.getHeight() == newHeight) {
                bitmap = sourceBitmap;
            } else {
                try {
                    bitmap = BitmapUtils.scaleBitmapKeepAspect(sourceBitmap, newWidth, newHeight, false);
                } catch (CodedException e) {
                    // Rethrown so the outer catch records the message and returns null.
                    e.printStackTrace();
                    throw e;
                } finally {
                    BitmapUtils.recycleBitmap(sourceBitmap);
                    BitmapUtils.clearCache();
                }
            }
            return bitmap;
		} catch (FileMissingException e) {
			setErrorMessage(getString(22));
            return null;
		} catch (FileDecodeException e) {
			setErrorMessage(getString(23));
            return null;
		} catch (OutOfMemoryException e) {
			setErrorMessage(getString(25));
            return null;
		} catch (CodedException e) {
            e.printStackTrace();
			setErrorMessage(e.toString());
            return null;
		}
	}

	private Bitmap decodeByRatio(final ImageResult task) {
        // Receives the file's full dimensions from the callback; the target is computed from
        // these, not from the sampled bitmap.
        final int[] size = new int[2];
        Bitmap sourceBitmap;
        Bitmap bitmap;
		BitmapFactory.Options options = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
		try {
			sourceBitmap = BitmapUtils.decodeFile(task.sourcePath, options, true, true, new BitmapUtils.OptionsCallback() {
                @Override
				public void onOptionsDecoded(BitmapFactory.Options options) {
					int sampleSize = 1;
					task.originalWidth = options.outWidth;
					task.originalHeight = options.outHeight;
                    size[0] = options.outWidth;
                    size[1] = options.outHeight;
					
                    // power-of-two sample size for smaller ratios
                    if (ratio <= 50) {
                        // Each halving is taken only when the ratio is at most that fraction, so
                        // the sampled image stays at least as large as the target: 50 or less
                        // gives 2, 25 or less 4, 12 or less 8.
                        sampleSize *= 2;
                        if (ratio <= 25) {
                            sampleSize *= 2;
                            // ratio is an int, so this test passes for 12 and below.
                            if (ratio <= 12.5) {
                                sampleSize *= 2;
                            }
                        }
                    }

					options.inSampleSize = sampleSize;
					options.inJustDecodeBounds = false;
				}				
			});

            // Example: 4000 x 3000 at 30 percent gives 1200 x 900, decoded at sample size 2 as
            // 2000 x 1500 and then scaled down; each side is at least 1.
            int newWidth = size[0] * ratio / 100;
            newWidth = Math.max(newWidth, 1);
            int newHeight = size[1] * ratio / 100;
            newHeight = Math.max(newHeight, 1);
            int bitmapWidth = sourceBitmap.getWidth();
            int bitmapHeight = sourceBitmap.getHeight();
		
            if (bitmapWidth == newWidth && bitmapHeight == newHeight) {
                bitmap = sourceBitmap;
            } else {
                try {
                    bitmap = BitmapUtils.scaleBitmapKeepAspect(sourceBitmap, newWidth, newHeight, false);
                } catch (CodedException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    BitmapUtils.recycleBitmap(sourceBitmap);
                    BitmapUtils.clearCache();
                }
            }
            return bitmap;
		} catch (FileMissingException e) {
			setErrorMessage(getString(22));
            return null;
		} catch (FileDecodeException e) {
			setErrorMessage(getString(23));
            return null;
		} catch (OutOfMemoryException e) {
			setErrorMessage(getString(25));
            return null;
		} catch (CodedException e) {
            e.printStackTrace();
			setErrorMessage(e.toString());
            return null;
		}
	}

	private Bitmap decodeRotated(final ImageResult task) {
        Bitmap bitmap;
		// The orientation comes from the editor's EXIF value; an image with no rotation and no
		// mirroring is decoded as is.
		ExifOrientation.OrientationInfo orientation = ExifOrientation.fromExifValue(getEditor().readOrientation());
        if (orientation.rotation == 0 && !orientation.mirrored) {
			bitmap = decodeBitmap(task, false);
        } else {
            Bitmap sourceBitmap;
			// Only quarter turns swap sides, so decodeBitmap puts the width and height bounds on
			// the other sides to match the image after rotation.
			if (orientation.rotation == 90 || orientation.rotation == 270) {
				sourceBitmap = decodeBitmap(task, true);
            } else {
				sourceBitmap = decodeBitmap(task, false);
			}
			
            if (sourceBitmap != null) {
                try {
                    // The source is recycled in finally whether rotation works or not; a rotation
                    // failure returns null without setting an error message.
                    bitmap = BitmapUtils.rotateBitmap(sourceBitmap, orientation.rotation, orientation.mirrored);
                } catch (CodedException e) {
                    e.printStackTrace();
                    return null;
				} finally {
                    BitmapUtils.recycleBitmap(sourceBitmap);
                    BitmapUtils.clearCache();
				}
				
                // Swaps the recorded original size so it describes the upright image.
                if (orientation.rotation == 90 || orientation.rotation == 270) {
					int width = task.originalWidth;
					task.originalWidth = task.originalHeight;
					task.originalHeight = width;
				}
            } else {
				// A failed decode has already set its error message, so null is passed on.
				bitmap = null;
			}
		}
		
		return bitmap;
	}

    private Bitmap decodeRatioRotated(final ImageResult task) {
        Bitmap bitmap;
        // Percentage scaling is the same along both sides, so unlike decodeRotated no bound swap
        // is needed before rotating.
        ExifOrientation.OrientationInfo orientation = ExifOrientation.fromExifValue(getEditor().readOrientation());
        if (orientation.rotation == 0 && !orientation.mirrored) {
            bitmap = decodeByRatio(task);
        } else {
            Bitmap sourceBitmap = decodeByRatio(task);

            if (sourceBitmap != null) {
                try {
                    bitmap = BitmapUtils.rotateBitmap(sourceBitmap, orientation.rotation, orientation.mirrored);
                } catch (CodedException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    BitmapUtils.recycleBitmap(sourceBitmap);
                    BitmapUtils.clearCache();
                }

                // Swaps the recorded original size so it describes the upright image, as in
                // decodeRotated.
                if (orientation.rotation == 90 || orientation.rotation == 270) {
                    int width = task.originalWidth;
                    task.originalWidth = task.originalHeight;
                    task.originalHeight = width;
                }
            } else {
                bitmap = null;
            }
        }

        return bitmap;
    }

    @Override
	protected Bitmap transform(ImageResult task, Bitmap bitmap) {
		return null;
	}

	protected Bitmap processImage(final ImageResult task) {
        // Ratio mode has its own decoder; all other modes go through bound-based decoding.
        if (resizeMode == TYPE_RATIO) {
            return decodeRatioRotated(task);
        } else {
            return decodeRotated(task);
        }
	}
	
    @Override
	protected boolean process(ImageResult task) {
        boolean ret = false;
        // A null bitmap means decoding or rotation failed, so nothing is saved and false is
        // returned.
        Bitmap bitmap = processImage(task);
        if (bitmap != null) {
            // The output size is taken from the final bitmap, after scaling and rotation.
            task.width = bitmap.getWidth();
            task.height = bitmap.getHeight();
			try {
                // Writes to the temp path in the task's format and quality; ret becomes true only
                // after the save returns.
                LBitmapCodec.saveBitmap(bitmap, task.tempPath, task.settings.format, task.settings.quality, null);
                ret = true;
            } catch (CodedException e) {
				// The save error adds a fixed suffix to the generic message.
				setErrorMessage(getString(220) + ": #1");
            } finally {
                // The bitmap is recycled whether or not saving worked.
                BitmapUtils.recycleBitmap(bitmap);
                BitmapUtils.clearCache();
            }
		}
        return ret;
	}		
}
