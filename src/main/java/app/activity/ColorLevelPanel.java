/*
 * Builds an editor page for per-channel color levels: an app.editor.ColorLevelPanel controller
 * drawn over the photo, channel buttons, a preset button and a three-item options menu. On event
 * type 1 it attaches the controller, syncs the channel buttons, resets and sizes the histogram
 * filter, and computes the histogram on a background thread for the controller. An event of type
 * 11 with tool code 0 stores a color map in the filter and recomputes. Channel clicks change the
 * controller's selected channel, and the buttons are then refreshed from it.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import app.activity.image.CellGridLayout;
import app.activity.image.PresetDialog;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.image.filter.BaseFilter;
import lib.image.filter.color.histogram.HistogramFilter;
import lib.util.text.MessageBuilder;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class ColorLevelPanel extends EditorModule {
    
    private CellGridLayout channelSelector;
    /**
     * Maps button position to controller channel: "RGB" selects 3, and R, G and B select 0, 1 and
     * 2. channelNames is indexed in parallel.
     */
    private int[] channelOrder = new int[] {3, 0, 1, 2};
    private String[] channelNames = new String[] {"RGB", "R", "G", "B"};
    private Button[] channelButtons;
    private ImageButton menuButton;
    /**
     * Written fully qualified because that controller class has the same simple name as this page.
     */
    private app.editor.ColorLevelPanel levelController;
    /**
     * Run on the photo view to yield the "histogram" value; onChanged also sets the temp values
     * "initHistogram" and "colorMap".
     */
    private BaseFilter colorFilter;

    public ColorLevelPanel(EditorLayout layout) {
        super(layout);
        buildLayout(getContext2());
    }

    @Override
    public String getPageTitle() {
        return "Filter.Color.Level";
    }

    @Override
    public int getPageMode() {
        return 4;
    }

    @Override
    public boolean isRootPage() {
        return !isCompareActive();
    }

    private Button createChannelButton(Context context, String title) {
        Button button = new Button(context);
        button.setText(title);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    private ImageButton createIconButton(Context context, int resId, ColorStateList tint) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(LocaleManager.getTintedDrawable(context, resId, tint));
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    private void buildLayout(Context context) {
        // Init action bar
        setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
            @Override
            public void run() {
                runEditAction(null);
            }
        });

        // Init controller
        levelController = new app.editor.ColorLevelPanel(getPhotoView());
        // Five localized strings, passed in order to the controller.
        String[] labels = new String[] {LocaleManager.getString2(context, 413),
                LocaleManager.getString2(context, 414),
                LocaleManager.getString2(context, 415),
                LocaleManager.getString2(context, 416),
                LocaleManager.getString2(context, 417)};
        levelController.setLabels(labels);
        colorFilter = new HistogramFilter(context, "LColorCurveFilter", "Color Curve");

        // Init bottom layout
        ColorStateList tint = LocaleManager.getIconTintColor(context);
        ArrayList<View> children = new ArrayList<>();
        channelButtons = new Button[channelOrder.length];
        for (int i = 0; i < channelOrder.length; i++) {
            Button button = createChannelButton(context, channelNames[i]);
            // A final copy of the index lets each listener find its channel. After the channel is
            // set, applyZoom refreshes every button's highlight from the controller.
            final int channelIndex = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    levelController.setSelectedChannel(channelOrder[channelIndex]);
                    applyZoom();
                }
            });
            channelButtons[i] = button;
            children.add(button);
        }
        ImageButton importButton = createIconButton(context, R.drawable.ic_preset, tint);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current channel data and a listener that loads a chosen
                // preset into the controller. The cast requires this page's context to be a
                // BaseActivity.
                new PresetDialog((BaseActivity) context, "Filter.Color.Level.Values")
                        .showPresets(new PresetDialog.PresetListener() {
                    @Override
                    public void onSelect(AppDatabase.Preset preset) {
                        levelController.setChannelData(preset);
                    }
                }, levelController.getChannelData());
            }
        });
        children.add(importButton);
        final ImageButton menuButton = createIconButton(context, R.drawable.ic_menu, tint);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
            }
        });
        children.add(menuButton);
        this.menuButton = menuButton;
        this.channelSelector = new CellGridLayout(context, children, 1, 2);
        getBottomLayout().addView(this.channelSelector, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Register listener
        getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 7, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 11, this);
    }

    /**
     * Reads the selected channel back from the controller and highlights the matching button;
     * channel 0 highlights "R", the second button.
     */
    private void applyZoom() {
        int selected = levelController.getSelectedChannel();
        for (int i = 0; i < channelButtons.length; i++)
            channelButtons[i].setSelected(channelOrder[i] == selected);
    }

    /**
     * Runs the histogram filter behind a progress dialog and passes the counts to the controller
     * on that background thread. Each caught failure type goes to replaceOp with its own code.
     */
    private void applyTitle() {
        new ProgressTask(getContext2()).runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    getPhotoView().setFilter(colorFilter);
                    levelController.setHistogram((long[][]) colorFilter.getValue("histogram"));
                } catch (OutOfMemoryException e) {
                    replaceOp(25, null, e);
                } catch (NativeException e) {
                    replaceOp(26, null, e);
                } catch (CodedException e) {
                    replaceOp(39, null, e);
                }
            }
        });
    }

    /**
     * Builds a popup with three items tagged 0 to 2: reset all channels, reset the selected
     * channel, or import a levels file.
     */
    private void showOptionsMenu() {
        Context context = getContext2();
        final DropDownPopup popup = new DropDownPopup(context);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                WidgetUtils.getDropdownItemHeight(context));
        int padding16dip = LocaleManager.dpToPx(context, 16);
        int[] menuRes = new int[] {418, 419, 422};
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.hidePopup();
                Object value = v.getTag();
                // Only the menu items here set an Integer tag; any other click is ignored after
                // the popup hides.
                if ((value != null) && (value instanceof Integer)) {
                    int which = (Integer) value;
                    if (which == 0) {
                        levelController.resetAllChannels();
                    } else if (which == 1) {
                        levelController.resetChannel(levelController.getSelectedChannel());
                    } else if (which == 2) {
                        FileImporter.importLevels((BaseActivity) getContext2(), getPageTitle(), new FileImporter.FileImportCallback() {
                            @Override
                            public void onImported(String filepath, String filename) {
                                // If the file cannot be applied, a localized message with the file
                                // name is started through startOpByName.
                                if (!levelController.applySettings(filepath)) {
                                    MessageBuilder messageBuilder = new MessageBuilder(LocaleManager.getString2(context,
                                            423));
                                    messageBuilder.setArgument("filename", filename);
                                    startOpByName(messageBuilder.build(), null, null);
                                }
                            }
                        });
                    }
                }
            }
        };
        for (int i = 0; i < menuRes.length; i++) {
            // Create item
            TextView item = new TextView(context);
            item.setText(LocaleManager.getString2(context, menuRes[i]));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackgroundResource(R.drawable.widget_item_bg);
            item.setPadding(padding16dip, 0, padding16dip, 0);
            item.setTag(i);
            item.setOnClickListener(listener);

            // Add menu item
            mainLayout.addView(item, itemLayoutParams);
        }
        popup.setContentView(mainLayout);
        // Centered on the menu button when editable; otherwise aligned to it and shifted up by one
        // button height.
        if (canEdit()) {
            popup.showCentered(menuButton);
        } else {
            popup.showAligned(menuButton, menuButton.getWidth(), -menuButton.getHeight());
        }
    }

    @Override
    public void onEditableChanged(boolean editable) {
        super.onEditableChanged(editable);
        // Only the grid of buttons is laid out again when editability changes.
        this.channelSelector.layoutViews(editable);
    }

    @Override
    public void onChanged(ChangeEvent event) {
        super.onChanged(event);
        switch (event.type) {
            // The controller is attached before applyZoom reads its channel. The filter is reset
            // and sized to the bitmap before it is flagged and run; the right button stays
            // disabled until an event of type 7 reports changes.
            case 1:
                setButtonStates(true, true);
                setTitle(LocaleManager.getString2(getContext2(), 412), getPhotoView().getImageInfo().getName());
                getPhotoView().setOverlayController(levelController);
                applyZoom();
                setRightButtonEnabled2(false);
                colorFilter.reset();
                colorFilter.notifyValueChanged(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
                colorFilter.putTempValue("initHistogram", true);
                applyTitle();
                break;
            // Detaches the overlay and resets the controller so the next opening starts clean.
            case 2:
                getPhotoView().setOverlayController(null);
                levelController.reset();
                break;
            case 5:
                setZoom(event.argInt);
                break;
            case 7:
                setRightButtonEnabled2(colorFilter.hasChanges());
                break;
            // Only tool code 0 is handled. Earlier temp values are cleared, then the payload is
            // stored as "colorMap" and the histogram is recomputed.
            case 11:
                app.editor.Layer.ToolEvent toolEvent = ((app.editor.Layer.ToolEvent) event.argObject);
                if (toolEvent.getCode() == 0) {
                    colorFilter.clearTempValues();
                    colorFilter.putTempValue("colorMap", toolEvent.getPayload());
                    applyTitle();
                }
                break;
        }
    }
}
