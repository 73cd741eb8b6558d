/*
 * Presents a popup that lists one folder at a time, lets the user walk the folder tree, and
 * returns either a chosen file or the folder being shown. showBrowser stores the mode, the
 * compiled name filter and the callback, builds the popup, and starts a listing. showDirectory
 * runs loadDirectory on a background ProgressTask, which fills the shared entries list and
 * currentDir; when the task is dismissed, they are handed to a fresh adapter. Row clicks either
 * open a readable folder or, in file mode, report the file and close the popup. Dismissing the
 * popup clears the mode, filter, callback and dialog fields, so showBrowser must run again before
 * the next use.
 */
package app.activity.image;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.activity.BaseActivity;
import app.activity.FilePicker;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.error.CodedException;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.WidgetUtils;

/** A dialog to browse folders and choose a file or a folder. */
public class FileBrowser implements AdapterView.OnItemClickListener {

    /**
     * Receives an absolute path: the chosen file in file mode, or the folder being shown when
     * button 0 is pressed in folder mode.
     */
    public interface OnFileChosenListener {
        void onFileChosen(String currentFolder);
    }

    private BaseActivity activity;
    private PopupBuilder dialog;
    private TextView pathText;
    /**
     * Both are created by showBrowser. upButton is disabled while the root is shown, and
     * newFolderButton is hidden in file mode.
     */
    private ImageButton upButton, newFolderButton;
    private ListView listView;

    private FileListAdapter adapter;

    /**
     * The folder whose contents are in entries. loadDirectory sets it on the background thread;
     * the dismiss listener, the up button and the new folder dialog read it. It stays null until
     * the first listing runs.
     */
    private File currentDir = null;
    /**
     * When true, the user picks a file by tapping it. When false, the user picks the current
     * folder with button 0, and files are listed but disabled.
     */
    private boolean filesOnly = false;
    /**
     * A case-insensitive pattern matched with find() against file names. It applies only in file
     * mode, and folders always pass it.
     */
    private Pattern filter = null;

    private OnFileChosenListener callback = null;

    /**
     * Rebuilt on each listing. The adapter copies it into its own array, so clearing it later does
     * not change rows already shown.
     */
    private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

    public FileBrowser(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Lists f off the UI thread, then on dismissal installs a new adapter and updates the path
     * text and up button. A null f, as getParentFile returns at the top of the tree, falls back to
     * the root path.
     */
    private void showDirectory(final File f) {
        ProgressTask pt = new ProgressTask(activity);
        pt.setTouchOutside(false);
        pt.setDismissListener(new ProgressTask.OnTaskDismissListener() {
            @Override
            public void onDismissed(ProgressTask task) {
                adapter = new FileListAdapter();
                listView.setAdapter(adapter);
                // The adapter copies entries here on the UI thread, only after the background load
                // has finished.
                adapter.setEntries(entries);
                // The root has no parent to go up to, so the button is turned off there. Every
                // other absolute path has a parent.
                if(currentDir.getAbsolutePath().equals("/")) {
                    upButton.setEnabled(false);
                }
                else {
                    upButton.setEnabled(true);
                }
                pathText.setText(currentDir.getPath());
            }
        });
        pt.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadDirectory(f != null ? f.getAbsolutePath() : "/");
            }
        });
    }
    /**
     * Normalizes the path, makes it the current folder and rebuilds entries: folders first, then
     * files, each group ordered by lowercased name. It is synchronized so two overlapping listings
     * cannot interleave their clear and add steps on the shared list.
     */
    private synchronized void loadDirectory(String path) {
        path = FileUtils.normalizePath(path);
        currentDir = new File(path);
        entries.clear();

        File[] files = null;
        // Names are filtered only in file mode. In folder mode, files are listed unfiltered but
        // shown disabled.
        if(filesOnly && filter != null) {
            files = currentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Folders are kept even when their names do not match, so the user can still
                    // open them.
                    if(f.isDirectory()) return true;
                    String name = f.getName();
                    Matcher m = filter.matcher(name);
                    return m.find();
                }
            });
        }
        else {
            files = currentDir.listFiles();
        }
        // listFiles returns null when the path is not a readable folder; entries then stays empty
        // and the list shows no rows.
        if(files != null) {
            Arrays.sort(files, new FileNameComparator(LocaleManager.getLocale(activity)));
            for(int i = 0; i < files.length; i++) {
                File f = files[i];
                if(f.isDirectory()) {
                    // The trailing slash marks folders in the list, and folder rows are always
                    // enabled so they can be opened.
                    String entry = f.getName() + "/";
                    entries.add(new FileEntry(f, entry, true));
                }
                else {
                    String entry = f.getName();
                    // File rows are enabled only in file mode. For example, in folder mode a
                    // photo.jpg row is greyed out and the ListView does not deliver its clicks.
                    entries.add(new FileEntry(f, entry, filesOnly));
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int rowIndex, long id) {
        // The adapter holds FileEntry objects, so the clicked row's entry is read back directly.
        FileEntry entry = (FileEntry) parent.getAdapter().getItem(rowIndex);
        File f = entry.file;
        if(f.isDirectory()) {
            // An unreadable folder is not opened; the user gets an alert and the current listing
            // stays.
            if(f.canRead()) { // navigate to the folder
                showDirectory(f);
            }
            else {
                activity.showAlertResId(29, (String) null, (CodedException) null);
            }
        }
        else if(filesOnly) {
            // The callback is called before dismiss2, because the dismiss listener sets callback
            // to null.
            try { callback.onFileChosen(f.getAbsolutePath()); }
            catch(Exception e) { e.printStackTrace(); }
            dialog.dismiss2();
        }
    }

    /**
     * Stores the mode, filter and callback, then builds the popup. File mode gets only button 2,
     * which closes it; folder mode adds button 0, which reports the current folder. The popup is
     * shown, and the listing starts at startDir, or at external storage when startDir is null.
     * filter is a regular expression; for example "\\.pdf$" keeps Report.PDF because matching
     * ignores case.
     */
    public void showBrowser(File startDir, boolean filesOnly, String filter,
            FileBrowser.OnFileChosenListener cb) {
        this.filesOnly = filesOnly;
        if(filter != null) {
            this.filter = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
        }
        else {
            this.filter = null;
        }
        this.callback = cb;

        if(this.filesOnly) {
            dialog = new PopupBuilder(activity);

            dialog.setButtonText(2,
                    LocaleManager.getString2(activity, 46));
            dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder dialog, int whichButton) {
                    dialog.dismiss2();
                }
            });
        }
        else {
            dialog = new PopupBuilder(activity);

            dialog.setButtonText(2,
                    LocaleManager.getString2(activity, 46));
            dialog.setButtonText(0,
                    LocaleManager.getString2(activity, 43));
            dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder dialog, int whichButton) {
                    if (whichButton == 0) {
                        dialog.dismiss2();
                        try {
                            callback.onFileChosen(currentDir.getAbsolutePath());
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        dialog.dismiss2();
                    }
                }
            });
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int margin = LocaleManager.dpToPx(activity, 2);
        // Buttons are 48 dp wide on screen size classes up to 2 and 64 dp above that. For example,
        // class 3 gives 64 dp converted to pixels.
        int btnSize = LocaleManager.dpToPx(activity,
                ScreenUtils.getScreenSizeClass((Context) activity) <= 2 ? 48 : 64);

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(topRow);

        upButton = new ImageButton(activity);
        upButton.setMinimumWidth(btnSize);
        upButton.setImageDrawable(LocaleManager.getDrawable(activity, R.drawable.ic_folder_up));
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For the root, getParentFile returns null, which showDirectory maps back to the
                // root.
                showDirectory(currentDir.getParentFile());
            }
        });
        topRow.addView(upButton);

        pathText = new TextView(activity);
        pathText.setSingleLine(true);
        // Ellipsizing at the start keeps the deepest folder names visible on long paths.
        pathText.setEllipsize(TextUtils.TruncateAt.START);
        WidgetUtils.setTextSizePx(pathText, LocaleManager.getDimensionPx(activity, R.dimen.file_browser_row_text));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.weight = 1;
        lp1.leftMargin = margin;
        lp1.rightMargin = margin;
        topRow.addView(pathText, lp1);

        final ImageView homeButton = new ImageButton(activity);
        homeButton.setImageDrawable(LocaleManager.getDrawable(activity, R.drawable.ic_folder_home));
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to a location the user picks from FilePicker's popup list, anchored on
                // this button.
                FilePicker.showListPopup(activity, homeButton, new FilePicker.OnFileSelectedListener() {
                    @Override
                    public void onItemSelected(String path) {
                        showDirectory(new File(path));
                    }
                });
            }
        });
        topRow.addView(homeButton);

        newFolderButton = new ImageButton(activity);
        // Folders can be created only in folder mode.
        newFolderButton.setVisibility(this.filesOnly ? View.GONE : View.VISIBLE);
        newFolderButton.setImageDrawable(LocaleManager.getDrawable(activity, R.drawable.ic_plus));
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewFolderDialog(currentDir.getAbsolutePath());
            }
        });
        topRow.addView(newFolderButton);

        listView = new ListView(activity);
        WidgetUtils.setFastScrollEnabledCompat(listView, true);
        // An empty StateListDrawable replaces the list's own selector, so only each row's
        // background drawable reflects its state.
        listView.setSelector(new StateListDrawable());
        listView.setDivider(new ColorDrawable(LocaleManager.getColor(activity, android.R.color.transparent)));
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0x00000000);
        listView.setOnItemClickListener(this);
        // An empty adapter is set so the list has data to show until the first listing finishes.
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp2.weight = 1;
        layout.addView(listView, lp2);

        dialog.setCustomView(layout);
        // Resets the per-session fields, so a later showBrowser call starts from its own arguments
        // and the old callback is released.
        dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {
                FileBrowser.this.filesOnly = false;
                FileBrowser.this.filter = null;
                FileBrowser.this.callback = null;
                FileBrowser.this.dialog = null;
            }
        });
        dialog.setPercentSize(100, 90);
        dialog.show();

        showDirectory(startDir != null ? startDir :
                Environment.getExternalStorageDirectory());
    }

    /**
     * Asks for a name and creates that folder under parentPath, first making sure parentPath
     * exists. An error from either step is shown in an alert and leaves this dialog open. On
     * success, the dialog closes and the current folder is listed again so the new entry appears.
     */
    private void showNewFolderDialog(final String parentPath) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = WidgetUtils.newEditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setMinWidth(LocaleManager.dpToPx(activity, 260));
        layout.addView(input);

        final PopupBuilder d = new PopupBuilder(activity);
        d.setTitleAndMessage(LocaleManager.getString2(activity, 184), null);
        d.setButtonText(2,
                LocaleManager.getString2(activity, 46));
        d.setButtonText(0,
                LocaleManager.getString2(activity, 43));
        d.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int whichButton) {
                if(whichButton == 0) {
                    try {
                        // lets the catch below compile
                        if(false) throw (CodedException) null;
                        LIoUtil.mkdirs(new File(parentPath));
                    } catch(CodedException e) {
                        // A failure with code 17 is ignored and creation continues; any other code
                        // stops here.
                        if(!e.matchesCode(17)) {
                            activity.showAlert(LocaleManager.getString2(activity, 185),
                                    e.describe(activity), null);
                            return;
                        }
                    }
                    // The name is trimmed. For example, "  Trips " under /sdcard gives
                    // /sdcard/Trips.
                    String name = input.getText().toString().trim();

                    String path = parentPath + File.separator + name;
                    try { LIoUtil.mkdir(path); } catch(CodedException e) {
                        activity.showAlert(LocaleManager.getString2(activity, 185),
                                e.describe(activity), null);
                        return;
                    }
                    dialog.dismiss2();
                    // Lists the folder again so the new folder appears in sorted position.
                    showDirectory(currentDir);
                }
                else {
                    dialog.dismiss2();
                }
            }
        });
        d.setCustomView(layout);
        d.show();
    }

    ////

    private class FileNameComparator implements Comparator {
        /**
         * The locale from LocaleManager for the activity, used for lowercasing so case-insensitive
         * ordering follows the app's language.
         */
        private final Locale locale;

        public FileNameComparator(Locale locale) {
            this.locale = locale;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareFiles((File) object1, (File) object2);
        }

        /**
         * Any folder sorts before any file. Within each group, names are lowercased and compared
         * by char values, so "apple" sorts before "Banana" even though 'B' precedes 'a' in plain
         * compareTo.
         */
        public int compareFiles(File f1, File f2) {
            if(f1.isDirectory()) {
                if(f2.isDirectory()) {
                    return f1.getName().toLowerCase(locale).compareTo(f2.getName().toLowerCase(locale));
                }
                else {
                    return -1; // directories come first
                }
            }
            else {
                if(f2.isDirectory()) {
                    return 1; // directories come first
                }
                else {
                    return f1.getName().toLowerCase(locale).compareTo(f2.getName().toLowerCase(locale));
                }
            }
        }
    }

    ////

    private static class FileEntry {
        public final File file;
        public final String displayName;
        /**
         * False disables the row in the adapter, which stops the ListView from delivering clicks
         * for it.
         */
        public final boolean selectable;

        public FileEntry(File file, String displayName, boolean selectable) {
            this.file = file;
            this.displayName = displayName;
            this.selectable = selectable;
        }
    }

    /**
     * Shows an array snapshot of the entries as single-line text rows, reusing the row views the
     * ListView passes back.
     */
    private static class FileListAdapter extends RecyclingAdapter {
        private FileEntry[] items = new FileEntry[0];

        public FileListAdapter() {
        }

        public void setEntries(ArrayList<FileEntry> entries) {
            // Copies the list, so the background loader can clear and refill entries without
            // changing the rows on screen.
            items = entries.toArray(new FileEntry[entries.size()]);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return items.length; }
        @Override
        public Object getItem(int i) { return items[i]; }
        /**
         * The row position serves as the id, since rows have no other key.
         */
        @Override
        public long getItemId(int i) { return i; }
        @Override
        public boolean isEnabled(int i) { return items[i].selectable; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TextView text;
            // A new row is built only when there is none to reuse. A reused view is always a
            // TextView, because this method creates every row.
            if (view == null) {
                Context context = parent.getContext();
                text = new TextView(context);
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setSingleLine(true);
                // Ellipsizing in the middle keeps both the start and the extension of long names
                // visible.
                text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                WidgetUtils.setTextSizePx(text, LocaleManager.getDimensionPx(context, R.dimen.file_browser_row_text));
                text.setBackgroundResource(R.drawable.widget_item_bg);
                int rowPadding = LocaleManager.getDimensionPx(context, R.dimen.file_browser_row_padding);
                text.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
                text.setMinimumHeight(LocaleManager.dpToPx(context, 48));
            }
            else {
                text = (TextView) view;
            }

            FileEntry e = (FileEntry) getItem(position);
            text.setText(e.displayName);
            // Draws disabled files greyed, matching isEnabled.
            text.setEnabled(e.selectable);
            return text;
        }
    }

}
