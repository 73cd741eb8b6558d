/*
 * Runs the editor's root page. It builds the home toolbar, a tool strip or grid, a previous/next
 * overlay and an info dialog around a shared photo view. It also keeps an ordered list of opened
 * images with a current index. Images arrive through loadImage and loadImages, through picker and
 * camera results in onActivityResult, and through the main menu via handleAction. Each path opens
 * a URI through the photo opener and updates the list and index only after the open reports a
 * pick. Navigation, menu and back actions first go through showChangeMenu, which prompts when the
 * photo view holds unsaved changes, while photo view events arrive in onChanged and refresh
 * buttons, title and zoom.
 */
package app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.activity.image.CellGridLayout;
import app.activity.image.MapHelper;
import app.activity.image.ThumbnailLoader;
import app.editor.ChangeEvent;
import app.editor.CropView;
import app.editor.ImageSource;
import app.editor.RecentImages;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.log.Logger;
import lib.image.exif.Coordinate;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Implements CropView.Listener so the photo view can deliver its change events to onChanged. The
 * four registrations are made at the end of initLayout, after every view that onChanged touches
 * exists.
 */
public class HomePage extends EditorModule implements CropView.Listener {

    /**
     * Position of the shown image in images. openImageAt and addImage move it only from their open
     * callbacks, so an open that never reports a pick leaves it on the previous image.
     */
    private int currentIndex = 0;
    /**
     * Opened images in navigation order. loadImage and loadImages replace it wholesale, addImage
     * inserts into it, and the save host and info dialog read the entry at currentIndex, so they
     * need it to be non-empty.
     */
    private ArrayList<ImageEntry> images = new ArrayList<>();

    /**
     * Shows the save dialog and calls back into the anonymous host built in initLayout, which
     * resolves everything against the entry at currentIndex.
     */
    private SaveDialogBuilder editorController;
    /**
     * Holds the tool order. Its buttons feed infoPanel, and its order string is saved to
     * AppSettings by refreshTools and applied again in onResume.
     */
    private ToolbarItemOrder toolAdapter;
    private PhotoOpener imageLoader;

    /**
     * Overlay on the middle layout that holds the previous/next buttons. It starts hidden and is
     * shown by updateNavVisibility only while more than one image is loaded.
     */
    private RelativeLayout navLayer;
    private Button prevButton;
    private Button nextButton;

    private LinearLayout topBar;

    private ImageButton menuButton;
    /**
     * Disabled by onChanged whenever the photo view has no live bitmap, so the info dialog is
     * never opened for an empty view.
     */
    private ImageButton infoButton;

    /**
     * Labels show the photo view's undo and redo counts; applyTitle keeps them and their enabled
     * state in step.
     */
    private Button undoButton;
    private Button redoButton;

    /**
     * stripLayout (horizontal, with the add button) and gridLayout (vertical scroll) take turns
     * holding infoPanel; onEditableChanged shows one and hides the other.
     */
    private LinearLayout stripLayout;
    private LinearLayout gridLayout;
    private HorizontalScrollView stripScroll;
    private ScrollView gridScroll;
    private ImageButton addButton;
    /**
     * A 6dp gap reused as the add button's bottom margin and as infoPanel's bottom padding in the
     * strip, and added to the strip's minimum height.
     */
    private int stripMargin;
    /**
     * The tool button panel, moved between stripScroll and gridScroll. Each move must detach it
     * first.
     */
    private CellGridLayout infoPanel;

    /**
     * Launches the camera, provides the capture URI read back for request 101, and has
     * revokePermission called on every resume.
     */
    private final CameraCapture pickerHelper = new CameraCapture();
    private final ThumbnailLoader thumbLoader = new ThumbnailLoader();

    /**
     * Fixed tool entries in declaration order. Each one gets its persistent button in initLayout,
     * and toolAdapter is built over this same array.
     */
    private final ToolbarItemOrder.ToolbarItem[] tools;

    public HomePage(EditorLayout parent) {
        super(parent);

        // Each key given here is what navigate receives when that tool's button is pressed, both
        // from the panel and from the tools popup.
        final ArrayList<ToolbarItemOrder.ToolbarItem> list = new ArrayList<>();

        list.add(new ToolbarItemOrder.ToolbarItem("Color", 403));
        list.add(new ToolbarItemOrder.ToolbarItem("Filter.Color.Curve", 411));
        list.add(new ToolbarItemOrder.ToolbarItem("Filter.Color.Level", 412));
        list.add(new ToolbarItemOrder.ToolbarItem("Filter.Effect", 424));
        list.add(new ToolbarItemOrder.ToolbarItem("Filter.Effect2", 425));
        list.add(new ToolbarItemOrder.ToolbarItem("Filter.Frame", 426));
        list.add(new ToolbarItemOrder.ToolbarItem("Filter.Correction", 499));
        list.add(new ToolbarItemOrder.ToolbarItem("Denoise", 509));

        list.add(new ToolbarItemOrder.ToolbarItem("Drawing", 514));
        list.add(new ToolbarItemOrder.ToolbarItem("Pixel", 515));
        list.add(new ToolbarItemOrder.ToolbarItem("Clone", 517));
        list.add(new ToolbarItemOrder.ToolbarItem("Object", 522));

        list.add(new ToolbarItemOrder.ToolbarItem("Rotation", 596));
        list.add(new ToolbarItemOrder.ToolbarItem("Straighten", 597));
        list.add(new ToolbarItemOrder.ToolbarItem("Crop", 591));
        list.add(new ToolbarItemOrder.ToolbarItem("Crop.Free", 595));
        list.add(new ToolbarItemOrder.ToolbarItem("Resize", 598));
        list.add(new ToolbarItemOrder.ToolbarItem("Fit", 599));

        // initLayout walks this array, so the field is assigned before initLayout is called.
        this.tools = list.toArray(new ToolbarItemOrder.ToolbarItem[list.size()]);

        initLayout(getContext2());
    }

    @Override
    public String getPageTitle() {
        return "Home";
    }

    @Override
    public int getPageMode() {
        return 1;
    }

    @Override
    public boolean isRootPage() {
        return true;
    }

    private void initLayout(final Context context) {
        // The page's action button opens the save dialog directly, without going through the
        // unsaved-changes prompt.
        setAction(R.drawable.ic_menu_save, LocaleManager.getString2(context, 329), new Runnable() {
            @Override
            public void run() {
                editorController.showSaveDialog();
            }
        });

        // lp1 fills the width, and lp2 fills the height. lp3 fills both and, with weight 1, takes
        // the remaining space; it is shared by the spacer, both scroll views and infoPanel.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        lp3.weight = 1;

        toolAdapter = new ToolbarItemOrder(tools);
        imageLoader = new PhotoOpener(this);

        // Every host callback reads images.get(currentIndex) at call time, so a save applies to
        // whichever image is current when the dialog calls back.
        editorController = new SaveDialogBuilder(getContext2(), new SaveDialogBuilder.EditorHost() {

            @Override
            public Bitmap getBitmap() {
                return getPhotoView().getBitmap();
            }

            @Override
            public boolean hasExif() {
                return getPhotoView().getImageInfo().getMetadata().hasAnyMetadata();
            }

            @Override
            public ImageSource getDocument() {
                return getPhotoView().getImageInfo();
            }

            @Override
            public boolean isEditable() {
                return images.get(currentIndex).isExternal;
            }

            @Override
            public String getFileName() {
                return images.get(currentIndex).fileName;
            }

            @Override
            public void setSavePath(String fileName) {
                images.get(currentIndex).fileName = fileName;
            }

            @Override
            public boolean isDirty() {
                return true;
            }

            // Stores the saved file's info on the current entry, where the info dialog's second
            // tab reads it. It then clears the modified flag even when photo is null, so
            // showChangeMenu stops prompting for this image.
            @Override
            public void applyState(PhotoInfo photo) {
                if (photo != null) {
                    images.get(currentIndex).imageInfo = photo;
                }

                getPhotoView().setModified(false);
            }

            @Override
            public void save() {
            }
        });

        int paddingBand = LocaleManager.getDimensionPx(context, R.dimen.tab_bottom_row_padding_bottom);
        ColorStateList navIcon = LocaleManager.getIconTintColor(context);
        ColorStateList imgIcon = LocaleManager.getColorStateList(context, R.color.nav_icon_tint);

        // Fills the middle layout so the two buttons can be pinned to its left and right edges,
        // vertically centred.
        navLayer = new RelativeLayout(context);
        navLayer.setVisibility(View.GONE);

        getMiddleLayout().addView(navLayer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        prevButton = new Button(context);
        prevButton.setTextColor(imgIcon);
        prevButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_left, imgIcon),
                null,
                null
        );

        prevButton.setBackgroundColor(LocaleManager.getColor(context, R.color.common_mask_medium));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the photo is modified, showChangeMenu prompts and runs action 98 itself if
                // the user chooses to go on; otherwise the step happens at once.
                if (!showChangeMenu(98)) {
                    handleAction(98);
                }
            }
        });

        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        lp5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp5.addRule(RelativeLayout.CENTER_VERTICAL);
        navLayer.addView(prevButton, lp5);

        nextButton = new Button(context);
        nextButton.setTextColor(imgIcon);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_right, imgIcon),
                null,
                null
        );

        nextButton.setBackgroundColor(LocaleManager.getColor(context, R.color.common_mask_medium));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the previous button, with action 99 stepping forward.
                if (!showChangeMenu(99)) {
                    handleAction(99);
                }
            }
        });

        RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        lp6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp6.addRule(RelativeLayout.CENTER_VERTICAL);
        navLayer.addView(nextButton, lp6);

        // Bar under the photo with the menu and info buttons on the left, a weighted spacer, and
        // undo and redo on the right.
        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(0, 0, 0, paddingBand);

        getPhotoBottomLayout().addView(topBar, lp1);

        menuButton = new ImageButton(context);
        menuButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_menu, navIcon));
        menuButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMainMenu();
            }
        });

        topBar.addView(menuButton, lp2);

        infoButton = new ImageButton(context);
        infoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_info, navIcon));
        infoButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog();
            }
        });

        topBar.addView(infoButton, lp2);

        // The weight-1 spacer absorbs the free width, pushing undo and redo to the right edge.
        topBar.addView(new Space(context), lp3);

        undoButton = new Button(context);
        undoButton.setSingleLine(true);
        undoButton.setCompoundDrawablesWithIntrinsicBounds(
                LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, navIcon),
                null,
                null,
                null
        );

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo runs as a ProgressTask background runnable. The count labels change only
                // when applyTitle runs again, which happens at setup and on change types 1 and 4.
                new ProgressTask(getContext2()).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().undo();
                    }
                });
            }
        });

        topBar.addView(undoButton);

        redoButton = new Button(context);
        redoButton.setSingleLine(true);
        redoButton.setCompoundDrawablesWithIntrinsicBounds(
                LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, navIcon),
                null,
                null,
                null
        );

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redo mirrors undo: it runs in the background, and its label depends on a later
                // applyTitle call.
                new ProgressTask(getContext2()).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().redo();
                    }
                });
            }
        });

        topBar.addView(redoButton);

        // Sets the first undo/redo counts, so the photo view must already be available at this
        // point.
        applyTitle();

        stripLayout = new LinearLayout(context);
        stripLayout.setOrientation(LinearLayout.HORIZONTAL);
        stripLayout.setVisibility(View.GONE);

        // Both bottom containers are added hidden; the first onEditableChanged call decides which
        // one becomes visible.
        getBottomLayout().addView(stripLayout, lp1);

        gridLayout = new LinearLayout(context);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setVisibility(View.GONE);

        getBottomLayout().addView(gridLayout, lp1);

        stripScroll = new HorizontalScrollView(context);
        WidgetUtils.setThinScrollBar(stripScroll);

        stripScroll.setScrollbarFadingEnabled(false);
        stripLayout.addView(stripScroll, lp3);

        stripMargin = LocaleManager.dpToPx(context, 6);

        addButton = new ImageButton(context);
        addButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolsPopup();
            }
        });

        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // Same gap that onEditableChanged puts under infoPanel in strip mode, so the add button
        // ends level with the tool buttons.
        lp4.bottomMargin = stripMargin;

        stripLayout.addView(addButton, lp4);

        gridScroll = new ScrollView(context);
        gridScroll.setScrollbarFadingEnabled(false);
        gridLayout.addView(gridScroll, lp3);

        // Gives each tool one persistent button that navigates to its key. applyZoom sizes these
        // buttons and infoPanel lays them out, so this loop must run before both.
        for (final ToolbarItemOrder.ToolbarItem tool : tools) {
            Button button = new Button(context);
            button.setText(LocaleManager.getString2(context, tool.getLabelResId()));
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigate(tool.getKey());
                }
            });
            tool.setButton(button);
        }

        applyZoom();

        // Built from the adapter's current button order. onResume and refreshTools replace its
        // views when the order changes.
        infoPanel = new CellGridLayout(context, toolAdapter.getButtons(), 1, 2);
        infoPanel.setLayoutParams(lp3);

        // Registers for change types 1, 3 and 5 under this page's title and mode, and type 4 with
        // a null title and 65535 in their place. onChanged handles exactly these four types.
        getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 3, this);
        getPhotoView().addListener(null, 65535, 4, this);
        getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
    }

    /**
     * Sizes tool buttons from the screen width in dp: 76dp from 480dp upwards, else 60dp. The
     * strip's minimum height is 48dp on screens at least 720dp tall, else 40dp, plus stripMargin.
     * A 411 x 820 dp screen gives 60dp buttons and a 54dp strip. It runs at setup and again on
     * every editable change.
     */
    private void applyZoom() {
        Context context = getContext2();
        int W = ScreenUtils.getScreenWidthDp(context);
        int H = ScreenUtils.getScreenHeightDp(context);

        int w1 = (W >= 480) ? LocaleManager.dpToPx(context, 76) : LocaleManager.dpToPx(context, 60);
        int h1;

        h1 = (H >= 720) ? LocaleManager.dpToPx(context, 48) : LocaleManager.dpToPx(context, 40);

        for (ToolbarItemOrder.ToolbarItem tool : tools) {
            tool.getButton().setMinimumWidth(w1);
        }

        stripScroll.setMinimumHeight(h1 + stripMargin);
    }

    /**
     * Shows the photo view's undo and redo counts on their buttons, padded by one space each side,
     * and disables a button at zero. For example, 3 undo steps give the label " 3 ".
     */
    private void applyTitle() {
        int i;
        i = this.getPhotoView().getUndoCount();
        undoButton.setEnabled(i > 0);
        undoButton.setText(" " + i + " ");

        i = this.getPhotoView().getRedoCount();
        redoButton.setEnabled(i > 0);
        redoButton.setText(" " + i + " ");
    }

    /**
     * Moves infoPanel into the horizontal strip when editable, or into the vertical grid
     * otherwise. The panel is detached first because an Android view can have only one parent, and
     * addView throws for a child that already has one. layoutViews then receives the same flag.
     */
    @Override
    public void onEditableChanged(boolean enabled) {
        super.onEditableChanged(enabled);
        applyZoom();
        WidgetUtils.detachFromParent(infoPanel);

        if (enabled) {
            stripLayout.setVisibility(View.VISIBLE);
            gridLayout.setVisibility(View.GONE);
            infoPanel.setPadding(0, 0, 0, stripMargin);
            stripScroll.addView(infoPanel);
        } else {
            stripLayout.setVisibility(View.GONE);
            gridLayout.setVisibility(View.VISIBLE);
            infoPanel.setPadding(0, 0, 0, 0);
            gridScroll.addView(infoPanel);
        }

        infoPanel.layoutViews(enabled);
    }

    @Override
    public void onResume() {
        // Re-reads the stored tool order on every resume. When applyOrder reports true, the
        // panel's views are replaced with the adapter's buttons.
        final String s = AppSettings.getMenuOrder();

        if (toolAdapter.applyOrder(s)) {
            infoPanel.setViews(toolAdapter.getButtons());
        }

        pickerHelper.revokePermission(getContext2());
        // Pushes the recent-list maximum and the undo setting from AppSettings to the photo view,
        // so changes to them take effect on return to this page.
        getPhotoView().setMaxRecent(AppSettings.getRecentMax());
        getPhotoView().getUndoStepAt(AppSettings.getUndoEnabled());
    }

    /**
     * Types 1 and 4 reset button states and crop mode to the bitmap's size. They enable the right
     * button and the info button only for a live bitmap; a null or recycled one also clears the
     * title. They then refresh the undo/redo counts. Type 3 casts argObject to ImageSource, so it
     * must be one, and shows its name. Type 5 passes argInt to setZoom.
     */
    @Override
    public void onChanged(ChangeEvent event) {
        super.onChanged(event);

        switch (event.type) {
            case 1:
            case 4:
                setButtonStates(true, false);
                setCropMode(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight(), false);

                if (event.bitmap == null || event.bitmap.isRecycled()) {
                    setRightButtonEnabled2(false);
                    infoButton.setEnabled(false);
                    setTitle("", null);
                } else {
                    setRightButtonEnabled2(true);
                    infoButton.setEnabled(true);
                }

                applyTitle();
                break;
            case 3:
                setTitle("", ((ImageSource) event.argObject).getName());
                setCropMode(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight(), false);
                break;
            case 5:
                setZoom(event.argInt);
                break;
        }
    }

    /**
     * With unsaved changes this shows the prompt and returns true, and choosing to go on runs
     * action 100, which finishes the activity. Without changes it returns false, so the press is
     * not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return showChangeMenu(100);
    }

    /**
     * Opens the adapter's reorder dialog. On a change, the panel takes the new button order and
     * the order string goes to AppSettings, where onResume reads it back.
     */
    private void refreshTools() {
        toolAdapter.showDialog((BaseActivity) getContext2(), new ToolbarItemOrder.OrderCallback() {
            @Override
            public void onOrderChanged() {
                infoPanel.setViews(toolAdapter.getButtons());
                final String s = toolAdapter.toOrderString();
                AppSettings.setMenuOrder(s);
            }
        });
    }

    /**
     * Builds a drop-up grid of freshly created buttons, one per tool, separate from the persistent
     * panel buttons. Each click hides the popup and navigates to that tool's key. A final row
     * holds an options button that opens the reorder dialog.
     */
    private void showToolsPopup() {
        final Context context = getContext2();
        final DropDownPopup popup = new DropDownPopup(context);

        LinearLayout p = new LinearLayout(context);
        p.setOrientation(LinearLayout.VERTICAL);

        LinearLayout p1;
        int col = 0;
        // Buttons are 120dp wide on size class 2 and up, 100dp otherwise, and at least 48dp tall.
        int w1 = LocaleManager.dpToPx(context, ScreenUtils.getSizeClass(context) >= 2 ? 120 : 100);
        int h1 = LocaleManager.dpToPx(context, 48);
        // This local array shadows the tools field; the popup lists toolAdapter's items rather
        // than the constructor's array.
        ToolbarItemOrder.ToolbarItem[] tools = toolAdapter.getItems();
        int length = tools.length;
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Weight 1 with full width gives each of the three cells in a row an equal third.
        lp1.weight = 1;
        Button button;

        p1 = null;

        // Tool buttons, three per row
        for (int i = 0; i < length; i++) {
            final ToolbarItemOrder.ToolbarItem tool = tools[i];

            // A new row starts on the first item and after every third one; for example, 8 items
            // give rows of 3, 3 and 2.
            if (p1 == null || col == 3) {
                col = 0;
                p1 = new LinearLayout(context);
                p1.setOrientation(LinearLayout.HORIZONTAL);
                p.addView(p1);
            }

            button = new Button(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(w1);
            button.setMinimumHeight(h1);
            button.setText(LocaleManager.getString2(context, tool.getLabelResId()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.hidePopup();
                    navigate(tool.getKey());
                }
            });
            p1.addView(button, lp1);
            col++;
        }

        // Pads the last row with weighted spaces so its buttons keep a third of the width each.
        // With 8 items one space is added; with a multiple of three, none.
        for (; col < 3; col++) {
            p1.addView(new Space(context), lp1);
        }

        p1 = new LinearLayout(context);
        p1.setOrientation(LinearLayout.HORIZONTAL);
        p.addView(p1);

        ImageButton btn = new ImageButton(context);
        btn.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_option));
        btn.setMinimumWidth(w1);
        btn.setMinimumHeight(h1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.hidePopup();
                refreshTools();
            }
        });

        p1.addView(btn, lp1);
        popup.setContentView(p);
        // The popup opens upward, anchored at the add button.
        popup.showDropUpAt(addButton, 3, 12);
    }

    /**
     * Inflates the info layout and fills each value from photo; every value is empty when photo is
     * null. It appends one {label, value} pair per row to list, in display order, and the copy and
     * share buttons later turn that list into text. edited shows or hides the save-method row,
     * which is not added to list.
     */
    private View buildInfoView(final Context context, final ArrayList<TextView[]> list, final PhotoInfo photo, boolean edited) {
        LayoutInflater inf = (LayoutInflater) getContext2().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inf.inflate(R.layout.popup_info, null);

        LocaleManager.setViewStrings(context, view, new int[]{
                R.id.save_method_text,
                R.id.name_text,
                R.id.file_uri_text,
                R.id.file_path_text,
                R.id.file_type_text,
                R.id.file_size_text,
                R.id.file_time_text,
                R.id.image_size_text,
                R.id.exif_gps_text,
                R.id.exif_gps_show,
                R.id.density_text,
                R.id.icc_text,
        }, new int[]{
                329,
                320,
                321,
                322,
                323,
                324,
                325,
                326,
                380,
                328,
                79,
                80,
        });

        ((TextView) view.findViewById(R.id.exif_text)).setText("EXIF");
        ((TextView) view.findViewById(R.id.iptc_text)).setText("IPTC");
        ((TextView) view.findViewById(R.id.xmp_text)).setText("XMP");

        int visibility = edited ? View.VISIBLE : View.GONE;
        TextView tv1;
        TextView tv2;

        tv1 = ((TextView) view.findViewById(R.id.save_method_text));
        tv1.setVisibility(visibility);

        tv2 = ((TextView) view.findViewById(R.id.save_method));
        tv2.setVisibility(visibility);
        // The save-method value is blank when photo or its location is null.
        tv2.setText((photo == null || photo.location == null) ? "" : photo.location);

        tv1 = ((TextView) view.findViewById(R.id.name));
        tv1.setText(photo == null ? "" : photo.description);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.name_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.uri));
        tv1.setText(photo == null ? "" : photo.name);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.file_uri_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.path));
        tv1.setText(photo == null ? "" : photo.title);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.file_path_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.type));
        tv1.setText(photo == null ? "" : photo.mimeType);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.file_type_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.size));
        String s = "";

        // Picks the unit by 1024 thresholds, using at most one fraction digit in the app locale,
        // then appends the exact count. In an English locale 500 gives "500 B (500 bytes)", 1536
        // gives "1.5 KB (1,536 bytes)", and 3,145,728 gives "3 MB (3,145,728 bytes)".
        if (photo != null) {
            long val = photo.dateAdded;
            NumberFormat f = NumberFormat.getInstance(LocaleManager.getLocale(context));
            f.setMaximumFractionDigits(1);

            if (val < 1024) {
                s = f.format(val) + " B";
            } else if (val < 1024 * 1024) {
                s = f.format(val / 1024.0) + " KB";
            } else {
                s = f.format(val / 1024.0 / 1024.0) + " MB";
            }

            s += " (" + f.format(val) + " bytes)";
        }

        tv1.setText(s);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.file_size_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.time));
        // Shown only for a positive value, as a medium date and time in the app locale; zero or
        // below leaves it blank.
        tv1.setText((photo == null || photo.dateModified <= 0) ? "" :
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                        DateFormat.MEDIUM,
                        LocaleManager.getLocale(context)).format(photo.dateModified));
        list.add(new TextView[]{((TextView) view.findViewById(R.id.file_time_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.image_size));

        if (photo != null) {
            NumberFormat pf = NumberFormat.getInstance(LocaleManager.getLocale(context));
            pf.setMaximumFractionDigits(1);
            // The product is taken in double so large sizes cannot overflow int. 4000 x 3000 shows
            // "4000 x 3000 - 12 MP", and 4032 x 3024 shows 12.2 MP.
            tv1.setText(photo.width + " x " + photo.height + " - " + pf.format((double) photo.width * photo.height / 1000000.0) + " MP");
        } else {
            tv1.setText("");
        }

        list.add(new TextView[]{((TextView) view.findViewById(R.id.image_size_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.exif_gps));
        Button btn;
        final Coordinate coord = (photo != null ? photo.exif : null);

        // With a coordinate, the value shows it in DMS form and the show button opens a map at it.
        // Without one, the value is blank and the button is hidden, but the row pair is still
        // added to list.
        if (coord != null) {
            tv1.setText(coord.toDmsSymbolString());

            btn = ((Button) view.findViewById(R.id.exif_gps_show));
            btn.setEnabled(true);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapHelper.openMap((BaseActivity) context, coord);
                }
            });
        } else {
            tv1.setText("");
            ((Button) view.findViewById(R.id.exif_gps_show)).setVisibility(View.GONE);
        }

        list.add(new TextView[]{((TextView) view.findViewById(R.id.exif_gps_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.density));
        tv1.setText(photo == null ? "" : photo.cameraModel);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.density_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.icc));
        tv1.setText(photo == null ? "" : photo.cameraMaker);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.icc_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.exif));

        // Filled only for a flagged photo: a localized line, a blank line, then the lens text.
        if (photo != null && photo.flagged) {
            tv1.setText(LocaleManager.getString2(context, 327) + "\n\n" + photo.lens);
        } else {
            tv1.setText("");
        }

        list.add(new TextView[]{((TextView) view.findViewById(R.id.exif_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.iptc));
        tv1.setText(photo == null ? "" : photo.software);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.iptc_text)), tv1});

        tv1 = ((TextView) view.findViewById(R.id.xmp));
        tv1.setText(photo == null ? "" : photo.orientation);
        list.add(new TextView[]{((TextView) view.findViewById(R.id.xmp_text)), tv1});
        return view;
    }

    /**
     * Shows a two-tab dialog. Tab 0 describes the image now in the photo view; tab 1 shows the
     * info the save host stored on the current entry, which stays null and blank until a save.
     * Both views sit in one FrameLayout and are switched with INVISIBLE rather than GONE, so both
     * stay measured and the dialog keeps the larger size across tab changes.
     */
    private void showInfoDialog() {
        Context context = getContext2();
        LTabBar tab = new LTabBar(context);
        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);

        tab.setItems(new String[]{
                LocaleManager.getString2(context, 318),
                LocaleManager.getString2(context, 319)
        }, 0);

        main.addView(tab);

        int p1 = LocaleManager.dpToPx(context, 8);
        FrameLayout f1 = new FrameLayout(context);
        f1.setPadding(p1, p1, p1, p1);
        f1.setMinimumWidth(LocaleManager.dpToPx(context, 260));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        lp.weight = 1;

        main.addView(f1, lp);

        ArrayList<TextView[]> l1 = new ArrayList<>();
        ArrayList<TextView[]> l2 = new ArrayList<>();

        PhotoInfo photo = PhotoInfo.fromSource(getPhotoView().getImageInfo());
        final View f2 = buildInfoView(context, l1, photo, false);
        // Reads the current entry, so images must be non-empty when the info button is pressed.
        final PhotoInfo photo2 = images.get(currentIndex).imageInfo;
        final View f3 = buildInfoView(context, l2, photo2, true);

        f1.addView(f2);
        f1.addView(f3);

        tab.setOnSelectListener(new LTabBar.OnSelectListener() {
            @Override
            public boolean onSelect(int index, String data) {
                if (index == 0) {
                    f2.setVisibility(View.VISIBLE);
                    f3.setVisibility(View.INVISIBLE);
                } else {
                    f2.setVisibility(View.INVISIBLE);
                    f3.setVisibility(View.VISIBLE);
                }

                return true;
            }
        });

        // f3 starts hidden, and the initial tab is 1 only when saved info exists.
        f3.setVisibility(View.INVISIBLE);
        tab.setSelectedItem(photo2 != null ? 1 : 0);

        LinearLayout p2 = new LinearLayout(context);
        p2.setOrientation(LinearLayout.HORIZONTAL);
        p2.setPadding(p1, 0, p1, 0);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp2.gravity = Gravity.RIGHT;

        main.addView(p2, lp2);

        Button btn;

        btn = new Button(context);
        btn.setText(LocaleManager.getString2(context, 292));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds one block per row of the selected tab: label, newline, tab character,
                // value and a blank line, as in "label\n\tvalue\n\n". A toast confirms only when
                // copyToClipboard returns true.
                String s = "";

                for (TextView[] tv : tab.getSelectedItem() == 0 ? l1 : l2) {
                    s += tv[0].getText() + "\n" + "\t" + tv[1].getText() + "\n\n";
                }

                if (WidgetUtils.copyToClipboard(context, LocaleManager.getString2(context, 317), s)) {
                    new ToastHelper(context).showShort(293);
                }
            }
        });
        p2.addView(btn);

        btn = new Button(context);
        btn.setText(LocaleManager.getString2(context, 67));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = "";

                for (TextView[] tv : tab.getSelectedItem() == 0 ? l1 : l2) {
                    s += tv[0].getText() + "\n" + "\t" + tv[1].getText() + "\n\n";
                }

                // Sends the same text via ACTION_SEND as plain text.
                // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET lets the receiving activity be cleared when
                // the task is reset. With no app to receive it, the exception is caught and
                // replaceOp(21, null, null) runs instead.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    replaceOp(21, null, null);
                }
            }
        });
        p2.addView(btn);

        // A single button, index 0, which only dismisses the dialog.
        PopupBuilder popupBuilder = new PopupBuilder(getContext2());
        popupBuilder.setButtonText(0, LocaleManager.getString2(context, 47));
        popupBuilder.setCustomView(main);
        popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder builder, int button) {
                builder.dismiss2();
            }
        });
        popupBuilder.setPaddingMode(0);
        popupBuilder.show();
    }

    /**
     * Action codes: 0 picks an image through the system content picker and 1 uses the camera. 2
     * opens the in-app file browser and 3 creates a new image. 98 and 99 step to the previous and
     * next image, and 100 finishes the activity. Codes 0 and 2 both return under request code 100.
     * 200 and up open the recent image at that index less 200.
     */
    private void handleAction(int action) {
        if (action == 0) {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_GET_CONTENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            startActivityFor(null, it, 100, 18);
        } else if (action == 1) {
            // The camera's last argument is true only while at most one image is loaded.
            pickerHelper.launchCamera((BaseActivity) getContext2(), 101, images.size() > 1 ? false : true);
        } else if (action == 2) {
            final Intent it = new Intent(getContext2(), FileBrowserActivity.class);
            it.setAction(Intent.ACTION_GET_CONTENT);
            it.setType("image/*");
            startActivityFor(null, it, 100, 0);
        } else if (action == 3) {
            final Uri uri = Uri.parse("create://photo.editor.example");
            addImage(new ImageEntry(uri, false), true);
        } else if (action == 98) {
            // Steps only within bounds; currentIndex moves once the open succeeds.
            if (images.size() > 1 && currentIndex > 0) {
                openImageAt(currentIndex - 1, false, null);
            }
        } else if (action == 99) {
            if (images.size() > 1 && currentIndex + 1 < images.size()) {
                openImageAt(currentIndex + 1, false, null);
            }
        } else if (action == 100) {
            ((Activity) getContext2()).finish();
        } else if (action >= 200) {
            // The recent list is fetched again here, so action minus 200 must still be a valid
            // index into the current entries.
            addImage(new ImageEntry(RecentImages.getInstance().getEntries(getContext2()).get(action - 200).file, false), false);
        }
    }

    /**
     * Returns false without doing anything when the photo view is unmodified or has no live
     * bitmap, so the caller runs the action itself. Otherwise it shows a three-button prompt and
     * returns true. Button 0 runs the action anyway, button 1 opens the save dialog without
     * running the action afterwards, and button 2 only dismisses.
     */
    private boolean showChangeMenu(final int action) {
        boolean found = true;
        Context context = getContext2();
        final Bitmap bitmap = getPhotoView().getBitmap();

        if (!getPhotoView().isModified()
                || bitmap == null
                || bitmap.isRecycled()) {
            found = false;
        } else {
            PopupBuilder popupBuilder = new PopupBuilder(context);
            popupBuilder.setTitleAndMessage(null, LocaleManager.getString2(context, 307));
            popupBuilder.setButtonText(2, LocaleManager.getString2(context, 46));
            popupBuilder.setButtonText(1, LocaleManager.getString2(context, 329));
            popupBuilder.setButtonText(0, LocaleManager.getString2(context, 310));
            popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder builder, int button) {
                    builder.dismiss2();

                    if (button == 0) {
                        handleAction(action);
                    } else if (button == 1) {
                        editorController.showSaveDialog();
                    }
                }
            });

            popupBuilder.show();
        }

        return found;
    }

    /**
     * Only successful results count. Request 100, from the content picker or file browser, adds
     * the returned data URI as an external entry and expects a non-null data intent. Request 101
     * adds the camera's output URI as non-external, with savePath true. Other requests are
     * ignored.
     */
    @Override
    public void onActivityResult(int request, int result, final Intent data) {
        if (result == Activity.RESULT_OK) {
            if (request == 100) {
                addImage(new ImageEntry(data.getData(), true), false);
            } else if (request == 101) {
                addImage(new ImageEntry(pickerHelper.getOutputUri(), false), true);
            }
        }
    }

    /**
     * Builds a drop-up with three or four fixed entries, followed by one thumbnail row per recent
     * image. Every row goes through showChangeMenu before handleAction, so unsaved changes are
     * prompted for first.
     */
    private void showMainMenu() {
        final Context context = getContext2();
        DropDownPopup popup = new DropDownPopup(context);
        LinearLayout p = new LinearLayout(context);
        p.setOrientation(LinearLayout.VERTICAL);

        // Parallel arrays: action, label and icon of each menu entry
        int n = 0;
        // s holds action codes, g label ids and i icons. n counts filled slots and ends at 3 when
        // the camera entry is left out, else 4, matching the array size.
        int[] s = new int[4];
        int[] i = new int[4];
        int[] g = new int[4];
        s[n] = 0;
        g[n] = 169;
        i[n++] = R.drawable.main_photos;

        // When this flag is set, the camera entry is left out of the menu.
        final boolean fl = com.b.a.a.a.a_2.a && !ScreenUtils.hasCamera(context);

        if (!fl) {
            s[n] = 1;
            g[n] = 170;
            i[n++] = R.drawable.main_camera;
        }

        s[n] = 2;
        g[n] = 171;
        i[n++] = R.drawable.main_file_browser;
        s[n] = 3;
        g[n] = 172;
        i[n++] = R.drawable.main_new;

        final ColorStateList cl = LocaleManager.getIconTintColor(context);
        final int width = LocaleManager.dpToPx(context, 200);
        final int ICON_WIDTH = LocaleManager.dpToPx(context, 32);
        final int ICON_PADDING = LocaleManager.dpToPx(context, 8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                WidgetUtils.getDropdownItemHeight(context));
        TextView tv;
        Drawable d;

        for (int j = 0; j < n; j++) {
            tv = new TextView(context);
            tv.setSingleLine(true);
            // Copied into final locals so each click listener captures its own row's action.
            final int n2 = s[j];
            final int l1 = g[j];
            tv.setText(LocaleManager.getString2(context, l1));
            tv.setGravity(Gravity.CENTER_VERTICAL);

            d = LocaleManager.getTintedDrawable(context, i[j], cl);
            // Bounds are set by hand because setCompoundDrawables, unlike the WithIntrinsicBounds
            // variant, draws at the drawable's current bounds; here the icons are 32dp square.
            d.setBounds(0, 0, ICON_WIDTH, ICON_WIDTH);
            tv.setCompoundDrawables(d, null, null, null);

            tv.setCompoundDrawablePadding(ICON_PADDING);
            tv.setMinimumWidth(width);
            tv.setPadding(ICON_PADDING, 0, ICON_PADDING, 0);
            tv.setBackgroundResource(R.drawable.widget_item_bg);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.hidePopup();

                    if (!showChangeMenu(n2)) {
                        handleAction(n2);
                    }
                }
            });

            p.addView(tv, lp);
        }

        // The recent images follow, each shown by its thumbnail alone.
        final ArrayList<RecentImages.Entry> recents = RecentImages.getInstance().getEntries(getContext2());
        for (int j = 0; j < recents.size(); j++) {
            // Recent rows use action 200 + j, which handleAction maps back to entry j.
            final int n2 = 200 + j;
            ImageView iv = new ImageView(context);
            try {
                // Loads the thumbnail stored under the app's "recent" storage as id followed by
                // "-r". If the path cannot be built, the error is printed and the row stays
                // clickable without an image.
                thumbLoader.display(FileUtils.getAppStoragePath(context, "recent", recents.get(j).id + "-r"), iv);
            } catch (CodedException e) {
                e.printStackTrace();
            }
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            iv.setPadding(ICON_PADDING, ICON_PADDING / 2, ICON_PADDING, ICON_PADDING / 2);
            iv.setBackgroundResource(R.drawable.widget_item_bg);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.hidePopup();

                    if (!showChangeMenu(n2)) {
                        handleAction(n2);
                    }
                }
            });

            p.addView(iv, lp);
        }

        popup.setContentView(p);
        // The menu opens upward from the menu button.
        popup.showDropUpAt(menuButton, 1, 9);
    }

    /**
     * Hides the previous/next overlay unless at least two images are loaded; loadImage and
     * loadImages call it after rebuilding the list.
     */
    private void updateNavVisibility() {
        navLayer.setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Each button shows the 1-based number of the image it leads to over the total, and hides at
     * an edge. At index 2 of 5, previous shows "2/5" and next shows "4/5"; at index 0 previous is
     * hidden.
     */
    private void updateNavButtons() {
        final int n = images.size();
        final boolean b1 = (currentIndex - 1 >= 0);
        final boolean b2 = (currentIndex + 1 < n);
        prevButton.setText((currentIndex - 1 + 1) + "/" + n);
        prevButton.setEnabled(b1);
        prevButton.setVisibility(b1 ? View.VISIBLE : View.GONE);
        nextButton.setText((currentIndex + 1 + 1) + "/" + n);
        nextButton.setEnabled(b2);
        nextButton.setVisibility(b2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the entry's URI with the given editable flag. currentIndex moves and the nav buttons
     * refresh only in onPicked, after which the caller's callback, if any, receives both events.
     */
    private void openImageAt(final int index, final boolean editable, final PhotoOpener.OpenCallback c) {
        imageLoader.open(images.get(index).uri, editable, new PhotoOpener.OpenCallback() {
            @Override
            public void onPicked(Uri result) {
                currentIndex = index;
                updateNavButtons();

                if (c != null) {
                    c.onPicked(result);
                }
            }

            @Override
            public void onClose() {
                if (c != null) {
                    c.onClose();
                }
            }
        });
    }

    /**
     * Opens e.uri first and edits the list only when the open reports a pick. With two or more
     * images, e is inserted right after the current one and becomes current: with 3 images at
     * index 1, it goes in at 2 and the index becomes 2. With zero or one image, the list is reset
     * to just e at index 0.
     */
    private void addImage(final ImageEntry e, final boolean savePath) {
        imageLoader.open(e.uri, savePath, new PhotoOpener.OpenCallback() {
            @Override
            public void onPicked(Uri result) {
                if (images.size() > 1) {
                    // Math.min caps the slot at the list size, the largest index ArrayList.add
                    // accepts.
                    currentIndex = Math.min(currentIndex + 1, images.size());
                    images.add(currentIndex, e);
                } else {
                    if (images.size() == 1) {
                        images.remove(0);
                    }

                    currentIndex = 0;
                    images.add(currentIndex, e);
                }

                updateNavButtons();
            }

            @Override
            public void onClose() {
            }
        });
    }

    /**
     * Resets the list to this one URI. local becomes the entry's external flag, and save is passed
     * on as openImageAt's editable argument.
     */
    public void loadImage(final Uri uri, final boolean save, final boolean local, final PhotoOpener.OpenCallback c) {
        Logger.log(getClass(), "loadImage: uri=" + uri);

        currentIndex = 0;
        images.clear();
        final ImageEntry e = new ImageEntry(uri, local);
        images.add(e);
        updateNavVisibility();
        openImageAt(currentIndex, save, c);
    }

    /**
     * Replaces the list with one external entry per URI. A null or empty list leaves a single
     * entry with a null URI, so index 0 is always valid for openImageAt.
     */
    public void loadImages(final ArrayList<Uri> uri, final PhotoOpener.OpenCallback c) {
        Logger.log(getClass(), "loadImage: uri=" + uri);

        currentIndex = 0;
        images.clear();

        if (uri != null) {
            for (final Uri d : uri) {
                images.add(new ImageEntry(d, true));
            }
        }

        if (images.size() <= 0) {
            images.add(new ImageEntry(null, false));
        }

        updateNavVisibility();
        openImageAt(currentIndex, false, c);
    }

    /**
     * Per-image state. isExternal is true for picker, file browser and loadImages entries, false
     * for camera, new and recent ones, and set from loadImage's local flag. fileName and imageInfo
     * stay null until the save host sets them.
     */
    private static class ImageEntry {
        public Uri uri;
        public boolean isExternal;
        public String fileName;
        public PhotoInfo imageInfo;

        public ImageEntry(Uri uriSrc, boolean isExternal) {
            this.uri = uriSrc;
            this.fileName = null;
            this.isExternal = isExternal;
            this.imageInfo = null;
        }
    }
}
