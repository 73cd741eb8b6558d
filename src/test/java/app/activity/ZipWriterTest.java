/*
 * Writes a 300000-byte random file into a zip twice through ZipWriter and reads both entries back
 * with java.util.zip.ZipFile. The second entry, added under a name already used, comes back as
 * "a(1).bin", and both must equal the source bytes.
 */
package app.activity;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipWriterTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /** Incompressible data larger than one read buffer, and a repeated name, read back whole. */
  @Test
  public void entriesReadBackAsWritten() throws Exception {
    byte[] data = new byte[300000];
    // Seed 1 gives the same bytes on every run, so any failure can be repeated.
    new Random(1).nextBytes(data);
    File src = dir.newFile("a.bin");
    Files.write(src.toPath(), data);
    File zip = new File(dir.getRoot(), "out.zip");

    ZipWriter writer = new ZipWriter(new FileOutputStream(zip));
    writer.addFile(src, 6);
    // Adding the same file again must not overwrite the first entry, so the writer gives it a
    // numbered name.
    writer.addFile(src, 0);
    writer.close();

    try (ZipFile read = new ZipFile(zip)) {
      assertArrayEquals(data, read.getInputStream(read.getEntry("a.bin")).readAllBytes());
      assertArrayEquals(data, read.getInputStream(read.getEntry("a(1).bin")).readAllBytes());
    }
  }
}
