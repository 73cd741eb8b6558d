/*
 * Checks LocaleManager's numbered string lookup. With no strings file loaded, an id resolves to
 * its "#id" fallback, and ids outside the table resolve to empty. The second test writes
 * strings.ini to public storage, loads it, exports the whole table and unloads it, so lookups move
 * from file values back to fallbacks in that order. init runs before each test.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import lib.storage.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void init() {
    LocaleManager.init(context);
  }

  @Test
  public void numberedLookupAndFallbacks() {
    // The fallback for id 7 carries a {#status#} placeholder after the plain "#7".
    assertEquals("#7 {#status#}", LocaleManager.getString(context, 7));
    assertEquals("#17", LocaleManager.getString(context, 17));
    assertEquals("#662", LocaleManager.getString(context, 662));
    // 662 still has a fallback while 0 and 663 do not, so these two give an empty string rather
    // than "#0" or "#663".
    assertEquals("", LocaleManager.getString(context, 0));
    assertEquals("", LocaleManager.getString(context, 663));
  }

  @Test
  public void stringsIniLoadsAndExports() throws Exception {
    File ini = new File(FileUtils.getPublicPath("strings.ini", true));
    // The file holds a comment line, an entry for 610 with an escaped newline, two lines without a
    // number or a key that load nothing, and "20 = C ", whose padding is trimmed.
    Files.write(ini.toPath(), "# c\n610=A\\nB\nnokey=x\n=y\n20 = C \n".getBytes(StandardCharsets.UTF_8));
    assertTrue(LocaleManager.loadStringResource(context));
    assertEquals("A\nB", LocaleManager.getString(context, 610));
    assertEquals("C", LocaleManager.getString(context, 20));
    // Ids missing from the file keep their fallback.
    assertEquals("#21", LocaleManager.getString(context, 21));

    assertTrue(LocaleManager.exportStringResource(context));
    String out = new String(Files.readAllBytes(new File(FileUtils.getPublicPath("strings.export.ini", false)).toPath()), StandardCharsets.UTF_8);
    // The export begins with a BOM and a header line and ends lines with CRLF. Newlines are
    // escaped back to \n, and ids without a loaded value are written as their fallback, as with
    // 611.
    assertTrue(out.startsWith("\uFEFF# Do not remove this line.\r\n"));
    assertTrue(out.contains("\r\n610=A\\nB\r\n611=#611\r\n"));

    assertTrue(LocaleManager.unloadStringResource(context));
    // Unloading returns 610 to its fallback text.
    assertEquals("#610", LocaleManager.getString(context, 610));
  }
}
