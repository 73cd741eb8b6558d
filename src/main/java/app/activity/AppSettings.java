/*
 * Exposes the app's user preferences as typed static getters and setters over the configuration
 * store that AppDatabase.getInstance() returns. Each setting is a fixed string key; each getter
 * passes a fallback used when no value is stored, and each setter writes the new value under the
 * same key. The gallery location is the one setting that packs two values into one string, and its
 * getters parse that string apart. Folder defaults are computed once from FileUtils when the class
 * initializes.
 */
package app.activity;

import app.database.AppDatabase;
import lib.storage.FileUtils;

/**
 * Holds no per-instance state; every accessor fetches the database instance on each call, so
 * nothing is cached here except the static defaults.
 */
public final class AppSettings {
    /**
     * These static initializers run once, when the class is first used, so the fallback paths stay
     * fixed for the life of the process even if storage changes later.
     */
    private static final String defaultExternalFolder = FileUtils.getExternalPath(null);
    private static final String defaultGalleryFolder = FileUtils.getPublicPath(null, false);
    // Gallery location is stored as "<index>:<path>"
    private static final String defaultGalleryLocation = "1:" + defaultGalleryFolder;
    private static final String defaultFontDirectory = FileUtils.getExternalPath(null);

    /**
     * An empty string is the fallback when no theme has been stored.
     */
    public static String getTheme() {
        return AppDatabase.getInstance().getConfig("Theme", "");
    }

    public static void setTheme(String theme) {
        AppDatabase.getInstance().setConfig("Theme", theme);
    }

    public static String getExternalFolder() {
        return AppDatabase.getInstance().getConfig("Home.Save.ExternalLocation", defaultExternalFolder);
    }

    public static void setExternalFolder(String path) {
        AppDatabase.getInstance().setConfig("Home.Save.ExternalLocation", path);
    }

    /**
     * Filename settings are stored as templates with brace-and-hash placeholder tokens; this
     * getter only returns the template and does not expand it.
     */
    public static String getExternalFilename() {
        return AppDatabase.getInstance().getConfig("Home.Save.ExternalFilename", "{#name#}");
    }

    public static void setExternalFilename(String filename) {
        AppDatabase.getInstance().setConfig("Home.Save.ExternalFilename", filename);
    }

    /**
     * Stored as a long, and it starts at 1 when no value has been saved.
     */
    public static long getExternalSerialNumber() {
        return AppDatabase.getInstance().getConfigLong("Home.Save.ExternalSerialNumber", 1L);
    }

    public static void setExternalSerialNumber(long serialNumber) {
        AppDatabase.getInstance().setConfigLong("Home.Save.ExternalSerialNumber", serialNumber);
    }

    /**
     * Takes the digits before the first colon, so "2:/sdcard/Pictures" gives 2. If there is no
     * colon, the colon is the first character, or the prefix is not a number ("x:/a"), the
     * exception is printed and 1 is returned.
     */
    public static int getGalleryFolderIndex() {
        String linkText = AppDatabase.getInstance().getConfig("Home.Save.GalleryLocation", defaultGalleryLocation);
        int index = linkText.indexOf(':');
        if (index > 0) {
            try {
                return Integer.parseInt(linkText.substring(0, index));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Returns everything after the first colon, trimmed, so later colons stay in the path: "2:
     * /a:b " gives "/a:b". With no colon, or a colon at position 0, the default gallery folder is
     * used instead. The index and folder are read in two separate database lookups.
     */
    public static String getGalleryFolder() {
        String linkText = AppDatabase.getInstance().getConfig("Home.Save.GalleryLocation", defaultGalleryLocation);
        int index = linkText.indexOf(':');
        String path;
        if (index > 0) {
            path = linkText.substring(index + 1).trim();
        } else {
            path = defaultGalleryFolder;
        }
        return path;
    }

    /**
     * Builds the packed form that both gallery getters parse, for example (3, " /x ") stores
     * "3:/x". A null path throws NullPointerException from trim before anything is written.
     */
    public static void setGalleryLocation(int index, String path) {
        String linkText = index + ":" + path.trim();
        AppDatabase.getInstance().setConfig("Home.Save.GalleryLocation", linkText);
    }

    public static String getGalleryFilename() {
        return AppDatabase.getInstance().getConfig("Home.Save.GalleryFilename", "IMG_{#date#}_{#time#}");
    }

    public static void setGalleryFilename(String filename) {
        AppDatabase.getInstance().setConfig("Home.Save.GalleryFilename", filename);
    }

    public static String getCameraFilename() {
        return AppDatabase.getInstance().getConfig("Home.Save.CameraFilename", "IMG_{#date#}_{#time#}");
    }

    public static void setCameraFilename(String filename) {
        AppDatabase.getInstance().setConfig("Home.Save.CameraFilename", filename);
    }

    public static String getNewFilename() {
        return AppDatabase.getInstance().getConfig("Home.Save.NewFilename", "IMG_{#date#}_{#time#}");
    }

    public static void setNewFilename(String filename) {
        AppDatabase.getInstance().setConfig("Home.Save.NewFilename", filename);
    }

    public static int getDefaultBackgroundColor() {
        // The literal 0xFF000000 exceeds Integer.MAX_VALUE, so it is stored and returned as a
        // negative int.
        return AppDatabase.getInstance().getConfigInt("Home.Save.DefaultBackgroundColor", 0xFF000000);
    }

    public static void setDefaultBackgroundColor(int color) {
        AppDatabase.getInstance().setConfigInt("Home.Save.DefaultBackgroundColor", color);
    }

    public static String getFontDirectory() {
        return AppDatabase.getInstance().getConfig("Object.FontDirectory", defaultFontDirectory);
    }

    public static void setFontDirectory(String directory) {
        AppDatabase.getInstance().setConfig("Object.FontDirectory", directory);
    }

    public static boolean isStatusBarShown() {
        return AppDatabase.getInstance().getConfigBoolean("Window.ShowStatusBar", false);
    }

    public static void setStatusBarShown(boolean shown) {
        AppDatabase.getInstance().setConfigBoolean("Window.ShowStatusBar", shown);
    }

    /**
     * The stored value always wins. The level only picks the fallback when nothing is stored: 127
     * gives false and 128 gives true.
     */
    public static boolean isHardwareAccelerated(int level) {
        boolean enabled = level >= 128;
        return AppDatabase.getInstance().getConfigBoolean("Window.HardwareAcceleration", enabled);
    }

    public static void setHardwareAccelerated(boolean enabled) {
        AppDatabase.getInstance().setConfigBoolean("Window.HardwareAcceleration", enabled);
    }

    public static String getMenuOrder() {
        return AppDatabase.getInstance().getConfig("Home.MenuOrder", "");
    }

    public static void setMenuOrder(String order) {
        AppDatabase.getInstance().setConfig("Home.MenuOrder", order);
    }

    public static int getBackgroundMode() {
        // The mode is returned as a raw int with 0 as the fallback; no range is checked here.
        return AppDatabase.getInstance().getConfigInt("Home.Background.Mode", 0);
    }

    public static void setBackgroundMode(int mode) {
        AppDatabase.getInstance().setConfigInt("Home.Background.Mode", mode);
    }

    public static int getCheckerboardSize() {
        return AppDatabase.getInstance().getConfigInt("Home.Background.Checkerboard.Size", 100);
    }

    public static void setCheckerboardSize(int size) {
        AppDatabase.getInstance().setConfigInt("Home.Background.Checkerboard.Size", size);
    }

    public static String getCheckerboardColor() {
        // The checkerboard color and all three grid settings below are free-form strings that fall
        // back to empty, so callers must handle an empty value.
        return AppDatabase.getInstance().getConfig("Home.Background.Checkerboard.Color", "");
    }

    public static void setCheckerboardColor(String color) {
        AppDatabase.getInstance().setConfig("Home.Background.Checkerboard.Color", color);
    }

    public static String getGridSize() {
        return AppDatabase.getInstance().getConfig("Home.Background.Grid.Size", "");
    }

    public static void setGridSize(String size) {
        AppDatabase.getInstance().setConfig("Home.Background.Grid.Size", size);
    }

    public static String getGridColor() {
        return AppDatabase.getInstance().getConfig("Home.Background.Grid.Color", "");
    }

    public static void setGridColor(String color) {
        AppDatabase.getInstance().setConfig("Home.Background.Grid.Color", color);
    }

    public static String getGridPosition() {
        return AppDatabase.getInstance().getConfig("Home.Background.Grid.Position", "");
    }

    public static void setGridPosition(String position) {
        AppDatabase.getInstance().setConfig("Home.Background.Grid.Position", position);
    }

    /**
     * The value is kept as an int rather than a boolean, and it falls back to 1.
     */
    public static int getUndoEnabled() {
        return AppDatabase.getInstance().getConfigInt("Home.Undo.Enabled", 1);
    }

    public static void setUndoEnabled(int value) {
        AppDatabase.getInstance().setConfigInt("Home.Undo.Enabled", value);
    }

    public static String getSamplingMode() {
        // The fallback mode is the string "Ask", and any other stored string is returned as is.
        return AppDatabase.getInstance().getConfig("Home.SamplingMode", "Ask");
    }

    public static void setSamplingMode(String mode) {
        AppDatabase.getInstance().setConfig("Home.SamplingMode", mode);
    }

    public static int getImagePicker() {
        return AppDatabase.getInstance().getConfigInt("Home.ImagePicker", 0);
    }

    public static void setImagePicker(int index) {
        AppDatabase.getInstance().setConfigInt("Home.ImagePicker", index);
    }

    public static int getFolderPicker() {
        return AppDatabase.getInstance().getConfigInt("Home.FolderPicker", 0);
    }

    public static void setFolderPicker(int index) {
        AppDatabase.getInstance().setConfigInt("Home.FolderPicker", index);
    }

    /**
     * Falls back to -1 when no brightness has been stored.
     */
    public static int getBrightness() {
        return AppDatabase.getInstance().getConfigInt("Home.Brightness", -1);
    }

    public static void setBrightness(int brightness) {
        AppDatabase.getInstance().setConfigInt("Home.Brightness", brightness);
    }

    public static int getRecentMax() {
        // Returns whatever count was stored without clamping it, and falls back to 5.
        return AppDatabase.getInstance().getConfigInt("Home.Recent.Max", 5);
    }

    public static void setRecentMax(int max) {
        AppDatabase.getInstance().setConfigInt("Home.Recent.Max", max);
    }

    /**
     * Any stored size below 30 is reported as 0: 20 gives 0, 30 gives 30, and the fallback is 80.
     * The setter stores the raw value, so the clamp applies only on reading.
     */
    public static int getMagnifierSize() {
        int size = AppDatabase.getInstance().getConfigInt("Home.Magnifier.Size", 80);
        return size < 30? 0 : size;
    }

    public static void setMagnifierSize(int size) {
        AppDatabase.getInstance().setConfigInt("Home.Magnifier.Size", size);
    }

    public static int getCanvasBackgroundColor() {
        return AppDatabase.getInstance().getConfigInt("Home.Canvas.BackgroundColor", 0xFF000000);
    }

    public static void setCanvasBackgroundColor(int color) {
        AppDatabase.getInstance().setConfigInt("Home.Canvas.BackgroundColor", color);
    }

    public static boolean isBitmapInterpolated() {
        // Defaults to true, unlike the other boolean settings here, which fall back to false.
        return AppDatabase.getInstance().getConfigBoolean("Home.Canvas.BitmapInterpolation", true);
    }

    public static void setBitmapInterpolated(boolean interpolated) {
        AppDatabase.getInstance().setConfigBoolean("Home.Canvas.BitmapInterpolation", interpolated);
    }

    public static boolean isSdWriteWorkaround() {
        // Read under a key separate from the Home and Window groups and falls back to false.
        return AppDatabase.getInstance().getConfigBoolean("Workaround.KitKat.SdWrite", false);
    }

    public static void setSdWriteWorkaround(boolean enabled) {
        AppDatabase.getInstance().setConfigBoolean("Workaround.KitKat.SdWrite", enabled);
    }
}
