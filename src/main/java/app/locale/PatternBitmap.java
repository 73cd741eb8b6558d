/*
 * Keeps three 8x8 striped tiles, each wrapped in a repeating BitmapShader, and maps a widget type
 * name to a tile slot and to the colour state list that supplies its colours. init2 must run first
 * to allocate the bitmaps, shaders and colour caches. getShader then redraws a slot's tile only
 * when the requested foreground or background colour differs from the pair it last drew, and it
 * hands back the same shader object each time. All of this state is static, so every caller asking
 * for one slot index shares one tile.
 */
package app.locale;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;

import com.iuarshi.android.photo.editor.R;

import lib.error.CodedException;
import lib.image.bitmap.BitmapUtils;
import lib.log.Logger;

public class PatternBitmap {
    /**
     * Indexed by slot 0 to 2; an entry stays null if its bitmap could not be created in init2.
     */
    private static Bitmap[] bitmaps;
    private static Shader[] shaders;
    /**
     * The last colours drawn into each slot's tile, compared in getShader to skip redrawing; a
     * null array means init2 has not run.
     */
    private static int[] foreground_colors;
    private static int[] background_colors;

    /**
     * The state set used by getCheckedColor: the list's colour for a view that is both enabled and
     * checked, or 0 if nothing matches.
     */
    private static int[] states1 = {
            android.R.attr.state_enabled, android.R.attr.state_checked
    };

    private static int[] states2 = {
            android.R.attr.state_enabled
    };

    public static void init2() {
        final int NUM = 3;

        bitmaps = new Bitmap[NUM];
        shaders = new Shader[NUM];

        foreground_colors = new int[NUM];
        background_colors = new int[NUM];

        for (int i = 0; i < NUM; ++i) {
            try {
                bitmaps[i] = BitmapUtils.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                // REPEAT on both axes tiles the 8x8 bitmap over any painted area; the shader reads
                // this bitmap, so later redraws into it show through the same shader.
                shaders[i] = new BitmapShader(bitmaps[i], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            } catch (CodedException error_info) {
                error_info.printStackTrace();
            }

            foreground_colors[i] = 0;
            background_colors[i] = 0;
        }
    }

    /**
     * Unknown or null names fall to slot 0; equals is called on the literal, so a null name does
     * not throw.
     */
    public static int typeOf(String type_name) {
        if ("colorcodeview".equals(type_name)) {
            return 2;
        }

        if ("editor".equals(type_name)) {
            return 1;
        }

        return 0;
    }

    public static ColorStateList getColorStateList(Context context, int type) {
        if (type == 2) {
            return LocaleManager.getColorStateList(context, R.color.pattern_widget_colorcodeview_bg);
        }

        if (type == 1) {
            return LocaleManager.getThemeColorStateList(context, R.attr.myEditorBackground);
        }

        return LocaleManager.getThemeColorStateList(context, R.attr.myPatternBackground);
    }

    public static int getCheckedColor(ColorStateList colorStateList) {
        return colorStateList.getColorForState(states1, 0);
    }

    public static int getEnabledColor(ColorStateList colorStateList) {
        return colorStateList.getColorForState(states2, 0);
    }

    public static Shader getShader(int index, int foreground_color, int background_color) {
        if (foreground_colors == null) {
            Logger.error(PatternBitmap.class, "PatternBitmap: init() not called");

            return null;
        }

        if (index < 0 || index >= foreground_colors.length) {
            return null;
        }

        // Cache hit: these are the colours of the last draw, so the existing tile is reused
        // without redrawing.
        if (foreground_color == foreground_colors[index] && background_color == background_colors[index]) {
            return shaders[index];
        }

        foreground_colors[index] = foreground_color;
        background_colors[index] = background_color;

        Logger.debug(PatternBitmap.class, "update PatternBitmap: index=" + index + ",foregroundColor=" + foreground_color + ",backgroundColor=" + background_color);

        if (bitmaps[index] != null && !bitmaps[index].isRecycled()) {
            Canvas canvas = new Canvas(bitmaps[index]);

            // SRC overwrites every pixel, alpha included, so nothing of an earlier tile survives.
            canvas.drawColor(background_color, PorterDuff.Mode.SRC);

            Paint paint = new Paint();
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(foreground_color);

            // diagonal stripe tile on the 8x8 bitmap
            canvas.drawRect(4, 0, 8, 2, paint);
            canvas.drawRect(2, 2, 6, 4, paint);
            canvas.drawRect(0, 4, 4, 6, paint);
            canvas.drawRect(0, 6, 2, 8, paint);
            // Each 2-pixel row band shifts the 4-pixel stripe 2 pixels left (4-8, 2-6, 0-4). The
            // last band's stripe would run from -2 to 2, so it is split into 0-2 and this 6-8
            // piece, which lets REPEAT tiles join across edges.
            canvas.drawRect(6, 6, 8, 8, paint);

            paint.setColor(Color.WHITE);

            BitmapUtils.releaseCanvas(canvas);

            return shaders[index];
        }

        // Reached when the slot's bitmap was never created or has been recycled.
        return null;
    }
}
