/*
 * Reads screen sizes and device facts from a Context, mostly through its resources: pixel sizes
 * come from the display metrics, and dp sizes and the size class from the configuration. Many
 * alias methods forward to a few base getters, so a change to a base getter changes every alias
 * with it. The rest checks features, packages and API levels, sets or clears the keep-screen-on
 * window flag, and builds a plain-text device summary.
 */
package lib.storage;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import app.application.LApplication;

/**
 * Screen size, size class and device facts. Pixel sizes come from the display metrics, dp sizes
 * from the current configuration, so both follow rotation.
 */
public class ScreenUtils {

    /**
     * In physical pixels, not dp; divide by the display density to compare it with the dp getters
     * below.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int getScreenHeightDp(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    /**
     * The smaller of width and height in dp, so unlike the two getters above it stays the same
     * when the device rotates.
     */
    public static int getSmallestWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * Configuration.SCREENLAYOUT_SIZE_SMALL (1), NORMAL (2), LARGE (3) or XLARGE (4).
     */
    public static int getSizeClass(Context context) {
        // screenLayout packs other bits beside the size, such as the long-screen and
        // layout-direction flags; the mask keeps only the size bits, so a large screen gives 3
        // whatever else is set, and 0 means the size is undefined.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    // The other names callers use for the sizes above.
    public static int getDisplayWidth(Context context) { return getScreenWidth(context); }
    public static int getScreenWidthPx(Context context) { return getScreenWidth(context); }
    public static int getDisplayHeight(Context context) { return getScreenHeight(context); }
    public static int getScreenHeightPx(Context context) { return getScreenHeight(context); }
    public static int getWidthDp(Context context) { return getScreenWidthDp(context); }
    public static int getSmallestWidth(Context context) { return getSmallestWidthDp(context); }
    public static int getScreenSizeDp(Context context) { return getSmallestWidthDp(context); }
    public static int getScreenSizeClass(Context context) { return getSizeClass(context); }
    public static int getScreenSizeLevel(Context context) { return getSizeClass(context); }
    public static int getSizeCategory(Context context) { return getSizeClass(context); }
    public static int getScreenSizeCategory(Context context) { return getSizeClass(context); }
    public static int getScreenLayoutSize(Context context) { return getSizeClass(context); }
    public static int getColumnCount(Context context) { return getSizeClass(context); }
    public static void setKeepScreen(Activity activity, boolean on) { setKeepScreenOn(activity, on); }

    public static boolean isTablet(Context context) {
        // LARGE (3) and XLARGE (4) count as tablets; SMALL, NORMAL and an undefined size (0) do
        // not.
        return getSizeClass(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The widest banner, in dp, that fits across the screen.
     */
    public static int getMaxBannerWidth(Context context) {
        // Follows the configuration width, so a phone that reports 360 dp held upright gives a
        // larger value once turned sideways.
        return getScreenWidthDp(context);
    }

    public static void setKeepScreenOn(Activity activity, boolean on) {
        if (activity == null) return;
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean hasCamera(Context context) {
        // FEATURE_CAMERA_ANY is true for a front, back or external camera, not only a back one.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Whether a camera app takes the image-capture intent the app sends.
     */
    public static boolean hasCameraAccess(Context context) {
        // resolveActivity returns null when no installed activity handles the intent, so a device
        // with camera hardware but no capture app still gives false.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask for no extra package details; the call matters only for whether it
            // throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean supportsHardwareAcceleration() {
        // HONEYCOMB is API 11, so this is true on any device at that level or above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Whether dialogs follow their activity's fullscreen flag. No device needs it turned off, so
     * the caller's default stands.
     */
    public static boolean isFullscreenSyncEnabled(boolean defaultValue) {
        return defaultValue;
    }

    /**
     * Whether apps may set the wallpaper; before API 23 there is no way to ask, and the default
     * stands.
     */
    public static boolean isSupported(boolean defaultValue) {
        Context context = LApplication.getContext();
        // A null context from LApplication also falls back to the caller's default instead of
        // reaching WallpaperManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null) return defaultValue;
        return WallpaperManager.getInstance(context).isWallpaperSupported();
    }

    /**
     * Device, system, app and screen facts for bug and crash reports.
     */
    public static String getDeviceInfo(Context context) {
        String version = "?";
        try {
            // If the app's own package cannot be looked up, the version stays "?"; a null
            // versionName would print as the text null.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Five lines joined by newlines, the last without one; for example, the screen line reads
        // Screen: 1080x1920 px, 420 dpi, size class 2.
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "App: " + version + "\n"
                + "Screen: " + dm.widthPixels + "x" + dm.heightPixels + " px, " + dm.densityDpi + " dpi, size class "
                + getSizeClass(context) + "\n"
                + "Locale: " + Locale.getDefault();
    }
}
