/*
 * Opens an image for editing in three ways: it creates a blank one from a dialog, reloads a recent
 * one, or decodes a picked URI. open() sends each path to background ProgressTask work that calls
 * the editor's CropView. Results come back as Messages on the two DragHandlers, and
 * handleMessage() turns them into callback calls or into a dialog for choosing a downscale size.
 * The OpenCallback is kept in a field that each open() call replaces, and all decoding errors go
 * through showError().
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.util.List;

import app.activity.image.AdvancedSizeDialog;
import app.activity.image.FilenameTemplate;
import app.activity.image.PresetDialog2;
import app.database.AppDatabase;
import app.editor.BitmapLoadInfo;
import app.editor.CropView;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.util.DragHandler;
import lib.util.text.MessageBuilder;
import lib.storage.FileUtils;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.WidgetUtils;

public class PhotoOpener implements DragHandler.HandlerCallback {
    /**
     * Provides the context, the CropView engine and the replaceOp* error reporting used
     * throughout.
     */
    private final EditorModule host;
    private final Context context;
    /**
     * Carries outcomes to the OpenCallback: what 0 with the Uri means picked, what 1 means the
     * create dialog closed without an image.
     */
    private DragHandler callbackHandler = new DragHandler(this);
    /**
     * Carries a BitmapLoadInfo that needs downscaling, so the size-choice dialog is built in
     * handleMessage rather than inside the background runnable; what is 1 for an overlay and 0
     * otherwise.
     */
    private DragHandler sizeHandler = new DragHandler(this);
    /**
     * Replaced on every open() call, so a message handled later goes to whichever callback is
     * current at that time.
     */
    private OpenCallback callback;
    /**
     * Shared by every updateSizeHint call; each call sets both width and height params again
     * before build(), so old values never leak through.
     */
    private final MessageBuilder template;

    public interface OpenCallback {
        // called when the chosen image has been loaded
        void onPicked(Uri uri);

        // called when the create dialog closes without creating an image
        void onClose();
    }

    public PhotoOpener(EditorModule host) {
        context = host.getContext2();
        this.host = host;
        template = new MessageBuilder(LocaleManager.getString2(context, 167));
    }


    private CropView engine() {
        return host.getPhotoView();
    }

    /**
     * Picks a localized message from the exception's concrete type and passes it to the host;
     * every failure path in this class reports through here.
     */
    private void showError(CodedException e, String uriOrUrl) {
        if (e instanceof FileMissingException) {
            // The exception detail is preferred over the URI in the message; it falls back to the
            // URI when the detail is null.
            String code = ((FileMissingException) e).getDetail();
            host.replaceOpByName(LocaleManager.getString2(context, 22) + " : " + (code != null ? code : uriOrUrl), null, null);
        } else if (e instanceof FileDecodeException) {
            // For a FileDecodeException the id stays 23 unless the detail is an absolute path on a
            // URI that is not video or audio media. In that case a missing file gives 22 and a
            // zero-length file gives 24.
            int id = 23; // default
            FileDecodeException e2 = (FileDecodeException) e;
            if (uriOrUrl != null) {
                String code = e2.getDetail();
                // Video and audio media URIs skip the file inspection and keep the default id.
                if (!uriOrUrl.startsWith("content://media/external/video") && !uriOrUrl.startsWith("content://media/external/audio")) {
                    if (code != null && code.startsWith("/")) { // is file
                        // check if is image file
                        try {
                            File file = new File(code);
                            if (!file.exists())
                                id = 22;
                            else if (file.length() > 0) {
                                String ext = FileUtils.getExtension(code);
                                boolean is_image_file = false;
                                for (String ext2 : imageExtensions) {
                                    if (ext.equalsIgnoreCase(ext2)) {
                                        is_image_file = true;
                                        break;
                                    }
                                }
                                id = is_image_file ? 23 : 23;
                            } else
                                id = 24;
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
            host.replaceOp(id, e.describe(context), null);
        } else if (e instanceof OutOfMemoryException) {
            host.replaceOp(25, null, e);
        } else {
            host.replaceOpByName(LocaleManager.getString2(context, 39) + ": " + uriOrUrl, e.describe(context), e);
        }
    }


    // open image media for editing
    public void open(final Uri uri, final boolean is_overlay, OpenCallback callback) {
        // Stored before any branch, so even the null-URI error path replaces the previous
        // callback.
        this.callback = callback;
        if (uri == null)
            showError(new FileMissingException(null, null), null);
        else {
            if (uri.toString().startsWith("create://photo.editor.example")) {
                showCreateDialog();
            } else if (uri.toString().startsWith("recent://photo.editor.example")) {
                new ProgressTask(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        openRecent(uri);
                    }
                });
            } else {
                new ProgressTask(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reads only the image header info first; the pixels are decoded later
                            // in deliver(), once a sample size is settled.
                            BitmapLoadInfo info = engine().readImageInfo(uri);
                            // A sample size above 1 at index 0 means the full-size image must be
                            // reduced, so the user or the saved mode has to choose. Otherwise it
                            // loads directly, still on the background thread.
                            if (info.getSampleSize(0) > 1)
                                sizeHandler.sendMessage(sizeHandler.obtainMessage(is_overlay ? 1 : 0, info));
                            else
                                deliver(info, is_overlay);
                        } catch (CodedException e) {
                            showError(e, uri.toString());
                        }
                    }});
            }
        }
    }

    /**
     * Runs on a background ProgressTask thread. It loads the pixels with the sample index already
     * set in info and only then posts the URI, so onPicked fires after the engine holds the image.
     */
    private void deliver(BitmapLoadInfo info, boolean is_overlay) {
        try {
            engine().loadImage(info, is_overlay);
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, info.getUri()));
        } catch (CodedException e) {
            showError(e, info.getUri().toString());
        }
    }

    // returns true if the image was created
    private boolean createImage(Uri backup, int width, int height, int color) {
        // Called from the dialog's button listener, so the solid image is built on that thread. A
        // false return stops the caller before any history is written or onPicked is posted.
        try {
            engine().setSolidImage(backup, width, height, color);
            return true;
        } catch (CodedException e) {
            showError(e, "");
            return false;
        }
    }

    private void openRecent(Uri backup) {
        try {
            engine().loadRecent(backup);
            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, backup));
        } catch (CodedException e) {
            showError(e, backup.toString());
        }
    }

    /**
     * The index is the checked radio id minus 100: 0 (id 100, preselected) stores nothing, so the
     * dialog comes back next time. 1 stores BestQuality and 2 stores BestResolution, which
     * handleMessage then applies without asking.
     */
    private void saveSizeChoice(int index) {
        if (index == 1)
            AppSettings.setSamplingMode("BestQuality");
        else if (index == 2)
            AppSettings.setSamplingMode("BestResolution");
    }

    @Override
    public void handleMessage(DragHandler handler, Message msg) {
        // Exceptions thrown by the callback are caught and printed so they do not escape the
        // handler.
        if (handler == callbackHandler) {
            if (callback != null) {
                Uri uri = (Uri)msg.obj;
                try {
                    if (msg.what == 0)
                        callback.onPicked(uri);
                    else if (msg.what == 1)
                        callback.onClose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (handler == sizeHandler) {
            final BitmapLoadInfo info = (BitmapLoadInfo)msg.obj;
            // Decodes the overlay flag packed by open(): what 1 means overlay.
            final boolean is_overlay = msg.what == 0 ? false : true;
            int[] usable = info.getUsableSampleIndices();

            // auto choice
            String mode = AppSettings.getSamplingMode();
            // A saved mode skips the dialog. BestQuality forces sample index 0, and BestResolution
            // takes the last entry of the usable indices.
            if (mode.equals("BestQuality")) {
                info.setSampleIndex(0);
                new ProgressTask(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        deliver(info, is_overlay);
                    }});
            } else if (mode.equals("BestResolution")) {
                info.setSampleIndex(usable[usable.length - 1]);
                new ProgressTask(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        deliver(info, is_overlay);
                    }});

            } else {

                // prepare view
                LinearLayout llay = new LinearLayout(context);
                llay.setOrientation(LinearLayout.VERTICAL);
                int pad = LocaleManager.dpToPx(context, 8);
                llay.setPadding(pad, 0, pad, pad);
                final RadioGroup group = new RadioGroup(context);
                group.setOrientation(LinearLayout.VERTICAL);
                group.setPadding(0, 0, 0, pad);
                llay.addView(group);

                RadioButton button = WidgetUtils.newRadioButton(context);
                button.setId(100);
                button.setText(LocaleManager.getString2(context, 622));
                button.setChecked(false);
                group.addView(button);

                button = WidgetUtils.newRadioButton(context);
                button.setId(101);
                button.setText(LocaleManager.getString2(context, 623));
                button.setChecked(false);
                group.addView(button);

                button = WidgetUtils.newRadioButton(context);
                button.setId(102);
                button.setText(LocaleManager.getString2(context, 624));
                button.setChecked(false);
                group.addView(button);

                // Radio id 100 is preselected, so closing the dialog without changing it saves no
                // mode.
                group.check(100);

                // With several usable sample indices, each gets its own button showing the sampled
                // width and height. Clicking one sets that index, starts loading and saves the
                // radio choice.
                if (usable.length > 1) {
                    // more than 1 option. Build simple selection list.
                    final PopupBuilder popup = new PopupBuilder(context);

                    MessageBuilder template = new MessageBuilder(LocaleManager.getString2(context, 180));
                    template.setParam("width", "" + info.getWidth());
                    template.setParam("height", "" + info.getHeight());
                    popup.setTitleAndMessage(LocaleManager.getString2(context, 178), template.build());

                    // add items
                    popup.setGravity(Gravity.LEFT);
                    int pad2 = LocaleManager.dpToPx(context, 16);
                    for (final int index : usable) {
                        template = new MessageBuilder(info.getMessage(context, index));
                        template.setParam("width", "" + info.getSampledWidth(index));
                        template.setParam("height", "" + info.getSampledHeight(index));
                        Button button2 = new Button(context);
                        button2.setText(template.build());
                        button2.setGravity(Gravity.LEFT);
                        button2.setPadding(pad2, pad2, pad2, pad2);
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss2();
                                info.setSampleIndex(index);
                                new ProgressTask(context).runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        deliver(info, is_overlay);
                                    }});
                                // Runs after the background load has only been started, so saving
                                // the mode does not wait for decoding.
                                saveSizeChoice(group.getCheckedRadioButtonId() - 100);
                            }});
                        llay.addView(button2);
                    }

                    popup.setCustomView(llay);
                    popup.show();

                } else {
                    PopupBuilder popup = new PopupBuilder(context);

                    MessageBuilder template = new MessageBuilder(LocaleManager.getString2(context, 179));
                    template.setParam("width", "" + info.getWidth());
                    template.setParam("height", "" + info.getHeight());
                    template.setParam("newWidth", "" + info.getSampledWidth(0));
                    template.setParam("newHeight", "" + info.getSampledHeight(0));
                    popup.setTitleAndMessage(LocaleManager.getString2(context, 178), template.build());

                    popup.setButtonText(0, LocaleManager.getString2(context, 43));
                    popup.setButtonListener(new PopupBuilder.ButtonListener() {
                        @Override
                        public void onButtonClick(PopupBuilder builder, int button) {
                            builder.dismiss2();
                            new ProgressTask(context).runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    deliver(info, is_overlay);
                                }});
                            saveSizeChoice(group.getCheckedRadioButtonId() - 100);
                        }});
                    popup.setCustomView(llay);
                    popup.show();
                }
            }
        }
    }

    /**
     * Used by showError to test the extension of a file path named in a decode error.
     */
    private static final String[] imageExtensions = new String[] {".jpg", ".jpeg", ".png", ".gif", ".bmp"};

    // shows the largest allowed size when the given one is too big; returns true if it fits
    private boolean updateSizeHint(TextView view, int width, int height, long limit) {
        boolean isOkay = true;
        if (width < 1 || height < 1) {
            width = height = (int)Math.sqrt(limit);
        } else if (width > 30000) {
            width = 30000;
            height = (int)(limit / width);
        } else if (height > 30000) {
            height = 30000;
            width = (int)(limit / height);
        } else if ((long)width * height > limit) {
            height = (int)(limit / width);
        } else {
            view.setVisibility(View.INVISIBLE);
            return isOkay; // no need to change view
        }
        // Both values are clamped to 30000 again because limit/width can exceed it when the width
        // is small.
        template.setParam("width", "" + Math.min(width, 30000));
        template.setParam("height", "" + Math.min(height, 30000));
        view.setText(template.build());
        view.setVisibility(View.VISIBLE);
        return !isOkay;
    }

    // ask user for creating a new image and edit it
    private void showCreateDialog() {
        // default square size from the memory limit, rounded down to a multiple of 10
        long memory = engine().getMaxMemorySize();
        // Example: memory 64,000,000 gives maxpixels 8,000,000 and sqrt ≈ 2828.4. Then ×0.9 =
        // 2545.6, /10 = 254 and ×10 = 2540, so limit = 6,451,600.
        long maxpixels = memory / 8;
        int size = (int)(Math.sqrt(maxpixels) * 0.9f / 10);
        size *= 10;
        int width = size, height = size;
        // Limit stays the square's area even when the default size below is replaced with
        // 1280×800. Every later size check is made against this value.
        long limit = (long)width * height;
        // Example: memory 4,000,000 gives size 630 and limit 396,900, which is below 1,024,000, so
        // the square 630×630 is proposed.
        if (limit < 1024 * 1000) {
            // small limit: keep the square size
        } else {
            width = 1280;
            height = 800;
        }

        // recent sizes
        int[][] sizes = new int[2][2];
        sizes[0][0] = width; sizes[0][1] = height;
        List<AppDatabase.HistoryEntry> sizeHistory = AppDatabase.getInstance().getHistory("View.Create.Size");
        int count = 1;
        for (AppDatabase.HistoryEntry entry : sizeHistory) {
            try {
                String[] tokens = entry.data.split(",");
                // Entries with fewer than two comma tokens or with non-numeric values are skipped
                // by the empty catch, so a bad row never fails the dialog.
                if (tokens.length >= 2 && count < sizes.length) {
                    sizes[count][0] = Integer.parseInt(tokens[0]);
                    sizes[count][1] = Integer.parseInt(tokens[1]);
                    ++count;
                }
            } catch (Exception e) {
            }
        }
        // A usable history entry replaces the computed default as the starting size.
        if (count > 1) {
            sizes[0][0] = sizes[1][0];
            sizes[0][1] = sizes[1][1];
        }

        // Slot 0 is the starting color (white when there is no history), and slots 1 to 5 hold up
        // to five stored colors.
        int[] colors = new int[6];
        colors[0] = Color.WHITE;
        List<AppDatabase.HistoryEntry> colorHistory = AppDatabase.getInstance().getHistory("View.Create.Color");
        count = 1;
        for (AppDatabase.HistoryEntry entry : colorHistory) {
            try {
                if (count < colors.length) {
                    colors[count] = Integer.parseInt(entry.data);
                    ++count;
                }
            } catch (Exception e) {
            }
        }
        // The newest parsable stored color becomes the starting color, so it also shows as the
        // first history swatch.
        if (count > 1)
            colors[0] = colors[1];


        // get view
        final View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_new_popup, null);
        view.setFocusableInTouchMode(true);
        final EditText widthField = (EditText)view.findViewById(R.id.width);
        widthField.setText("" + sizes[0][0]);
        WidgetUtils.moveCursorToEndLater(widthField);
        final EditText heightField = (EditText)view.findViewById(R.id.height);
        heightField.setText("" + sizes[0][1]);
        WidgetUtils.moveCursorToEndLater(heightField);
        final LColorCodeView colorView;
        final LinearLayout historyLayout;

        // button icons and actions
        ImageButton button = (ImageButton)view.findViewById(R.id.size_swap);
        button.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_swap));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swap width and height
                String a = widthField.getText().toString();
                String b = heightField.getText().toString();
                widthField.setText(b);
                heightField.setText(a);
                WidgetUtils.moveCursorToEnd(widthField);
                WidgetUtils.moveCursorToEnd(heightField);
            }});
        button = (ImageButton)view.findViewById(R.id.size_preset);
        button.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_preset));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int width = WidgetUtils.parseIntOrDefault(widthField, 0);
                int height = WidgetUtils.parseIntOrDefault(heightField, 0);
                PresetDialog2.show(context, width, height, new PresetDialog2.PresetCallback() {
                    @Override
                    public void onSizeSelected(int width, int height) {
                        widthField.setText("" + width);
                        heightField.setText("" + height);
                        WidgetUtils.moveCursorToEnd(widthField);
                        WidgetUtils.moveCursorToEnd(heightField);
                    }});
            }});
        button = (ImageButton) view.findViewById(R.id.size_advanced);
        button.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands both fields to the advanced dialog, which writes the results straight back
                // into them.
                AdvancedSizeDialog.show((BaseActivity)context, widthField, heightField, null);
            }});

        final EditText filenameField = (EditText)view.findViewById(R.id.filename);
        // Resolves the saved filename template with an empty name and zero values, then appends
        // .jpg.
        filenameField.setText(new FilenameTemplate(AppSettings.getNewFilename())
            .resolve("", 0L, 0L, 0L) + ".jpg");

        int min_size = LocaleManager.dpToPx(context, 48);
        LinearLayout vg1 = (LinearLayout)view.findViewById(R.id.color_container);
        colorView = new LColorCodeView(context);
        vg1.addView(colorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        colorView.setMinimumHeight(min_size);
        colorView.setColor(colors[0]);
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPicker picker = new ColorPicker() {
                    @Override
                    public int getDefaultColor() {
                        return colorView.getColor();
                    }

                    @Override
                    public void onDismissed(int color) {
                        colorView.setColor(color);
                    }};
                picker.show(context);
            }});
        historyLayout = (LinearLayout)view.findViewById(R.id.history);
        // The history row shows only when at least two stored colors were read (count above 2).
        // With one color it would just repeat the starting color.
        historyLayout.setVisibility(count > 2 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Always adds five swatches with equal weight. Unused slots are INVISIBLE rather than
        // GONE, so they keep their space and the filled swatches stay the same width.
        for (int i = 1; i < colors.length; ++i) {
            LColorCodeView colorCodeView = new LColorCodeView(context);
            colorCodeView.setText("");
            if (i < count) {
                final int color = colors[i];
                colorCodeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorView.setColor(color);
                    }});
                colorCodeView.setColor(color);
            } else {
                // unused slot stays invisible
                colorCodeView.setVisibility(View.INVISIBLE);
            }
            colorCodeView.setMinimumHeight(min_size);
            historyLayout.addView(colorCodeView, params);
        }

        final TextView errorView = (TextView)view.findViewById(R.id.create_error);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty or non-numeric field parses as 0, which updateSizeHint treats as
                // invalid and answers with the square sqrt(limit) suggestion.
                int width = WidgetUtils.parseIntOrDefault(widthField, 0);
                int height = WidgetUtils.parseIntOrDefault(heightField, 0);
                updateSizeHint(errorView, width, height, limit);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }};
        widthField.addTextChangedListener(textWatcher);
        heightField.addTextChangedListener(textWatcher);

        // Checks the prefilled values once, because the watcher only reacts to later edits.
        int width2 = WidgetUtils.parseIntOrDefault(widthField, 0);
        int height2 = WidgetUtils.parseIntOrDefault(heightField, 0);
        updateSizeHint(errorView, width2, height2, limit);

        // show dialog
        final boolean hasDeliver[] = new boolean[]{false};
        final PopupBuilder popup = new PopupBuilder(context);
        popup.setTitleAndMessage(LocaleManager.getString2(context, 172), null);
        popup.setButtonText(2, LocaleManager.getString2(context, 46));
        popup.setButtonText(0, LocaleManager.getString2(context, 43));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder builder, int button) {
                builder.dismiss2();
                // Only button 0 creates an image. Any other button just dismisses, which leads to
                // onClose through the dismiss listener.
                if (button == 0) {
                    int width = WidgetUtils.parseIntOrDefault(widthField, 0);
                    int height = WidgetUtils.parseIntOrDefault(heightField, 0);
                    // Checks the size again at confirm time. An oversize request leaves the
                    // suggestion shown and creates nothing.
                    if (updateSizeHint(errorView, width, height, limit)) {
                        String filename = filenameField.getText().toString();
                        filename = FileUtils.cleanFileName(filename);
                        // A filename that is empty after cleaning silently skips creation.
                        if (filename.length() > 0) {
                            int color = colorView.getColor();
                            final Uri backup = Uri.parse("create://photo.editor.example/" + filename);
                            if (!createImage(backup, width, height, color))
                                return;
                            sizes[0][0] = width;
                            sizes[0][1] = height;

                            // save to history database
                            String size = width + "," + height;
                            String newColor = "" + color;
                            // History is written only after createImage succeeds. A failed
                            // creation has already reported its error and returned above.
                            AppDatabase.getInstance().addHistoryEntry("View.Create.Size", sizeHistory, size, 5);
                            AppDatabase.getInstance().addHistoryEntry("View.Create.Color", colorHistory, newColor, 5);

                            // create and use it. All done.
                            callbackHandler.sendMessage(callbackHandler.obtainMessage(0, backup));
                            hasDeliver[0] = true;
                        }
                    }
                }
            }});
        // Sends what 1, so onClose is called, whenever the popup goes away without an image having
        // been delivered.
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder builder) {
                if (!hasDeliver[0]) {
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(1));
                }
            }});
        popup.setCustomView(view);
        popup.show();
    }
}
