/*
 * Writes GIFs with LBitmapCodec and checks them with BitmapFactory and by scanning the raw bytes.
 * A still GIF goes through saveBitmap. An animation takes openAniGif, one writeAniGif per frame
 * and then closeAniGif, and writing a frame with nothing open must throw CodedException. Files go
 * to the app cache directory.
 */
package lib.image.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import lib.error.CodedException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GIF and animated GIF come from the native GIF writer. */
@RunWith(RobolectricTestRunner.class)
public class LBitmapCodecGifTest {
  private final String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath();

  private static Bitmap filled(int... colors) {
    // Each colour gets its own 8x8 block, side by side, so four colours give a 32x8 image.
    Bitmap bmp = Bitmap.createBitmap(8 * colors.length, 8, Bitmap.Config.ARGB_8888);
    for (int i = 0; i < colors.length; i++) {
      for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) bmp.setPixel(i * 8 + x, y, colors[i]);
    }
    return bmp;
  }

  @Test
  public void gifIsReadBackByBitmapFactory() throws Exception {
    String path = dir + "/a.gif";
    LBitmapCodec.saveBitmap(filled(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE),
        path, LBitmapCodec.ImageFormat.GIF, 100, false, null);
    Bitmap back = BitmapFactory.decodeFile(path);
    assertEquals(32, back.getWidth());
    // Sampling at x = 3, 11, 19 and 27 lands inside each block, so the palette must hold all four
    // colours exactly.
    assertEquals(Color.RED, back.getPixel(3, 3));
    assertEquals(Color.GREEN, back.getPixel(11, 3));
    assertEquals(Color.BLUE, back.getPixel(19, 3));
    assertEquals(Color.WHITE, back.getPixel(27, 3));
  }

  @Test
  public void animatedGifLoopsAndKeepsEachFrameDelay() throws Exception {
    String path = dir + "/b.gif";
    LBitmapCodec.openAniGif(path, 8, 8);
    LBitmapCodec.writeAniGif(filled(Color.YELLOW), 250, false);
    LBitmapCodec.writeAniGif(filled(Color.BLUE), 1000, false);
    LBitmapCodec.closeAniGif();
    // The first decoded frame is the yellow one.
    assertEquals(Color.YELLOW, BitmapFactory.decodeFile(path).getPixel(4, 4));
    byte[] gif = Files.readAllBytes(Paths.get(path));
    // A NETSCAPE2.0 block with loop count 0, which GIF readers take as looping forever.
    assertTrue(new String(gif, StandardCharsets.ISO_8859_1).contains("NETSCAPE2.0\3\1\0\0"));
    List<Integer> delays = new ArrayList<>();
    // Looks for graphic control extensions (0x21 0xF9). Bytes 4 and 5 after the introducer hold
    // the frame delay, little-endian, in hundredths of a second.
    for (int i = 0; i + 5 < gif.length; i++) {
      if (gif[i] == 0x21 && gif[i + 1] == (byte) 0xF9) delays.add((gif[i + 4] & 255) | (gif[i + 5] & 255) << 8);
    }
    // 250 ms becomes 25 and 1000 ms becomes 100, in frame order.
    assertEquals(List.of(25, 100), delays);
  }

  @Test(expected = CodedException.class)
  public void frameWithoutAnOpenGifFails() throws Exception {
    // Closing first leaves nothing open, whatever an earlier test left behind.
    LBitmapCodec.closeAniGif();
    LBitmapCodec.writeAniGif(filled(Color.RED), 100, false);
  }
}
