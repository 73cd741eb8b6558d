/*
 * Lets the user browse folders of image files, open or pick one or several, and delete or share
 * them. Folder scans and re-sorts run through ProgressTask: scanDirectory fills the shared entries
 * list and sorts it with refreshTask, and each task's dismiss listener then pushes entries into
 * FileListAdapter and updates the path bar. Selection is kept both in FileEntry.selected and in
 * the adapter's selectedFiles list, and every rescan or selection-mode switch clears it. Sort
 * order, folder placement, layout and last folder are stored in AppDatabase under keys built by
 * setConfigKeys. They are read in onResume and written when they change or in onPause. The
 * launching intent's action decides whether a chosen file is returned as a result or opened in
 * MainActivity.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.activity.image.DoNotShowAgainDialog;
import app.activity.image.MediaStoreLoader;
import app.ads.AdBannerView;
import app.database.AppDatabase;
import app.provider.LShareProvider;
import app.provider.ShareDatabase;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lib.error.CodedException;
import lib.image.exif.ImageMetadata;
import lib.image.exif.XmpTagSet;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.util.text.MessageBuilder;
import lib.ui.widget.CheckableLinearLayout;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import app.locale.LocaleManager;

/**
 * The activity is the grid's own click and long-click listener: onItemClick navigates or toggles
 * selection, and onItemLongClick opens the delete and share menu.
 */
public class FileBrowserActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Tag passed to DoNotShowAgainDialog.showMenu when the user leaves with files still checked.
     */
    private static final String FILE_BROWSER = "FileBrowser";

    /**
     * Orders entries by a "column:direction" key and a folder-placement key. Directories and files
     * are split into two groups first, and only entries within the same group are compared by
     * column.
     */
    private static class FileComparator implements Comparator<FileEntry> {
        final boolean foldersFirst;
        final int sortColumn;
        final int sortDirection;

        /**
         * Maps the sort key to sortColumn (0 name, 1 time, 2 size, 3 keyword) and sortDirection (0
         * ascending, 1 descending). An unknown or null key falls back to name ascending.
         * foldersFirst is false only for "file", so null or "dir" put folders first.
         */
        public FileComparator(String str, String str2) {
            if ("name:asc".equals(str)) {
                this.sortColumn = 0;
                this.sortDirection = 0;
            } else if ("name:desc".equals(str)) {
                this.sortColumn = 0;
                this.sortDirection = 1;
            } else if ("time:asc".equals(str)) {
                this.sortColumn = 1;
                this.sortDirection = 0;
            } else if ("time:desc".equals(str)) {
                this.sortColumn = 1;
                this.sortDirection = 1;
            } else if ("size:asc".equals(str)) {
                this.sortColumn = 2;
                this.sortDirection = 0;
            } else if ("size:desc".equals(str)) {
                this.sortColumn = 2;
                this.sortDirection = 1;
            } else if ("keyword:asc".equals(str)) {
                this.sortColumn = 3;
                this.sortDirection = 0;
            } else if ("keyword:desc".equals(str)) {
                this.sortColumn = 3;
                this.sortDirection = 1;
            } else {
                this.sortColumn = 0;
                this.sortDirection = 0;
            }
            if ("file".equals(str2)) {
                this.foldersFirst = false;
            } else {
                this.foldersFirst = true;
            }
        }

        @Override
        public int compare(FileEntry fileEntry, FileEntry fileEntry2) {
            // Despite its name, this holds the signed comparison result for every column, not only
            // times; only its sign decides the return value.
            long lastModified;
            // A directory compared with a file returns before any column is examined. For example,
            // with "file" every folder sorts after every file, whatever the column and direction.
            if (fileEntry.file.isDirectory()) {
                if (!fileEntry2.file.isDirectory()) {
                    return this.foldersFirst ? -1 : 1;
                }
            } else if (fileEntry2.file.isDirectory()) {
                return !this.foldersFirst ? -1 : 1;
            }
            // Descending order negates the difference. For example, times 1000 and 3000 give
            // -2000, which is flipped to 2000, so the newer file comes first.
            if (this.sortColumn == 1) {
                lastModified = fileEntry.file.lastModified() - fileEntry2.file.lastModified();
                if (this.sortDirection == 1) {
                    lastModified = -lastModified;
                }
            } else if (this.sortColumn == 2) {
                lastModified = fileEntry.file.length() - fileEntry2.file.length();
                if (this.sortDirection == 1) {
                    lastModified = -lastModified;
                }
            } else if (this.sortColumn == 3) {
                // Entries without a keyword always go last
                if (fileEntry.keyword == null) {
                    // Two entries that both lack a keyword compare as 0 and then fall through to
                    // the name tie-break.
                    lastModified = fileEntry2.keyword != null ? 1 : 0;
                } else {
                    if (fileEntry2.keyword != null) {
                        // Keywords are the lower-cased first lines from readKeywords. Only this
                        // branch is negated for descending order, which is how entries without a
                        // keyword keep their place at the end in both directions.
                        lastModified = fileEntry.keyword.compareTo(fileEntry2.keyword);
                        if (this.sortDirection == 1) {
                            lastModified = -lastModified;
                        }
                    } else {
                        lastModified = -1;
                    }
                }
            } else {
                // Names compare by lowerName, which scanDirectory lower-cases with the app locale,
                // so "b.jpg" and "B.jpg" compare equal here.
                lastModified = fileEntry.lowerName.compareTo(fileEntry2.lowerName);
                if (this.sortDirection == 1) {
                    lastModified = -lastModified;
                }
            }
            // The long result is folded to -1, 0 or 1. The name tie-break below is always
            // ascending, even when the main column is descending: two equal-size files a.jpg and
            // b.jpg keep a before b under size:desc.
            if (lastModified > 0) {
                return 1;
            } else if (lastModified >= 0) {
                // Ties fall back to the name order
                return this.sortColumn == 0 ? 0 : fileEntry.lowerName.compareTo(fileEntry2.lowerName);
            }
            return -1;
        }
    }

    /**
     * One listing item. file, name and lowerName are fixed at scan time, while keyword,
     * keywordLoaded and selected change later. The activity's entries list and the adapter's copy
     * reference the same objects, so a selected flag set through one is seen through the other.
     */
    private static class FileEntry {
        /**
         * First line of the file's Keywords metadata, lower-cased. It is null when the field is
         * absent, empty or unreadable, and it is filled only when sorting by keyword.
         */
        public String keyword;
        /**
         * Set before reading, so each entry's metadata is read at most once, even when the read
         * yields null.
         */
        public boolean keywordLoaded;
        public final String lowerName;
        public final String name;
        public final File file;
        public boolean selected;

        public FileEntry(File file, String str, String str2) {
            this.file = file;
            this.name = str;
            this.lowerName = str2;
        }
    }

    /**
     * Shows entries as a one-column list or as a grid of cells, loads image thumbnails through
     * MediaStoreLoader, and tracks which files are checked.
     */
    private static class FileListAdapter extends RecyclingAdapter {
        private final LinearLayout.LayoutParams fullLayoutParams;
        /**
         * The adapter's own list. setItems copies references into it, so sorting the activity's
         * list does not change what is shown until setItems is called again.
         */
        private ArrayList<FileEntry> entries;
        /**
         * Grid cells are as tall as the column width passed to the constructor.
         */
        private final AbsListView.LayoutParams gridParams;
        private final int itemPadding;
        private final AbsListView.LayoutParams listParams;
        /**
         * 0 means list and any other value means grid, matching the activity's layoutMode.
         */
        private int layoutMode = 0;
        private final MediaStoreLoader thumbnailLoader;
        private final ColorStateList textColor;
        private final LinearLayout.LayoutParams textParams;
        private final int textPadding;
        /**
         * Checked files in the order they were checked. getSelectedFiles returns this list itself,
         * not a copy; onItemLongClick copies it before its menu holds on to it.
         */
        private ArrayList<File> selectedFiles = new ArrayList<>();
        private final LinearLayout.LayoutParams thumbnailParams;

        private static class ViewHolder {
            public CheckableLinearLayout row;
            public CheckedTextView label;
            public ImageView thumbnail;
        }

        /**
         * i is the column width in pixels. It sets both the thumbnail decode size and the grid
         * cell height.
         */
        public FileListAdapter(Context context, int i) {
            this.thumbnailLoader = new MediaStoreLoader(context, i, i);
            this.entries = new ArrayList<>();
            this.itemPadding = LocaleManager.dpToPx(context, 4);
            this.textPadding = LocaleManager.getDimensionPx(context, R.dimen.file_browser_row_padding);
            this.fullLayoutParams = new LinearLayout.LayoutParams(-1, -1);
            this.listParams = new AbsListView.LayoutParams(-1, -2);
            this.gridParams = new AbsListView.LayoutParams(-1, i);
            int dimensionPx = LocaleManager.getDimensionPx(context, R.dimen.file_browser_row_thumbnail_width);
            int dimensionPx2 = LocaleManager.getDimensionPx(context, R.dimen.file_browser_row_thumbnail_height);
            this.thumbnailParams = new LinearLayout.LayoutParams(dimensionPx, dimensionPx2);
            this.textParams = new LinearLayout.LayoutParams(-1, -1);
            this.textParams.weight = 1.0f;
            this.textColor = LocaleManager.getThemeColorStateList(context, R.attr.myListTextColor);
        }

        public void setLayoutMode(int i) {
            this.layoutMode = i;
        }

        public void setItems(ArrayList<FileEntry> arrayList) {
            this.entries.clear();
            this.entries.addAll(arrayList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int i) {
            return this.entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change whenever the list is re-sorted or
            // replaced.
            return i;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        /**
         * Only non-directories can be checked; callers use this test to route taps on folders to
         * navigation instead.
         */
        public boolean isFileAt(int i) {
            return !this.entries.get(i).file.isDirectory();
        }

        /**
         * Removing before adding keeps a file at most once in selectedFiles. Checking the same row
         * twice still leaves one entry, and unchecking just removes it.
         */
        public void setItemChecked(int i, boolean z) {
            FileEntry fileEntry = this.entries.get(i);
            fileEntry.selected = z;
            this.selectedFiles.remove(fileEntry.file);
            if (z) {
                this.selectedFiles.add(fileEntry.file);
            }
        }

        public boolean isItemChecked(int i) {
            return this.entries.get(i).selected;
        }

        /**
         * Checks every file and unchecks every folder, rebuilding selectedFiles in list order. An
         * empty or folder-only list leaves nothing selected.
         */
        public void selectAllFiles() {
            this.selectedFiles.clear();
            Iterator<FileEntry> it = this.entries.iterator();
            while (it.hasNext()) {
                FileEntry fileEntry = it.next();
                if (fileEntry.file.isDirectory()) {
                    fileEntry.selected = false;
                } else {
                    fileEntry.selected = true;
                    this.selectedFiles.add(fileEntry.file);
                }
            }
        }

        public ArrayList<File> getSelectedFiles() {
            return this.selectedFiles;
        }

        public int getSelectedCount() {
            return this.selectedFiles.size();
        }

        /**
         * Resets both the per-entry flags and the file list, so the two never disagree.
         */
        public void clearSelectedFiles() {
            Iterator<FileEntry> it = this.entries.iterator();
            while (it.hasNext()) {
                it.next().selected = false;
            }
            this.selectedFiles.clear();
        }

        /**
         * If a recycled view is passed in, its ViewHolder tag is reused. Otherwise a new view is
         * built: an outer checkable frame with padding and background, an inner row that mirrors
         * the frame's state, a thumbnail and a label. Every layout property is then set on each
         * call, because a recycled view may have been set up for the other layout mode.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View linearLayout;
            ViewHolder viewHolder;
            Context context = viewGroup.getContext();
            if (view == null) {
                CheckableLinearLayout itemLayout = new CheckableLinearLayout(context);
                linearLayout = itemLayout;
                itemLayout.setBackgroundResource(R.drawable.widget_item_bg);
                itemLayout.setPadding(this.itemPadding, this.itemPadding, this.itemPadding, this.itemPadding);
                // The frame's checkable id is the same id, 12345, that the label receives below.
                itemLayout.setCheckableId(12345);
                CheckableLinearLayout checkableLinearLayout = new CheckableLinearLayout(context);
                // The inner row and the label take their drawable state from their parent, so
                // checking the outer frame also draws them as checked.
                checkableLinearLayout.setDuplicateParentStateEnabled(true);
                itemLayout.addView(checkableLinearLayout, this.fullLayoutParams);
                ImageView imageView = new ImageView(context);
                checkableLinearLayout.addView(imageView);
                trackView(imageView);
                CheckedTextView checkedTextView = new CheckedTextView(context);
                checkedTextView.setId(12345);
                checkedTextView.setSingleLine(true);
                checkedTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                // The label is neither clickable nor focusable, so taps reach the grid's item
                // listeners.
                checkedTextView.setClickable(false);
                checkedTextView.setFocusable(false);
                checkedTextView.setTextColor(this.textColor);
                checkedTextView.setDuplicateParentStateEnabled(true);
                checkableLinearLayout.addView(checkedTextView);
                viewHolder = new ViewHolder();
                viewHolder.row = checkableLinearLayout;
                viewHolder.thumbnail = imageView;
                viewHolder.label = checkedTextView;
                linearLayout.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
                linearLayout = view;
            }
            CheckableLinearLayout checkableLinearLayout2 = (CheckableLinearLayout) linearLayout;
            FileEntry fileEntry = (FileEntry) getItem(i);
            // The checked state comes from the entry, not from the recycled view, so a reused row
            // never shows another file's selection.
            checkableLinearLayout2.setChecked(fileEntry.selected);
            boolean isDirectory = fileEntry.file.isDirectory();
            // In list mode folders get a tinted folder icon. In grid mode they get no picture, the
            // thumbnail is hidden and the cell shows just the name on a darker mask. Files load
            // their thumbnail by absolute path.
            if (isDirectory) {
                if (this.layoutMode == 0) {
                    this.thumbnailLoader.showDrawable(viewHolder.thumbnail, LocaleManager.getTintedIcon(context, R.drawable.ic_folder));
                } else {
                    this.thumbnailLoader.showDrawable(viewHolder.thumbnail, null);
                }
            } else {
                this.thumbnailLoader.display(fileEntry.file.getAbsolutePath(), viewHolder.thumbnail);
            }
            viewHolder.label.setText(fileEntry.name);
            // List mode uses a horizontal row, a fixed-size thumbnail, the full text size and left
            // padding on the label.
            if (this.layoutMode == 0) {
                checkableLinearLayout2.setLayoutParams(this.listParams);
                viewHolder.row.setOrientation(0);
                viewHolder.row.setGravity(16);
                viewHolder.row.setBackgroundColor(0);
                viewHolder.thumbnail.setVisibility(0);
                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.thumbnail.setLayoutParams(this.thumbnailParams);
                WidgetUtils.setTextSizePx(viewHolder.label, LocaleManager.getDimensionPx(context, R.dimen.file_browser_row_text));
                viewHolder.label.setPadding(this.textPadding, 0, 0, 0);
            } else {
                // Grid mode uses a vertical cell as tall as a column, with the thumbnail filling
                // the leftover height through the weighted params. Text is 80% of the row size: a
                // 20 px row text becomes 16 px.
                checkableLinearLayout2.setLayoutParams(this.gridParams);
                viewHolder.row.setOrientation(1);
                viewHolder.row.setGravity(17);
                viewHolder.row.setBackgroundColor(LocaleManager.getColor(context, isDirectory ? R.color.common_mask_medium : R.color.common_mask_low));
                viewHolder.thumbnail.setVisibility(isDirectory ? 8 : 0);
                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.thumbnail.setLayoutParams(this.textParams);
                WidgetUtils.setTextSizePx(viewHolder.label, (int) (LocaleManager.getDimensionPx(context, R.dimen.file_browser_row_text) * 0.8));
                viewHolder.label.setPadding(0, 0, 0, 0);
            }
            return linearLayout;
        }

        /**
         * Release hook: cancels the loader's pending work and clears its image cache.
         */
        @Override
        protected void onRelease() {
            this.thumbnailLoader.cancelAll();
            this.thumbnailLoader.clearCache();
        }
    }

    private ImageButton refreshButton;
    private ImageButton viewToggleButton;
    private ImageButton optionsButton;
    private ImageButton multiSelectButton;
    private Button shareButton;
    private LinearLayout selectionBar;
    /**
     * Checks every file in the current folder.
     */
    private Button firstActionButton;
    /**
     * Clears the selection.
     */
    private Button secondActionButton;
    private ImageButton upButton;
    private TextView pathText;
    private GridView fileGrid;
    /**
     * Grid column width in pixels, also used as the thumbnail decode size and grid cell height.
     * Adapters recreated in openDirectory reuse it.
     */
    private int columnWidth;
    private FileListAdapter adapter;
    private AdBannerView adBanner;
    /**
     * Config keys built by setConfigKeys for the last folder, sort order, folder placement and
     * layout.
     */
    private String lastDirKey;
    private String sortKey;
    private String sortModeKey;
    private String layoutKey;
    /**
     * Extensions accepted by scanDirectory, lower-case and with a leading dot; only the keys are
     * consulted.
     */
    private final HashMap<String, Boolean> supportedExtensions = new HashMap<>();
    /**
     * True when the activity was started with no action or with the multiple-pick action; it
     * controls whether the multi-select toggle is shown.
     */
    private boolean pickMode = false;
    /**
     * In selection mode, taps toggle file checks, and the select bar and share button are shown.
     */
    private boolean selectionMode = false;
    private int layoutMode = 0;
    /**
     * Folder being shown. It is null until the first scan, which then falls back to the saved
     * folder or the external path.
     */
    private File currentDir = null;
    /**
     * Path of the last scanned folder. onPause writes it to config and then clears it.
     */
    private String pendingSavedDir = null;
    /**
     * A key such as "name:asc"; sortType below is "dir" or "file". Both are loaded in onResume.
     */
    private String sortOrder = "";
    private String sortType = "";
    /**
     * Scan result shared by the scan, the sort and the adapter. scanDirectory refills it, and
     * refreshTask sorts it in place before the adapter copies it.
     */
    private ArrayList<FileEntry> entries = new ArrayList<>();
    /**
     * A single metadata reader reused for every keyword read.
     */
    private final ImageMetadata metadataReader = new ImageMetadata();
    /**
     * Sorts entries using the current settings, first reading any missing keywords when the sort
     * is by keyword. It runs at the end of each scan and again when the sort options change.
     * Switching to keyword order later therefore reads metadata only for entries that have not
     * been read yet.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (FileBrowserActivity.this.sortOrder.startsWith("keyword:")) {
                // Keywords are lower-cased with the same locale as names.
                Locale locale = LocaleManager.getLocale(FileBrowserActivity.this);
                Iterator<FileEntry> it = FileBrowserActivity.this.entries.iterator();
                while (it.hasNext()) {
                    FileEntry fileEntry = it.next();
                    if (!fileEntry.keywordLoaded) {
                        fileEntry.keywordLoaded = true;
                        fileEntry.keyword = FileBrowserActivity.this.readKeywords(fileEntry.file, locale);
                    }
                }
            }
            Collections.sort(FileBrowserActivity.this.entries, new FileComparator(FileBrowserActivity.this.sortOrder, FileBrowserActivity.this.sortType));
        }
    };

    /**
     * Namespaces the stored settings by the "Config" intent extra. For example, "X" yields
     * "FileBrowser.X.LastDir", while no extra yields "FileBrowser.LastDir", so different callers
     * keep separate folders, sorting and layout.
     */
    private void setConfigKeys(String config) {
        String prefix = "FileBrowser.";
        if (config != null) {
            prefix = "FileBrowser." + config + ".";
        }
        this.lastDirKey = prefix + "LastDir";
        this.sortKey = prefix + "Sort";
        this.sortModeKey = prefix + "SortMode";
        this.layoutKey = prefix + "Layout";
    }

    /**
     * Builds the whole UI in code: a toolbar row, the selection bar, a path row with up and home
     * buttons, the file grid and an ad banner. No folder is read here; onResume loads the settings
     * and starts the first scan.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.supportedExtensions.put(".jpg", true);
        this.supportedExtensions.put(".jpeg", true);
        this.supportedExtensions.put(".png", true);
        this.supportedExtensions.put(".gif", true);
        this.supportedExtensions.put(".bmp", true);
        this.supportedExtensions.put(".webp", true);
        Intent intent = getIntent();
        String action = intent.getAction();
        // The mode comes from the action. No action means pick mode; the multiple-pick action also
        // starts in selection mode; any other action turns pick mode off.
        if (action != null) {
            if ("com.iuarshi.android.photo.editor.action.GET_CONTENT_MULTIPLE".equalsIgnoreCase(action)) {
                this.pickMode = true;
                this.selectionMode = true;
            } else {
                this.pickMode = false;
            }
        } else {
            this.pickMode = true;
        }
        setConfigKeys(intent.getStringExtra("Config"));
        LinearLayout linearLayout = (LinearLayout) ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.base_layout, null);
        setContentView(linearLayout);
        setTitleText(LocaleManager.getString2(this, 171));
        int dpToPx = LocaleManager.dpToPx(this, 2);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -1);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(1);
        linearLayout.addView(linearLayout2);
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(0);
        linearLayout3.setGravity(21);
        linearLayout2.addView(linearLayout3);
        this.selectionBar = new LinearLayout(this);
        this.selectionBar.setOrientation(0);
        this.selectionBar.setGravity(21);
        linearLayout2.addView(this.selectionBar);
        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setOrientation(0);
        linearLayout4.setGravity(16);
        linearLayout4.setPadding(0, dpToPx, 0, 0);
        linearLayout2.addView(linearLayout4);
        // Toolbar buttons are 48 dp wide on size classes up to 2, and 64 dp above that.
        int dpToPx2 = LocaleManager.dpToPx(this, ScreenUtils.getSizeClass(this) <= 2 ? 48 : 64);
        ColorStateList iconTintColor = LocaleManager.getIconTintColor(this);
        this.refreshButton = new ImageButton(this);
        this.refreshButton.setMinimumWidth(dpToPx2);
        this.refreshButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_refresh, iconTintColor));
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null folder rescans the current one, and true swaps in a fresh adapter.
                FileBrowserActivity.this.openDirectory(null, true);
            }
        });
        linearLayout3.addView(this.refreshButton, layoutParams);
        this.viewToggleButton = new ImageButton(this);
        this.viewToggleButton.setMinimumWidth(dpToPx2);
        // layoutMode is still 0 here; onResume's setLayoutMode changes this icon if the saved
        // layout is grid.
        this.viewToggleButton.setImageDrawable(LocaleManager.getTintedDrawable(this, this.layoutMode == 0 ? R.drawable.ic_icon_view : R.drawable.ic_list_view, iconTintColor));
        this.viewToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileBrowserActivity.this.setLayoutMode(FileBrowserActivity.this.layoutMode == 0 ? 1 : 0);
            }
        });
        linearLayout3.addView(this.viewToggleButton, layoutParams);
        this.optionsButton = new ImageButton(this);
        this.optionsButton.setMinimumWidth(dpToPx2);
        this.optionsButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_option, iconTintColor));
        this.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileBrowserActivity.this.showSortOptions();
            }
        });
        linearLayout3.addView(this.optionsButton, layoutParams);
        this.multiSelectButton = new ImageButton(this);
        this.multiSelectButton.setMinimumWidth(dpToPx2);
        this.multiSelectButton.setImageDrawable(LocaleManager.getDrawable(this, R.drawable.ic_multiselection));
        this.multiSelectButton.setSelected(false);
        this.multiSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileBrowserActivity.this.setSelectionMode(!FileBrowserActivity.this.selectionMode);
            }
        });
        linearLayout3.addView(this.multiSelectButton, layoutParams);
        // The multi-select toggle is shown only in pick mode.
        this.multiSelectButton.setVisibility(this.pickMode ? 0 : 8);
        this.shareButton = new Button(this);
        this.shareButton.setSingleLine(true);
        this.shareButton.setEllipsize(TextUtils.TruncateAt.END);
        this.shareButton.setText(LocaleManager.getString2(this, 71));
        this.shareButton.setSelected(false);
        // Returns the checked files as file URIs through returnUris.
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Uri> arrayList = new ArrayList<>();
                Iterator<File> it = FileBrowserActivity.this.adapter.getSelectedFiles().iterator();
                while (it.hasNext()) {
                    arrayList.add(Uri.fromFile(it.next()));
                }
                FileBrowserActivity.this.returnUris(arrayList);
            }
        });
        linearLayout3.addView(this.shareButton, layoutParams);
        // Hidden and disabled until selection mode is on and at least one file is checked.
        this.shareButton.setVisibility(8);
        this.shareButton.setEnabled(false);
        this.firstActionButton = new Button(this);
        this.firstActionButton.setText(LocaleManager.getString2(this, 186));
        this.firstActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileBrowserActivity.this.selectAll();
            }
        });
        this.selectionBar.addView(this.firstActionButton, layoutParams);
        this.secondActionButton = new Button(this);
        this.secondActionButton.setText(LocaleManager.getString2(this, 187));
        this.secondActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileBrowserActivity.this.clearSelection();
            }
        });
        this.selectionBar.addView(this.secondActionButton, layoutParams);
        this.upButton = new ImageButton(this);
        this.upButton.setMinimumWidth(dpToPx2);
        this.upButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_folder_up));
        this.upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With files checked in selection mode, leaving the folder is refused with a toast
                // so the selection is kept; otherwise the parent folder opens. At "/"
                // openDirectory disables this button. A null parent would only rescan, since
                // scanDirectory keeps the current folder for null.
                if (!FileBrowserActivity.this.selectionMode || FileBrowserActivity.this.adapter.getSelectedCount() <= 0) {
                    FileBrowserActivity.this.openDirectory(FileBrowserActivity.this.currentDir.getParentFile(), true);
                } else {
                    new ToastHelper(FileBrowserActivity.this).showShort(188);
                }
            }
        });
        linearLayout4.addView(this.upButton);
        this.pathText = new TextView(this);
        this.pathText.setSingleLine(true);
        this.pathText.setEllipsize(TextUtils.TruncateAt.START);
        WidgetUtils.setTextSizePx(this.pathText, LocaleManager.getDimensionPx(this, R.dimen.file_browser_row_text));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.weight = 1.0f;
        layoutParams2.leftMargin = dpToPx;
        layoutParams2.rightMargin = dpToPx;
        linearLayout4.addView(this.pathText, layoutParams2);
        ImageView imageButton = new ImageButton(this);
        imageButton.setMinimumWidth(dpToPx2);
        imageButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_folder_home));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens FilePicker's list popup anchored to this button, then opens whatever path
                // string it reports.
                FilePicker.showListPopup(FileBrowserActivity.this, imageButton, new FilePicker.OnFileSelectedListener() {
                    @Override
                    public void onItemSelected(String str) {
                        FileBrowserActivity.this.openDirectory(new File(str), true);
                    }
                });
            }
        });
        linearLayout4.addView(imageButton);
        // Column width is the screen width divided by 3.2, capped at 160 dp. A 360 dp screen gives
        // 112.5, cast to 112 dp; a 600 dp screen gives 187.5, which is capped to 160.
        int min = (int) Math.min(ScreenUtils.getWidthDp(this) / 3.2f, 160.0f);
        this.columnWidth = LocaleManager.dpToPx(this, min);
        this.fileGrid = new GridView(this);
        this.fileGrid.setColumnWidth(this.columnWidth);
        // Starts as a one-column list; setLayoutMode changes the column count.
        this.fileGrid.setNumColumns(1);
        this.fileGrid.setStretchMode(2);
        this.fileGrid.setHorizontalSpacing(0);
        this.fileGrid.setVerticalSpacing(0);
        // An empty StateListDrawable replaces the grid's own selector, leaving pressed and checked
        // visuals to the item background.
        this.fileGrid.setSelector(new StateListDrawable());
        this.fileGrid.setCacheColorHint(0);
        WidgetUtils.setFastScrollEnabledCompat(this.fileGrid, true);
        this.fileGrid.setOnItemClickListener(this);
        this.fileGrid.setOnItemLongClickListener(this);
        this.adapter = new FileListAdapter(this, this.columnWidth);
        this.fileGrid.setAdapter(this.adapter);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -1);
        layoutParams3.weight = 1.0f;
        linearLayout.addView(this.fileGrid, layoutParams3);
        this.adBanner = new AdBannerView(this, 1);
        linearLayout.addView(this.adBanner, new LinearLayout.LayoutParams(-1, -2));
        // Applies the intent's selection mode to the toolbar, the select bar and the adapter.
        setSelectionMode(this.selectionMode);
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it updates the toggle icon, the adapter
     * and the column count, and stores "list" for 0 or "grid" for any other value.
     */
    private void setLayoutMode(int i) {
        if (this.layoutMode != i) {
            this.layoutMode = i;
            this.viewToggleButton.setImageDrawable(LocaleManager.getTintedIcon(this, this.layoutMode == 0 ? R.drawable.ic_icon_view : R.drawable.ic_list_view));
            this.adapter.setLayoutMode(this.layoutMode);
            if (this.layoutMode == 0) {
                this.fileGrid.setNumColumns(1);
            } else {
                this.fileGrid.setNumColumns(-1);
            }
            AppDatabase.getInstance().setConfig(this.layoutKey, this.layoutMode == 0 ? "list" : "grid");
        }
    }

    /**
     * When files are checked in selection mode, shows a confirmation whose action finishes the
     * activity and returns true. Otherwise returns false, so the normal back handling runs.
     */
    private boolean confirmLeaveSelection() {
        if (!this.selectionMode || this.adapter.getSelectedCount() <= 0) {
            return false;
        }
        DoNotShowAgainDialog.showMenu(this, LocaleManager.getString2(this, 171), new Runnable() {
            @Override
            public void run() {
                FileBrowserActivity.this.finish();
            }
        }, FILE_BROWSER);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!confirmLeaveSelection()) {
            super.onBackPressed();
        }
    }

    /**
     * Reloads the settings each time the activity comes to the front, defaulting to name
     * ascending, folders first and list layout. It then rescans the current folder and keeps the
     * existing adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.sortOrder = AppDatabase.getInstance().getConfig(this.sortKey, "name:asc");
        this.sortType = AppDatabase.getInstance().getConfig(this.sortModeKey, "dir");
        setLayoutMode(AppDatabase.getInstance().getConfig(this.layoutKey, "list").equals("grid") ? 1 : 0);
        // currentDir is null on the first resume, so that scan starts from the saved last folder.
        openDirectory(null, false);
        applyFullscreen(AppSettings.isStatusBarShown());
        this.adBanner.updateAdState();
    }

    @Override
    protected void onPause() {
        // Writes only when a scan has happened since the last pause.
        if (this.pendingSavedDir != null) {
            AppDatabase.getInstance().setConfig(this.lastDirKey, this.pendingSavedDir);
            this.pendingSavedDir = null;
        }
        this.adBanner.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The adapter is nulled after recycling, so a repeated call does not recycle it again.
        if (this.adapter != null) {
            this.adapter.recycle();
            this.adapter = null;
        }
        this.adBanner.release();
        super.onDestroy();
    }

    @Override
    public List<ItemInfo> getMenuItems() {
        return NavMenu.buildMenuItems(this);
    }

    @Override
    public boolean handleCustomMenuItem(int i) {
        return NavMenu.handleMenuItem(this, i);
    }

    public static boolean isShowHiddenFiles() {
        // Hidden files are shown unless the option has been turned off.
        return AppDatabase.getInstance().getConfigBoolean("Options.ShowHiddenFiles", true);
    }

    public static void setShowHiddenFiles(boolean z) {
        AppDatabase.getInstance().setConfigBoolean("Options.ShowHiddenFiles", z);
    }

    /**
     * Returns the first line of the file's Keywords field, trimmed and lower-cased; for example "
     * Beach \nSummer" gives "beach". Returns null for folders, files without the field, an empty
     * first line, or any failure while opening or parsing. The stream is closed in every case.
     */
    private String readKeywords(File file, Locale locale) {
        String str = null;
        if (file.isFile()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                this.metadataReader.parse2(fileInputStream);
                for (XmpTagSet.MetadataEntry tag : this.metadataReader.getFields().getEntries()) {
                    if (tag.getName().equals("Keywords")) {
                        String trim = tag.getValue().split("\n")[0].trim();
                        if (trim.length() > 0) {
                            str = trim.toLowerCase(locale);
                        } else {
                            str = null;
                        }
                        // Only the first Keywords field found is used.
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return str;
    }

    /**
     * Builds a popup with two radio groups, one for the eight sort keys and one for the two folder
     * placements, preselecting the current values. Confirming stores both, then re-sorts the
     * already scanned entries in a ProgressTask without rescanning the folder.
     */
    private void showSortOptions() {
        ScrollView scrollView = new ScrollView(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setMinimumWidth(LocaleManager.dpToPx(this, 280));
        scrollView.addView(linearLayout);
        final RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(1);
        radioGroup.setBackgroundColor(LocaleManager.getColor(this, R.color.common_mask_low));
        linearLayout.addView(radioGroup);
        String[] strArr = {LocaleManager.getString2(this, 194), LocaleManager.getString2(this, 195), LocaleManager.getString2(this, 196),
                LocaleManager.getString2(this, 197), LocaleManager.getString2(this, 200), LocaleManager.getString2(this, 201),
                LocaleManager.getString2(this, 202), LocaleManager.getString2(this, 203)};
        final String[] strArr2 = {"name:asc", "name:desc", "time:asc", "time:desc", "size:asc", "size:desc", "keyword:asc", "keyword:desc"};
        int i = 0;
        // Radio ids are index + 100. If the stored key matches none of them, index 0 ("name:asc")
        // is preselected.
        for (int i2 = 0; i2 < strArr2.length; i2++) {
            if (strArr2[i2].equals(this.sortOrder)) {
                i = i2;
            }
            RadioButton newRadioButton = WidgetUtils.newRadioButton(this);
            newRadioButton.setId(i2 + 100);
            newRadioButton.setText(strArr[i2]);
            radioGroup.addView(newRadioButton);
        }
        radioGroup.check(i + 100);
        final RadioGroup radioGroup2 = new RadioGroup(this);
        radioGroup2.setOrientation(1);
        radioGroup2.setBackgroundColor(LocaleManager.getColor(this, R.color.common_mask_low));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = LocaleManager.dpToPx(this, 4);
        linearLayout.addView(radioGroup2, layoutParams);
        String[] strArr3 = {LocaleManager.getString2(this, 205), LocaleManager.getString2(this, 206)};
        // Ids also start at 100 in this group; each RadioGroup reports only its own checked
        // button.
        final String[] strArr4 = {"dir", "file"};
        int i3 = 0;
        for (int i4 = 0; i4 < strArr4.length; i4++) {
            if (strArr4[i4].equals(this.sortType)) {
                i3 = i4;
            }
            RadioButton newRadioButton2 = WidgetUtils.newRadioButton(this);
            newRadioButton2.setId(i4 + 100);
            newRadioButton2.setText(strArr3[i4]);
            radioGroup2.addView(newRadioButton2);
        }
        radioGroup2.check(i3 + 100);
        PopupBuilder popupBuilder = new PopupBuilder(this);
        popupBuilder.setTitleAndMessage(LocaleManager.getString2(this, 193), null);
        popupBuilder.setButtonText(2, LocaleManager.getString2(this, 46));
        popupBuilder.setButtonText(0, LocaleManager.getString2(this, 43));
        final FileBrowserActivity fileBrowserActivity = this;
        popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popupBuilder, int i) {
                popupBuilder.dismiss2();
                // Button 0 applies the choices; any other button only dismisses the popup. The
                // checked id minus 100 gives the index back, so id 103 maps to "time:desc".
                if (i == 0) {
                    FileBrowserActivity.this.sortOrder = strArr2[radioGroup.getCheckedRadioButtonId() - 100];
                    FileBrowserActivity.this.sortType = strArr4[radioGroup2.getCheckedRadioButtonId() - 100];
                    AppDatabase.getInstance().setConfig(FileBrowserActivity.this.sortKey, FileBrowserActivity.this.sortOrder);
                    AppDatabase.getInstance().setConfig(FileBrowserActivity.this.sortModeKey, FileBrowserActivity.this.sortType);
                    // The adapter is set to null only in onDestroy.
                    if (FileBrowserActivity.this.adapter != null) {
                        if (FileBrowserActivity.this.sortOrder.startsWith("keyword:")) {
                            new ToastHelper(fileBrowserActivity).showLong(204);
                        }
                        ProgressTask progressTask = new ProgressTask(fileBrowserActivity);
                        progressTask.setDismissListener(new ProgressTask.OnTaskDismissListener() {
                            @Override
                            public void onDismissed(ProgressTask progressTask) {
                                // Sorted entries reach the adapter only here, replacing its copy.
                                FileBrowserActivity.this.adapter.setItems(FileBrowserActivity.this.entries);
                            }
                        });
                        progressTask.runInBackground(FileBrowserActivity.this.refreshTask);
                    }
                }
            }
        });
        popupBuilder.setCustomView(scrollView);
        popupBuilder.show();
    }

    /**
     * A null file rescans the current folder, and z set to true swaps in a new adapter, so the old
     * adapter's thumbnail loads and cache are released. After the scan, the selection is cleared,
     * the entries are shown, the up button is disabled at "/", and the path is displayed.
     */
    private void openDirectory(final File file, final boolean z) {
        ProgressTask progressTask = new ProgressTask(this);
        progressTask.setDismissListener(new ProgressTask.OnTaskDismissListener() {
            @Override
            public void onDismissed(ProgressTask progressTask) {
                FileBrowserActivity.this.shareButton.setEnabled(false);
                // Runs before any adapter swap, so the selection of the adapter in use is emptied;
                // the new FileEntry objects from the scan start unselected.
                FileBrowserActivity.this.adapter.clearSelectedFiles();
                if (z) {
                    FileListAdapter oldAdapter = FileBrowserActivity.this.adapter;
                    // The new adapter gets the current layout mode before it is attached, because
                    // a fresh adapter starts in list mode.
                    FileBrowserActivity.this.adapter = new FileListAdapter(FileBrowserActivity.this, FileBrowserActivity.this.columnWidth);
                    FileBrowserActivity.this.adapter.setLayoutMode(FileBrowserActivity.this.layoutMode);
                    FileBrowserActivity.this.fileGrid.setAdapter(FileBrowserActivity.this.adapter);
                    if (oldAdapter != null) {
                        oldAdapter.recycle();
                    }
                }
                FileBrowserActivity.this.adapter.setItems(FileBrowserActivity.this.entries);
                if (FileBrowserActivity.this.currentDir.getAbsolutePath().equals("/")) {
                    FileBrowserActivity.this.upButton.setEnabled(false);
                } else {
                    FileBrowserActivity.this.upButton.setEnabled(true);
                }
                FileBrowserActivity.this.pathText.setText(FileBrowserActivity.this.currentDir.getPath());
            }
        });
        progressTask.runInBackground(new Runnable() {
            @Override
            public void run() {
                FileBrowserActivity.this.scanDirectory(file);
            }
        });
    }

    /**
     * Resolves the folder, lists it into entries and sorts them. A null argument keeps currentDir;
     * if that is also null, the saved last folder or the external storage path is used. The method
     * is synchronized on the activity, so two scans never run at the same time.
     */
    private synchronized void scanDirectory(File file) {
        File file2;
        if (file == null) {
            file2 = this.currentDir;
        } else {
            file2 = file;
        }
        this.currentDir = file2;
        if (this.currentDir == null) {
            this.currentDir = new File(AppDatabase.getInstance().getConfig(this.lastDirKey, FileUtils.getExternalPath(null)));
        }
        this.pendingSavedDir = this.currentDir.getAbsolutePath();
        boolean showHiddenFiles = isShowHiddenFiles();
        Locale locale = LocaleManager.getLocale(this);
        this.entries.clear();
        // listFiles returns null for a path that is not a readable directory, which leaves entries
        // empty.
        File[] listFiles = this.currentDir.listFiles();
        if (listFiles != null) {
            for (File file3 : listFiles) {
                String name = file3.getName();
                // "." and ".." are always skipped, and other dot-names are kept only when hidden
                // files are shown. Folders are always kept; files only with an accepted extension.
                // The extension is lower-cased with Locale.US, so ".PNG" matches ".png" whatever
                // the app locale.
                if (!name.equals(".") && !name.equals("..") && (showHiddenFiles || !name.startsWith("."))) {
                    if (file3.isDirectory()) {
                        this.entries.add(new FileEntry(file3, name, name.toLowerCase(locale)));
                    } else {
                        String extension = FileUtils.getExtension(file3.getPath()).toLowerCase(Locale.US);
                        if (this.supportedExtensions.containsKey(extension)) {
                            this.entries.add(new FileEntry(file3, name, name.toLowerCase(locale)));
                        }
                    }
                }
            }
        }
        // The sort runs on the same thread as the scan, before the dismiss listener shows the
        // result.
        this.refreshTask.run();
    }

    /**
     * Every switch, on or off, clears the selection and disables share. The toggle shows the mode,
     * and the bar and share button appear only in selection mode. invalidateViews redraws the rows
     * so cleared checks disappear.
     */
    private void setSelectionMode(boolean z) {
        this.selectionMode = z;
        this.multiSelectButton.setSelected(this.selectionMode);
        this.shareButton.setVisibility(this.selectionMode ? 0 : 8);
        this.shareButton.setEnabled(false);
        this.selectionBar.setVisibility(this.selectionMode ? 0 : 8);
        this.adapter.clearSelectedFiles();
        this.fileGrid.invalidateViews();
    }

    /**
     * Share is enabled only if the folder holds at least one file.
     */
    private void selectAll() {
        this.adapter.selectAllFiles();
        this.fileGrid.invalidateViews();
        this.shareButton.setEnabled(this.adapter.getSelectedCount() > 0);
    }

    private void clearSelection() {
        this.adapter.clearSelectedFiles();
        this.fileGrid.invalidateViews();
        this.shareButton.setEnabled(false);
    }

    /**
     * In selection mode, tapping a file toggles its check and updates share. Tapping a folder
     * opens it only when nothing is checked; otherwise the folder is unchecked and the tap is
     * refused with a toast. Outside selection mode, a folder opens and a file goes to returnUri.
     * Unreadable folders show an alert instead of opening.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        CheckableLinearLayout checkableLinearLayout = (CheckableLinearLayout) view;
        if (this.selectionMode) {
            if (!this.adapter.isFileAt(i)) {
                if (this.adapter.getSelectedCount() > 0) {
                    this.adapter.setItemChecked(i, false);
                    checkableLinearLayout.setChecked(false);
                    new ToastHelper(this).showShort(188);
                    return;
                }
                // The entry is read through the grid's adapter, which is the current
                // FileListAdapter.
                File file = ((FileEntry) adapterView.getAdapter().getItem(i)).file;
                if (file.canRead()) {
                    openDirectory(file, true);
                } else {
                    showAlertResId(29, (String) null, (CodedException) null);
                }
            } else if (this.adapter.isItemChecked(i)) {
                this.adapter.setItemChecked(i, false);
                checkableLinearLayout.setChecked(false);
                this.shareButton.setEnabled(this.adapter.getSelectedCount() > 0);
            } else {
                this.adapter.setItemChecked(i, true);
                checkableLinearLayout.setChecked(true);
                this.shareButton.setEnabled(this.adapter.getSelectedCount() > 0);
            }
        } else {
            File file2 = ((FileEntry) adapterView.getAdapter().getItem(i)).file;
            if (file2.isDirectory()) {
                if (file2.canRead()) {
                    openDirectory(file2, true);
                } else {
                    showAlertResId(29, (String) null, (CodedException) null);
                }
            } else {
                returnUri(Uri.fromFile(file2));
            }
        }
    }

    /**
     * Deletes each file, counting successes in iArr[0] and failures in iArr[1]; the shared array
     * lets the deleting runnable and the dismiss listener use the same counts. Files that were
     * deleted are also removed from the media store.
     */
    private void deleteFiles(final ArrayList<File> arrayList) {
        final int[] iArr = {0, 0};
        ProgressTask progressTask = new ProgressTask(this);
        progressTask.setDismissListener(new ProgressTask.OnTaskDismissListener() {
            @Override
            public void onDismissed(ProgressTask progressTask) {
                int i = iArr[0];
                int i2 = iArr[1];
                // With no failures, the folder is rescanned at once. Otherwise a summary is shown:
                // 3 files with one failure report n=3, nsuccess=2, nerror=1. The rescan then waits
                // until that popup is dismissed, and happens only if at least one file was
                // deleted.
                if (i2 == 0) {
                    FileBrowserActivity.this.openDirectory(null, true);
                    return;
                }
                MessageBuilder messageBuilder = new MessageBuilder(LocaleManager.getString2(FileBrowserActivity.this, 192));
                messageBuilder.put("n", "" + arrayList.size());
                messageBuilder.put("nsuccess", "" + i);
                messageBuilder.put("nerror", "" + i2);
                PopupBuilder popupBuilder = new PopupBuilder(FileBrowserActivity.this);
                popupBuilder.setTitleAndMessage(null, messageBuilder.build());
                popupBuilder.setButtonText(0, LocaleManager.getString2(FileBrowserActivity.this, 43));
                popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
                    @Override
                    public void onButtonClick(PopupBuilder popupBuilder, int i) {
                        popupBuilder.dismiss2();
                    }
                });
                if (i > 0) {
                    popupBuilder.setDismissListener(new PopupBuilder.DismissListener() {
                        @Override
                        public void onDismiss2(PopupBuilder popupBuilder) {
                            FileBrowserActivity.this.openDirectory(null, true);
                        }
                    });
                }
                popupBuilder.show();
            }
        });
        progressTask.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean z;
                Iterator<File> it = arrayList.iterator();
                while (it.hasNext()) {
                    File file = it.next();
                    try {
                        LIoUtil.delete(file);
                        z = true;
                    } catch (CodedException e) {
                        e.printStackTrace();
                        z = false;
                    }
                    if (z) {
                        iArr[0]++;
                        FileUtils.deleteImageFromMediaStore(FileBrowserActivity.this, file.getAbsolutePath());
                    } else {
                        iArr[1]++;
                    }
                }
            }
        });
    }

    /**
     * Asks before deleting: one file is named, several are counted, and an empty list shows
     * nothing. Only button 0 starts deleteFiles.
     */
    private void confirmDelete(final ArrayList<File> arrayList) {
        if (arrayList.size() > 0) {
            MessageBuilder messageBuilder;
            if (arrayList.size() == 1) {
                messageBuilder = new MessageBuilder(LocaleManager.getString2(this, 190));
                messageBuilder.put("filename", "" + arrayList.get(0).getName());
            } else {
                messageBuilder = new MessageBuilder(LocaleManager.getString2(this, 191));
                messageBuilder.put("n", "" + arrayList.size());
            }
            PopupBuilder popupBuilder = new PopupBuilder(this);
            popupBuilder.setTitleAndMessage(LocaleManager.getString2(this, 62), messageBuilder.build());
            popupBuilder.setButtonText(2, LocaleManager.getString2(this, 46));
            popupBuilder.setButtonText(0, LocaleManager.getString2(this, 62));
            popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder popupBuilder, int i) {
                    popupBuilder.dismiss2();
                    if (i == 0) {
                        FileBrowserActivity.this.deleteFiles(arrayList);
                    }
                }
            });
            popupBuilder.show();
        }
    }

    private void shareFiles(ArrayList<File> arrayList) {
        Intent intent;
        if (arrayList.size() > 0) {
            if (arrayList.size() == 1) {
                File file = arrayList.get(0);
                Uri fromFile = Uri.fromFile(file);
                String mimeType = FileUtils.getMimeType(this, fromFile);
                if (mimeType == null) {
                    mimeType = "image/unknown";
                }
                if (Build.VERSION.SDK_INT >= 19) {
                    long insertFile = ShareDatabase.getInstance().insertFile(1, file.getPath(), mimeType);
                    if (insertFile < 0) {
                        showAlertResId(348, (String) null, (CodedException) null);
                        return;
                    }
                    fromFile = LShareProvider.getUri(insertFile);
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType(mimeType);
                intent.putExtra("android.intent.extra.STREAM", fromFile);
                intent.addFlags(524288);
                intent.addFlags(1);
            } else {
                ArrayList<Uri> arrayList2 = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= 19) {
                    ArrayList<ShareDatabase.ShareItem> arrayList3 = new ArrayList<>();
                    for (File file2 : arrayList) {
                        String mimeType2 = FileUtils.getMimeType(this, Uri.fromFile(file2));
                        if (mimeType2 == null) {
                            mimeType2 = "image/unknown";
                        }
                        arrayList3.add(new ShareDatabase.ShareItem(file2.getPath(), mimeType2));
                    }
                    if (!ShareDatabase.getInstance().insertFiles(1, arrayList3)) {
                        showAlertResId(348, (String) null, (CodedException) null);
                        return;
                    }
                    // Each item's id is read only after insertFiles has returned true.
                    for (ShareDatabase.ShareItem shareItem : arrayList3) {
                        arrayList2.add(LShareProvider.getUri(shareItem.id));
                    }
                } else {
                    for (File file3 : arrayList) {
                        arrayList2.add(Uri.fromFile(file3));
                    }
                }
                intent = new Intent("android.intent.action.SEND_MULTIPLE");
                intent.setType("image/*");
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList2);
                intent.addFlags(524288);
                intent.addFlags(1);
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showAlertResId(21, (String) null, (CodedException) null);
            }
        }
    }

    /**
     * Opens a delete and share menu for the pressed item. In selection mode, folders are ignored
     * and the pressed file is checked first, so the menu acts on the whole selection. Outside
     * selection mode the menu acts on that one file, and folders are again ignored. Always returns
     * true, so the long press is not also handled as a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
        CheckableLinearLayout checkableLinearLayout = (CheckableLinearLayout) view;
        final ArrayList<File> arrayList = new ArrayList<>();
        if (this.selectionMode) {
            if (!this.adapter.isFileAt(i)) {
                return true;
            }
            if (!this.adapter.isItemChecked(i)) {
                this.adapter.setItemChecked(i, true);
                checkableLinearLayout.setChecked(true);
            }
            this.shareButton.setEnabled(this.adapter.getSelectedCount() > 0);
            // A copy of the selection, so later changes to the adapter's list do not alter what
            // the menu deletes or shares.
            arrayList.addAll(this.adapter.getSelectedFiles());
        } else {
            File file = ((FileEntry) adapterView.getAdapter().getItem(i)).file;
            if (file.isDirectory()) {
                return true;
            }
            arrayList.add(file);
        }
        DropDownPopup.MenuItem2[] menuItem2Arr = {new DropDownPopup.MenuItem2(0, LocaleManager.getString2(this, 62)), new DropDownPopup.MenuItem2(1, LocaleManager.getString2(this, 67))};
        int dpToPx = LocaleManager.dpToPx(this, 200);
        DropDownPopup dropDownPopup = new DropDownPopup(this);
        dropDownPopup.showMenu(menuItem2Arr, dpToPx, new DropDownPopup.OnMenuItemClickListener() {
            @Override
            public void onItemClick(DropDownPopup dropDownPopup, int i) {
                if (i == 0) {
                    FileBrowserActivity.this.confirmDelete(arrayList);
                } else if (i == 1) {
                    FileBrowserActivity.this.shareFiles(arrayList);
                }
            }
        });
        // Centres the 200 dp menu on the row; a 500 px row with a 200 px menu gives an offset of
        // 150 px. A row narrower than the menu gives a negative offset.
        dropDownPopup.showAligned(view, (view.getWidth() - dpToPx) / 2, 0);
        return true;
    }

    /**
     * With an action set, stores a result and finishes. GET_CONTENT puts the URI in the data, the
     * multiple-pick action wraps it in a one-item EXTRA_STREAM list, both with code -1, and any
     * other action returns code 0 with an empty intent. With no action, the file opens in
     * MainActivity and this activity stays.
     */
    private void returnUri(Uri uri) {
        String action = getIntent().getAction();
        if (action != null) {
            if ("android.intent.action.GET_CONTENT".equalsIgnoreCase(action)) {
                Intent intent = new Intent();
                intent.setData(uri);
                setResult(-1, intent);
            } else if ("com.iuarshi.android.photo.editor.action.GET_CONTENT_MULTIPLE".equalsIgnoreCase(action)) {
                Intent intent2 = new Intent();
                ArrayList<Uri> arrayList = new ArrayList<>();
                arrayList.add(uri);
                intent2.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
                setResult(-1, intent2);
            } else {
                setResult(0, new Intent());
            }
            finish();
            return;
        }
        Intent intent3 = new Intent(this, MainActivity.class);
        intent3.setAction("android.intent.action.VIEW");
        intent3.setData(uri);
        startActivity(intent3);
    }

    /**
     * Routes several URIs the same way. Only the multiple-pick action returns them with code -1,
     * and other actions get code 0. With no action, the URIs go to MainActivity as SEND_MULTIPLE.
     */
    private void returnUris(ArrayList<Uri> arrayList) {
        String action = getIntent().getAction();
        if (action != null) {
            if ("com.iuarshi.android.photo.editor.action.GET_CONTENT_MULTIPLE".equalsIgnoreCase(action)) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
                setResult(-1, intent);
            } else {
                setResult(0, new Intent());
            }
            finish();
            return;
        }
        Intent intent2 = new Intent(this, MainActivity.class);
        intent2.setAction("android.intent.action.SEND_MULTIPLE");
        intent2.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
        startActivity(intent2);
    }
}
