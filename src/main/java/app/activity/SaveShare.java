/*
 * Lets the user pick another app and hands the edited image to it as a shared file. onBeforeSave
 * collects activities that accept ACTION_SEND or ACTION_ATTACH_DATA for the image MIME type,
 * leaving out this app. It shows them in a sortable grid popup with a base-name field. A tap
 * stores the target intent, label, package and cleaned file name in fields, then calls finishSave.
 * onSaved later reads those fields, so they must be set first. onSaved writes the image, copies it
 * into a "share" directory, may swap the file URI for a provider URI, attaches it to the intent
 * and sends it as the result.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.AppDatabase;
import app.provider.LShareProvider;
import app.provider.ShareDatabase;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lib.error.CodedException;
import lib.io.LIoUtil;
import lib.log.Logger;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableGridView;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import app.locale.LocaleManager;

public class SaveShare extends ImageSaver {

    /**
     * Built in startShare or the grid click handler with flags and target but no data; onSaved
     * adds the URI, and its action decides between setData and EXTRA_STREAM.
     */
    private Intent shareIntent;

    private String selectedLabel;
    /**
     * Set to "" rather than null on the fallback path so the equals and startsWith checks in
     * onSaved always have a string to test.
     */
    private String selectedPackage;
    /**
     * Cleaned file name including extension, used as the name of the copy placed in the share
     * directory.
     */
    private String sharePath;

    public SaveShare(Context context) {
        super(context, 331, R.drawable.save_share);
    }

    /**
     * Appends to result instead of replacing it, so two calls merge the SEND and ATTACH_DATA
     * matches; each target keeps the action of the intent that found it so the click handler can
     * rebuild the same kind of intent.
     */
    private void queryShareTargets(List<ShareTarget> result, Intent shareIntent) {
        String skipPackage = getAppContext().getPackageName();
        PackageManager pm = getAppContext().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which an intent
        // launched with startActivity needs.
        List<ResolveInfo> resList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!resList.isEmpty()) {
            for (ResolveInfo rInfo : resList) {
                String packageName = rInfo.activityInfo.packageName;
                // Entries with a null package and this app's own activities are skipped, so the
                // app never offers to share with itself.
                if (packageName != null && !packageName.equals(skipPackage)) {
                    String className = rInfo.activityInfo.name;
                    CharSequence label = rInfo.loadLabel(pm);
                    Drawable icon = rInfo.loadIcon(pm);
                    ShareTarget stInfo = new ShareTarget(label.toString(), icon, packageName, className,
                            shareIntent.getAction());
                    result.add(stInfo);
                }
            }
        }
    }

    /**
     * Fallback used when querying targets throws: it sends an ACTION_SEND intent with no explicit
     * class, a null label and the unedited name, with no popup.
     */
    private void startShare() {
        String pathname = getOutputPath();
        if (pathname == null) {
            pathname = FileUtils.getFileName(getSourceName());
        }
        // parts[0] is taken as the name without its extension; getExtension is appended instead,
        // so the saved format's extension always wins over the source's.
        String[] parts = FileUtils.splitExtension(pathname);

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType());
        // The launched activity and any above it are cleared when the task is reset from the
        // launcher.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Lets the receiving app read a content URI from the provider that onSaved may put into
        // the intent.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        selectedLabel = null;
        selectedPackage = "";
        sharePath = FileUtils.cleanFileName(parts[0] + getExtension());
        notifyMessage(sharePath);
        finishSave();
    }

    /**
     * Does not save by itself: saving goes on only when the user taps a target, or at once through
     * startShare if the query fails. The popup's cancel button just dismisses, so finishSave is
     * never reached.
     */
    @Override
    public void onBeforeSave() {
        final String type = getMimeType();

        final List<ShareTarget> resList = new ArrayList<ShareTarget>();
        // Any Throwable from the package manager falls back to an untargeted share instead of
        // aborting.
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(type);
            queryShareTargets(resList, shareIntent);

            // The same activity can appear twice, once per action; orderKey keeps the two entries
            // apart.
            shareIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            shareIntent.setType(type);
            queryShareTargets(resList, shareIntent);

        } catch (Throwable cause) {
            cause.printStackTrace();
            startShare();
            return;
        }

        int size = resList.size();
        // No matching app means error 21 and no popup.
        if (size <= 0) {
            sendErrorMessage(21, (String) null);
            return;
        }

        final Context context = getAppContext();

        final PopupBuilder builder = new PopupBuilder(context);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout layoutHead = new LinearLayout(context);
        layoutHead.setOrientation(LinearLayout.HORIZONTAL);
        layoutHead.setGravity(Gravity.RIGHT);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        rootLayout.addView(layoutHead, new LinearLayout.LayoutParams(-1, -2));

        String path = getOutputPath();
        if (path == null) {
            path = FileUtils.getFileName(getSourceName());
        }
        // Only the base name is editable; the extension is shown as a fixed label next to the
        // field and added back on selection.
        final String[] parts = FileUtils.splitExtension(path);

        LinearLayout layoutInput = new LinearLayout(context);
        layoutInput.setOrientation(LinearLayout.HORIZONTAL);
        TextView label = new TextView(context);
        label.setText(LocaleManager.getString2(context, 69));
        layoutInput.addView(label);

        final EditText editText = WidgetUtils.newEditText(context);
        editText.setText(parts[0]);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The two IME constants occupy distinct bits, so adding them equals OR-ing them.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI + EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.weight = 1.0f;
        lp.leftMargin = LocaleManager.dpToPx(context, 4);
        lp.rightMargin = lp.leftMargin;
        layoutInput.addView(editText, lp);

        label = new TextView(context);
        label.setText(getExtension());
        layoutInput.addView(label);

        final SortableGridView gridView = new SortableGridView(context);
        // An empty StateListDrawable removes the default selection highlight, and a cache colour
        // hint of 0 keeps the background transparent while scrolling.
        gridView.setSelector(new StateListDrawable());
        gridView.setCacheColorHint(0);

        final ShareTargetAdapter adapter = new ShareTargetAdapter(resList);
        adapter.setDragEnabled(false);
        gridView.setAdapter(adapter);
        // Columns are 90dp wide when the screen reports two or fewer columns, otherwise 120dp; -1
        // is AUTO_FIT, so the grid fits as many columns as the width allows.
        gridView.setColumnWidth(LocaleManager.dpToPx(context, (ScreenUtils.getColumnCount(context) <= 2) ? 90 : 120));
        gridView.setNumColumns(-1);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while reordering, so a drag never starts a share.
                if (adapter.isDragEnabled()) {
                    return; // On dragging mode, used to change position
                }
                builder.dismiss2();

                // resList is the same list object the adapter sorts and reorders in place, so
                // position matches the order shown in the grid.
                ShareTarget applied = resList.get(position);
                // Rebuilt with the stored action and an explicit class name so only the chosen
                // activity receives it.
                shareIntent = new Intent(applied.action);
                shareIntent.setType(type);
                shareIntent.setClassName(applied.packageName, applied.className);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                selectedLabel = applied.label;
                selectedPackage = applied.packageName;
                // The user's base name is trimmed and given the output extension; for example "
                // holiday " with ".jpg" becomes "holiday.jpg" before cleaning.
                sharePath = FileUtils.cleanFileName(editText.getText().toString().trim() + getExtension());
                notifyMessage(sharePath);
                finishSave();
            }
        });

        int buttonWidth = LocaleManager.dpToPx(context, 80);

        Button button = new Button(context);
        button.setMinimumWidth(buttonWidth);
        button.setText(LocaleManager.getString2(context, 340));
        layoutHead.addView(button);

        // Cancel, reset and save stay hidden until the order button is tapped; the order button
        // and this row always swap visibility.
        final LinearLayout layoutOrdering = new LinearLayout(context);
        layoutOrdering.setOrientation(LinearLayout.HORIZONTAL);
        layoutOrdering.setVisibility(View.GONE);
        layoutHead.addView(layoutOrdering);

        Button cancelButton = new Button(context);
        cancelButton.setMinimumWidth(buttonWidth);
        cancelButton.setText(LocaleManager.getString2(context, 46));
        layoutOrdering.addView(cancelButton);

        Button resetButton = new Button(context);
        resetButton.setMinimumWidth(buttonWidth);
        resetButton.setText(LocaleManager.getString2(context, 51));
        layoutOrdering.addView(resetButton);

        Button saveButton = new Button(context);
        saveButton.setMinimumWidth(buttonWidth);
        saveButton.setText(LocaleManager.getString2(context, 48));
        layoutOrdering.addView(saveButton);

        final Button orderButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderButton.setVisibility(View.GONE);
                layoutOrdering.setVisibility(View.VISIBLE);
                adapter.setDragEnabled(true);
                // Snapshots the current order so cancel can put it back.
                adapter.backupOrder();

                new ToastHelper(context).showShort(LocaleManager.getString2(context, 341));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderButton.setVisibility(View.VISIBLE);
                layoutOrdering.setVisibility(View.GONE);
                adapter.setDragEnabled(false);
                // Drops the drag changes by copying the snapshot back.
                adapter.restoreOrder();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderButton.setVisibility(View.VISIBLE);
                layoutOrdering.setVisibility(View.GONE);
                adapter.setDragEnabled(false);
                // Returns to label order and clears the stored order.
                adapter.resetOrder();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderButton.setVisibility(View.VISIBLE);
                layoutOrdering.setVisibility(View.GONE);
                adapter.setDragEnabled(false);
                // Persists the current order; the next popup opens with it.
                adapter.saveOrder();
            }
        });

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-1, -1);
        lp1.weight = 1.0f;
        lp1.topMargin = LocaleManager.dpToPx(context, 8);
        rootLayout.addView(gridView, lp1);

        lp1 = new LinearLayout.LayoutParams(-1, -2);
        lp1.topMargin = LocaleManager.dpToPx(context, 8);
        rootLayout.addView(layoutInput, lp1);

        // Slot 2 becomes the cancel button, which only closes the popup without choosing a target.
        builder.setButtonText(2, LocaleManager.getString2(context, 46));
        builder.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int which) {
                dialog.dismiss2();
            }
        });

        builder.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {
                // The adapter is recycled whenever the popup closes, whether by cancel or by a
                // target tap.
                adapter.recycle();
            }
        });
        builder.setCustomView(rootLayout);
        builder.show();
    }

    /**
     * Keeps exactly one file in shareDir: it deletes whatever is there, then copies the image to
     * shareDir/name and returns that path. Before API 23 the directory is made 0755 and the file
     * 0644 so another app can read it by file path; chmod failures are ignored. A blank name
     * becomes "noname" plus the extension, e.g. "noname.png".
     */
    private String copyToShareDir(String path, String filename, String shareDir) throws CodedException {
        if (Build.VERSION.SDK_INT < 23) {
            try {
                LIoUtil.chmod(shareDir, 0755);
            } catch (CodedException ignored) {}
        }

        FileUtils.deleteFilesIn(shareDir);
        String name = FileUtils.getFileName(filename).trim();
        if (name.length() <= 0) {
            name = "noname" + getExtension();
        }

        String targetPath = shareDir + "/" + name;
        LIoUtil.copyFile(path, targetPath);

        if (Build.VERSION.SDK_INT < 23) {
            try {
                LIoUtil.chmod(targetPath, 0644);
            } catch (CodedException ignored) {}
        }
        return targetPath;
    }

    /**
     * Writes the image, then copies it into an app "share" directory; if that fails and the app is
     * not already on internal storage, it retries once in the internal "share" directory. Code 28
     * is reported as 31, and any other failure as 348 with its description.
     */
    @Override
    protected void onSaved() {
        String path = null, shareDir;
        try {
            path = writeImageFile();
        } catch (CodedException cause) {
            if (cause.matchesCode(28)) {
                sendErrorMessage(31, (String) null);

            } else {
                String message = cause.describe(getAppContext());
                sendErrorWithCallback(348, message, cause);
            }
            return;
        }

        try {
            shareDir = FileUtils.getAppStoragePath(getAppContext(), "share", null);
            // shareDir is reused: from here on it holds the copied file's path, not the directory.
            shareDir = copyToShareDir(path, sharePath, shareDir);

        } catch (CodedException cause) {
            try {
                if (FileUtils.isUsingInternalStorage(getAppContext())) {
                    // Already on internal storage, so a retry would hit the same place; rethrowing
                    // sends the error to the report below.
                    throw cause;
                }
                shareDir = FileUtils.getInternalFilePath(getAppContext(), "share", (String) null);
                shareDir = copyToShareDir(path, sharePath, shareDir);

            } catch (CodedException cause1) {
                if (cause1.matchesCode(28)) {
                    sendErrorMessage(31, (String) null);

                } else {
                    String message = cause1.describe(getAppContext());
                    sendErrorWithCallback(348, message, cause1);
                }
                return;
            }
        }

        Uri uri = Uri.fromFile(new File(shareDir));
        // Whether to share through the content provider instead of a file URI
        boolean hackUri = true;
        if (Build.VERSION.SDK_INT < 19) {
            hackUri = selectedPackage.equals("com.google.android.apps.plus"); // Google+
        } else if (Build.VERSION.SDK_INT < 23) {
            hackUri = !selectedPackage.startsWith("com.nhn.android.");
        }

        if (hackUri) {
            // Registers the copied file; a negative id means the insert failed and the share is
            // aborted, otherwise the URI is built from the id.
            long id = ShareDatabase.getInstance().insertFile(0, shareDir, getMimeType());
            if (id < 0) {
                sendErrorWithCallback(348, null, null);
                return;
            }
            uri = LShareProvider.getUri(id);
        }

        Logger.log(getClass(), "doSave: share URI=" + uri);
        String action = shareIntent.getAction();
        // ATTACH_DATA carries the URI as intent data with a "mimeType" extra, and SEND carries it
        // in EXTRA_STREAM.
        if (Intent.ACTION_ATTACH_DATA.equalsIgnoreCase(action)) {
            shareIntent.setData(uri);
            shareIntent.putExtra("mimeType", getMimeType());
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        sendIntentResult(shareIntent, selectedLabel);
    }

    /**
     * Adapter class to show a collection of share target applications, and to allow
     * the user to move them around to arrange an ordering of your preference.
     * 
     * Persistent preference key=Home.Save.Share.Order
     */
    private static class ShareTargetAdapter extends SortableAdapter {

        /**
         * Same list object the caller passed in, so sorting, loading the saved order and swaps
         * here change the caller's list too.
         */
        private List<ShareTarget> targets;
        /**
         * Snapshot taken by backupOrder; created on first backup.
         */
        private List<ShareTarget> removedTargets;

        /**
         * Sorts by label, then moves targets named in the saved comma-separated order to the front
         * in that order and appends the rest in label order. Unknown keys are skipped. For
         * example, with [A, B, C] and a saved order naming C then A, the result is [C, A, B]. An
         * empty setting splits to one empty key, which matches nothing and leaves label order.
         */
        public ShareTargetAdapter(List<ShareTarget> list) {
            targets = list;

            // Sort labels in initial(default) order
            Collections.sort(targets, new LabelComparator());

            AppDatabase db = AppDatabase.getInstance();
            String s = db.getConfig("Home.Save.Share.Order", "");
            String[] parts = s.split(",");
            if (parts.length <= 0) {
                return;
            }

            // Index targets by their order keys
            final HashMap<String, Integer> positions = new HashMap<String, Integer>();
            for (int i = 0, size = targets.size(); i < size; ++i) {
                ShareTarget target = targets.get(i);
                String key = target.orderKey();
                positions.put(key, i);
            }

            LinkedList<ShareTarget> items = new LinkedList<ShareTarget>();
            for (String key : parts) {
                Integer index = positions.get(key);
                if (index != null) { // Ignore null result
                    ShareTarget si = targets.get(index);
                    if (si != null) {
                        items.add(si);
                        // Nulling the slot marks the target as taken, so a key repeated in the
                        // saved string is added once and the second loop skips it.
                        targets.set(index, null);
                    }
                }
            }
            for (ShareTarget si: targets) {
                if (si != null) {
                    items.add(si);
                }
            }
            targets.clear();
            // Clears and refills rather than reassigning, so the shared list object keeps the new
            // order.
            targets.addAll(items);
            items.clear();
        }

        public void backupOrder() {
            if (removedTargets == null) {
                removedTargets = new LinkedList<ShareTarget>();
            }
            removedTargets.clear();
            removedTargets.addAll(targets);
        }

        public void restoreOrder() {
            targets.clear();
            targets.addAll(removedTargets);
            removedTargets.clear();
            notifyDataSetChanged();
        }

        /**
         * Writes every key followed by a comma, e.g. "p:p.A:S,q:q.B:A,"; the trailing comma is
         * harmless because String.split drops trailing empty strings.
         */
        public void saveOrder() {
            removedTargets.clear();
            StringBuilder sb = new StringBuilder();
            for (ShareTarget si : targets) {
                sb.append(si.orderKey());
                sb.append(",");
            }

            AppDatabase db = AppDatabase.getInstance();
            db.setConfig("Home.Save.Share.Order", sb.toString());
        }

        /**
         * Sorts back to label order and stores "", which the constructor treats as no saved order.
         */
        public void resetOrder() {
            removedTargets.clear();
            Collections.sort(targets, new LabelComparator());
            notifyDataSetChanged();

            AppDatabase db = AppDatabase.getInstance();
            db.setConfig("Home.Save.Share.Order", "");
        }

        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public Object getItem(int position) {
            return targets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever items move.
            return position;
        }

        /**
         * A recycled view is taken to be a LinearLayout whose first child is the label. The label
         * has id 1000, matching getHandleId, and is registered with trackView. The icon is scaled
         * to 64dp above the text. While dragging, only the dragged position gets the highlight
         * colour; otherwise the normal item background is used.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            final LinearLayout layout;
            final TextView label;
            if (convertView == null) {
                layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER);

                label = new TextView(context);
                label.setId(1000);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                int dp8 = LocaleManager.dpToPx(context, 8);
                label.setPadding(dp8, dp8, dp8, dp8);
                label.setCompoundDrawablePadding(LocaleManager.dpToPx(context, 8));

                trackView(label);
                layout.addView(label);
            } else {
                layout = (LinearLayout) convertView;
                label = (TextView) layout.getChildAt(0);
            }

            final ShareTarget info = (ShareTarget) getItem(index);
            label.setText(info.label);
            int dp64 = LocaleManager.dpToPx(context, 64);
            info.icon.setBounds(0, 0, dp64, dp64);
            label.setCompoundDrawables(null, info.icon, null, null);

            if (isDragEnabled()) {
                if (index == getDragPosition()) {
                    int color = LocaleManager.getColor(context, R.color.common_dnd_bg);
                    layout.setBackgroundColor(color);
                } else {
                    layout.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                layout.setBackgroundResource(R.drawable.widget_item_bg);
            }
            return layout;
        }

        @Override
        public int getHandleId() {
            return 1000;
        }

        @Override
        public boolean isDraggable(int position) {
            return true;
        }

        /**
         * Swaps the two entries in the list right away and always allows the move, so a drag
         * reorders by successive swaps.
         */
        @Override
        public boolean canMove(int from, int to) {
            ShareTarget tmp = targets.get(from);
            targets.set(from, targets.get(to));
            targets.set(to, tmp);
            return true;
        }

        /**
         * Empties both the target list and the snapshot when the adapter is released.
         */
        @Override
        protected void onRelease() {
            targets.clear();
            if (removedTargets != null) {
                removedTargets.clear();
            }
        }
    }

    /**
     * Raw Comparator over ShareTarget labels using String.compareTo, which orders by UTF-16 code
     * units and is case-sensitive, so "Zoom" sorts before "apps".
     */
    private static class LabelComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareLabels((ShareTarget) lhs, (ShareTarget) rhs);
        }

        public int compareLabels(ShareTarget lhs, ShareTarget rhs) {
            return lhs.label.compareTo(rhs.label);
        }
    }

    /**
     * ActivityInfo wrapper for storing share targets.
     */
    private static class ShareTarget {

        public final String label;
        public final Drawable icon;
        public final String packageName;
        public final String className;
        public final String action;

        public ShareTarget(String label, Drawable icon, String pkgName, String clzName, String action) {
            this.label = label;
            this.icon = icon;
            this.packageName = pkgName;
            this.className = clzName;
            this.action = action;
        }

        /**
         * Builds the persistent key "package:class:action", shortening the two known actions to
         * "S" and "A" and keeping any other action whole. For example, package "p", class "p.Send"
         * and ACTION_SEND give "p:p.Send:S".
         */
        public String orderKey() {
            String actionKey = action;

            // Use a simple character instead of a long action string.
            if (actionKey.equalsIgnoreCase(Intent.ACTION_SEND)) {
                actionKey = "S";

            } else if (actionKey.equalsIgnoreCase(Intent.ACTION_ATTACH_DATA)) {
                actionKey = "A";
            }
            return packageName + ":" + className + ":" + actionKey;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
