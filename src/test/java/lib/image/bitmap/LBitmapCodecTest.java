/*
 * Saves a half-transparent 3x2 PNG through LBitmapCodec and checks that its colour and alpha read
 * back exactly. It then expects a CodedException when the target folder does not exist.
 */
package lib.image.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import lib.error.CodedException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LBitmapCodecTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void pngSavesAndFailureIsReported() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
    // Half alpha on red checks that the PNG path keeps partial alpha without changing the colour
    // value.
    bitmap.eraseColor(0x80FF0000);
    String path = new File(dir.getRoot(), "a.png").getPath();
    LBitmapCodec.saveBitmap(bitmap, path, LBitmapCodec.ImageFormat.PNG, 100, null);
    assertEquals(0x80FF0000, BitmapFactory.decodeFile(path).getPixel(2, 1));
    try {
      // The folder "none" is never created, so the file cannot be opened.
      LBitmapCodec.saveBitmap(bitmap, dir.getRoot() + "/none/b.png", LBitmapCodec.ImageFormat.PNG, 100, null);
      fail();
    } catch (CodedException expected) {
    }
  }
}
