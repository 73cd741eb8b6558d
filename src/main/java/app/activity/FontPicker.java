/*
 * Shows a full-screen popup for choosing a font from three tabs: fonts the system provides, fonts
 * scanned from a user-chosen folder, and saved favorites. It also lets callers step to the
 * previous or next font without opening the popup. The font lists live in static fields that init
 * fills on a ProgressTask background thread. show and whenLoaded run that load first when it has
 * not happened yet, then continue in the task's dismiss callback. Inside the popup,
 * FontListAdapter copies those lists and tracks the shown tab, the initial selection and the
 * search filter, saving favorites and the last tab through AppDatabase; folder changes and reloads
 * rescan in the background and refill the adapter on dismiss.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.database.AppDatabase;
import lib.shape.FontEntry;
import lib.shape.TypefaceCache;
import lib.storage.ScreenUtils;
import lib.util.text.MessageBuilder;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class FontPicker {
    /**
     * Set at the start of init, before any scan runs, so later show or whenLoaded calls skip the
     * background load; no shown code sets it back to false.
     */
    private static boolean loaded = false;
    /**
     * Result of File.canRead on the last opened folder; showFolderWarning reads it to decide
     * whether to show a toast.
     */
    private static boolean folderReadable = false;
    /**
     * Filled by FontEntry.loadSystemFonts; every adapter copies it in setAllItems rather than
     * holding it.
     */
    private static ArrayList<FontEntry> systemFonts = new ArrayList<>();
    /**
     * Starts from the folder saved in AppSettings, and openFolder writes each new folder back
     * there.
     */
    private static String currentFolder = AppSettings.getFontDirectory();
    /**
     * Fonts found by the last scan of currentFolder; the custom tab lists them after the
     * customFiles rows.
     */
    private static ArrayList<FontEntry> customFonts = new ArrayList<>();
    /**
     * File rows from the same scan, listed ahead of the custom fonts; clicking one opens it as the
     * new folder through changeFolder.
     */
    private static ArrayList<File> customFiles = new ArrayList<>();

    /**
     * Receives the chosen font and the tab key ("system", "custom" or "preset") it came from.
     */
    public interface OnFontSelectedListener {
        void onFontSelected(FontEntry fontEntry, String str);
    }

    /**
     * Runs on a ProgressTask background thread. It is synchronized on the class, like show,
     * whenLoaded, showPicker and selectNeighbor, so those cannot run while the lists are being
     * rebuilt.
     */
    private static synchronized void init() {
        loaded = true;
        loadSystemFonts();
        openFolder(currentFolder);
    }

    private static synchronized void loadSystemFonts() {
        // Cleared first so a reload replaces the list instead of appending a second copy of every
        // font.
        systemFonts.clear();
        FontEntry.loadSystemFonts(systemFonts);
    }

    /**
     * Called off the UI thread from init and changeFolder. The path is saved to AppSettings even
     * when the scan finds nothing, so the next load opens the same folder.
     */
    private static synchronized void openFolder(String dirPath) {
        currentFolder = dirPath;
        customFonts.clear();
        customFiles.clear();
        FontEntry.scanFonts(currentFolder, customFonts, customFiles);
        AppSettings.setFontDirectory(currentFolder);
        // Readability is checked after the scan and only drives the warning toast; an unreadable
        // folder still becomes currentFolder.
        folderReadable = new File(currentFolder).canRead();
    }

    private static void showFolderWarning(BaseActivity a) {
        if (!folderReadable) {
            new ToastHelper(a).showShort(29);
        }
    }

    /**
     * Clamps a tab index to 0, 1 or 2; any other value, for example -1 or 5, becomes 0, the system
     * tab.
     */
    private static int sanitizeTab(int i) {
        if (i == 1) {
            return 1;
        }
        return i == 2 ? 2 : 0;
    }

    /**
     * Same mapping as sanitizeTab, applied to the adapter's mode before it picks the tab bar's
     * first highlighted item.
     */
    private static int sanitizeTabIndex(int i) {
        if (i == 1) {
            return 1;
        }
        return i == 2 ? 2 : 0;
    }

    /**
     * Maps a tab index to the key stored under "FontManager.Tab" and passed to listeners: 1 gives
     * "custom", 2 gives "preset", anything else "system".
     */
    private static String tabName(int i) {
        if (i == 1) {
            return "custom";
        }
        return i == 2 ? "preset" : "system";
    }

    /**
     * Inverse of tabName; null or unknown strings give 0, because the literal's equals returns
     * false for them.
     */
    private static int tabIndexFromName(String str) {
        if ("custom".equals(str)) {
            return 1;
        }
        return "preset".equals(str) ? 2 : 0;
    }

    /**
     * Switches the custom tab to folder f. The search and the custom rows are cleared at once, the
     * folder is rescanned in the background, and on dismiss the adapter's custom part and the path
     * label are refilled from the static fields. A null f, which getParentFile returns at the
     * filesystem root, leaves everything as it was.
     */
    private static void changeFolder(final BaseActivity a, final FontListAdapter adapter, final TextView pathText, final EditText filterString, final File f) {
        if (f != null) {
            // Setting empty text fires the TextWatcher, whose filter("") call drops any prefix
            // highlight before the rows change.
            filterString.setText("");
            filterString.clearFocus();
            // Empties the custom rows right away, so the old folder's entries are not shown while
            // the scan runs.
            adapter.clearCustom();
            ProgressTask pt = new ProgressTask(a);
            pt.setTouchOutside(false);
            pt.setDismissListener(new ProgressTask.OnTaskDismissListener() {
                @Override
                public void onDismissed(ProgressTask t) {
                    // Only the custom part is refilled; system fonts and favorites in the adapter
                    // stay as they were.
                    adapter.setCustomAndFiles(FontPicker.customFonts, FontPicker.customFiles);
                    pathText.setText(FontPicker.currentFolder);
                    FontPicker.showFolderWarning(a);
                }
            });
            pt.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The rescan runs on the background thread so the UI stays responsive while a
                    // large folder is read.
                    FontPicker.openFolder(f.getAbsolutePath());
                }
            });
        }
    }

    /**
     * Builds the popup around one FontListAdapter: tab bar, a path header shown only on the custom
     * tab, the list, and a search bar at the bottom. It relies on init having filled the static
     * lists, which show and the reload button ensure before calling it.
     */
    private static synchronized void showPicker(final BaseActivity a, final FontEntry current, String tab, final OnFontSelectedListener listener) {
        final PopupBuilder pp = new PopupBuilder(a);
        LinearLayout main = new LinearLayout(a);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setFocusableInTouchMode(true);
        final FontListAdapter adapter = new FontListAdapter(a);
        // Copies the three static lists into the adapter and reads favorites from the database.
        adapter.setAllItems(systemFonts, customFonts, customFiles);
        showFolderWarning(a);
        // An explicit tab key searches only that tab. Otherwise the last saved tab is searched
        // non-strictly, so the current font can pull the view to the tab where it is found.
        // Example: saved tab "preset", font not a favorite but in the system list, so the adapter
        // switches to mode 0.
        final int pos;
        if ("system".equals(tab)) {
            pos = adapter.selectPosition(0, current, true);
        } else if ("custom".equals(tab)) {
            pos = adapter.selectPosition(1, current, true);
        } else if ("preset".equals(tab)) {
            pos = adapter.selectPosition(2, current, true);
        } else {
            pos = adapter.selectPosition(sanitizeTab(tabIndexFromName(AppDatabase.getInstance().getConfig("FontManager.Tab", "system"))), current, false);
        }
        // Read back from the adapter because a non-strict selectPosition may have switched the
        // tab.
        int mode = sanitizeTabIndex(adapter.getMode());
        final LTabBar tabBar = new LTabBar(a);
        tabBar.setItems(new String[]{LocaleManager.getString2(a, 289), LocaleManager.getString2(a, 290), LocaleManager.getString2(a, 589)}, mode);
        main.addView(tabBar);
        final LinearLayout pathHeader = new LinearLayout(a);
        pathHeader.setOrientation(LinearLayout.HORIZONTAL);
        pathHeader.setGravity(16);
        int pad = LocaleManager.dpToPx(a, 2);
        pathHeader.setPadding(pad, pad, pad, pad);
        // The folder header is visible (0) only on the custom tab and gone (8) otherwise; the tab
        // listener keeps this rule.
        pathHeader.setVisibility(mode == 1 ? 0 : 8);
        main.addView(pathHeader);
        final TextView pathText = new TextView(a);
        pathText.setSingleLine(true);
        // Ellipsizing at the start keeps the end of a long path, the innermost folder name,
        // readable.
        pathText.setEllipsize(TextUtils.TruncateAt.START);
        pathText.setText(currentFolder);
        // Buttons are 48dp wide when the screen size class is 2 or less, and 64dp otherwise.
        int buttonWidth = LocaleManager.dpToPx(a, ScreenUtils.getScreenSizeClass((Context) a) <= 2 ? 48 : 64);
        ImageButton btnUp = new ImageButton(a);
        btnUp.setMinimumWidth(buttonWidth);
        btnUp.setImageDrawable(LocaleManager.getTintedIcon(a, R.drawable.ic_folder_up));
        final ImageView btnFolder = new ImageButton(a);
        btnFolder.setMinimumWidth(buttonWidth);
        btnFolder.setImageDrawable(LocaleManager.getTintedIcon(a, R.drawable.ic_folder_home));
        pathHeader.addView(btnUp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Weight 1 lets the path text take all the width left between the up and home buttons.
        lp.weight = 1.0f;
        lp.leftMargin = pad;
        lp.rightMargin = pad;
        pathHeader.addView(pathText, lp);
        pathHeader.addView(btnFolder);
        final ListView listView = new ListView(a);
        // Weight 1 gives the list all remaining height, which keeps the search bar pinned at the
        // bottom.
        main.addView(listView, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        LinearLayout searchbar = new LinearLayout(a);
        searchbar.setOrientation(LinearLayout.HORIZONTAL);
        searchbar.setGravity(16);
        searchbar.setPadding(pad, pad, pad, 0);
        main.addView(searchbar);
        ImageView iconView = new ImageView(a);
        iconView.setMinimumWidth(LocaleManager.dpToPx(a, 56));
        iconView.setImageDrawable(LocaleManager.getTintedIcon(a, R.drawable.ic_search));
        searchbar.addView(iconView);
        final EditText filterString = WidgetUtils.newEditText(a);
        filterString.setSingleLine(true);
        filterString.setImeOptions(268435462);
        filterString.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // filter returns the position of the last row whose name starts with the text, or
                // -1. The list is scrolled so that row sits near the bottom. Example: rows 10 to
                // 19 visible gives vis 9; a match at 40 selects 32, showing about 32 to 41.
                int index = adapter.filter(arg0.toString());
                if (index >= 0) {
                    int currentPosition = listView.getFirstVisiblePosition();
                    int vis = Math.max(listView.getLastVisiblePosition() - currentPosition, 0);
                    listView.setSelection(Math.max(index - vis + 1, 0));
                }
            }
        });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        lp2.leftMargin = pad;
        searchbar.addView(filterString, lp2);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root getParentFile returns null, and changeFolder then does nothing.
                FontPicker.changeFolder(a, adapter, pathText, filterString, new File(FontPicker.currentFolder).getParentFile());
            }
        });
        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a folder list anchored at the home button; the chosen path becomes the new
                // custom folder.
                FilePicker.showListPopup(a, btnFolder, new FilePicker.OnFileSelectedListener() {
                    @Override
                    public void onItemSelected(String filepath) {
                        FontPicker.changeFolder(a, adapter, pathText, filterString, new File(filepath));
                    }
                });
            }
        });
        // An empty StateListDrawable removes the list's own selector. Highlighting comes only from
        // the name text's selected state, which getView sets.
        listView.setSelector(new StateListDrawable());
        listView.setDivider(new ColorDrawable(LocaleManager.getColor(a, android.R.color.transparent)));
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        WidgetUtils.setFastScrollEnabledCompat(listView, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The hint row gives null and is disabled anyway, so only font and File rows reach
                // the two branches.
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof FontEntry) {
                    FontEntry f = (FontEntry) obj;
                    pp.dismiss2();
                    if (listener != null) {
                        try {
                            // The tab reported is the one shown on the tab bar at click time.
                            // Listener exceptions are printed, not propagated, after the popup is
                            // already dismissed.
                            listener.onFontSelected(f, FontPicker.tabName(tabBar.getSelectedItem()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (obj instanceof File) {
                    FontPicker.changeFolder(a, adapter, pathText, filterString, (File) obj);
                }
            }
        });
        // Position 0 needs no scroll and -1 means the font was not found. The post delays the
        // scroll until the list has laid out, so the visible range is known.
        if (pos > 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    int vis = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                    // Roughly centres the selected row. Example: pos 30 with rows 0 to 9 visible
                    // gives vis 9, half of it 4, so the selection is 26.
                    listView.setSelection(Math.max(pos - Math.max(vis / 2, 0), 0));
                }
            });
        }
        tabBar.setOnSelectListener(new LTabBar.OnSelectListener() {
            @Override
            public boolean onSelect(int position, String key) {
                // Clearing the search first keeps an old prefix from highlighting rows in the new
                // tab.
                filterString.setText("");
                filterString.clearFocus();
                adapter.setMode(FontPicker.sanitizeTab(position));
                // Posted so the jump to the top happens after the mode change has been laid out.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(0);
                    }
                });
                pathHeader.setVisibility(position == 1 ? 0 : 8);
                // Saved so the next show call without an explicit tab opens on this tab.
                AppDatabase.getInstance().setConfig("FontManager.Tab", FontPicker.tabName(position));
                return true;
            }
        });
        pp.setButtonText(2, LocaleManager.getString2(a, 46));
        pp.setButtonText(0, LocaleManager.getString2(a, 58));
        pp.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder p, int button) {
                // Button 0 reloads both font lists and favorites without closing the popup; every
                // other button closes it.
                if (button == 0) {
                    filterString.setText("");
                    filterString.clearFocus();
                    // The adapter is emptied so no stale rows are clickable while init rebuilds
                    // the static lists.
                    adapter.clearAll();
                    ProgressTask pt = new ProgressTask(a);
                    pt.setTouchOutside(false);
                    pt.setDismissListener(new ProgressTask.OnTaskDismissListener() {
                        @Override
                        public void onDismissed(ProgressTask t) {
                            // setAllItems also rereads favorites from the database, so all three
                            // tabs are refreshed.
                            adapter.setAllItems(FontPicker.systemFonts, FontPicker.customFonts, FontPicker.customFiles);
                            pathText.setText(FontPicker.currentFolder);
                            FontPicker.showFolderWarning(a);
                        }
                    });
                    pt.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            FontPicker.init();
                        }
                    });
                    return;
                }
                p.dismiss2();
            }
        });
        pp.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder p) {
                // Releases the adapter and empties the shared typeface cache once the popup
                // closes; show clears the cache again before opening.
                adapter.recycle();
                TypefaceCache.getInstance().clear();
            }
        });
        pp.setCustomView(main);
        pp.setPaddingMode(0);
        pp.setPercentSize(100, 100);
        pp.show();
    }

    /**
     * Opens the picker at once when the fonts are loaded; otherwise it loads them on a
     * ProgressTask and opens the picker when that task is dismissed. A tab of "system", "custom"
     * or "preset" forces a strict search in that tab, and any other value, including null, uses
     * the saved tab.
     */
    public static synchronized void show(final BaseActivity a, final FontEntry current, final String tab, final OnFontSelectedListener listener) {
        TypefaceCache.getInstance().clear();
        if (loaded) {
            showPicker(a, current, tab, listener);
        } else {
            final ProgressTask pt = new ProgressTask(a);
            pt.setTouchOutside(false);
            pt.setDismissListener(new ProgressTask.OnTaskDismissListener() {
                @Override
                public void onDismissed(ProgressTask t) {
                    FontPicker.showPicker(a, current, tab, listener);
                }
            });
            pt.runInBackground(new Runnable() {
                @Override
                public void run() {
                    FontPicker.init();
                }
            });
        }
    }

    /**
     * Runs action once the font lists exist: immediately on the calling thread if already loaded,
     * otherwise from the ProgressTask's dismiss callback after init. A null action only triggers
     * the load, and exceptions from action are printed rather than thrown.
     */
    public static synchronized void whenLoaded(final BaseActivity a, final Runnable action) {
        if (loaded) {
            if (action != null) {
                try {
                    action.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ProgressTask pt = new ProgressTask(a);
            pt.setTouchOutside(false);
            pt.setDismissListener(new ProgressTask.OnTaskDismissListener() {
                @Override
                public void onDismissed(ProgressTask t) {
                    if (action != null) {
                        try {
                            action.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            pt.runInBackground(new Runnable() {
                @Override
                public void run() {
                    FontPicker.init();
                }
            });
        }
    }

    /**
     * Looks up path in the system list and passes the neighbouring font to the listener, wrapping
     * at both ends. Example: 5 fonts, current at 4 and dir 1 gives 0; current at 0 and dir -1
     * gives 4. Any dir of 0 or more steps forward. If path is absent, wrapAround picks the first
     * font. The result tells whether the listener was called, which is false for an empty list.
     * path must be non-null.
     */
    private static boolean selectInSystem(int dir, String path, boolean wrapAround, OnFontSelectedListener listener) {
        boolean found = false;
        int size = systemFonts.size();
        int i = 0;
        while (i < size) {
            if (path.equals(systemFonts.get(i).getPath())) {
                int index;
                if (dir < 0) {
                    index = i - 1;
                    if (index < 0) {
                        index = size - 1;
                    }
                } else {
                    index = i + 1;
                    if (index >= size) {
                        index = 0;
                    }
                }
                listener.onFontSelected(systemFonts.get(index), "system");
                return true;
            }
            i++;
        }
        if (wrapAround && size > 0) {
            listener.onFontSelected(systemFonts.get(0), "system");
            found = true;
        }
        return found;
    }

    /**
     * Same stepping rules as selectInSystem, over custom fonts only; folder File rows are never
     * chosen.
     */
    private static boolean selectInCustom(int dir, String path, boolean wrapAround, OnFontSelectedListener listener) {
        boolean found = false;
        int size = customFonts.size();
        int i = 0;
        while (i < size) {
            if (path.equals(customFonts.get(i).getPath())) {
                int index;
                if (dir < 0) {
                    index = i - 1;
                    if (index < 0) {
                        index = size - 1;
                    }
                } else {
                    index = i + 1;
                    if (index >= size) {
                        index = 0;
                    }
                }
                listener.onFontSelected(customFonts.get(index), "custom");
                return true;
            }
            i++;
        }
        if (wrapAround && size > 0) {
            listener.onFontSelected(customFonts.get(0), "custom");
            found = true;
        }
        return found;
    }

    private static boolean selectInPreset(int dir, String path, boolean wrapAround, OnFontSelectedListener listener) {
        boolean found = false;
        // Favorites are read fresh from the database on each call, not from any adapter, and
        // matched by their stored "path" value.
        List<AppDatabase.Preset> items = AppDatabase.getInstance().getPresets("FontManager");
        int size = items.size();
        int i = 0;
        while (i < size) {
            if (path.equals(items.get(i).getString("path", ""))) {
                int index;
                if (dir < 0) {
                    index = i - 1;
                    if (index < 0) {
                        index = size - 1;
                    }
                } else {
                    index = i + 1;
                    if (index >= size) {
                        index = 0;
                    }
                }
                // The neighbour is turned back into a FontEntry by path before it reaches the
                // listener.
                listener.onFontSelected(FontEntry.findByPath(items.get(index).getString("path", "")), "preset");
                return true;
            }
            i++;
        }
        if (wrapAround && size > 0) {
            listener.onFontSelected(FontEntry.findByPath(items.get(0).getString("path", "")), "preset");
            found = true;
        }
        return found;
    }

    /**
     * Steps to the previous (dir < 0) or next font without showing the popup. An explicit tab key
     * wraps within that tab. Any other tab searches system and then custom without wrapping. A
     * font in neither list falls back to the first system font, or FontEntry.getDefault when that
     * list is empty, as it is before init. current and listener must be non-null.
     */
    public static synchronized void selectNeighbor(int dir, FontEntry current, String tab, OnFontSelectedListener listener) {
        String path = current.getPath();
        if ("system".equals(tab)) {
            selectInSystem(dir, path, true, listener);
        } else if ("custom".equals(tab)) {
            selectInCustom(dir, path, true, listener);
        } else if ("preset".equals(tab)) {
            selectInPreset(dir, path, true, listener);
        } else if (!selectInSystem(dir, path, false, listener)) {
            if (!selectInCustom(dir, path, false, listener)) {
                if (systemFonts.size() > 0) {
                    listener.onFontSelected(systemFonts.get(0), "system");
                } else {
                    listener.onFontSelected(FontEntry.getDefault(), "system");
                }
            }
        }
    }

    /**
     * Feeds the popup's ListView from one of three row sets chosen by mode: 0 for system fonts, 1
     * for folder Files followed by custom fonts, 2 for favorites. It keeps its own copies, so a
     * rescan changes no rows until setAllItems or setCustomAndFiles copies the new lists in.
     */
    private static class FontListAdapter extends RecyclingAdapter {
        private ArrayList<FontEntry> systemList = new ArrayList<>();
        private ArrayList<FontEntry> customList = new ArrayList<>();
        private ArrayList<File> fileList = new ArrayList<>();
        /**
         * Kept in step with presetList: the same index holds the database row id of that favorite,
         * which deletePreset needs.
         */
        private ArrayList<Long> presetIds = new ArrayList<>();
        private ArrayList<FontEntry> presetList = new ArrayList<>();
        /**
         * Paths of all favorites, used by getView to draw the star as selected on any tab.
         */
        private HashMap<String, Boolean> favoriteSet = new HashMap<>();
        /**
         * The tab being shown; selectedMode and selectedPosition hold the row chosen by
         * selectPosition, and -1 means none. The selection is reset when that tab's list is
         * replaced.
         */
        private int mode = 0;
        private int selectedMode = -1;
        private int selectedPosition = -1;
        /**
         * Trimmed, lowercased search text. While it is non-empty, highlighting follows the prefix
         * match instead of the selection.
         */
        private String filterText = "";
        /**
         * Whether the last filter call matched; it lets a later miss or empty text trigger one
         * redraw to remove the old highlight.
         */
        private boolean filterMatched = false;
        // Toggles the clicked font in the stored favorites (preset tab)
        private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the row's FontEntry, set in getView each time the row is bound.
                FontEntry tag = (FontEntry) view.getTag();
                if (tag != null) {
                    String path = tag.getPath();
                    int removed = 0;
                    // Walks backwards so removing an index does not shift entries not yet checked;
                    // every favorite with this path is removed.
                    for (int i = presetList.size() - 1; i >= 0; i--) {
                        if (presetList.get(i).getPath().equals(path)) {
                            AppDatabase.getInstance().deletePreset(presetIds.get(i).longValue());
                            presetIds.remove(i);
                            presetList.remove(i);
                            favoriteSet.remove(path);
                            removed = 1;
                        }
                    }
                    if (removed == 0) {
                        // The limit of 50 matches the cap loadPresets applies when reading
                        // favorites back.
                        if (presetList.size() >= 50) {
                            MessageBuilder message = new MessageBuilder(LocaleManager.getString2(activity, 590));
                            message.setParam("max", "50");
                            activity.showAlert(message.build(), null, null);
                            return;
                        }
                        AppDatabase.Preset preset = new AppDatabase.Preset();
                        // The creation time in milliseconds serves as the preset name; only the
                        // "path" value is read back, by loadPresets and selectInPreset.
                        preset.name = "" + new Date().getTime();
                        preset.putString("path", path);
                        long id = AppDatabase.getInstance().insertPreset("FontManager", preset);
                        // A negative id means the insert failed, so the in-memory lists are left
                        // as they were.
                        if (id >= 0L) {
                            presetIds.add(Long.valueOf(id));
                            presetList.add(tag);
                            favoriteSet.put(path, true);
                        }
                    }
                    // Redraws the stars, and on the favorites tab adds or removes the row at once.
                    notifyDataSetChanged();
                }
            }
        };
        private BaseActivity activity;
        private ColorStateList textColor;
        private ColorStateList favoriteColor;

        /**
         * favoriteColor uses the favorite color for the selected state and the icon tint's enabled
         * color otherwise, so a star shows selected exactly when getView marks the path as a
         * favorite.
         */
        public FontListAdapter(BaseActivity activity) {
            this.activity = activity;
            textColor = LocaleManager.getThemeColorStateList(activity, R.attr.myListTextColor);
            ColorStateList iconTint = LocaleManager.getIconTintColor(activity);
            int[][] states = {{android.R.attr.state_selected}, new int[0]};
            int[] colors = {LocaleManager.getColor(activity, R.color.common_favorite),
                    iconTint.getColorForState(new int[]{android.R.attr.state_enabled}, iconTint.getDefaultColor())};
            favoriteColor = new ColorStateList(states, colors);
        }

        private void setSystem(ArrayList<FontEntry> list) {
            systemList.clear();
            systemList.addAll(list);
            // A stored position would point at the wrong row once the list is replaced, so a
            // selection in this tab is dropped.
            if (selectedMode == 0) {
                selectedPosition = -1;
            }
        }

        private void setCustom(ArrayList<FontEntry> list, ArrayList<File> files) {
            customList.clear();
            customList.addAll(list);
            fileList.clear();
            fileList.addAll(files);
            if (selectedMode == 1) {
                selectedPosition = -1;
            }
        }

        /**
         * Rebuilds the three favorite structures together from the database. Entries with an empty
         * path are skipped, and at most 50 are kept, in database order.
         */
        private void loadPresets() {
            presetIds.clear();
            presetList.clear();
            favoriteSet.clear();
            int count = 0;
            for (AppDatabase.Preset preset : AppDatabase.getInstance().getPresets("FontManager")) {
                String path = preset.getString("path", "");
                if (!path.isEmpty() && count < 50) {
                    presetIds.add(Long.valueOf(preset.rowId));
                    presetList.add(FontEntry.findByPath(path));
                    favoriteSet.put(path, true);
                    count++;
                }
            }
            if (selectedMode == 2) {
                selectedPosition = -1;
            }
        }

        /**
         * Refills all three tabs and redraws once at the end.
         */
        public void setAllItems(ArrayList<FontEntry> system, ArrayList<FontEntry> custom, ArrayList<File> files) {
            setSystem(system);
            setCustom(custom, files);
            loadPresets();
            notifyDataSetChanged();
        }

        /**
         * Used after a folder change, when only the custom part has changed.
         */
        public void setCustomAndFiles(ArrayList<FontEntry> custom, ArrayList<File> files) {
            setCustom(custom, files);
            notifyDataSetChanged();
        }

        /**
         * The clear helpers do not redraw; clearAll and clearCustom notify once after them.
         */
        private void clearSystem() {
            systemList.clear();
        }

        private void clearCustomItems() {
            customList.clear();
            fileList.clear();
        }

        private void clearPresets() {
            presetIds.clear();
            presetList.clear();
            favoriteSet.clear();
        }

        public void clearAll() {
            clearSystem();
            clearCustomItems();
            clearPresets();
            notifyDataSetChanged();
        }

        public void clearCustom() {
            clearCustomItems();
            notifyDataSetChanged();
        }

        public int getMode() {
            return mode;
        }

        /**
         * Redraws only when the mode really changes.
         */
        public void setMode(int mode) {
            if (this.mode != mode) {
                this.mode = mode;
                notifyDataSetChanged();
            }
        }

        /**
         * indexOf depends on FontEntry's equals, so the same font object or an equal one is found.
         */
        private int indexInSystem(FontEntry entry) {
            int indexOf = systemList.indexOf(entry);
            return indexOf < 0 ? -1 : indexOf;
        }

        // Custom fonts are listed after the folder entries
        private int indexInCustom(FontEntry entry) {
            int indexOf = customList.indexOf(entry);
            // Example: 3 folder rows and the font at custom index 2 gives row 5.
            return indexOf >= 0 ? indexOf + fileList.size() : -1;
        }

        private int indexInPresets(FontEntry entry) {
            int indexOf = presetList.indexOf(entry);
            return indexOf < 0 ? -1 : indexOf;
        }

        /**
         * Finds entry's row in tab. When strict is false and it is missing, the search falls back
         * from system to custom, from custom to system, or from favorites to system and then
         * custom. The tab where it was found becomes the selection and the shown mode. A null
         * entry gives -1 but still switches to the requested tab, so callers pass only 0, 1 or 2.
         */
        public int selectPosition(int tab, FontEntry entry, boolean strict) {
            int position = -1;
            if (entry != null) {
                if (tab == 0) {
                    position = indexInSystem(entry);
                    if (!strict && position < 0) {
                        position = indexInCustom(entry);
                        if (position >= 0) {
                            tab = 1;
                        }
                    }
                } else if (tab == 1) {
                    position = indexInCustom(entry);
                    if (!strict && position < 0) {
                        position = indexInSystem(entry);
                        if (position >= 0) {
                            tab = 0;
                        }
                    }
                } else if (tab == 2) {
                    position = indexInPresets(entry);
                    if (!strict && position < 0) {
                        position = indexInSystem(entry);
                        if (position >= 0) {
                            tab = 0;
                        } else {
                            position = indexInCustom(entry);
                            if (position >= 0) {
                                tab = 1;
                            }
                        }
                    }
                }
            }
            selectedMode = tab;
            selectedPosition = position;
            if (tab != mode) {
                mode = tab;
                notifyDataSetChanged();
            }
            return position;
        }

        public int filter(String text) {
            // Locale.US keeps lowercasing the same whatever the device locale is.
            filterText = text.trim().toLowerCase(Locale.US);
            if (filterText.length() > 0) {
                ArrayList<FontEntry> list;
                if (mode == 0) {
                    list = systemList;
                } else if (mode == 1) {
                    list = customList;
                } else if (mode == 2) {
                    list = presetList;
                } else {
                    list = null;
                }
                if (list != null) {
                    // Scans from the end, so the last name with the prefix wins. Example: "ar"
                    // over "Arial" then "Arimo" returns Arimo's position, plus the folder row
                    // count in mode 1.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (list.get(i).getName().toLowerCase(Locale.US).startsWith(filterText)) {
                            int position = mode == 1 ? fileList.size() + i : i;
                            this.filterMatched = true;
                            notifyDataSetChanged();
                            return position;
                        }
                    }
                }
            }
            // Empty text or no match returns -1; a redraw happens only if the previous call had
            // matched.
            boolean wasMatched = this.filterMatched;
            this.filterMatched = false;
            if (wasMatched) {
                notifyDataSetChanged();
            }
            return -1;
        }

        // An empty custom folder shows one extra row with a hint
        @Override
        public int getCount() {
            // Example: a custom folder with 2 subfolders and no fonts has 3 rows, the last being
            // the hint. A mode outside 0 to 2 shows nothing.
            return mode == 0 ? systemList.size()
                    : mode == 1 ? customList.size() <= 0 ? fileList.size() + 1 : fileList.size() + customList.size() : mode == 2 ? presetList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (mode == 0) {
                if (position < systemList.size()) {
                    item = systemList.get(position);
                }
            } else if (mode == 1) {
                int size = fileList.size();
                if (position < size) {
                    item = fileList.get(position);
                } else {
                    int index = position - size;
                    if (index < customList.size()) {
                        item = customList.get(index);
                    }
                }
            } else if (mode == 2 && position < presetList.size()) {
                item = presetList.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the hint row in the custom tab is disabled, so tapping it does nothing.
            return mode != 1 || position < fileList.size() + customList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the hint row, type 0 every font or folder row; getViewTypeCount reports
            // both.
            return mode != 1 || position < fileList.size() + customList.size() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            int viewType = getItemViewType(position);
            ViewHolder holder;
            View itemView;
            if (convertView == null) {
                if (viewType == 0) {
                    LinearLayout layout = new LinearLayout(context);
                    itemView = layout;
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setGravity(16);
                    int pad = LocaleManager.dpToPx(context, 4);
                    layout.setPadding(pad, 0, pad, 0);
                    layout.setBackgroundResource(R.drawable.widget_item_bg);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 48), -1);
                    ImageView folderIcon = new ImageView(context);
                    folderIcon.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_folder));
                    folderIcon.setScaleType(ImageView.ScaleType.CENTER);
                    layout.addView(folderIcon, iconParams);
                    trackView(folderIcon);
                    ImageView favoriteIcon = new ImageView(context);
                    favoriteIcon.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_favorites, favoriteColor));
                    favoriteIcon.setScaleType(ImageView.ScaleType.CENTER);
                    favoriteIcon.setOnClickListener(favoriteClickListener);
                    layout.addView(favoriteIcon, iconParams);
                    trackView(favoriteIcon);
                    TextView nameText = new TextView(context);
                    nameText.setMinimumHeight(LocaleManager.dpToPx(context, 48));
                    nameText.setGravity(16);
                    WidgetUtils.setTextSizePx(nameText, LocaleManager.dpToPx(context, 20));
                    nameText.setSingleLine(true);
                    nameText.setEllipsize(TextUtils.TruncateAt.END);
                    nameText.setTextColor(textColor);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
                    textParams.weight = 1.0f;
                    layout.addView(nameText, textParams);
                    holder = new ViewHolder();
                    holder.folderIcon = folderIcon;
                    holder.favoriteIcon = favoriteIcon;
                    holder.nameText = nameText;
                    itemView.setTag(holder);
                } else {
                    TextView hintText = new TextView(context);
                    itemView = hintText;
                    hintText.setGravity(17);
                    int pad = LocaleManager.dpToPx(context, 32);
                    hintText.setPadding(pad, pad, pad, pad);
                    hintText.setText(LocaleManager.getString2(context, 291));
                    holder = new ViewHolder();
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }
            // A type 0 row can show a font, a folder or nothing, so the row's icons and text are
            // reset in every branch to clear what a reused view showed before.
            if (viewType != 1) {
                Object item = getItem(position);
                if (item instanceof FontEntry) {
                    holder.folderIcon.setVisibility(8);
                    FontEntry entry = (FontEntry) getItem(position);
                    String name = entry.getName();
                    // The star is selected when the path is a favorite, and its tag tells
                    // favoriteClickListener which font was tapped.
                    holder.favoriteIcon.setSelected(favoriteSet.containsKey(entry.getPath()));
                    holder.favoriteIcon.setTag(entry);
                    holder.favoriteIcon.setVisibility(0);
                    Typeface typeface = entry.getTypeface();
                    // A null typeface gets a "? " prefix, and the name is drawn in the default
                    // font.
                    if (typeface == null) {
                        holder.nameText.setText("? " + name);
                    } else {
                        holder.nameText.setText(name);
                    }
                    holder.nameText.setTypeface(typeface);
                    // While filtering, every row whose name has the prefix is highlighted;
                    // otherwise only the selectPosition row, and only in its own tab.
                    boolean highlighted = !filterText.isEmpty() ? name.toLowerCase(Locale.US).startsWith(filterText) : mode == selectedMode && position == selectedPosition;
                    holder.nameText.setSelected(highlighted);
                } else if (item instanceof File) {
                    // Folder rows show the folder icon in a plain font, with no star and no
                    // highlight.
                    holder.folderIcon.setVisibility(0);
                    holder.favoriteIcon.setVisibility(8);
                    File file = (File) item;
                    holder.nameText.setText(file.getName());
                    holder.nameText.setTypeface(Typeface.SANS_SERIF);
                    holder.nameText.setSelected(false);
                } else {
                    holder.folderIcon.setVisibility(8);
                    holder.favoriteIcon.setVisibility(8);
                    holder.nameText.setText("");
                    holder.nameText.setTypeface(Typeface.SANS_SERIF);
                    holder.nameText.setSelected(false);
                }
            }
            return itemView;
        }

        @Override
        protected void onRelease() {
            clearAll();
            activity = null;
        }

        /**
         * Only font rows fill these fields; the hint row's holder stays empty.
         */
        private static class ViewHolder {
            public ImageView folderIcon;
            public ImageView favoriteIcon;
            public TextView nameText;
        }
    }
}
