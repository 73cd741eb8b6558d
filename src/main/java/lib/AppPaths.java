package lib;

import android.os.Environment;

public class AppPaths {

    /**
     * The app's public folder, relative to the external storage root.
     */
    public static String getPath() {
        // With DIRECTORY_PICTURES this gives "Pictures/PhotoEditor", with no leading slash.
        return Environment.DIRECTORY_PICTURES + "/PhotoEditor";
    }
}
