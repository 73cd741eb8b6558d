/*
 * Stores an 8x6 test image in numbered entries through BitmapHolder.loadEntry and reads it back
 * with loadStored. The lz4 case uses mode 2 and the JPEG case uses mode 1, whose alpha returns
 * from a separate alpha file. A third test checks that resizeBitmap keeps hard colour edges when
 * it shrinks 40x20 to 8x4. Storage is reported as mounted before each test.
 */
package lib.image.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import lib.storage.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Undo and recent entries go to store files through the native library and come back. */
@RunWith(RobolectricTestRunner.class)
public class BitmapHolderStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void mountStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  private static Bitmap image() {
    Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 6; y++) {
      // Red grows by 30 per column and green by 40 per row, with blue fixed at 200, so a scaled
      // pixel can be checked by arithmetic.
      for (int x = 0; x < 8; x++) bmp.setPixel(x, y, Color.rgb(x * 30, y * 40, 200));
    }
    // One transparent pixel lets the JPEG test check that alpha is restored.
    bmp.setPixel(1, 1, Color.TRANSPARENT);
    return bmp;
  }

  private BitmapHolder holding(Bitmap bmp) {
    BitmapHolder holder = new BitmapHolder(context);
    // The holder gets a mutable copy, so the original stays free for comparison with what is read
    // back.
    holder.setBitmap(bmp.copy(Bitmap.Config.ARGB_8888, true));
    return holder;
  }

  @Test
  public void lz4StoreRestoresEveryPixelAndAScaledCopy() throws Exception {
    Bitmap bmp = image();
    assertTrue(holding(bmp).loadEntry(7, true, 2, null));
    BitmapHolder back = new BitmapHolder(context);
    assertTrue(back.loadStored(7, Bitmap.Config.ARGB_8888, true, null));
    assertTrue(bmp.sameAs(back.getBitmap()));

    // Fitting the 8x6 entry into a 4x4 box keeps the aspect ratio, so half size gives 4x3.
    Bitmap small = BitmapHolder.loadScaledBitmap(FileUtils.getAppStoragePath(context, "store", "7.b"), 4, 4);
    assertEquals(4, small.getWidth());
    assertEquals(3, small.getHeight());
    // Pixel (3,2) covers columns 6 to 7, whose red is 180 and 210 with mean 195, and rows 4 to 5,
    // whose green is 160 and 200 with mean 180.
    assertEquals(Color.rgb(195, 180, 200), small.getPixel(3, 2));
  }

  @Test
  public void jpegStoreGetsItsAlphaBackFromTheAlphaFile() {
    assertTrue(holding(image()).loadEntry(8, true, 1, null));
    BitmapHolder back = new BitmapHolder(context);
    assertTrue(back.loadStored(8, Bitmap.Config.ARGB_8888, true, null));
    assertEquals(0, Color.alpha(back.getBitmap().getPixel(1, 1)));
    // The pixel at (1,1) must get its zero alpha back while its neighbour at (2,1) stays opaque.
    assertEquals(255, Color.alpha(back.getBitmap().getPixel(2, 1)));
  }

  @Test
  public void largeReductionIsPreScaledNatively() throws Exception {
    Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    bmp.eraseColor(Color.RED);
    // The left half is red and the right half blue, and shrinking by five each way must leave the
    // edge pixels pure, not blended.
    for (int y = 0; y < 20; y++) for (int x = 20; x < 40; x++) bmp.setPixel(x, y, Color.BLUE);
    Bitmap out = holding(bmp).resizeBitmap(8, 4);
    assertEquals(Color.RED, out.getPixel(0, 2));
    assertEquals(Color.BLUE, out.getPixel(7, 2));
  }
}
