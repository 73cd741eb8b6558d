/*
 * Builds and runs the object page: a toolbar for adding, editing, deleting and arranging items on
 * the photo view, undo and redo buttons, and the popups that edit each kind of item. The text,
 * image and mask editors work on a copy and write it back, or add it as a new item, when button 0
 * is pressed; they then push history through the view's object manager. Change events from the
 * photo view arrive in onChanged and enable or disable buttons, and onEditableChanged rebuilds the
 * sub-bar. The fields activePicker, pendingImage and pendingCropView carry state from a popup to
 * later callbacks. Defaults for new items and the handle, selection and alignment options are read
 * from and saved to AppDatabase under keys that begin with the page title.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.Space;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.activity.image.CellGridLayout;
import app.activity.image.DoNotShowAgainDialog;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import app.editor.CropView;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.shape.AndroidCompat;
import lib.shape.BitmapLayer;
import lib.shape.EditableItem;
import lib.shape.ElementInfo;
import lib.shape.ImageItem;
import lib.shape.LayerStack;
import lib.shape.MaskedImageView;
import lib.shape.PerspectiveQuad;
import lib.shape.SettingsStore;
import lib.shape.ShapeView;
import lib.shape.TextItem;
import lib.shape.TextObjectCallback;
import lib.shape.TextPathRenderer;
import lib.shape.TextStrip;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.PickerTarget;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;
import lib.storage.ScreenUtils;
import app.locale.LocaleManager;

/**
 * Implements CropView.Listener so buildToolbar can pass this panel to getPhotoView().addListener
 * for each event type that onChanged handles.
 */
public class ObjectToolPanel extends EditorModule implements CropView.Listener {
    /**
     * Bottom grid of tool buttons. It is created empty, and onEditableChanged swaps its contents
     * whenever layoutMode changes.
     */
    private CellGridLayout subBar;
    private View addButton;
    private ImageButton editButton, deleteButton, menuButton;
    /**
     * Disabled button with icon 0. Layout mode 2 adds it to the sub-bar only when the count of
     * type buttons is odd.
     */
    private ImageButton placeholderButton;
    private ImageButton layersButton, bottomOptionButton, optionButton, undoButton, redoButton;
    /**
     * The picker whose popup is hidden while it is open over the photo view. The editors'
     * picker-open hooks set it, and their close hooks, dismissActivePopup and event type 2 clear
     * it. Event type 20 sends colours to it.
     */
    private PickerTarget activePicker;
    /**
     * Working copy of the open bitmap editor, held while the system image picker runs so that
     * onActivityResult can load the chosen URI into it. It is cleared only when a result arrives
     * with request code 200 and result code -1.
     */
    private MaskedImageView pendingImage;
    /**
     * Crop panel of the same bitmap editor. It is set and cleared together with pendingImage and
     * receives the loaded bitmap in loadImageFromUri.
     */
    private EditorPanel pendingCropView;
    /**
     * One store shared by the object manager (set as its shape style in buildToolbar) and every
     * shape popup opened by showShapeEditor, so shape settings carry over between them.
     */
    private SettingsStore settingsStore = new SettingsStore();
    /**
     * Selection menus cached by the type number used in showSelectionPopup. Each menu is built
     * once with showTableMenu and reused, so every state that can differ between selections must
     * be set again before each show.
     */
    private SparseArray<DropDownPopup> popupsByType = new SparseArray<>();

    /**
     * Routes a clicked menu id to onObjectMenuAction for the object selected at click time. If the
     * selection was cleared in the meantime, the click is ignored.
     */
    private DropDownPopup.OnMenuItemClickListener popupItemListener = new DropDownPopup.OnMenuItemClickListener() {
        @Override
        public void onItemClick(DropDownPopup popup, int item) {
            EditableItem obj = getPhotoView().getSelectedObject();
            if (obj != null) onObjectMenuAction(obj, item);
        }
    };
    /**
     * Shared change callback for the menu controller, blend and perspective pickers, and the text
     * path dialog. It redraws the view and asks the object manager to push a history step, which
     * pushHistoryIfChanged does only when the object differs.
     */
    private TextObjectCallback objectChangeListener = new TextObjectCallback() {
        @Override
        public void onObjectChanged(EditableItem obj) {
            getPhotoView().postInvalidate();
            getPhotoView().getObjectManager().pushHistoryIfChanged(obj);
        }
    };
    /**
     * Live-update callback for the property panels from onObjectMenuAction. It only redraws; the
     * history step for these panels is pushed in the panel's dismiss callback instead.
     */
    private EffectPanels.AdjustListener cropChangeListener = new EffectPanels.AdjustListener() {
        @Override
        public void onChanged(EditableItem obj, int mode) {
            getPhotoView().postInvalidate();
        }
    };

    /**
     * buildToolbar reads the layout's photo view and bottom layouts, so it can only run after the
     * superclass constructor has set them up.
     */
    public ObjectToolPanel(EditorLayout layout) {
        super(layout);
        buildToolbar(getContext2());
    }

    /**
     * The title is also the prefix of the config keys in AppDatabase and the tag passed to
     * addListener. Changing it moves every stored setting of this page to new keys.
     */
    @Override
    public String getPageTitle() {
        return "Object";
    }

    @Override
    public int getPageMode() {
        // Page mode passed with each of the six addListener registrations in buildToolbar.
        return 64;
    }

    @Override
    public boolean isRootPage() {
        // The page counts as the root page only while the photo view reports that no item is being
        // edited.
        return !getPhotoView().isEditing();
    }

    /**
     * Builds an icon button tinted with the given colour list. The left and right padding are
     * zeroed while the top and bottom padding are kept, so buttons in the grid take little more
     * than their icon width.
     */
    private ImageButton createToolButton(Context ctx, int icon, ColorStateList tint) {
        ImageButton btn = new ImageButton(ctx);
        Drawable drawable = LocaleManager.getTintedDrawable(ctx, icon, tint);
        btn.setImageDrawable(drawable);
        btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());
        return btn;
    }

    /**
     * Runs once, from the constructor. It installs the page action, wires the object manager,
     * creates every button, fills the middle bar, adds the sub-bar and registers for events.
     * toolIcons must be set before toolButtons is sized, because addObjectMenu and
     * onEditableChanged both rely on the two arrays matching index for index.
     */
    private void buildToolbar(final Context ctx) {
        setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(ctx, 48), new Runnable() {
            @Override
            public void run() {
                runEditAction(null);
            }
        });

        // The object manager gets a menu controller that reports changes through
        // objectChangeListener. It takes settingsStore as its shape style, the same store later
        // handed to showShapeEditor.
        getPhotoView().getObjectManager().setEditListener(new ObjectMenuController(ctx, getPhotoView(), objectChangeListener));
        getPhotoView().getObjectManager().setShapeStyle(settingsStore);

        ColorStateList tintNormal = LocaleManager.getIconTintColor(ctx);
        ColorStateList tintInvert = LocaleManager.getColorStateList(ctx, R.color.nav_icon_tint);

        // The icon index doubles as the item type passed to addObject: 0 text, 1 image, 2 shape.
        // Index 3, which opens the emoji picker via showPathEditor, exists only when
        // AndroidCompat.supportsEmoji is true.
        if (AndroidCompat.supportsEmoji())
            toolIcons = new int[]{R.drawable.ic_object_text, R.drawable.ic_object_image, R.drawable.ic_object_shape, R.drawable.ic_object_emoji};
        else
            toolIcons = new int[]{R.drawable.ic_object_text, R.drawable.ic_object_image, R.drawable.ic_object_shape};

        // In narrow editable mode the type buttons are not in the sub-bar, so this single button
        // opens addObjectMenu to offer them instead.
        addButton = createToolButton(ctx, R.drawable.ic_plus, tintNormal);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addObjectMenu();
            }
        });

        // One button per icon. Each captures its own index in idx, so a click opens the editor for
        // that type in create mode.
        toolButtons = new View[toolIcons.length];
        for (int i = 0; i < toolIcons.length; i++) {
            toolButtons[i] = createToolButton(ctx, toolIcons[i], tintNormal);
            final int idx = i;
            toolButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addObject(idx);
                }
            });
        }

        placeholderButton = createToolButton(ctx, 0, tintNormal);
        placeholderButton.setEnabled(false);

        editButton = createToolButton(ctx, R.drawable.ic_edit, tintNormal);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSelected();
            }
        });

        deleteButton = createToolButton(ctx, R.drawable.ic_delete, tintNormal);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        menuButton = createToolButton(ctx, R.drawable.ic_menu, tintNormal);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionPopup();
            }
        });

        optionButton = createToolButton(ctx, R.drawable.ic_option, tintNormal);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
            }
        });

        layersButton = createToolButton(ctx, R.drawable.ic_layers, tintNormal);
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayersPopup();
            }
        });

        // Starts with no views. The first onEditableChanged fills it because layoutMode begins at
        // -1, which matches no mode.
        subBar = new CellGridLayout(ctx, new View[0], 1, 2);

        // Middle bar layout, from left to right: the option button, a weighted Space, then undo
        // and redo, so the Space pushes the two history buttons to the right edge.
        LinearLayout bar = getMiddleLayout();
        bar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        bottomOptionButton = new ImageButton(ctx);
        Drawable opt = LocaleManager.getTintedDrawable(ctx, R.drawable.ic_option, tintInvert);
        bottomOptionButton.setImageDrawable(opt);
        bottomOptionButton.setBackgroundColor(LocaleManager.getColor(ctx, R.color.common_mask_medium));
        // The three middle-bar buttons get the same 42 dp minimum width and the medium mask
        // background, so they stay visible above the photo.
        bottomOptionButton.setMinimumWidth(LocaleManager.dpToPx(ctx, 42));
        bottomOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu();
            }
        });
        bar.addView(bottomOptionButton, lp);

        // The weight of 1 with a 1-pixel height lets the Space take all spare width without adding
        // height to the bar.
        LinearLayout.LayoutParams lpSpace = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lpSpace.weight = 1.0f;
        View space = new Space(ctx);
        bar.addView(space, lpSpace);

        undoButton = new ImageButton(ctx);
        Drawable undo = LocaleManager.getTintedDrawable(ctx, R.drawable.ic_undo, tintInvert);
        undoButton.setImageDrawable(undo);
        undoButton.setBackgroundColor(LocaleManager.getColor(ctx, R.color.common_mask_medium));
        undoButton.setMinimumWidth(LocaleManager.dpToPx(ctx, 42));
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When hasHistoryStep returns true, the step is taken in a background progress
                // task and commitPending runs after it is dismissed. Otherwise both steps run
                // directly.
                if (getPhotoView().getObjectManager().hasHistoryStep(true)) {
                    ProgressTask dlg = new ProgressTask(ctx);
                    dlg.setDismissListener(new ProgressTask.OnTaskDismissListener() {
                        @Override
                        public void onDismissed(ProgressTask dlg) {
                            getPhotoView().getObjectManager().commitPending();
                        }
                    });
                    dlg.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            getPhotoView().getObjectManager().stepHistory(true);
                        }
                    });
                } else {
                    getPhotoView().getObjectManager().stepHistory(true);
                    getPhotoView().getObjectManager().commitPending();
                }
            }
        });
        bar.addView(undoButton, lp);

        redoButton = new ImageButton(ctx);
        Drawable redo = LocaleManager.getTintedDrawable(ctx, R.drawable.ic_redo, tintInvert);
        redoButton.setImageDrawable(redo);
        redoButton.setBackgroundColor(LocaleManager.getColor(ctx, R.color.common_mask_medium));
        redoButton.setMinimumWidth(LocaleManager.dpToPx(ctx, 42));
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as undo but with false. commitPending runs after the history step in
                // both branches: after the progress task is dismissed, or directly.
                if (getPhotoView().getObjectManager().hasHistoryStep(false)) {
                    ProgressTask dlg = new ProgressTask(ctx);
                    dlg.setDismissListener(new ProgressTask.OnTaskDismissListener() {
                        @Override
                        public void onDismissed(ProgressTask dlg) {
                            getPhotoView().getObjectManager().commitPending();
                        }
                    });
                    dlg.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            getPhotoView().getObjectManager().stepHistory(false);
                        }
                    });
                } else {
                    getPhotoView().getObjectManager().stepHistory(false);
                    getPhotoView().getObjectManager().commitPending();
                }
            }
        });
        bar.addView(redoButton, lp);

        LinearLayout.LayoutParams lpSub = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // subBar spans the full width of the bottom layout. Its children come from
        // onEditableChanged.
        getBottomLayout().addView(subBar, lpSub);

        // Registers for event types 1, 2, 4, 5, 16 and 20, the cases handled in onChanged. A new
        // case in that switch also needs a registration here.
        getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 16, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 20, this);
    }

    /**
     * Modal list opened from the layers panel's menu. Its rows are delete, paste, two export rows
     * marked with an asterisk (explained by the note under the list) and import into the panel
     * that opened it.
     */
    private void showObjectMenu(final LayersPanel panel) {
        final Context ctx = getContext2();
        final PopupBuilder popup = new PopupBuilder(ctx);
        popup.setButtonText(2, LocaleManager.getString2(ctx, 46));

        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);

        String[] items = new String[]{
                LocaleManager.getString2(ctx, 62),
                LocaleManager.getString2(ctx, 533),
                LocaleManager.getString2(ctx, 572) + " *",
                LocaleManager.getString2(ctx, 573) + " *",
                LocaleManager.getString2(ctx, 576)};
        LayerStack state = getPhotoView().getObjectManager();
        // sel is reduced to 0 or 1 because only the presence of a selection matters. Delete and
        // paste need a selection; each export row needs at least one item counted by countEditable
        // with its flag; import is always enabled.
        int sel = state.getSelectedCount() > 0 ? 1 : 0;
        int vis = state.countEditable(true);
        int hid = state.countEditable(false);
        boolean[] enabled = new boolean[]{sel > 0, sel > 0, vis > 0, hid > 0, true};

        // Passing -1 leaves no row checked. Each click dismisses this popup before running its
        // action, so delete's confirmation dialog and the layer file actions open without it.
        ListView listView = PopupBuilder.createChoiceList(ctx, items, enabled, -1, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                popup.dismiss2();
                if (pos == 0) {
                    confirmDelete();
                } else if (pos == 1) {
                    try {
                        getPhotoView().pasteObject();
                    } catch (OutOfMemoryException ex) {
                        startOp(25, (String) null, (CodedException) null);
                    } catch (CodedException ex) {
                        ex.printStackTrace();
                    }
                } else if (pos == 2) {
                    // Row 2 exports with true and row 3 with false, matching the
                    // countEditable(true) and countEditable(false) counts that enabled them.
                    new LayersFileManager(getContext2(), getPageTitle(), getPhotoView()).exportLayers(true);
                } else if (pos == 3) {
                    new LayersFileManager(getContext2(), getPageTitle(), getPhotoView()).exportLayers(false);
                } else if (pos == 4) {
                    // The panel that opened this menu is handed to importLayers.
                    new LayersFileManager(getContext2(), getPageTitle(), getPhotoView()).importLayers(panel);
                }
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        ll.addView(listView, lp);

        LinearLayout extra = new LinearLayout(ctx);
        extra.setOrientation(LinearLayout.VERTICAL);
        ll.addView(extra);

        int pad = LocaleManager.dpToPx(ctx, 8);
        ImageView sep = new ImageView(ctx);
        sep.setBackgroundColor(LocaleManager.getColor(ctx, R.color.common_mask_high));
        extra.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(ctx, 1)));

        TextView note = new TextView(ctx);
        note.setText("* " + LocaleManager.getString2(ctx, 571));
        note.setPadding(pad, pad, pad, 0);
        extra.addView(note);

        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder p, int which) {
                p.dismiss2();
            }
        });
        popup.setCustomView(ll);
        popup.show();
    }

    /**
     * Shows the layers panel in a drop-down sized from the free screen space around layersButton.
     * The panel's menu button opens showObjectMenu.
     */
    private void showLayersPopup() {
        final Context ctx = getContext2();
        final DropDownPopup popup = new DropDownPopup(ctx);
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);

        Rect r = new Rect();
        layersButton.getWindowVisibleDisplayFrame(r);
        int[] loc = new int[2];
        layersButton.getLocationOnScreen(loc);
        int h = layersButton.getHeight();
        // dropDownHeight is the space above the button. dropUpHeight is the space below it less 4
        // dp, floored at 1. Example: frame top 0 and bottom 1920, button at y 1500 with height
        // 100, 4 dp = 12 px gives 1500 and max(1920 - 1600 - 12, 1) = 308.
        int dropDownHeight = loc[1] - r.top;
        int dropUpHeight = Math.max(r.bottom - (loc[1] + h) - LocaleManager.dpToPx(ctx, 4), 1);

        final LayersPanel panel = new LayersPanel(ctx, getPhotoView().getObjectManager(), new LayersPanel.PanelListener() {
            @Override
            public void onMenuClick(LayersPanel p) {
                showObjectMenu(p);
            }
        });
        panel.setVisible(true);
        popup.setContentView(ll);

        LinearLayout.LayoutParams lp;
        // When editable, the panel gets the height above the button and opens upward from it.
        // Otherwise it gets the above, button and below heights together (1500 + 100 + 308 = 1908
        // in the example) and is shown with showAligned, using the button width and minus the
        // above-plus-button height.
        if (canEdit()) {
            lp = new LinearLayout.LayoutParams(panel.getRecommendedWidth(), dropDownHeight);
            lp.weight = 1.0f;
            ll.addView(panel, lp);
            popup.showDropUpCentered(layersButton);
        } else {
            lp = new LinearLayout.LayoutParams(panel.getRecommendedWidth(), dropDownHeight + h + dropUpHeight);
            lp.weight = 1.0f;
            ll.addView(panel, lp);
            popup.showAligned(layersButton, layersButton.getWidth(), -(dropDownHeight + h));
        }
    }

    /**
     * Row of buttons, one per entry in toolIcons, offering the same item types as the wide
     * layout's toolButtons. It is used in narrow editable mode, where only addButton is in the
     * sub-bar.
     */
    private void addObjectMenu() {
        final Context ctx = getContext2();
        final DropDownPopup popup = new DropDownPopup(ctx);
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        // Each button is at least a fifth of the bottom layout width, using integer division: 1080
        // px gives 216 px.
        int width = getBottomLayout().getWidth() / 5;
        ColorStateList tint = LocaleManager.getIconTintColor(ctx);

        for (int i = 0; i < toolIcons.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ImageButton btn = new ImageButton(ctx);
            Drawable d = LocaleManager.getTintedDrawable(ctx, toolIcons[i], tint);
            btn.setImageDrawable(d);
            btn.setMinimumWidth(width);
            final int idx = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drop-down is dismissed before the editor opens, since every editor calls
                    // dismissActivePopup and shows its own popup.
                    popup.dismiss();
                    addObject(idx);
                }
            });
            ll.addView(btn, lp);
        }

        popup.setContentView(ll);
        popup.showCentered(addButton);
    }

    /**
     * type follows the icon index in toolIcons. Each editor receives null, which puts it in create
     * mode. Any other value does nothing.
     */
    private void addObject(int type) {
        if (type == 0) {
            showTextEditor((TextItem) null);
        } else if (type == 1) {
            showBitmapEditor(null);
        } else if (type == 2) {
            showShapeEditor(null);
        } else if (type == 3) {
            showPathEditor(null);
        }
    }

    /**
     * Opens the editor matching the selected object's class; the first matching instanceof check
     * wins. BitmapLayer items cannot be edited here and only show toast 569. Nothing happens when
     * there is no selection or the class matches none of the checks.
     */
    private void editSelected() {
        EditableItem obj = getPhotoView().getSelectedObject();
        if (obj != null) {
            if (obj instanceof TextItem) {
                showTextEditor((TextItem) obj);
            } else if (obj instanceof MaskedImageView) {
                showBitmapEditor((MaskedImageView) obj);
            } else if (obj instanceof ShapeView) {
                showShapeEditor((ShapeView) obj);
            } else if (obj instanceof TextStrip) {
                showPathEditor((TextStrip) obj);
            } else if (obj instanceof ImageItem) {
                showMaskEditor((ImageItem) obj, (ElementInfo) null);
            } else if (obj instanceof BitmapLayer) {
                new ToastHelper(getContext2()).showShort(LocaleManager.getString2(getContext2(), 569));
            }
        }
    }

    /**
     * Passes the dialog helper the strings, a Runnable that removes every selected object, and a
     * key built from the page title with ".Delete".
     */
    private void confirmDelete() {
        Context ctx = getContext2();
        DoNotShowAgainDialog.showDoNotShowAgain((BaseActivity) ctx,
                LocaleManager.getString2(ctx, 63),
                LocaleManager.getString2(ctx, 62),
                LocaleManager.getString2(ctx, 46),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().removeSelectedObjects();
                    }
                },
                getPageTitle() + ".Delete");
    }

    // type: 0 text, 1 image, 2 shape, 3 strip, 4 mask, 5 bitmap layer
    private DropDownPopup.MenuItem2[] buildMenuItems(Context ctx, int type) {
        // Every type starts with the same eight ids, 0 to 7. Type-specific ids follow, then the
        // flip pair 18 and 19 for types 0 to 5. Any other type returns only the common eight.
        ArrayList<DropDownPopup.MenuItem2> list = new ArrayList<>();

        list.add(new DropDownPopup.MenuItem2(0, LocaleManager.getString2(ctx, 294)));
        list.add(new DropDownPopup.MenuItem2(1, LocaleManager.getString2(ctx, 533)));
        list.add(new DropDownPopup.MenuItem2(2, LocaleManager.getString2(ctx, 118)));
        list.add(new DropDownPopup.MenuItem2(3, LocaleManager.getString2(ctx, 526)));
        list.add(new DropDownPopup.MenuItem2(4, LocaleManager.getString2(ctx, 106) + " / " + LocaleManager.getString2(ctx, 127)));
        list.add(new DropDownPopup.MenuItem2(5, LocaleManager.getString2(ctx, 147)));
        list.add(new DropDownPopup.MenuItem2(6, LocaleManager.getString2(ctx, 116)));
        list.add(new DropDownPopup.MenuItem2(7, LocaleManager.getString2(ctx, 86)));

        if (type == 0) {
            // keeps the following rows aligned in the two-column table
            if (AndroidCompat.supportsLetterSpacing()) {
                list.add(new DropDownPopup.MenuItem2(10, LocaleManager.getString2(ctx, 555)));
                list.add(new DropDownPopup.MenuItem2(11, LocaleManager.getString2(ctx, 556)));
            } else {
                list.add(new DropDownPopup.MenuItem2(11, LocaleManager.getString2(ctx, 556)));
                list.add(new DropDownPopup.MenuItem2());
            }
            // Id 8 appears for text and shape. Ids 12 to 16 are text-only; 16 opens the text path
            // dialog in onObjectMenuAction.
            list.add(new DropDownPopup.MenuItem2(8, LocaleManager.getString2(ctx, 535)));
            list.add(new DropDownPopup.MenuItem2(12, LocaleManager.getString2(ctx, 101)));
            list.add(new DropDownPopup.MenuItem2(13, LocaleManager.getString2(ctx, 125)));
            list.add(new DropDownPopup.MenuItem2(14, LocaleManager.getString2(ctx, 540)));
            list.add(new DropDownPopup.MenuItem2(15, LocaleManager.getString2(ctx, 541)));
            list.add(new DropDownPopup.MenuItem2(16, LocaleManager.getString2(ctx, 542)));
        } else if (type == 1) {
            list.add(new DropDownPopup.MenuItem2(15, LocaleManager.getString2(ctx, 541)));
            list.add(new DropDownPopup.MenuItem2(17, LocaleManager.getString2(ctx, 539)));
        } else if (type == 2) {
            list.add(new DropDownPopup.MenuItem2(9, LocaleManager.getString2(ctx, 536)));
            list.add(new DropDownPopup.MenuItem2(8, LocaleManager.getString2(ctx, 535)));
            list.add(new DropDownPopup.MenuItem2(13, LocaleManager.getString2(ctx, 125)));
            list.add(new DropDownPopup.MenuItem2(15, LocaleManager.getString2(ctx, 541)));
        } else if (type == 4) {
            list.add(new DropDownPopup.MenuItem2(15, LocaleManager.getString2(ctx, 541)));
            // Types 4 and 5 add one entry, and the blank item brings them to 8 + 2 = 10, so the
            // count before the flip pair is even as for the other types (text 16, image 10, shape
            // 12, strip 8).
            list.add(new DropDownPopup.MenuItem2());
        } else if (type == 5) {
            list.add(new DropDownPopup.MenuItem2(15, LocaleManager.getString2(ctx, 541)));
            list.add(new DropDownPopup.MenuItem2());
        } else if (type != 3) {
            return list.toArray(new DropDownPopup.MenuItem2[list.size()]);
        }

        // Ids 18 and 19 toggle the content flip on X and Y in onObjectMenuAction.
        // showSelectionPopup enables them from supportsFlip and highlights each from the current
        // flip state.
        list.add(new DropDownPopup.MenuItem2(18, LocaleManager.getString2(ctx, 107) + " (" + LocaleManager.getString2(ctx, 108) + ")"));
        list.add(new DropDownPopup.MenuItem2(19, LocaleManager.getString2(ctx, 107) + " (" + LocaleManager.getString2(ctx, 109) + ")"));

        DropDownPopup.MenuItem2[] arr = new DropDownPopup.MenuItem2[list.size()];
        arr = list.toArray(arr);
        return arr;
    }

    /**
     * Maps the selection to the type number used by buildMenuItems, builds that type's menu on
     * first use, then refreshes per-item states before showing it. Nothing is shown with no
     * selection or an unmatched class.
     */
    private void showSelectionPopup() {
        EditableItem obj = getPhotoView().getSelectedObject();
        if (obj == null) return;

        Context ctx = getContext2();
        int type;
        if (obj instanceof TextItem) {
            type = 0;
        } else if (obj instanceof MaskedImageView) {
            type = 1;
        } else if (obj instanceof ShapeView) {
            type = 2;
        } else if (obj instanceof TextStrip) {
            type = 3;
        } else if (obj instanceof ImageItem) {
            type = 4;
        } else if (obj instanceof BitmapLayer) {
            type = 5;
        } else {
            return;
        }

        if (popupsByType.get(type) == null) {
            DropDownPopup popup = new DropDownPopup(ctx);
            // showTableMenu runs only when the menu is first created, with a 145 dp width argument
            // and the shared click listener, so later shows reuse the same menu instance.
            popup.showTableMenu(buildMenuItems(ctx, type), LocaleManager.dpToPx(getContext2(), 145), popupItemListener);
            popupsByType.put(type, popup);
        }

        DropDownPopup panel = popupsByType.get(type);
        // Id 3 is enabled only for types 0 and 2. onObjectMenuAction uses it to open a mask editor
        // built from the item's content.
        panel.setItemEnabled(3, type == 0 || type == 2);
        // Id 5 mirrors the ratio lock. For free-aspect items it is enabled and highlighted when
        // locked, showing text 148 when locked and 147 when not. Otherwise it is disabled and
        // reset to 147, since the cached menu may still hold another item's state.
        if (obj.isFreeAspect()) {
            boolean locked = obj.hasLockRatio();
            panel.setItemEnabled(5, true);
            panel.setItemHighlighted(5, locked);
            panel.setItemText(5, LocaleManager.getString2(ctx, locked ? 148 : 147));
        } else {
            panel.setItemEnabled(5, false);
            panel.setItemHighlighted(5, false);
            panel.setItemText(5, LocaleManager.getString2(ctx, 147));
        }

        // Id 6 follows getExtraHandles. Id 9 exists only in the shape menu and is enabled by the
        // boolean that applyHandleMask returns.
        panel.setItemEnabled(6, obj.getExtraHandles());
        if (obj instanceof ShapeView) {
            panel.setItemEnabled(9, ((ShapeView) obj).applyHandleMask());
        }

        boolean canMirror = obj.supportsFlip();
        panel.setItemEnabled(18, canMirror);
        panel.setItemHighlighted(18, obj.isContentFlipX());
        panel.setItemEnabled(19, canMirror);
        panel.setItemHighlighted(19, obj.isContentFlipY());

        // When editable the menu is centred on menuButton. Otherwise it is shown with showAligned,
        // using the button width and minus four button heights.
        if (canEdit()) panel.showCentered(menuButton);
        else panel.showAligned(menuButton, menuButton.getWidth(), -menuButton.getHeight() * 4);
    }

    /**
     * Ids 0 and 1 work for any object; the rest apply only to the six known classes. Id 16 opens
     * the text path dialog and returns for text items, and for others it falls through to the
     * generic property panel. Ids 2, 3, 5, 18 and 19 act at once. Any other id opens a property
     * panel whose dismissal stores defaults and pushes history.
     */
    private void onObjectMenuAction(final EditableItem obj, final int item) {
        final Context ctx = getContext2();
        if (item == 0) {
            obj.getBlendMode().showPicker(ctx, null, objectChangeListener, obj);
        } else if (item == 1) {
            try {
                // Copying can run out of memory, which starts operation 25. Other coded errors are
                // only printed.
                getPhotoView().addObjectCopy(obj);
            } catch (OutOfMemoryException ex) {
                startOp(25, (String) null, (CodedException) null);
            } catch (CodedException ex) {
                ex.printStackTrace();
            }
        } else if (obj instanceof TextItem || obj instanceof MaskedImageView || obj instanceof ShapeView
                || obj instanceof TextStrip || obj instanceof ImageItem || obj instanceof BitmapLayer) {

            if (item == 16) {
                if (obj instanceof TextItem) {
                    TextPathRenderer.show(ctx, (TextItem) obj, objectChangeListener);
                    return;
                }
            }

            if (item == 2) {
                PerspectiveQuad.showPerspectiveDialog(ctx, obj, null, objectChangeListener);
            } else if (item == 3) {
                // The item's content becomes the source of a new mask item. Nothing opens when
                // getContent returns null.
                ElementInfo bi = obj.getContent();
                if (bi != null) showMaskEditor(null, bi);
            } else if (item == 5) {
                // The toggle applies only to free-aspect items. The menu already disables id 5
                // otherwise, but the check here keeps a stale click from changing a fixed item.
                if (obj.isFreeAspect())
                    obj.updateLockRatio(!obj.hasLockRatio());
            } else if (item == 18) {
                obj.setFlipContentX(!obj.isContentFlipX());
                getPhotoView().postInvalidate();
                // After a flip the view is redrawn and the flip is pushed onto the history.
                getPhotoView().getObjectManager().pushHistory();
            } else if (item == 19) {
                obj.setFlipContentY(!obj.isContentFlipY());
                getPhotoView().postInvalidate();
                getPhotoView().getObjectManager().pushHistory();
            } else {
                // The panel is anchored on the bottom layout when editable, and on the photo's
                // bottom layout otherwise. The zoom value is the inverse of the view scale before
                // getScaledFloat, e.g. scale 2 gives 0.5.
                View anchor = canEdit() ? getBottomLayout() : getPhotoBottomLayout();
                float zoom = LocaleManager.getScaledFloat(ctx, 1.0f / getPhotoView().getScale());
                DropDownPopup p = EffectPanels.createPropertyPanel(ctx, anchor.getWidth(), true, obj, zoom, item, cropChangeListener);

                p.setDismissCallback(new DropDownPopup.OnDismissCallback() {
                    @Override
                    public void onDismiss3(DropDownPopup popup) {
                        // For text, after ids 10, 11 or 12, a locked ratio on a free-aspect item
                        // is applied again with updateLockRatio(true). The text state is then
                        // recorded under the page title.
                        if (obj instanceof TextItem) {
                            if ((item == 10 || item == 11 || item == 12)
                                    && obj.isFreeAspect() && obj.hasLockRatio()) {
                                obj.updateLockRatio(true);
                            }
                            TextPanel.recordHistory(getPageTitle(), (TextItem) obj);
                        } else if (obj instanceof MaskedImageView) {
                            // Image items store alpha (id 7), or shadow angle and colour (id 15),
                            // as the .AddImage defaults that showBitmapEditor reads for new
                            // images.
                            if (item == 7)
                                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddImage.Alpha", obj.getAlpha());
                            else if (item == 15) {
                                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddImage.ShadowAngle", obj.getShadowAngle());
                                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddImage.ShadowColor", obj.getShadowColor());
                            }
                        } else if (obj instanceof ShapeView) {
                            ShapeView shape = (ShapeView) obj;
                            // Id 9 runs applyHandleMask again; every other id is saved through
                            // ShapePopup.applyShape under the page title.
                            if (item == 9)
                                shape.applyHandleMask();
                            else
                                ShapePopup.applyShape(getPageTitle(), shape, item);
                        } else if (obj instanceof ImageItem) {
                            // Mask items store the same values under .AddMask, read by
                            // showMaskEditor for new masks.
                            if (item == 7)
                                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddMask.Alpha", obj.getAlpha());
                            else if (item == 15) {
                                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddMask.ShadowAngle", obj.getShadowAngle());
                                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddMask.ShadowColor", obj.getShadowColor());
                            }
                        }
                        // Runs for every class after the class-specific work and pushes history
                        // only if the object changed.
                        getPhotoView().getObjectManager().pushHistoryIfChanged(obj);
                    }
                });
                p.showDropUpAt(anchor, 2, 33);
            }
        }
    }

    /**
     * Called first by every editor. It refreshes and drops any picker still open, then turns
     * magnifying off, so an old picker does not keep receiving colour events.
     */
    private void dismissActivePopup() {
        if (activePicker != null) {
            activePicker.refresh();
            activePicker = null;
        }
        getPhotoView().setMagnifying(false, false);
    }

    /**
     * Edits a copy so that cancelling leaves the original untouched; null creates a new item. The
     * panel's picker hooks hide the popup and set activePicker while a picker is open. Its refresh
     * also dismisses the popup, which is what dismissActivePopup and event type 2 trigger.
     */
    private void showTextEditor(final TextItem item) {
        dismissActivePopup();
        final Context ctx = getContext2();
        final PopupBuilder popup = new PopupBuilder(ctx);
        final boolean addNew = (item == null);
        final TextItem obj = new TextItem(ctx);
        if (item != null) obj.copyFrom(item);

        // The host supplies the page title as key and the image metadata map as defaults, and
        // answers true to both the read-only and preset queries.
        final TextPanel panel = new TextPanel(ctx, obj, new TextPanel.Host() {
            @Override
            public String getKey() {
                return getPageTitle();
            }

            @Override
            public boolean isReadOnly() {
                return true;
            }

            @Override
            public boolean isPresetMode() {
                return true;
            }

            @Override
            public Map<String, String> getDefaults() {
                return getPhotoView().getImageInfo().getMetadata().getMetadataMap();
            }
        }) {
            @Override
            public void onPickerOpen() {
                // Calls super first, then hides the popup and turns on magnifying. Setting
                // activePicker lets event type 20 send colours to this panel.
                super.onPickerOpen();
                popup.setVisible(false);
                getPhotoView().setMagnifying(true, false);
                activePicker = this;
            }

            @Override
            public void onPickerClose() {
                // Cleared before the popup reappears, so later events no longer reach a closed
                // picker.
                activePicker = null;
                popup.setVisible(true);
                super.onPickerClose();
            }

            @Override
            public void refresh() {
                super.refresh();
                popup.dismiss2();
            }
        };

        popup.setButtonText(2, LocaleManager.getString2(ctx, 46));
        popup.setButtonText(0, LocaleManager.getString2(ctx, 48));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder p, int which) {
                // Button 0 syncs the input into the copy first. Blank or whitespace-only text
                // shows toast 559, switches to tab 0 and returns before dismiss2, so the popup
                // stays open.
                if (which == 0) {
                    panel.syncFromInput();
                    String value = obj.getText();
                    if (value.trim().length() <= 0) {
                        new ToastHelper(getContext2()).showShort(559);
                        panel.selectTab(0);
                        return;
                    }

                    if (addNew) {
                        getPhotoView().addObject(obj);
                    } else {
                        // A size of 0 or less in the copy falls back to the original's size.
                        // rotated and locked are read from the original before copyFrom overwrites
                        // it.
                        if (obj.getTextSize() <= 0.0f) obj.setTextSize(item.getTextSize());
                        boolean rotated = item.getOrientation() != obj.getOrientation();
                        boolean locked = item.isFreeAspect() && item.hasLockRatio();

                        item.copyFrom(obj);
                        item.onFinish();

                        // After an orientation change the ratio lock is cleared and the item is
                        // re-laid out through updateObject. Otherwise a lock held before the edit
                        // is applied again and a redraw is enough.
                        if (rotated) {
                            item.updateLockRatio(false);
                            getPhotoView().updateObject(item);
                        } else {
                            if (locked) item.updateLockRatio(true);
                            getPhotoView().postInvalidate();
                        }
                        getPhotoView().getObjectManager().pushHistoryIfChanged(item);
                    }

                    // Each accepted text, new or edited, is added to the shared Object.Text.Text
                    // history, with 50 passed as the size argument.
                    List<AppDatabase.HistoryEntry> hist = AppDatabase.getInstance().getHistory("Object.Text.Text");
                    AppDatabase.getInstance().addHistoryEntry("Object.Text.Text", hist, value, 50);
                }
                p.dismiss2();
            }
        });

        // saveHistory runs on every dismiss, accept or cancel.
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder p) {
                panel.saveHistory();
            }
        });
        popup.setCloseListener(panel);
        popup.setCustomView(panel.getView2());
        popup.setPaddingMode(0);
        popup.setPercentSize(100, 0);

        // The popup is shown only once fonts are loaded. For a new item the panel first restores
        // its saved history.
        FontPicker.whenLoaded((BaseActivity) ctx, new Runnable() {
            @Override
            public void run() {
                if (addNew) panel.restoreHistory();
                popup.show();
            }
        });
    }

    /**
     * Options for a bitmap working copy: keep ratio, fit to main size, initial position and blend
     * mode. The two checkbox values and the position are applied to the copy and stored as
     * .AddImage defaults only when this drop-down is dismissed.
     */
    private void showImageOptions(final Context ctx, View anchor, final MaskedImageView obj) {
        DropDownPopup popup = new DropDownPopup(ctx);
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = LocaleManager.dpToPx(ctx, 8);
        ll.setPadding(pad, pad, pad, 0);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = pad;

        final CheckBox cbKeepRatio = WidgetUtils.newCheckBox(ctx);
        cbKeepRatio.setText(LocaleManager.getString2(ctx, 145));
        cbKeepRatio.setChecked(obj.isAspectFixed());
        ll.addView(cbKeepRatio, lp);

        final CheckBox cbFitToMain = WidgetUtils.newCheckBox(ctx);
        cbFitToMain.setText(LocaleManager.getString2(ctx, 562));
        cbFitToMain.setChecked(obj.isFitToMainSize());
        ll.addView(cbFitToMain, lp);

        TableLayout table = new TableLayout(ctx);
        ll.addView(table, lp);

        TableLayout.LayoutParams lpRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        lpRow.bottomMargin = pad;
        // Labels sit in column 0 with an 8 dp gap and a maximum width of 120 dp, so long labels
        // wrap instead of squeezing the buttons.
        TableRow.LayoutParams lpLabel = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lpLabel.column = 0;
        lpLabel.rightMargin = LocaleManager.dpToPx(ctx, 8);
        int labelMaxWidth = LocaleManager.dpToPx(ctx, 120);

        TableRow positionRow = new TableRow(ctx);
        positionRow.setGravity(Gravity.CENTER_VERTICAL);
        table.addView(positionRow, lpRow);

        TextView positionLabel = new TextView(ctx);
        positionLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        positionLabel.setText(LocaleManager.getString2(ctx, 570));
        positionLabel.setMaxWidth(labelMaxWidth);
        positionRow.addView(positionLabel, lpLabel);

        final Button positionBtn = new Button(ctx);
        positionBtn.setText(obj.getInitialPosition().getLabel(ctx));
        positionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obj.getInitialPosition().showPicker(ctx, LocaleManager.getString2(ctx, 570), positionBtn);
            }
        });
        positionRow.addView(positionBtn);

        TableRow blendRow = new TableRow(ctx);
        blendRow.setGravity(Gravity.CENTER_VERTICAL);
        table.addView(blendRow, lpRow);

        TextView blendLabel = new TextView(ctx);
        blendLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        blendLabel.setText(LocaleManager.getString2(ctx, 294));
        blendLabel.setMaxWidth(labelMaxWidth);
        blendRow.addView(blendLabel, lpLabel);

        final Button blendBtn = new Button(ctx);
        blendBtn.setText(obj.getBlendMode().getLabel(ctx));
        blendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // obj is the bitmap editor's working copy, so no change listener is passed here.
                // The change reaches the real item only when the editor is accepted.
                obj.getBlendMode().showPicker(ctx, blendBtn, null, null);
            }
        });
        blendRow.addView(blendBtn);

        popup.setDismissCallback(new DropDownPopup.OnDismissCallback() {
            @Override
            public void onDismiss3(DropDownPopup p) {
                obj.resetLockRatio(cbKeepRatio.isChecked());
                obj.setFitToMainSize(cbFitToMain.isChecked());
                AppDatabase.getInstance().setConfigBoolean(getPageTitle() + ".AddImage.KeepAspectRatio", cbKeepRatio.isChecked());
                AppDatabase.getInstance().setConfigBoolean(getPageTitle() + ".AddImage.FitToMainSize", cbFitToMain.isChecked());
                AppDatabase.getInstance().setConfig(getPageTitle() + ".AddImage.InitialPosition", obj.getInitialPosition().serialize());
            }
        });
        popup.setContentView(ll);
        popup.showDropUpAt(anchor, 2, 10);
    }

    /**
     * Works on a copy obj. For an existing item the copy takes its bitmap; a new one starts from
     * the stored .AddImage defaults. The crop panel is loaded from obj's crop data, alpha, flips
     * and inversion, and button 0 writes them back to obj and then to the target item. The picker
     * buttons store obj and the panel in pendingImage and pendingCropView for onActivityResult.
     */
    private void showBitmapEditor(final MaskedImageView item) {
        dismissActivePopup();
        final Context ctx = getContext2();
        final boolean addNew = (item == null);
        final MaskedImageView obj = new MaskedImageView(ctx);

        if (item != null) {
            obj.copyFrom(item);
            obj.setImageBitmap(item.getImageBitmap(), true);
        } else {
            obj.setAlpha(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddImage.Alpha", obj.getAlpha()));
            obj.setShadowAngle(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddImage.ShadowAngle", obj.getShadowAngle()));
            obj.setShadowColor(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddImage.ShadowColor", obj.getShadowColor()));
            obj.resetLockRatio(AppDatabase.getInstance().getConfigBoolean(getPageTitle() + ".AddImage.KeepAspectRatio", obj.isAspectFixed()));
            obj.setFitToMainSize(AppDatabase.getInstance().getConfigBoolean(getPageTitle() + ".AddImage.FitToMainSize", false));
            obj.getInitialPosition().deserialize(AppDatabase.getInstance().getConfig(getPageTitle() + ".AddImage.InitialPosition", ""));
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.object_bitmap_popup, null);
        int[] keys = {R.id.change, R.id.change2};
        int[] vals = {560, 627};
        LocaleManager.setViewStrings(ctx, view, keys, vals);

        Button pickerBtn = (Button) view.findViewById(R.id.change);
        Button albumBtn = (Button) view.findViewById(R.id.change2);
        ImageButton optBtn = (ImageButton) view.findViewById(R.id.option);

        Drawable drawable = LocaleManager.getTintedIcon(ctx, R.drawable.ic_option);
        optBtn.setImageDrawable(drawable);

        // On screens of size level 2 or below both picker buttons get weight 1 with match-parent
        // width, so they share the row equally.
        if (ScreenUtils.getScreenSizeLevel(ctx) <= 2) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.weight = 1.0f;
            pickerBtn.setLayoutParams(lp);
            albumBtn.setLayoutParams(lp);
        }

        LinearLayout cropLayout = (LinearLayout) view.findViewById(R.id.cropview_container);
        // The panel is keyed by the page title plus ".AddImage".
        final EditorPanel panel = new EditorPanel(ctx, getPageTitle() + ".AddImage");
        panel.setBitmap(obj.getImageBitmap());

        // crop mode of the image: 1 shape, 2 path, otherwise rectangle
        if (obj.getCropMode() == 1) {
            // The panel modes are numbered differently from the item's crop modes: 1 maps to panel
            // mode 2, 2 to 3, and anything else to 1. Button 0 maps them back the same way.
            panel.setMode(2);
            panel.setShapeObject(obj.getShape());
        } else if (obj.getCropMode() == 2) {
            panel.setMode(3);
            panel.setPathItemList(obj.getBrushStrokes());
        } else {
            panel.setMode(1);
            panel.setRect(obj.getCropRect());
        }

        panel.setBitmapAlpha(obj.getAlpha());
        panel.setFlipX(obj.isContentFlipX());
        panel.setFlipY(obj.isContentFlipY());
        panel.setInverted(obj.isInverted());

        cropLayout.addView(panel, new LinearLayout.LayoutParams(-1, -1));

        pickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingImage = obj;
                pendingCropView = panel;
                // Request code 200 is the one onActivityResult checks before loading the picked
                // image.
                new ImagePickerHelper((BaseActivity) ctx).pickImage(200);
            }
        });
        albumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingImage = obj;
                pendingCropView = panel;
                new ImagePickerHelper((BaseActivity) ctx).pickFromAlbum(200);
            }
        });
        // The album button is hidden when the image picker setting is 1.
        if (AppSettings.getImagePicker() == 1)
            albumBtn.setVisibility(View.GONE);

        optBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageOptions(ctx, v, obj);
            }
        });

        final PopupBuilder popup = new PopupBuilder(ctx);
        popup.setButtonText(2, LocaleManager.getString2(ctx, 46));
        popup.setButtonText(0, LocaleManager.getString2(ctx, 48));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder p, int which) {
                if (which == 0) {
                    // Accepting needs an image. Without one, toast 561 is shown and the popup
                    // stays open because dismiss2 is skipped.
                    if (!obj.hasImage()) {
                        new ToastHelper(getContext2()).showShort(561);
                        return;
                    }

                    if (panel.getMode() == 2) {
                        obj.setCropMode(1);
                        obj.setShape(panel.getShapeObject(true));
                    } else if (panel.getMode() == 3) {
                        obj.setCropMode(2);
                        obj.setBrushStrokes(panel.getPathItemList());
                    } else {
                        obj.setCropMode(0);
                        obj.setCropRect(panel.getRect());
                    }

                    obj.setAlpha(panel.getBitmapAlpha());
                    obj.setFlipContentX(panel.getFlipX());
                    obj.setFlipContentY(panel.getFlipY());
                    obj.setInverted(panel.getInverted());

                    // A fresh MaskedImageView copied from obj, with obj's bitmap, is added instead
                    // of obj itself. The dismiss listener later calls clearProperties on obj.
                    if (addNew) {
                        MaskedImageView newObj = new MaskedImageView(ctx);
                        newObj.copyFrom(obj);
                        newObj.setImageBitmap(obj.getImageBitmap(), false);
                        obj.setBitmapLocked(false);
                        newObj.refreshMask();
                        getPhotoView().addObject(newObj);
                    } else {
                        // The existing item's bitmap lock is set from whether obj owns its bitmap,
                        // before obj's state and bitmap are copied into it and obj's own lock is
                        // released.
                        if (obj.isBitmapOwned()) item.setBitmapLocked(false);
                        else item.setBitmapLocked(true);

                        item.copyFrom(obj);
                        item.setImageBitmap(obj.getImageBitmap(), false);
                        obj.setBitmapLocked(false);

                        item.onFinish();
                        item.refreshMask();
                        getPhotoView().postInvalidate();
                        getPhotoView().getObjectManager().pushHistoryIfChanged(item);
                    }
                }
                p.dismiss2();
            }
        });
        // Runs on accept and cancel alike. It stores the panel alpha as the .AddImage.Alpha
        // default, then clears obj and resets the panel.
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder p) {
                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddImage.Alpha", panel.getBitmapAlpha());
                obj.clearProperties();
                panel.reset();
            }
        });
        popup.setCustomView(view);
        popup.setPaddingMode(0);
        popup.setPercentSize(100, -1);
        popup.show();
    }

    /**
     * ShapePopup handles both creation (null) and editing. The overrides keep activePicker in step
     * while its picker is open, as the text editor does. onUpdate tells replaceObject whether the
     * new view differs from the old; cancel does nothing.
     */
    private void showShapeEditor(final ShapeView item) {
        dismissActivePopup();
        ShapePopup popup = new ShapePopup() {
            @Override
            public void disablePopup() {
                super.disablePopup();
                getPhotoView().setMagnifying(true, false);
                activePicker = this;
            }

            @Override
            public void enablePopup() {
                activePicker = null;
                super.enablePopup();
            }
        };
        popup.setPickerEnabled(true);
        popup.showShapePopup(getContext2(), getPageTitle(), getPhotoView().getScale(), item, -1, settingsStore, new ShapePopup.ShapeCallback() {
            @Override
            public void onUpdate(ShapeView oldView, ShapeView newView) {
                boolean changed = newView.differsFrom(oldView);
                getPhotoView().replaceObject(oldView, newView, changed);
            }

            @Override
            public void onCreate(ShapeView newView) {
                getPhotoView().addObject(newView);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Opens the emoji picker for a new strip (null) or an existing one. Creating adds the strip to
     * the view; updating redraws and pushes history if it changed.
     */
    private void showPathEditor(final TextStrip strip) {
        dismissActivePopup();
        Context ctx = getContext2();
        PopupUtils.showEmojiPicker(ctx, getPageTitle(), strip, new PopupUtils.ActionListener() {
            @Override
            public void onCreated(TextStrip v) {
                getPhotoView().addObject(v);
            }

            @Override
            public void onUpdated(TextStrip v) {
                getPhotoView().postInvalidate();
                getPhotoView().getObjectManager().pushHistoryIfChanged(v);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Edits a mask item: editing passes item, and creating passes null with the source content.
     * Outline size, colour, keep-ratio and inversion are edited on the preview and copied to the
     * item only when button 0 is pressed. All four are stored as .AddMask defaults whenever the
     * popup closes.
     */
    private void showMaskEditor(final ImageItem item, final ElementInfo source) {
        dismissActivePopup();
        final Context ctx = getContext2();
        final PopupBuilder popup = new PopupBuilder(ctx);
        final boolean addNew = (item == null);
        final ImageItem obj = new ImageItem(ctx);

        if (item != null) {
            obj.copyFrom(item);
        } else {
            obj.setSource(source);
            obj.setAlpha(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddMask.Alpha", obj.getAlpha()));
            obj.setShadowAngle(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddMask.ShadowAngle", obj.getShadowAngle()));
            obj.setShadowColor(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddMask.ShadowColor", obj.getShadowColor()));
            obj.setOutlineSize(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddMask.OutlineSize", obj.getOutlineSize()));
            obj.setColor(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".AddMask.Color", obj.getColor()));
            obj.resetLockRatio(AppDatabase.getInstance().getConfigBoolean(getPageTitle() + ".AddMask.KeepAspectRatio", obj.isAspectFixed()));
            obj.setInverted(AppDatabase.getInstance().getConfigBoolean(getPageTitle() + ".AddMask.Inverted", obj.isInverted()));
        }

        final int pad = LocaleManager.dpToPx(ctx, 8);
        final int padSmall = LocaleManager.dpToPx(ctx, 4);
        ColorStateList tintNormal = LocaleManager.getIconTintColor(ctx);

        final LinearLayout main = new LinearLayout(ctx);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(pad, pad, pad, padSmall);

        final BrushPreviewView preview = new BrushPreviewView(ctx);
        WidgetUtils.setBackgroundCompat(preview, LocaleManager.getAssetDrawable(ctx, null));
        // The preview holds the values being edited. The swatch, slider and toggle buttons are
        // initialised from it and write back to it.
        preview.setShape(obj.getContent());
        preview.setStrokeSize(obj.getOutlineSize());
        preview.setFillColor(obj.getColor());
        preview.setFitToBounds(obj.isAspectFixed());
        preview.setShowOutline(obj.isInverted());

        LinearLayout.LayoutParams lpWeight = new LinearLayout.LayoutParams(-1, -1);
        lpWeight.weight = 1.0f;
        main.addView(preview, lpWeight);

        TextView note = new TextView(ctx);
        note.setText(LocaleManager.getString2(ctx, 568));
        main.addView(note);

        final LinearLayout bottom = new LinearLayout(ctx);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(0, pad, 0, pad);
        main.addView(bottom);

        final LColorCodeView colorView = new LColorCodeView(ctx);
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup hides while the picker is open, and refresh dismisses the whole mask
                // popup, matching the text editor's hooks. The picked colour reaches the preview
                // and swatch only in onDismissed.
                ColorPicker picker = new ColorPicker() {
                    @Override
                    public void hideDialog() {
                        super.hideDialog();
                        popup.setVisible(false);
                        getPhotoView().setMagnifying(true, false);
                        activePicker = this;
                    }

                    @Override
                    public void showDialog() {
                        activePicker = null;
                        popup.setVisible(true);
                        super.showDialog();
                    }

                    @Override
                    public void refresh() {
                        super.refresh();
                        popup.dismiss2();
                    }

                    @Override
                    public int getDefaultColor() {
                        return preview.getFillColor();
                    }

                    @Override
                    public void onDismissed(int color) {
                        preview.setFillColor(color);
                        colorView.setColor(color);
                    }
                };
                picker.setTitle(LocaleManager.getString2(ctx, 526));
                picker.setEyedropperVisible(true);
                picker.show(ctx);
            }
        });
        colorView.setColor(preview.getFillColor());
        bottom.addView(colorView, new LinearLayout.LayoutParams(-2, -1));

        View space = new Space(ctx);
        bottom.addView(space, new LinearLayout.LayoutParams(0, -1, 1.0f));

        ImageButton ratioBtn = new ImageButton(ctx);
        ratioBtn.setImageDrawable(LocaleManager.getTintedDrawable(ctx, R.drawable.ic_keep_ratio, tintNormal));
        ratioBtn.setSelected(preview.isFitToBounds());
        ratioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the button's selected state and the preview's fit flag together, so each
                // click flips both.
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                preview.setFitToBounds(selected);
            }
        });
        bottom.addView(ratioBtn);

        final ImageButton invertBtn = new ImageButton(ctx);
        invertBtn.setImageDrawable(LocaleManager.getTintedDrawable(ctx, R.drawable.ic_invert, tintNormal));
        invertBtn.setSelected(preview.isShowOutline());
        invertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.setShowOutline(!preview.isShowOutline());
                invertBtn.setSelected(preview.isShowOutline());
            }
        });
        bottom.addView(invertBtn);

        LinearLayout sliderRow = new LinearLayout(ctx);
        sliderRow.setOrientation(LinearLayout.HORIZONTAL);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        main.addView(sliderRow);

        LSlider slider = new LSlider(ctx);
        // Outline size runs from 0 to 100 and is shown as a percentage, e.g. 35 reads "35%". Every
        // change updates the preview at once.
        slider.setRange(0, 100);
        slider.setProgress(preview.getStrokeSize());
        slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStopTracking(LSlider s) {
            }

            @Override
            public void onStartTracking(LSlider s) {
            }

            @Override
            public void onProgressChanged2(LSlider s, int value, boolean fromUser) {
                preview.setStrokeSize(value);
            }

            @Override
            public String formatValue(int value) {
                return value + "%";
            }
        });

        LRangeButton rangeBtn = new LRangeButton(slider, ctx);
        rangeBtn.setText(LocaleManager.getString2(ctx, 535));
        rangeBtn.setMaxWidth(LocaleManager.dpToPx(ctx, 120));
        sliderRow.addView(rangeBtn);

        LinearLayout.LayoutParams lpSlider = new LinearLayout.LayoutParams(-1, -2);
        lpSlider.weight = 1.0f;
        sliderRow.addView(slider, lpSlider);

        popup.setButtonText(2, LocaleManager.getString2(ctx, 46));
        popup.setButtonText(0, LocaleManager.getString2(ctx, 48));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder p, int which) {
                if (which == 0) {
                    // For a new mask, the preview values are copied in before rebuildBitmap. A
                    // failed rebuild starts operation 25 and returns, so the popup stays open and
                    // nothing is added.
                    if (addNew) {
                        obj.setOutlineSize(preview.getStrokeSize());
                        obj.setColor(preview.getFillColor());
                        obj.resetLockRatio(preview.isFitToBounds());
                        obj.setInverted(preview.isShowOutline());
                        if (!obj.rebuildBitmap()) {
                            startOp(25, (String) null, (CodedException) null);
                            return;
                        }
                        getPhotoView().addObject(obj);
                    } else {
                        item.setOutlineSize(preview.getStrokeSize());
                        item.setColor(preview.getFillColor());
                        item.resetLockRatio(preview.isFitToBounds());
                        item.setInverted(preview.isShowOutline());
                        // For an existing mask the bitmap is invalidated rather than rebuilt here,
                        // then the view is redrawn and history is pushed if the item changed.
                        item.invalidateBitmap();

                        getPhotoView().postInvalidate();
                        getPhotoView().getObjectManager().pushHistoryIfChanged(item);
                    }
                }
                p.dismiss2();
            }
        });
        // Stores all four preview values on every dismiss, including cancel, so the next new mask
        // starts from the last values seen.
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder p) {
                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddMask.OutlineSize", preview.getStrokeSize());
                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".AddMask.Color", preview.getFillColor());
                AppDatabase.getInstance().setConfigBoolean(getPageTitle() + ".AddMask.KeepAspectRatio", preview.isFitToBounds());
                AppDatabase.getInstance().setConfigBoolean(getPageTitle() + ".AddMask.Inverted", preview.isShowOutline());
            }
        });
        popup.setCustomView(main);
        popup.setPaddingMode(0);
        popup.setPercentSize(100, 0);
        popup.show();
    }

    /**
     * The checkboxes default to checked for the three handles and the selection option, and
     * unchecked for both guides. The view's comma-separated option strings then override them.
     * Each click rebuilds its string, applies it to the view and stores it under the key that
     * event type 1 reads back in onChanged.
     */
    private void showOptionsMenu() {
        final Context ctx = getContext2();
        final DropDownPopup popup = new DropDownPopup(ctx);

        final int pad = LocaleManager.dpToPx(ctx, 8);
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(pad, pad, pad, pad);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final CheckBox cbRotation = WidgetUtils.newCheckBox(ctx);
        cbRotation.setText(LocaleManager.getString2(ctx, 527));
        cbRotation.setChecked(true);
        ll.addView(cbRotation, lp);

        final CheckBox cbRight90 = WidgetUtils.newCheckBox(ctx);
        cbRight90.setText(LocaleManager.getString2(ctx, 528));
        cbRight90.setChecked(true);
        ll.addView(cbRight90, lp);

        final CheckBox cbResize = WidgetUtils.newCheckBox(ctx);
        cbResize.setText(LocaleManager.getString2(ctx, 529));
        cbResize.setChecked(true);
        ll.addView(cbResize, lp);

        final CheckBox cbNoSimultaneous = WidgetUtils.newCheckBox(ctx);
        cbNoSimultaneous.setText(LocaleManager.getString2(ctx, 530));
        cbNoSimultaneous.setChecked(true);
        ll.addView(cbNoSimultaneous, lp);

        final CheckBox cbAlignEdge = WidgetUtils.newCheckBox(ctx);
        cbAlignEdge.setText(LocaleManager.getString2(ctx, 531));
        cbAlignEdge.setChecked(false);
        ll.addView(cbAlignEdge, lp);

        final CheckBox cbAlignCenter = WidgetUtils.newCheckBox(ctx);
        cbAlignCenter.setText(LocaleManager.getString2(ctx, 532));
        cbAlignCenter.setChecked(false);
        ll.addView(cbAlignCenter);

        // The string lists handles that are turned off, e.g. "rotate90," unchecks only the
        // 90-degree box. split drops the trailing empty element, and an empty string yields one
        // empty token that matches nothing.
        String[] disabledHandles = getPhotoView().getObjectDisabledHandle().split(",");
        for (int i = 0; i < disabledHandles.length; i++) {
            String h = disabledHandles[i];
            if (h.equals("rotate")) cbRotation.setChecked(false);
            else if (h.equals("rotate90")) cbRight90.setChecked(false);
            else if (h.equals("resize")) cbResize.setChecked(false);
        }

        // The box is checked unless NoSimultaneousSelectMove is listed, so its checked state is
        // the inverse of the stored token.
        String[] selOpts = getPhotoView().getObjectSelectionOption().split(",");
        for (int i = 0; i < selOpts.length; i++) {
            String o = selOpts[i];
            if (o.equals("NoSimultaneousSelectMove")) cbNoSimultaneous.setChecked(false);
        }

        String[] alignOpts = getPhotoView().getObjectAlignGuide().split(",");
        for (int i = 0; i < alignOpts.length; i++) {
            String o = alignOpts[i];
            if (o.equals("edge")) cbAlignEdge.setChecked(true);
            else if (o.equals("center")) cbAlignCenter.setChecked(true);
        }

        View.OnClickListener handleOpts = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists each unchecked handle with a trailing comma; rotation and resize unchecked
                // gives "rotate,resize,". An empty string leaves all three handles on.
                String off = "";
                if (!cbRotation.isChecked()) off = off + "rotate,";
                if (!cbRight90.isChecked()) off = off + "rotate90,";
                if (!cbResize.isChecked()) off = off + "resize,";
                getPhotoView().setObjectDisabledHandle(off);
                AppDatabase.getInstance().setConfig(getPageTitle() + ".HandleOff", off);
            }
        };
        cbRotation.setOnClickListener(handleOpts);
        cbRight90.setOnClickListener(handleOpts);
        cbResize.setOnClickListener(handleOpts);

        cbNoSimultaneous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String opt = "";
                if (!cbNoSimultaneous.isChecked()) opt = opt + "NoSimultaneousSelectMove,";
                getPhotoView().setObjectSelectionOption(opt);
                AppDatabase.getInstance().setConfig(getPageTitle() + ".SelectionOption", opt);
            }
        });

        // Lists each checked guide with a trailing comma; both checked gives "edge,center,".
        View.OnClickListener alignListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String opt = "";
                if (cbAlignEdge.isChecked()) opt = opt + "edge,";
                if (cbAlignCenter.isChecked()) opt = opt + "center,";
                getPhotoView().setObjectAlignGuide(opt);
                AppDatabase.getInstance().setConfig(getPageTitle() + ".AlignmentGuides", opt);
            }
        };
        cbAlignEdge.setOnClickListener(alignListener);
        cbAlignCenter.setOnClickListener(alignListener);

        popup.setContentView(ll);
        // When editable it is centred on the middle-bar option button. Otherwise it is shown with
        // showAligned on the sub-bar option button, using its width and minus four button heights.
        if (canEdit()) popup.showCentered(bottomOptionButton);
        else popup.showAligned(optionButton, optionButton.getWidth(), -optionButton.getHeight() * 4);
    }

    /**
     * Does nothing if any argument is null. Decoding runs in a background task with the crop
     * panel's drawing switched off. On success, flips are cleared and the new bitmap and alpha are
     * posted to the panel. The caught errors map to operations 22, 23, 25 and 39, and drawing is
     * switched back on after success or any of them.
     */
    private void loadImageFromUri(final MaskedImageView image, final EditorPanel cropView, final Uri uri) {
        if (image == null || cropView == null || uri == null) return;

        ProgressTask task = new ProgressTask(getContext2());
        task.runInBackground(new Runnable() {
            @Override
            public void run() {
                cropView.setOnDrawEnabled(false);
                try {
                    image.setImageUri(uri);
                    cropView.post(new Runnable() {
                        @Override
                        public void run() {
                            image.setFlipContentX(false);
                            image.setFlipContentY(false);
                            cropView.setFlipX(false);
                            cropView.setFlipY(false);
                            cropView.setBitmap(image.getImageBitmap());
                            cropView.setBitmapAlpha(image.getAlpha());
                        }
                    });
                } catch (FileMissingException ex) {
                    replaceOp(22, (String) null, (CodedException) null);
                } catch (FileDecodeException ex) {
                    replaceOp(23, (String) null, ex);
                } catch (OutOfMemoryException ex) {
                    replaceOp(25, (String) null, ex);
                } catch (CodedException ex) {
                    replaceOp(39, (String) null, ex);
                }
                cropView.setOnDrawEnabled(true);
            }
        });
    }

    /**
     * Set once in buildToolbar with equal lengths; index i in each names the same item type used
     * by addObject.
     */
    private View[] toolButtons;
    private int[] toolIcons;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 with result code -1 (RESULT_OK) is handled. A null intent skips
        // loading, but the pending references are still cleared.
        if (resultCode == -1 && requestCode == 200) {
            if (data != null)
                loadImageFromUri(pendingImage, pendingCropView, data.getData());
            pendingImage = null;
            pendingCropView = null;
        }
    }

    /**
     * -1 forces the first onEditableChanged to build the sub-bar. 0 is narrow editable, 1 wide
     * editable, 2 not editable.
     */
    private int layoutMode = -1;

    @Override
    public void onEditableChanged(boolean editable) {
        super.onEditableChanged(editable);

        // Example: editable at 411 dp width gives mode 0 and at 800 dp gives mode 1; not editable
        // gives 2 at any width.
        int mode;
        if (!editable) mode = 2;
        else if (ScreenUtils.getScreenWidthDp(getContext2()) < 600) mode = 0;
        else mode = 1;

        // The sub-bar views are swapped only when the mode changes. layoutViews and the option
        // button visibility update on every call.
        if (layoutMode != mode) {
            layoutMode = mode;
            ArrayList<View> items = new ArrayList<>();
            if (layoutMode == 0) {
                items.add(addButton);
                items.add(editButton);
                items.add(deleteButton);
                items.add(menuButton);
                items.add(layersButton);
            } else if (layoutMode == 1) {
                for (View b : toolButtons) items.add(b);
                items.add(editButton);
                items.add(deleteButton);
                items.add(menuButton);
                items.add(layersButton);
            } else {
                for (View b : toolButtons) items.add(b);
                // Pads an odd number of type buttons to an even one: three icons get the
                // placeholder, four do not.
                if (items.size() % 2 != 0) items.add(placeholderButton);
                items.add(deleteButton);
                items.add(editButton);
                items.add(layersButton);
                items.add(menuButton);
                items.add(optionButton);
            }
            subBar.setViews(items);
        }

        subBar.layoutViews(editable);
        // bottomOptionButton shows only when editable. In mode 2, optionButton in the sub-bar
        // offers the same menu.
        bottomOptionButton.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onChanged(ChangeEvent event) {
        super.onChanged(event);

        switch (event.type) {
            case 1:
                // Event 1 sets the title and loads the handle, alignment and selection options
                // from AppDatabase. It then falls through to event 4, which disables every
                // selection-dependent button and both history buttons.
                setButtonStates(true, true);
                setTitle(LocaleManager.getString2(getContext2(), 522), getPhotoView().getImageInfo().getName());
                // The default "rotate90" turns off only the 90-degree handle until showOptionsMenu
                // stores another value.
                getPhotoView().setObjectDisabledHandle(AppDatabase.getInstance().getConfig(getPageTitle() + ".HandleOff", "rotate90"));
                getPhotoView().setObjectAlignGuide(AppDatabase.getInstance().getConfig(getPageTitle() + ".AlignmentGuides", ""));
                getPhotoView().setObjectSelectionOption(AppDatabase.getInstance().getConfig(getPageTitle() + ".SelectionOption", ""));
                // falls through
            case 4:
                setRightButtonEnabled2(false);
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
                menuButton.setEnabled(false);
                undoButton.setEnabled(false);
                redoButton.setEnabled(false);
                break;

            case 2:
                // For the text and mask editors, refresh also dismisses the popup that owns the
                // picker.
                if (activePicker != null) {
                    activePicker.refresh();
                    activePicker = null;
                }
                break;

            case 5:
                setZoom(event.argInt);
                break;

            case 16:
                // With argInt 0, argObject holds the selection count: edit and menu need exactly
                // one item, delete needs at least one.
                if (event.argInt == 0) {
                    setRightButtonEnabled2(true);
                    int count = (Integer) event.argObject;
                    editButton.setEnabled(count == 1);
                    deleteButton.setEnabled(count >= 1);
                    menuButton.setEnabled(count == 1);
                } else {
                    // undo count in the upper bits, redo count in the low byte
                    int val = (Integer) event.argObject;
                    // Example: val 0x0302 enables undo for 3 steps and redo for 2.
                    int maxRedo = val & 0xFF;
                    undoButton.setEnabled(val >> 8 > 0);
                    redoButton.setEnabled(maxRedo > 0);
                }
                break;

            case 20:
                // Sends the colour in argInt to the open picker; the event is ignored when no
                // picker is open.
                if (activePicker != null)
                    activePicker.setPickerColor(event.argInt);
                break;

            default:
                break;
        }
    }
}
