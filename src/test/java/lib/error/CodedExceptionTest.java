/*
 * Checks how CodedException derives an LErrno code from a message or a wrapped exception, and how
 * it builds a message from an operation, a path and a code.
 */
package lib.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lib.io.LErrno;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodedExceptionTest {

  @Test
  public void codeIsParsedFromMessage() {
    // The code comes from the errno name in the text. A cause that says only "Permission denied"
    // still maps to EACCES, and text with neither gives EUNKNOWN.
    assertEquals(LErrno.ENOENT, new CodedException("open failed: ENOENT (No such file or directory)").getErrorCode());
    assertEquals(LErrno.EACCES, new CodedException(new java.io.IOException("Permission denied")).getErrorCode());
    assertEquals(LErrno.EUNKNOWN, new CodedException("nothing known").getErrorCode());
  }

  @Test
  public void givenCodeBuildsMessage() {
    CodedException e = new CodedException("mkdir", "/a", LErrno.EEXIST);
    assertTrue(e.matchesCode(LErrno.EEXIST));
    // The format is "path: op failed: NAME (description)". With a null path the prefix is dropped,
    // and EUNKNOWN is shown by its number, -10000.
    assertEquals("/a: mkdir failed: EEXIST (File exists)", e.getMessage());
    assertEquals("x failed: errno #-10000", new CodedException("x", null, LErrno.EUNKNOWN).getMessage());
  }
}
