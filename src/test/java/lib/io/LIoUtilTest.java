/*
 * Tests LIoUtil.mkdirs and LIoUtil.delete with Os.mkdir and Os.rename shadowed to fail with POSIX
 * errno codes. Each test expects the first call to succeed. A repeat call on the same path must
 * throw CodedException carrying LErrno.EEXIST or LErrno.ENOENT.
 */
package lib.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import java.io.File;
import lib.error.CodedException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LIoUtilTest.PosixShadow.class)
public class LIoUtilTest {
  /**
   * A fresh temporary directory for each test, removed afterwards.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /** Robolectric's mkdir makes parents and its rename does nothing; these fail as POSIX does. */
  @Implements(Os.class)
  public static class PosixShadow {
    @Implementation
    protected static void mkdir(String path, int mode) throws ErrnoException {
      File file = new File(path);
      // File.mkdir returns false both for an existing path and for a missing parent. Existence is
      // therefore checked first, and every other failure is reported as ENOENT.
      if (file.exists()) throw new ErrnoException("mkdir", OsConstants.EEXIST);
      if (!file.mkdir()) throw new ErrnoException("mkdir", OsConstants.ENOENT);
    }

    @Implementation
    protected static void rename(String from, String to) throws ErrnoException {
      // File.renameTo gives only a boolean, so every failed rename is reported as ENOENT.
      if (!new File(from).renameTo(new File(to))) throw new ErrnoException("rename", OsConstants.ENOENT);
    }
  }

  @Test
  public void mkdirsBuildsParentsAndRefusesExisting() throws Exception {
    File deep = new File(dir.getRoot(), "a/b/c");
    // Neither a nor b exists yet, so the call must create both parents as well as c.
    LIoUtil.mkdirs(deep);
    assertTrue(deep.isDirectory());
    try {
      // The directory now exists, so a second call must fail with EEXIST rather than return
      // quietly.
      LIoUtil.mkdirs(deep);
      fail();
    } catch (CodedException e) {
      assertEquals(LErrno.EEXIST, e.getErrorCode());
    }
  }

  @Test
  public void deleteRemovesFileAndReportsMissing() throws Exception {
    File file = dir.newFile("f");
    LIoUtil.delete(file);
    assertArrayEquals(new String[0], dir.getRoot().list());
    try {
      // The file is gone, so deleting it again must fail with ENOENT.
      LIoUtil.delete(file);
      fail();
    } catch (CodedException e) {
      assertEquals(LErrno.ENOENT, e.getErrorCode());
    }
  }
}
