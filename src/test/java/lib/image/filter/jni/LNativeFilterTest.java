/*
 * Robolectric tests that run LNativeFilter on small ARGB_8888 bitmaps and check single pixels. The
 * first blurs across a hard black/white edge. The second applies per-channel lookup tables with
 * the same bitmap as source and destination. The third stores a mask to a cache file with
 * storeAlpha2, and mergeBitmap then reads that file back to choose between source and filtered
 * pixels.
 */
package lib.image.filter.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native filter library reads the bitmap's pixels, computes, and writes them to dst. */
@RunWith(RobolectricTestRunner.class)
public class LNativeFilterTest {
  @Test
  public void blurSoftensAnEdgeAndKeepsFlatAreas() {
    Bitmap src = Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888);
    src.eraseColor(Color.BLACK);
    // Columns 0 to 19 stay black and columns 20 to 39 turn white, so the edge lies between columns
    // 19 and 20.
    for (int x = 20; x < 40; x++) for (int y = 0; y < 8; y++) src.setPixel(x, y, Color.WHITE);
    Bitmap dst = Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888);
    LNativeFilter.applyBlur(src, dst, 4);
    // Columns 0 and 39 are 19 and 20 columns from the edge, and the test expects them to stay pure
    // black and white.
    assertEquals(Color.BLACK, dst.getPixel(0, 4));
    assertEquals(Color.WHITE, dst.getPixel(39, 4));
    int edge = Color.red(dst.getPixel(19, 4));
    // Column 19 was pure black before the blur. Its red channel must now lie strictly between 40
    // and 215: mixed with the white side, but not fully either colour.
    assertTrue("edge " + edge, edge > 40 && edge < 215);
  }

  @Test
  public void colorMapAppliesOneTablePerChannelInPlaceAndKeepsAlpha() {
    Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
    // Alpha 0x80, red 0xFF, green 0x00, blue 0xFF.
    bmp.setPixel(0, 0, 0x80FF00FF);
    bmp.setPixel(1, 0, Color.BLACK);
    int[] inverse = new int[256];
    int[] same = new int[256];
    for (int i = 0; i < 256; i++) {
      inverse[i] = 255 - i;
      same[i] = i;
    }
    // Red and green use the inverse table and blue uses the identity table. 0x80FF00FF becomes red
    // 0x00, green 0xFF, blue 0xFF with alpha 0x80 kept, which is 0x8000FFFF. Opaque black becomes
    // 0xFFFFFF00.
    LNativeFilter.applyColorMapRGB(bmp, bmp, inverse, inverse, same);
    assertEquals(0x8000FFFF, bmp.getPixel(0, 0));
    assertEquals(0xFFFFFF00, bmp.getPixel(1, 0));
  }

  @Test
  public void brushMaskMergeShowsFilteredPixelsOnlyWhereBrushed() throws Exception {
    String path = RuntimeEnvironment.getApplication().getCacheDir() + "/tmp.a";
    Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
    mask.setPixel(0, 0, Color.WHITE); // left unbrushed, right brushed (cleared)
    // Pixel 1 was never set, so its alpha is 0. The call must report success for the file to be
    // usable below.
    assertTrue(LNativeFilter.storeAlpha2(mask, path));
    Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
    source.eraseColor(Color.BLUE);
    Bitmap filtered = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
    filtered.eraseColor(Color.RED);
    // With false, the unbrushed pixel 0 takes the source's blue and the brushed pixel 1 keeps the
    // filtered red.
    LNativeFilter.mergeBitmap(source, filtered, path, false);
    assertEquals(Color.BLUE, filtered.getPixel(0, 0));
    assertEquals(Color.RED, filtered.getPixel(1, 0));
    // Repaint red so the first merge's blue pixel does not carry into the second check.
    filtered.eraseColor(Color.RED);
    // With true the mask works the other way round: pixel 0 keeps red and pixel 1 takes blue.
    LNativeFilter.mergeBitmap(source, filtered, path, true);
    assertEquals(Color.RED, filtered.getPixel(0, 0));
    assertEquals(Color.BLUE, filtered.getPixel(1, 0));
  }
}
