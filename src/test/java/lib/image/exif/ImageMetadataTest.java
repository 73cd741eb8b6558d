/*
 * Builds a plain JPEG that holds only an ICC segment, edits metadata on an ImageMetadata parsed
 * from it, and saves through saveImage into new files, which it parses again to check the result.
 * Fields are found by name among the getFields entries, edited with setEditedValue, and read back
 * as EXIF values, IPTC and XMP dumps and a GPS location. The second test varies saveImage's flag
 * bits to keep or drop the raw, XMP and IPTC blocks. The last test checks Coordinate's degree,
 * minute and second forms.
 */
package lib.image.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Metadata written through saveImage onto a freshly encoded JPEG reads back as written. */
@RunWith(RobolectricTestRunner.class)
public class ImageMetadataTest {
  /**
   * The flag bits passed to most saveImage calls here. The block test also adds 0x800, or passes
   * 0x800 or 0 alone.
   */
  private static final long KEEP_ALL = 0x1 | 0x2 | 0x20 | 0x40 | 0x100 | 0x2000;

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  private String plainJpeg() throws Exception {
    File file = dir.newFile();
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    byte[] bytes = jpeg.toByteArray();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // An ICC segment (APP2) right after SOI
      out.write(bytes, 0, 2);
      // APP2 marker, then a big-endian length of 148. That covers the two length bytes, the
      // 14-byte "ICC_PROFILE\0" tag with sequence 1 of 1, and 132 zero bytes of profile.
      out.write(new byte[] {(byte) 0xFF, (byte) 0xE2, 0, (byte) (16 + 132)});
      out.write("ICC_PROFILE\0\1\1".getBytes("US-ASCII"));
      out.write(new byte[132]);
      // The rest of the encoded file follows unchanged after SOI and the inserted segment.
      out.write(bytes, 2, bytes.length - 2);
    }
    return file.getPath();
  }

  private static ImageMetadata read(String path) throws Exception {
    ImageMetadata metadata = new ImageMetadata();
    try (InputStream in = new FileInputStream(path)) {
      metadata.parse2(in);
    }
    return metadata;
  }

  private static XmpTagSet.MetadataEntry entry(ImageMetadata metadata, String name) {
    for (XmpTagSet.MetadataEntry entry : metadata.getFields().getEntries()) {
      if (entry.getName().equals(name)) return entry;
    }
    // Fails with the missing name, so a renamed field shows at once.
    throw new AssertionError(name);
  }

  @Test
  public void editedMetadataSurvivesWriteAndModify() throws Exception {
    String plain = plainJpeg();
    ImageMetadata source = read(plain);
    // The ICC segment alone is not counted as metadata, although the block test counts it as raw
    // bytes.
    assertFalse(source.hasMetadata());
    entry(source, "Artist").setEditedValue("Ann");
    entry(source, "Title").setEditedValue("Beach");
    entry(source, "Keywords").setEditedValue("sea\nsky");
    // This pair comes back as the GPS location: 12 30 36N is 12 + 30/60 + 36/3600 = 12.51, and 45
    // 15 0W is -45.25.
    source.getFields().setCaption("12 30 36N,45 15 0W");
    source.setImageInfo(64, 48, 6);
    source.setDpi(300);
    String first = dir.newFile().getPath();
    // saveImage returns 1 when the write succeeds.
    assertEquals(1, source.saveImage(plain, first, 0, KEEP_ALL));

    ImageMetadata written = read(first);
    assertEquals("Ann", written.getArtist());
    assertEquals(6, written.readOrientation());
    assertEquals("300 x 300 pixels/in", written.getResolutionText());
    assertEquals(12.51, written.getGpsLocation().getLatitude(), 1e-9);
    assertEquals(-45.25, written.getGpsLocation().getLongitude(), 1e-9);
    assertEquals("Beach", entry(written, "Title").getValue());
    assertEquals("sea\nsky", entry(written, "Keywords").getValue());
    // Newline-separated keywords become separate values: IPTC lists "sky" as a keyword, and XMP
    // stores it as the second subject item.
    assertTrue(written.readIptcText().contains("Keywords: sky"));
    assertTrue(written.dumpXmpText().contains("subject[2]: sky"));

    // Modify: only edited fields change, the GPS directory is carried over.
    entry(written, "Artist").setEditedValue("Bob");
    // An empty value clears the keywords, so the IPTC text loses its Keywords line.
    entry(written, "Keywords").setEditedValue("");
    String second = dir.newFile().getPath();
    // Title, which is not edited again, and the GPS location must carry over from the first save.
    assertEquals(1, written.saveImage(plain, second, 2, KEEP_ALL));
    ImageMetadata modified = read(second);
    assertEquals("Bob", modified.getArtist());
    assertEquals("Beach", entry(modified, "Title").getValue());
    assertEquals("", entry(modified, "Keywords").getValue());
    assertFalse(modified.readIptcText().contains("Keywords"));
    assertEquals(written.getGpsLocation().toDmsString(), modified.getGpsLocation().toDmsString());
  }

  @Test
  public void saveFlagsKeepOrStripBlocks() throws Exception {
    String plain = plainJpeg();
    ImageMetadata source = read(plain);
    // The ICC segment from plainJpeg counts as raw bytes.
    assertTrue(source.hasRawBytes());
    entry(source, "Artist").setEditedValue("Ann");
    entry(source, "Title").setEditedValue("Beach");
    String full = dir.newFile().getPath();
    // With 0x800 added, the output keeps the raw bytes and also gains XMP and IPTC blocks.
    source.saveImage(plain, full, 0, KEEP_ALL | 0x800);
    ImageMetadata loaded = read(full);
    assertTrue(loaded.hasRawBytes() && loaded.hasXmp() && loaded.hasIptc());

    String kept = dir.newFile().getPath();
    // With only 0x800 set, all three blocks and the artist are kept.
    assertEquals(1, loaded.saveImage(plain, kept, 1, 0x800));
    ImageMetadata preserved = read(kept);
    assertTrue(preserved.hasRawBytes() && preserved.hasXmp() && preserved.hasIptc());
    assertEquals("Ann", preserved.getArtist());

    String stripped = dir.newFile().getPath();
    // With no flags, the raw, XMP and IPTC blocks all go, yet the artist is still read back.
    assertEquals(1, loaded.saveImage(plain, stripped, 0, 0));
    ImageMetadata bare = read(stripped);
    assertFalse(bare.hasRawBytes() || bare.hasXmp() || bare.hasIptc());
    assertEquals("Ann", bare.getArtist());

    // With mode 4 and no flags, saveImage reports 0.
    assertEquals(0, loaded.saveImage(plain, dir.getRoot() + "/none.jpg", 4, 0));
  }

  @Test
  public void coordinateForms() {
    // 0.51 degrees is 30.6 minutes, which is 30 minutes 36 seconds, so 12.51 reads as 12 30 36N
    // and -45.25 reads as 45 15 0W.
    assertEquals("12 30 36N,45 15 0W", new Coordinate(12.51, -45.25).toDmsString());
    String[] pair = Coordinate.normalizeCoordinatePair("12 30 36N,45 15 0W").split(",");
    assertEquals(12.51, Double.parseDouble(pair[0]), 1e-9);
    assertEquals(-45.25, Double.parseDouble(pair[1]), 1e-9);
    // Degrees and decimal minutes: 12 + 30.6/60 = 12.51, negated because of the S.
    assertEquals(-12.51, Double.parseDouble(Coordinate.normalizeCoordinate("12,30.6S", true)), 1e-9);
    // A plain decimal comes back unchanged.
    assertEquals(12.5, Double.parseDouble(Coordinate.normalizeCoordinate("12.5", true)), 1e-9);
  }
}
