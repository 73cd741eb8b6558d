/*
 * Lets the user pick a curves (.acv) or levels (.alv) file in the in-app file browser and passes
 * its full path and file name to a callback. The browser opens in the folder last saved under that
 * tool's config key, or the external storage path if none is saved, and each choice saves the
 * chosen file's parent folder back under the same key.
 */
package app.activity;

import java.io.File;

import app.database.AppDatabase;
import app.activity.image.FileBrowser;
import lib.storage.FileUtils;

public class FileImporter {

    public interface FileImportCallback {
        public void onImported(String filepath, String filename);
    }

    private static void importFile(final BaseActivity activity, final String configPrefix, String regex, final FileImportCallback cb) {
        String dirpath = AppDatabase.getInstance().getConfig(configPrefix, FileUtils.getExternalPath(null));
        File dirObj = new File(dirpath);

        FileBrowser fileBrowser = new FileBrowser(activity);
        fileBrowser.showBrowser(dirObj, true, regex, new FileBrowser.OnFileChosenListener() {
            @Override
            public void onFileChosen(String path) {
                File pathObj = new File(path);
                String filename = pathObj.getName();
                File dirObj = pathObj.getParentFile();
                // A path with no parent folder is saved as "/", so the next browse still has a
                // start folder.
                AppDatabase.getInstance().setConfig(configPrefix, dirObj!=null ? dirObj.getAbsolutePath() : "/");

                try {
                    cb.onImported(path, filename);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void importCurves(final BaseActivity activity, String tool, final FileImportCallback cb) {
        // For tool "Curves" the folder is saved under "Curves.ImportFile.CurvesDir", and the regex
        // keeps only names ending in .acv.
        importFile(activity, tool +".ImportFile.CurvesDir", "\\.acv$", cb);
    }

    public static void importLevels(final BaseActivity activity, String tool, final FileImportCallback cb) {
        importFile(activity, tool +".ImportFile.LevelsDir", "\\.alv$", cb);
    }
}
