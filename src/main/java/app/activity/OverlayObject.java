/*
 * Image task that draws one overlay (a styled text, a picked image or a shape) onto every
 * processed image. buildPanel creates six option rows through listener.bindViews, and applyChoice,
 * showTextEditor, showShapePicker and onActivityResult later find those widgets again by row index
 * and fixed view ids. applyChoice reads and validates the input and records the mode.
 * checkPreconditions decodes a picked image once. process then decodes each input, has transform
 * copy it and draw the overlay placed by gravity and margins, and saves the result. onFinish frees
 * the shared overlay bitmap. Presets persist the settings under "Object..." keys.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.util.text.MessageBuilder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.shape.BaseLineShape;
import lib.shape.GravityPicker;
import lib.shape.ShapeView;
import lib.shape.TemplateVariables;
import lib.shape.TextItem;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

public class OverlayObject extends BaseImageTask {
    /**
     * One of "Text", "Image" or "Shape"; it chooses which branch applyChoice validates and which
     * branch transform draws. It is null until readSettings runs, and buildPanel then treats it as
     * "Text".
     */
    private String mode;
    private int textSize;
    private TextItem textItem;
    private String text;
    /**
     * Wrap length taken from textItem in applyChoice and passed back to setText for every image;
     * -1 until a text has been applied.
     */
    private int textOffsetX;
    /**
     * Word-break flag taken from textItem in applyChoice; it is passed back to setText together
     * with text and textOffsetX.
     */
    private boolean textFlag;
    /**
     * Reused for each image: transform clears it and refills it with that image's output name and
     * editor variables before setting the text.
     */
    private TemplateVariables textStyle;
    private int imageWidth;
    private int imageHeight;
    private boolean imageKeepAspectRatio;
    private Uri imageUri;
    /**
     * Overlay image decoded once in checkPreconditions and drawn onto every image; it is recycled
     * before each new decode and again in onFinish.
     */
    private Bitmap imageBitmap;
    private int shapeWidth;
    private int shapeHeight;
    private boolean shapeKeepAspectRatio;
    private ShapeView shape;
    private int marginX;
    private int marginY;
    private int alpha;
    /**
     * Gravity for the overlay. Its horizontal and vertical offsets are negative for the start
     * edge, positive for the end edge and zero for center, and transform reads them that way.
     */
    private GravityPicker position;
    /**
     * Shared by every draw in transform. Bitmap filtering smooths the overlay image when it is
     * scaled into its destination rect.
     */
    private Paint paint;

    public OverlayObject(Context context, String requestId, String name) {
        super(context, requestId, name);
        textSize = 0;
        textItem = null;
        text = "";
        // -1 until applyChoice copies the wrap length from a text item.
        textOffsetX = -1;
        textFlag = false;
        textStyle = new TemplateVariables();
        imageWidth = 0;
        imageHeight = 0;
        imageKeepAspectRatio = true;
        imageUri = null;
        imageBitmap = null;
        shapeWidth = 0;
        shapeHeight = 0;
        shapeKeepAspectRatio = true;
        shape = null;
        marginX = 0;
        marginY = 0;
        alpha = 255;
        position = new GravityPicker(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
    }

    @Override
    public void readSettings(AppDatabase.Preset preset) {
        // Only these settings are persisted; the text item, picked image URI and shape are not
        // stored in the preset.
        mode = preset.getString("ObjectMode", "Text");
        textSize = preset.getInt("ObjectTextSize", 16);
        imageWidth = preset.getInt("ObjectImageWidth", 120);
        imageHeight = preset.getInt("ObjectImageHeight", 90);
        imageKeepAspectRatio = preset.getBoolean("ObjectImageKeepAspectRatio", true);
        shapeWidth = preset.getInt("ObjectShapeWidth", 100);
        shapeHeight = preset.getInt("ObjectShapeHeight", 100);
        shapeKeepAspectRatio = preset.getBoolean("ObjectShapeKeepAspectRatio", true);
        marginX = preset.getInt("ObjectMarginX", 8);
        marginY = preset.getInt("ObjectMarginY", 8);
        alpha = preset.getInt("ObjectAlpha", 255);
        // An empty string is passed when no position was saved, so position.deserialize receives
        // "" on first use.
        position.deserialize(preset.getString("ObjectPosition", ""));
    }

    @Override
    public void writeSettings(AppDatabase.Preset preset) {
        preset.putString("ObjectMode", mode);
        preset.putInt("ObjectTextSize", textSize);
        preset.putInt("ObjectImageWidth", imageWidth);
        preset.putInt("ObjectImageHeight", imageHeight);
        preset.putBoolean("ObjectImageKeepAspectRatio", imageKeepAspectRatio);
        preset.putInt("ObjectShapeWidth", shapeWidth);
        preset.putInt("ObjectShapeHeight", shapeHeight);
        preset.putBoolean("ObjectShapeKeepAspectRatio", shapeKeepAspectRatio);
        preset.putInt("ObjectMarginX", marginX);
        preset.putInt("ObjectMarginY", marginY);
        preset.putInt("ObjectAlpha", alpha);
        preset.putString("ObjectPosition", position.serialize());
    }

    private void showTextEditor(final MediaPickerBase listener, final Context context, final Button button) {
        final PopupBuilder popup = new PopupBuilder(context);
        final TextItem sampleText = new TextItem(context);
        // The editor works on a copy, so closing the popup without confirming leaves textItem
        // unchanged.
        if (textItem != null) sampleText.copyFrom(textItem);
        sampleText.setAlpha(alpha);
        // The host reports a writable, non-preset editor with no default values, keyed by this
        // task's request id.
        final TextPanel panel = new TextPanel(context, sampleText, new TextPanel.Host() {
            @Override
            public String getKey() {
                return getRequestId();
            }

            @Override
            public boolean isReadOnly() {
                return false;
            }

            @Override
            public boolean isPresetMode() {
                return false;
            }

            @Override
            public Map<String, String> getDefaults() {
                return null;
            }
        });

        popup.setButtonText(2, getString(46));
        popup.setButtonText(0, getString(48));

        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int buttonId) {
                // Button 0 is the confirm button labelled just above. Any other button falls
                // through to dismiss without touching textItem.
                if (buttonId == 0) {
                    panel.syncFromInput();
                    String text = sampleText.getText();
                    // Only non-empty text is accepted. The confirmed copy then becomes textItem
                    // and its text becomes the button label.
                    if (text.length() > 0) {
                        textItem = sampleText;
                        button.setText(textItem.getText());

                        {
                            // Adds the confirmed text to the shared "Object.Text.Text" history
                            // list.
                            List<AppDatabase.HistoryEntry> hl = AppDatabase.getInstance().getHistory("Object.Text.Text");
                            AppDatabase.getInstance().addHistoryEntry("Object.Text.Text", hl, text, 50);
                        }

                        // Row 4 is the alpha slider row, so the slider shows the alpha chosen in
                        // the text editor. That value reaches the alpha field through the slider's
                        // change listener.
                        LSlider alpha = ((LSlider) listener.getItemView(4, 1));
                        alpha.setProgress(textItem.getAlpha());
                    } else {
                        // error: text is empty
                        new ToastHelper(context).showShort(559);
                        // On empty text the first tab is shown again and the method returns before
                        // dismiss2, so the popup stays open for correction.
                        panel.selectTab(0);
                        return;
                    }
                }
                dialog.dismiss2();
            }
        });

        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {
                // History is saved on every dismissal, whether it was confirmed or not.
                panel.saveHistory();
            }
        });

        popup.setCloseListener(panel);
        popup.setCustomView(panel.getView2());

        popup.setPaddingMode(0);
        popup.setPercentSize(100, 0);

        // The popup is shown only once fonts have loaded, and the panel's history is restored
        // first, so the editor opens with fonts and history ready.
        FontPicker.whenLoaded((BaseActivity) context, new Runnable() {
            @Override
            public void run() {
                panel.restoreHistory();
                popup.show();
            }
        });
    }

    private void showShapePicker(final MediaPickerBase listener, final Context context, final Button button) {
        final ShapePopup shapePopup = new ShapePopup();
        shapePopup.setPickerEnabled(false);
        // Opens the shape editor with the current shape (null on first use) and current alpha at a
        // size ratio of 1.0, with shape picking turned off.
        shapePopup.showShapePopup(context, getRequestId(), 1.0f, shape, alpha, null, new ShapePopup.ShapeCallback() {
            @Override
            public void onCreate(ShapeView shape) {
                OverlayObject.this.shape = shape;
                Context saveContext = listener.getContext();
                // Finds the shape button by id 3100 inside row 1 and relabels it to show that a
                // shape is set. It then moves the alpha slider in row 4 to the shape's alpha.
                // onUpdate below repeats these steps for an edited shape.
                Button button = ((Button) listener.getItemView(1, 1).findViewById(3100));
                button.setText(LocaleManager.getString2(saveContext, 61));
                ((LSlider) listener.getItemView(4, 1)).setProgress(OverlayObject.this.shape.getAlpha());
            }

            @Override
            public void onUpdate(ShapeView beforeShape, ShapeView afterShape) {
                OverlayObject.this.shape = afterShape;
                Context saveContext = listener.getContext();
                Button button = ((Button) listener.getItemView(1, 1).findViewById(3100));
                button.setText(LocaleManager.getString2(saveContext, 61));
                ((LSlider) listener.getItemView(4, 1)).setProgress(OverlayObject.this.shape.getAlpha());
            }

            // Cancelling keeps whatever shape was stored before.
            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void buildPanel(final MediaPickerBase listener, final Context context) {
        final LinearLayout.LayoutParams layoutParams;
        {
            // One weighted, full-width parameter object is shared by every child added below.
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
        }

        RadioGroup firstRadioGroup = new RadioGroup(context);
        firstRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
        RadioGroup.LayoutParams firstParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        firstParams.weight = 1;

        final RadioButton textRadio = WidgetUtils.newRadioButton(context);
        // The radio ids 1000, 2000 and 3000 are looked up again in applyChoice to read which mode
        // is checked.
        textRadio.setId(1000);
        textRadio.setText(LocaleManager.getString2(context, 523));
        firstRadioGroup.addView(textRadio, firstParams);

        final RadioButton imageRadio = WidgetUtils.newRadioButton(context);
        imageRadio.setId(2000);
        imageRadio.setText(LocaleManager.getString2(context, 524));
        firstRadioGroup.addView(imageRadio, firstParams);

        final RadioButton shapeRadio = WidgetUtils.newRadioButton(context);
        shapeRadio.setId(3000);
        shapeRadio.setText(LocaleManager.getString2(context, 525));
        firstRadioGroup.addView(shapeRadio, firstParams);

        // Rows are bound in this order: 0 mode radios, 1 picker buttons, 2 size inputs, 3 margins,
        // 4 alpha slider, 5 position. getItemView(n, 1) elsewhere depends on this order.
        listener.bindViews(null, firstRadioGroup, null);

        LinearLayout secondGroup = new LinearLayout(context);
        secondGroup.setOrientation(LinearLayout.VERTICAL);

        final Button textButton = new Button(context);
        textButton.setId(1100);
        textButton.setSingleLine(true);
        textButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textButton.setText(LocaleManager.getString2(context, 559));
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextEditor(listener, context, textButton);

            }
        });
        secondGroup.addView(textButton, layoutParams);

        final Button imageButton = new Button(context);
        imageButton.setId(2100);
        imageButton.setSingleLine(true);
        imageButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        imageButton.setText(LocaleManager.getString2(context, 561));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerHelper imagePickerHelper = new ImagePickerHelper((BaseActivity) context);
                // Request code 1000 is the one onActivityResult accepts, and that is where the
                // picked URI is stored.
                imagePickerHelper.pickImage(1000);
            }
        });
        secondGroup.addView(imageButton, layoutParams);

        final Button shapeButton = new Button(context);
        shapeButton.setId(3100);
        shapeButton.setSingleLine(true);
        shapeButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        shapeButton.setText(LocaleManager.getString2(context, 567));
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShapePicker(listener, context, shapeButton);

            }
        });
        secondGroup.addView(shapeButton, layoutParams);

        listener.bindViews(null, secondGroup, null);

        // Label for the size row. flashAction sets its text to match the selected mode.
        final TextView infoText = new TextView(context);

        LinearLayout thirdGroup = new LinearLayout(context);
        thirdGroup.setOrientation(LinearLayout.VERTICAL);

        final EditText inputTextSize = WidgetUtils.newEditText(context);
        inputTextSize.setId(1200);
        inputTextSize.setText("" + textSize);
        WidgetUtils.moveCursorToEndLater(inputTextSize);
        inputTextSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputTextSize.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        thirdGroup.addView(inputTextSize, layoutParams);

        final LinearLayout imageSizeGroup = new LinearLayout(context);
        thirdGroup.addView(imageSizeGroup, layoutParams);
        imageSizeGroup.setOrientation(LinearLayout.VERTICAL);
        {
            LinearLayout s2a = new LinearLayout(context);
            s2a.setOrientation(LinearLayout.HORIZONTAL);
            imageSizeGroup.addView(s2a, layoutParams);

            final EditText inputImageWidth = WidgetUtils.newEditText(context);
            inputImageWidth.setId(2200);
            inputImageWidth.setText("" + imageWidth);
            WidgetUtils.moveCursorToEndLater(inputImageWidth);
            inputImageWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputImageWidth.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            s2a.addView(inputImageWidth, layoutParams);

            TextView labelX = new TextView(context);
            labelX.setText("X");
            s2a.addView(labelX);

            final EditText inputImageHeight = WidgetUtils.newEditText(context);
            inputImageHeight.setId(2300);
            inputImageHeight.setText("" + imageHeight);
            WidgetUtils.moveCursorToEndLater(inputImageHeight);
            inputImageHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputImageHeight.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            s2a.addView(inputImageHeight, layoutParams);

            final CheckBox checkKeepAspectRatio = WidgetUtils.newCheckBox(context);
            checkKeepAspectRatio.setId(2400);
            checkKeepAspectRatio.setText(LocaleManager.getString2(context, 145));
            checkKeepAspectRatio.setChecked(imageKeepAspectRatio);
            imageSizeGroup.addView(checkKeepAspectRatio);
        }
        final LinearLayout shapeSizeGroup = new LinearLayout(context);
        thirdGroup.addView(shapeSizeGroup, layoutParams);
        shapeSizeGroup.setOrientation(LinearLayout.VERTICAL);
        {
            LinearLayout s2a = new LinearLayout(context);
            s2a.setOrientation(LinearLayout.HORIZONTAL);
            shapeSizeGroup.addView(s2a, layoutParams);

            final EditText inputShapeWidth = WidgetUtils.newEditText(context);
            inputShapeWidth.setId(3200);
            inputShapeWidth.setText("" + shapeWidth);
            WidgetUtils.moveCursorToEndLater(inputShapeWidth);
            inputShapeWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputShapeWidth.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            s2a.addView(inputShapeWidth, layoutParams);

            TextView labelX = new TextView(context);
            labelX.setText("X");
            s2a.addView(labelX);

            final EditText inputShapeHeight = WidgetUtils.newEditText(context);
            inputShapeHeight.setId(3300);
            inputShapeHeight.setText("" + shapeHeight);
            WidgetUtils.moveCursorToEndLater(inputShapeHeight);
            inputShapeHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputShapeHeight.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            s2a.addView(inputShapeHeight, layoutParams);

            final CheckBox checkKeepAspectRatio = WidgetUtils.newCheckBox(context);
            checkKeepAspectRatio.setId(3400);
            checkKeepAspectRatio.setText(LocaleManager.getString2(context, 145));
            checkKeepAspectRatio.setChecked(shapeKeepAspectRatio);
            shapeSizeGroup.addView(checkKeepAspectRatio);
        }

        // Row 2 holds the inputs for all three modes: text size (1200), image width, height and
        // aspect flag (2200–2400) and shape width, height and aspect flag (3200–3400). flashAction
        // hides all but one.
        listener.bindViews(infoText, thirdGroup, null);

        {
            final TextView labelMargin = new TextView(context);
            labelMargin.setText(LocaleManager.getString2(context, 100));
            final LinearLayout marginGroup = new LinearLayout(context);
            marginGroup.setOrientation(LinearLayout.HORIZONTAL);

            final EditText inputMarginX = WidgetUtils.newEditText(context);
            inputMarginX.setId(4000);
            inputMarginX.setText("" + marginX);
            WidgetUtils.moveCursorToEndLater(inputMarginX);
            inputMarginX.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputMarginX.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            marginGroup.addView(inputMarginX, layoutParams);

            TextView labelX = new TextView(context);
            labelX.setText("X");
            marginGroup.addView(labelX);

            final EditText inputMarginY = WidgetUtils.newEditText(context);
            inputMarginY.setId(5000);
            inputMarginY.setText("" + marginY);
            WidgetUtils.moveCursorToEndLater(inputMarginY);
            inputMarginY.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputMarginY.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            marginGroup.addView(inputMarginY, layoutParams);

            listener.bindViews(labelMargin, marginGroup, null);
        }

        {
            final TextView labelAlpha = new TextView(context);
            labelAlpha.setText(LocaleManager.getString2(context, 86));
            final LSlider sliderAlpha = new LSlider(context);
            // The slider covers the full 0–255 alpha range. Its changes go straight into the alpha
            // field, unlike the other inputs, which are read only in applyChoice.
            sliderAlpha.setRange(0, 255);
            sliderAlpha.setProgress(alpha);
            sliderAlpha.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider seekBar) {
                }

                @Override
                public void onStopTracking(LSlider seekBar) {
                }

                @Override
                public void onProgressChanged2(LSlider seekBar, int progress, boolean fromUser) {
                    alpha = progress;
                }

                @Override
                public String formatValue(int value) {
                    return null;
                }
            });
            listener.bindViews(labelAlpha, sliderAlpha, null);
        }

        {
            final TextView labelPosition = new TextView(context);
            labelPosition.setText(LocaleManager.getString2(context, 99));
            final Button buttonPosition = new Button(context);
            buttonPosition.setSingleLine(true);
            buttonPosition.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            buttonPosition.setText(position.getLabel(context));
            buttonPosition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker is given the button, so the chosen gravity is shown there. The
                    // same position object is then read by applyChoice and transform.
                    position.showPicker(context, LocaleManager.getString2(context, 99), buttonPosition);
                }
            });
            listener.bindViews(labelPosition, buttonPosition, null);
        }

        // Shows only the controls of the checked mode: one picker button in row 1 and one size
        // group in row 2. The info label changes too, and the image and shape modes share one
        // label.
        View.OnClickListener flashAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textRadio.isChecked()) {
                    textButton.setVisibility(View.VISIBLE);
                    imageButton.setVisibility(View.GONE);
                    shapeButton.setVisibility(View.GONE);
                    infoText.setText(LocaleManager.getString2(context, 558));
                    inputTextSize.setVisibility(View.VISIBLE);
                    imageSizeGroup.setVisibility(View.GONE);
                    shapeSizeGroup.setVisibility(View.GONE);
                } else if (imageRadio.isChecked()) {
                    textButton.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);
                    shapeButton.setVisibility(View.GONE);
                    infoText.setText(LocaleManager.getString2(context, 127));
                    inputTextSize.setVisibility(View.GONE);
                    imageSizeGroup.setVisibility(View.VISIBLE);
                    shapeSizeGroup.setVisibility(View.GONE);
                } else {
                    textButton.setVisibility(View.GONE);
                    imageButton.setVisibility(View.GONE);
                    shapeButton.setVisibility(View.VISIBLE);
                    infoText.setText(LocaleManager.getString2(context, 127));
                    inputTextSize.setVisibility(View.GONE);
                    imageSizeGroup.setVisibility(View.GONE);
                    shapeSizeGroup.setVisibility(View.VISIBLE);
                }
            }
        };

        textRadio.setOnClickListener(flashAction);
        imageRadio.setOnClickListener(flashAction);
        shapeRadio.setOnClickListener(flashAction);
        // A programmatic setChecked does not fire the click listener, so flashAction is called
        // directly to set the initial visibility.
        if ("Image".equals(mode)) {
            imageRadio.setChecked(true);
            flashAction.onClick(imageRadio);
        } else if ("Shape".equals(mode)) {
            shapeRadio.setChecked(true);
            flashAction.onClick(shapeRadio);
        } else {
            // Any other stored or missing mode is normalized to "Text".
            mode = "Text";
            textRadio.setChecked(true);
            flashAction.onClick(textRadio);
        }
    }

    @Override
    public void onActivityResult(MediaPickerBase listener, int request, int result, Intent data) {
        // Only a successful result for request 1000 that carries data is used; anything else keeps
        // the previous URI.
        if ((result == Activity.RESULT_OK) && (request == 1000) && (data != null)) {
            imageUri = data.getData();

            Button button = ((Button) listener.getItemView(1, 1).findViewById(2100));
            Context context = listener.getContext();
            // data.getData() can be null, in which case the button shows its prompt text again;
            // otherwise it shows the URI string.
            button.setText((imageUri == null) ? LocaleManager.getString2(context, 561) : imageUri.toString());
        }
    }

    @Override
    public String applyChoice(MediaPickerBase listener) {
        {
            View group = listener.getItemView(3, 1);
            // Row 3 is the margin row. Empty or non-numeric input becomes 0.
            marginX = WidgetUtils.parseIntOrDefault((EditText) group.findViewById(4000), 0);
            marginY = WidgetUtils.parseIntOrDefault((EditText) group.findViewById(5000), 0);
        }

        RadioButton textRadio;
        RadioButton imageRadio;
        {
            View group = listener.getItemView(0, 1);
            textRadio = (RadioButton) group.findViewById(1000);
            imageRadio = (RadioButton) group.findViewById(2000);
        }

        // Returns null when the input is valid, or else a message for the caller to show. If
        // neither the text nor the image radio is checked, the shape branch runs. The fields are
        // updated before validation, so rejected sizes still stay in the fields.
        if (textRadio.isChecked()) {
            mode = "Text";
            View group = listener.getItemView(2, 1);
            textSize = WidgetUtils.parseIntOrDefault((EditText) group.findViewById(1200), 0);

            // A missing text item returns the button's prompt text as the message. A size of 0
            // (also the result of an empty field) or less is rejected.
            if (null == textItem) {
                return LocaleManager.getString2(listener.getContext(), 559);
            } else if (textSize <= 0) {
                MessageBuilder builder1 = new MessageBuilder(getString(221));
                builder1.put("name", getString(558));
                return builder1.build();
            }
            // Applies the size, resets the lock ratio and copies the chosen gravity into the
            // item's initial position. transform relies on that position to place the text inside
            // the full-image rect.
            textItem.setTextSize((float) textSize);
            textItem.resetLockRatio(true);
            textItem.getInitialPosition().copyFrom(position);

            // These values are stored separately so that transform can call setText with them
            // again for each image, and the template variables are resolved per output.
            text = textItem.getText();
            textOffsetX = textItem.getWrapLength();
            textFlag = textItem.isWrapBreakWord();
        } else if (imageRadio.isChecked()) {
            mode = "Image";
            View group = listener.getItemView(2, 1);
            imageWidth = WidgetUtils.parseIntOrDefault((EditText) group.findViewById(2200), 0);
            imageHeight = WidgetUtils.parseIntOrDefault((EditText) group.findViewById(2300), 0);
            imageKeepAspectRatio = ((CheckBox) group.findViewById(2400)).isChecked();

            if (null == imageUri) {
                return LocaleManager.getString2(listener.getContext(), 561);
            } else if ((imageWidth <= 0) || (imageHeight <= 0) || (imageWidth > 4096) || (imageHeight > 4096)) {
                MessageBuilder builder1 = new MessageBuilder(getString(168));
                builder1.put("maxWidth", "4096");
                builder1.put("maxHeight", "4096");
                return builder1.build();
            }
        } else {
            mode = "Shape";
            View group = listener.getItemView(2, 1);
            shapeWidth = WidgetUtils.parseIntOrDefault((EditText) group.findViewById(3200), 0);
            shapeHeight = WidgetUtils.parseIntOrDefault((EditText) group.findViewById(3300), 0);
            shapeKeepAspectRatio = ((CheckBox) group.findViewById(3400)).isChecked();

            // Shapes need a picked shape and positive sizes. No upper limit is checked here.
            if (null == shape) {
                return LocaleManager.getString2(listener.getContext(), 567);
            } else if ((shapeWidth <= 0) || (shapeHeight <= 0)) {
                MessageBuilder builder1 = new MessageBuilder(getString(221));
                builder1.put("name", getString(127));
                return builder1.build();
            }
        }

        return null;
    }

    @Override
    protected String checkPreconditions(MediaPickerBase listener) {
        // Only image mode needs work before processing. The overlay is decoded once here and
        // reused for every input image.
        if ("Image".equals(mode)) {
            // Recycles the bitmap from an earlier run before decoding again.
            imageBitmap = BitmapUtils.recycleBitmap(imageBitmap);

            // Every error message begins with the URI. applyChoice has already made sure imageUri
            // is non-null in image mode.
            final String msgPrefix = getString(225) + " : " + imageUri.toString() + " : ";
            BitmapFactory.Options opts = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
            try {
                imageBitmap = BitmapUtils.decodeUri(listener.getContext(), imageUri, opts, true, false, new BitmapUtils.OptionsCallback() {
                    @Override
                    public void onOptionsDecoded(BitmapFactory.Options options) {
                        // Once the source bounds are known, a sample size is chosen from them and
                        // the target imageWidth × imageHeight, so a large picture is decoded
                        // smaller.
                        options.inSampleSize = BitmapUtils.computeSampleSize(options.outWidth, options.outHeight, imageWidth, imageHeight, true);
                        // Clears inJustDecodeBounds so the decode goes on to produce pixels after
                        // this callback.
                        options.inJustDecodeBounds = false;
                    }
                });
            } catch (FileMissingException e) {
                return msgPrefix + getString(22);
            } catch (FileDecodeException e) {
                return msgPrefix + getString(23);
            } catch (OutOfMemoryException e) {
                return msgPrefix + getString(25);
            } catch (CodedException e) {
                return msgPrefix + e.toString();
            }
        }
        return null;
    }

    @Override
    protected Bitmap transform(final ImageResult result, Bitmap image) {
        // The output keeps the input's dimensions, and the overlay positions below are computed
        // against them.
        result.width = image.getWidth();
        result.height = image.getHeight();

        final Bitmap bitmap;
        try {
            // On allocation failure an error message is set and null is returned; process then
            // counts the image as failed.
            bitmap = BitmapUtils.createBitmap(result.width, result.height, image.getConfig());
        } catch (CodedException e) {
            if (e instanceof OutOfMemoryException) {
                setErrorMessage(getString(25));
            } else {
                setErrorMessage(getString(39));
            }
            return null;
        }
        Canvas canvas = new Canvas(bitmap);

        // Resets the alpha before copying the input, because an earlier call in image mode leaves
        // the shared paint at the overlay alpha.
        paint.setAlpha(255);
        BitmapUtils.drawBitmapAt(canvas, image, 0.0f, 0.0f, paint, false);

        if ("Text".equals(mode)) {
            if (textItem != null) {
                // update the template variables
                textStyle.clearVariables();
                // Rebuilds the template variables for this image, using its output name and the
                // editor's variables, before the text is set.
                textStyle.setName(result.outputName);
                textStyle.putVariablesFrom(getEditor());

                textItem.setAlpha(alpha);
                // Sets the stored text again with this image's variables, wrap length and break
                // flag.
                textItem.setText(text, textStyle.getVariables(), textOffsetX, textFlag);
                textItem.setSize(result.width, result.height);
                // The text rect covers the whole image, so gravity alone places it. The margins
                // then move it inward below.
                textItem.setRect(0, 0, result.width, result.height);

                // Start gravity moves the text by +margin and end gravity by -margin; center
                // leaves it where it is. For example, right gravity with marginX 8 gives dx = -8.
                int dx, dy;
                dx = dy = 0;

                {
                    int direction = position.getHorizontalOffset();
                    if (direction < 0) {
                        // min
                        dx += marginX;
                    } else if (direction > 0) {
                        // max
                        dx -= marginX;
                    }

                    direction = position.getVerticalOffset();
                    if (direction < 0) {
                        // min
                        dy += marginY;
                    } else if (direction > 0) {
                        // max
                        dy -= marginY;
                    }
                }

                // The translation happens before drawing, so the margin shift applies to
                // everything the text item draws.
                canvas.translate(dx, dy);
                textItem.drawWithTransform(canvas);
            }
        } else if ("Image".equals(mode)) {
            if (imageBitmap != null) {
                int sx = imageBitmap.getWidth();
                int sy = imageBitmap.getHeight();
                int dw, dh, dx, dy;
                // Fits the image inside imageWidth × imageHeight. For example, a 400×200 source
                // with a 120×90 target gives ratios 0.3 and 0.45, min 0.3, so 120×60. Math.max(…,
                // 1) avoids dividing by zero and keeps each side at 1 pixel or more.
                if (imageKeepAspectRatio) {
                    float ratio = Math.min((float) imageWidth / Math.max(sx, 1), (float) imageHeight / Math.max(sy, 1));
                    dw = Math.max((int) (sx * ratio), 1);
                    dh = Math.max((int) (sy * ratio), 1);
                } else {
                    dw = imageWidth;
                    dh = imageHeight;
                }
                {
                    // Places the overlay's top-left corner. With an output width of 1000, marginX
                    // 8 and dw 120, end gravity gives 1000 − 8 − 120 = 872 and center gives (1000
                    // − 120) / 2 = 440. If the overlay is larger than the image the value can be
                    // negative, and the part outside the canvas is not drawn.
                    int direction = position.getHorizontalOffset();
                    if (direction < 0) {
                        // min
                        dx = marginX;
                    } else if (direction > 0) {
                        // max
                        dx = result.width - marginX - dw;
                    } else {
                        // center
                        dx = (result.width - dw) / 2;
                    }

                    direction = position.getVerticalOffset();
                    if (direction < 0) {
                        // min
                        dy = marginY;
                    } else if (direction > 0) {
                        // max
                        dy = result.height - marginY - dh;
                    } else {
                        // center
                        dy = (result.height - dh) / 2;
                    }
                }

                // Draws the whole source scaled into the destination rect, with the overlay alpha
                // set on the shared paint.
                Rect src = new Rect(0, 0, sx, sy);
                Rect dst = new Rect(dx, dy, dw + dx, dh + dy);
                paint.setAlpha(alpha);
                BitmapUtils.drawBitmapRect(canvas, imageBitmap, src, dst, paint, false);
            }
        } else {
            // Shape mode relies on applyChoice having rejected a null shape. The shape gets the
            // current alpha, a ratio of 1.0 and a rect of the requested size.
            shape.setAlpha(alpha);
            shape.setSizeRatio(1.0f);
            shape.setRect(0, 0, shapeWidth, shapeHeight);

            final int sx, sy;
            // A line shape takes shapeWidth as its length and its line thickness as its height,
            // and its bounds have zero height.
            if (shape instanceof BaseLineShape) {
                sx = shapeWidth;
                sy = shape.getLineThickness();
                shape.setBounds(0, 0, sx, 0);
            } else {
                // Fits the shape's own width and height into the target. For example, sw 100 and
                // sh 50 with a 100×100 target gives min(1.0, 2.0) = 1.0, so 100×50, with each side
                // at 1 pixel or more.
                if (shapeKeepAspectRatio) {
                    final float ratio;
                    {
                        float sw = shape.getWidth();
                        float sh = shape.getHeight();
                        ratio = Math.min(shapeWidth / sw, shapeHeight / sh);
                        sx = Math.max((int) (sw * ratio), 1);
                        sy = Math.max((int) (sh * ratio), 1);
                    }
                } else {
                    sx = shapeWidth;
                    sy = shapeHeight;
                }
                shape.setBounds(0, 0, sx, sy);
            }
            final int dx, dy;
            {
                // The same placement as in image mode, using the shape's computed size sx × sy.
                int direction = position.getHorizontalOffset();
                if (direction < 0) {
                    // min
                    dx = marginX;
                } else if (direction > 0) {
                    // max
                    dx = result.width - marginX - sx;
                } else {
                    // center
                    dx = (result.width - sx) / 2;
                }

                direction = position.getVerticalOffset();
                if (direction < 0) {
                    // min
                    dy = marginY;
                } else if (direction > 0) {
                    // max
                    dy = result.height - marginY - sy;
                } else {
                    // center
                    dy = (result.height - sy) / 2;
                }
            }
            // The canvas is translated so the shape, whose bounds start at (0, 0), is drawn at dx,
            // dy.
            canvas.translate(dx, dy);
            shape.drawWithTransform(canvas);
        }

        // The canvas is released before returning, and the caller takes ownership of the new
        // bitmap.
        BitmapUtils.releaseCanvas(canvas);
        return bitmap;
    }

    @Override
    protected boolean process(ImageResult result) {
        final boolean successful;
        // The input is decoded with this task's pixel limit. A failed decode skips transform and
        // returns false.
        Bitmap image = decodeOriented(result, getMaxPixels());
        if (image != null) {
            Bitmap bitmap = transform(result, image);
            // The input is recycled and the cache cleared as soon as transform returns, so memory
            // is freed before encoding.
            BitmapUtils.recycleBitmap(image);
            BitmapUtils.clearCache();

            if (bitmap != null) {
                try {
                    // Encodes to the temporary path with the format and quality from the output
                    // settings.
                    LBitmapCodec.saveBitmap(bitmap, result.tempPath, result.settings.format, result.settings.quality, null);
                    successful = true;
                } catch (CodedException e) {
                    // A failed encode sets a message and returns false straight away. The finally
                    // block still recycles the bitmap in both paths.
                    setErrorMessage(getString(220) + ": #1");
                    return false;
                } finally {
                    BitmapUtils.recycleBitmap(bitmap);
                    BitmapUtils.clearCache();
                }
            } else successful = false;
        } else successful = false;
        return successful;
    }

    @Override
    protected void onFinish() {
        // The shared overlay bitmap is released after the run, so the next checkPreconditions
        // decodes it again.
        if (imageBitmap != null)
            imageBitmap = BitmapUtils.recycleBitmap(imageBitmap);
    }
}
