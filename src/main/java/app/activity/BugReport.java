/*
 * Builds bug reports and shows error dialogs for a BaseActivity. reportBug, on API 16 and up, and
 * the report button of the generic error dialog open showAttachLogDialog. Its confirm button
 * passes the checkbox state to reportWithOptionalLog. That method either calls sendBugReport at
 * once, or first dumps logcat to a file under a progress helper and sends from the dismiss
 * callback. sendBugReport packs the subject, device info, an optional stack trace and an optional
 * log attachment into a mail SENDTO intent. The two message helpers add a second string on KitKat
 * when a path lies under a listed SD card root.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.locale.LocaleManager;
import app.provider.LShareProvider;
import app.provider.ShareDatabase;

import lib.error.CodedException;
import lib.error.ExternalStorageNoneException;
import lib.error.ExternalStorageReadOnlyException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressHelper;
import lib.ui.widget.WidgetUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class BugReport {

    /**
     * Dumps the logcat buffer in threadtime format to a fixed file in the external storage root
     * and returns that file. It returns null if starting the process or opening or writing the
     * file throws an IOException. Any existing file is deleted first.
     */
    private static File collectLogcat(){
        final String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PhotoEditorLog.txt";
        final File logFile = new File(logPath);
        try {
            logFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        BufferedReader reader = null;
        BufferedOutputStream out = null;
        try {
            // The -d flag makes logcat print the current buffer and exit, so readLine eventually
            // returns null and the loop ends.
            Process p = Runtime.getRuntime().exec("/system/bin/logcat -v threadtime -d");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            out = new BufferedOutputStream(new FileOutputStream(logFile));

            String line;
            // readLine strips line terminators, so each line is written back followed by a
            // newline. The bytes use the platform default charset.
            while((line = reader.readLine()) != null){
                out.write(line.getBytes());
                out.write("\n".getBytes());
            }
            // The finally block runs before this return completes, so both streams are closed
            // before the caller receives the file.
            return logFile;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Opens a mail composer with the report. logFile may be null, in which case no attachment and
     * no read grant are added. If no activity can handle the intent, an alert is shown instead.
     */
    public static void sendBugReport(BaseActivity activity, String stackTrace, File logFile){

        final String title = "[" + LocaleManager.getEnglishName() + " 2.3] Bug Report";

        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        if(logFile != null) {
            Uri attachment = Uri.fromFile(logFile);
            // From Android M on, the file URI is swapped for an LShareProvider content URI when
            // the share database insert returns a non-negative id. A negative id keeps the plain
            // file URI.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String mimeType = FileUtils.getMimeType(activity, attachment);
                // When the MIME type cannot be determined, generic binary is used so the database
                // row always gets a type.
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
                long id = ShareDatabase.getInstance().insertFile(1, logFile.getPath(), mimeType);
                if (id >= 0) {
                    attachment = LShareProvider.getUri(id);
                }
            }

            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The flag lets the receiving mail app read the attached URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The body is five blank lines, then the device information. A stack trace section follows
        // only when stackTrace is non-null.
        String body = "";
        body += "\n\n\n\n\n";
        body += "[Device Information]\n";
        body += ScreenUtils.getDeviceInfo(activity);
        if(stackTrace != null){
            body += "\n[StackTrace]\n";
            body += stackTrace;
            body += "\n\n";
        }
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // The composer opens as its own document task rather than inside this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e){
            activity.showAlertResId(21, (String) null, (CodedException) null);
        }
    }

    /**
     * When collectLog is false, the report is sent at once without an attachment. Otherwise the
     * log is collected in runWithProgress and the report is sent from the dismiss callback. A null
     * result from collectLogcat just sends without an attachment.
     */
    private static void reportWithOptionalLog(final BaseActivity activity, final String stackTrace, boolean collectLog){
        if(collectLog == false){
            sendBugReport(activity, stackTrace, null);
            return;
        }

        // The one-element array is a shared slot between the runnable that fills it and the
        // dismiss callback that reads it. An anonymous class can only capture a final local, so a
        // plain variable could not be assigned here.
        final File[] logFile = new File[1];
        final ProgressHelper progress = new ProgressHelper(activity);
        progress.setMessage(LocaleManager.getString2(activity, 657));
        progress.setDismissCallback(new ProgressHelper.OnProgressDismissListener() {
            @Override
            public void onDismiss4(ProgressHelper progress) {
                sendBugReport(activity, stackTrace, logFile[0]);
            }
        });
        progress.runWithProgress(new Runnable() {
            @Override
            public void run() {
                logFile[0] = collectLogcat();
            }
        });
    }

    /**
     * Shows a checkbox asking whether to attach the log, with an explanatory note below it. Every
     * button dismisses the popup. Only button 0 goes on to send the report, carrying the checkbox
     * state.
     */
    private static void showAttachLogDialog(final BaseActivity activity, final String stackTrace){
        final PopupBuilder dialog = new PopupBuilder(activity);

        // 16dp converted to pixels becomes the top padding that separates the note from the
        // checkbox.
        final int dimen16 = LocaleManager.dpToPx(activity, 16);

        final LinearLayout ll = new LinearLayout(activity);
        ll.setMinimumWidth(LocaleManager.dpToPx(activity, 280));
        ll.setOrientation(LinearLayout.VERTICAL);

        final CheckBox checkBox = WidgetUtils.newCheckBox(activity);
        checkBox.setText(LocaleManager.getString2(activity, 656));
        ll.addView(checkBox);

        final TextView textView = new TextView(activity);
        textView.setText(LocaleManager.getString2(activity, 658));
        textView.setPadding(0, dimen16, 0, 0);
        ll.addView(textView);

        dialog.setButtonText(2, LocaleManager.getString2(activity, 46));
        dialog.setButtonText(0, LocaleManager.getString2(activity, 43));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popup, int which) {
                popup.dismiss2();

                if(which == 0){
                    reportWithOptionalLog(activity, stackTrace, checkBox.isChecked());
                }
            }
        });

        dialog.setCustomView(ll);
        dialog.show();
    }

    /**
     * Starts a user-requested report with no stack trace. Below API level 16 the dialog is skipped
     * and the report is sent without a log.
     */
    public static void reportBug(BaseActivity activity){
        if(Build.VERSION.SDK_INT >= 16) {
            showAttachLogDialog(activity, null);
        } else {
            reportWithOptionalLog(activity, null, false);
        }
    }

    // Dialogs

    public static void showErrorDialog(final BaseActivity activity, String message, String subMessage, final CodedException e){
        // Chooses one of three dialogs. With no exception, only an OK button is shown, and
        // subMessage, when present, is appended after a blank line.
        if(e == null){
            final PopupBuilder dialog = new PopupBuilder(activity);
            dialog.setButtonText(0, LocaleManager.getString2(activity, 43));
            dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder popup, int which) {
                    popup.dismiss2();
                }
            });
            if(subMessage != null){
                message += "\n\n" + subMessage;
            }
            dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), message);
            dialog.show();
        } else if(e instanceof OutOfMemoryException){
            final PopupBuilder dialog = new PopupBuilder(activity);
            dialog.setButtonText(1, LocaleManager.getString2(activity, 306));
            dialog.setButtonText(0, LocaleManager.getString2(activity, 43));
            dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder popup, int which) {
                    popup.dismiss2();
                    if(which == 1){
                        // 앱 재시작
                        Intent intent = new Intent(activity, RestartActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });
            if(subMessage != null){
                message += "\n\n" + subMessage;
            }
            dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), message);
            dialog.show();
        } else {
            // For any other CodedException, button 1 opens the attach-log dialog with this
            // exception's stack trace. The button is hidden for missing or read-only external
            // storage.
            final PopupBuilder dialog = new PopupBuilder(activity);
            dialog.setButtonText(1, LocaleManager.getString2(activity, 655));
            dialog.setButtonText(0, LocaleManager.getString2(activity, 43));
            if(e instanceof ExternalStorageNoneException
                    || e instanceof ExternalStorageReadOnlyException){
                dialog.setButtonVisible(1, false);
            }
            dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder popup, int which) {
                    popup.dismiss2();

                    if(which == 1){
                        // Printing the trace into a StringWriter turns it into the text that
                        // becomes the report's stack trace section.
                        final StringWriter sw = new StringWriter();
                        final PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        showAttachLogDialog(activity, sw.toString());
                    }
                }
            });
            // A NativeException replaces the caller's message with a fixed string and drops
            // subMessage.
            if(e instanceof NativeException){
                message = LocaleManager.getString2(activity, 26);
            } else if(subMessage != null){
                message += "\n\n" + subMessage;
            }
            dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), message);
            dialog.show();
        }
    }

    /**
     * SD card mount roots checked by both message helpers. Matching lowercases and trims each
     * entry and the given path.
     */
    private static String[] sdCardPaths = new String[] {"/storage/extSdCard", "/storage/sdcard1", "/sdcard1", "/storage/external_SD"};

    /**
     * Returns the base storage error string, or that string plus a second one after a blank line.
     * The second string is added only on KitKat, when path equals or lies under one of
     * sdCardPaths. Example: " /Storage/sdcard1/DCIM " becomes "/storage/sdcard1/dcim", which
     * starts with "/storage/sdcard1/" and matches. "/storage/sdcard10" does not match, because the
     * prefix check includes the slash.
     */
    public static String getStorageErrorMessage(final Context context, String path){
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && path != null) {
            path = path.toLowerCase(Locale.US).trim();

            for (String aPath : sdCardPaths) {
                aPath = aPath.toLowerCase(Locale.US).trim();
                if (path.equals(aPath) || path.startsWith(aPath + "/")) {
                    String message = LocaleManager.getString2(context, 32);
                    message += "\n\n";
                    message += LocaleManager.getString2(context, 33);
                    return message;
                }
            }
        }

        return LocaleManager.getString2(context, 32);
    }

    /**
     * Uses the same matching as getStorageErrorMessage but a different pair of strings. A null
     * path, or any API level other than KitKat, returns only the first string.
     */
    public static String getSdCardErrorMessage(final Context context, String path){
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && path != null) {
            path = path.toLowerCase(Locale.US).trim();

            for (String aPath : sdCardPaths) {
                aPath = aPath.toLowerCase(Locale.US).trim();
                if (path.equals(aPath) || path.startsWith(aPath + "/")) {
                    String message = LocaleManager.getString2(context, 355);
                    message += "\n\n";
                    message += LocaleManager.getString2(context, 356);
                    return message;
                }
            }
        }

        return LocaleManager.getString2(context, 355);
    }

}
