/*
 * Detects an image's format from its first bytes and, for a JPEG, collects its metadata segments
 * up to the start of the scan: the first JFIF density, the first EXIF, XMP and IPTC segments, and
 * every ICC segment. write copies a JPEG file while dropping those segments and inserting the ones
 * held here right after SOI, so a read followed by write carries XMP and ICC across, while EXIF
 * comes from the caller's output set and IPTC only from setIptcSegment.
 */
package lib.image.exif;

import org.apache.commons.imaging.FormatCompliance;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.BinaryFunctions;
import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.common.bytesource.ByteSource;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.common.bytesource.ByteSourceInputStream;
import org.apache.commons.imaging.formats.jpeg.JpegConstants;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegUtils;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcParser;
import org.apache.commons.imaging.formats.jpeg.segments.JfifSegment;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpParser;
import org.apache.commons.imaging.formats.tiff.TiffContents;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffReader;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossy;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Reads and writes the metadata segments of a JPEG (EXIF, XMP, ICC, IPTC and the JFIF density)
 * with Commons Imaging's TIFF, IPTC and JPEG segment classes only, which need no java.awt.
 * Other formats are only recognised by their signature.
 */
public class JpegSegments
{
	/**
	 * Label at the start of an ICC APP2 segment, trailing zero included.
	 */
	private static final byte[] ICC_LABEL = { 'I', 'C', 'C', '_', 'P', 'R', 'O', 'F', 'I', 'L', 'E', 0 };
	/**
	 * Put ahead of the TIFF data to form an EXIF APP1 segment.
	 */
	private static final byte[] EXIF_HEADER = { 'E', 'x', 'i', 'f', 0, 0 };

	private ImageFormats format = ImageFormats.UNKNOWN;
	private TiffImageMetadata exif;
	private int[] density;
	private byte[] iccSegments;
	private String xmp;
	private JpegPhotoshopMetadata iptc;
	/**
	 * Only used by write: a positive value replaces the JFIF segment with one at this density in
	 * dots per inch.
	 */
	private int dpi;
	private byte[] iptcSegment;

	public ImageFormats getFormat() { return format; }
	public TiffImageMetadata getExif() { return exif; }
	/** {unit, x, y} of the JFIF segment, unit 1 for pixels/in and 2 for pixels/cm. */
	public int[] getDensity() { return density; }
	/** The ICC segments as stored, marker and length included. */
	public byte[] getIccSegments() { return iccSegments; }
	public String getXmp() { return xmp; }
	public JpegPhotoshopMetadata getIptc() { return iptc; }

	public void setDpi(int dpi) { this.dpi = dpi; }
	public void setIccSegments(byte[] iccSegments) { this.iccSegments = iccSegments; }
	public void setXmp(String xmp) { this.xmp = xmp; }
	/** A whole APP13 segment, marker and length included. */
	public void setIptcSegment(byte[] iptcSegment) { this.iptcSegment = iptcSegment; }

	/**
	 * Reads up to the image data. The format is set before any parsing, so it stands even when
	 * a segment fails to parse.
	 */
	public void read(InputStream inputStream) throws ImageReadException, IOException
	{
		final ByteSource source = new ByteSourceInputStream(inputStream, null);
		// The source caches what is read, so the segments are read again from the start.
		final byte[] head = new byte[4];
		final int count = source.getInputStream().read(head);
		// FF D8 (start of image) marks a JPEG; count guards against files shorter than the
		// signature.
		if (count >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) format = ImageFormats.JPEG;
		else if (count >= 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') format = ImageFormats.PNG;
		else if (count >= 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') format = ImageFormats.GIF;
		else if (count >= 2 && head[0] == 'B' && head[1] == 'M') format = ImageFormats.BMP;
		// Any other format leaves every segment field null.
		if (format != ImageFormats.JPEG) return;
		final ByteArrayOutputStream icc = new ByteArrayOutputStream();
		new JpegUtils().traverseJFIF(source, new JpegUtils.Visitor()
		{
			// False stops the traversal at the scan, so the image data is never read.
			public boolean beginSOS()
			{
				return false;
			}

			public void visitSOS(int marker, byte[] markerBytes, byte[] imageData)
			{
			}

			public boolean visitSegment(int marker, byte[] markerBytes, int markerLength, byte[] markerLengthBytes, byte[] data) throws ImageReadException, IOException
			{
				// The null checks keep only the first segment of each kind, except ICC, whose
				// chunks are all kept.
				if (marker == JpegConstants.JPEG_APP0_MARKER && density == null && BinaryFunctions.startsWith(data, JpegConstants.JFIF0_SIGNATURE))
				{
					final JfifSegment jfif = new JfifSegment(marker, data);
					density = new int[] { jfif.densityUnits, jfif.xDensity, jfif.yDensity };
				}
				else if (marker == JpegConstants.JPEG_APP1_MARKER && exif == null && BinaryFunctions.startsWith(data, JpegConstants.EXIF_IDENTIFIER_CODE))
				{
					// Skips the six-byte EXIF header, leaving the TIFF structure that readExif
					// parses.
					exif = readExif(BinaryFunctions.remainingBytes("exif", data, 6));
				}
				else if (marker == JpegConstants.JPEG_APP1_MARKER && xmp == null && new JpegXmpParser().isXmpJpegSegment(data))
				{
					xmp = new JpegXmpParser().parseXmpJpegSegment(data);
				}
				else if (marker == JpegConstants.JPEG_APP2_MARKER && BinaryFunctions.startsWith(data, ICC_LABEL))
				{
					// Marker and length are kept so write can emit the chunks verbatim, in their
					// order.
					icc.write(markerBytes);
					icc.write(markerLengthBytes);
					icc.write(data);
				}
				else if (marker == JpegConstants.JPEG_APP13_MARKER && iptc == null && new IptcParser().isPhotoshopJpegSegment(data))
				{
					iptc = new JpegPhotoshopMetadata(new IptcParser().parsePhotoshopSegment(data, false));
				}
				return true;
			}
		});
		// Left null when no ICC segment was found.
		if (icc.size() > 0) iccSegments = icc.toByteArray();
	}

	// As TiffImageParser.getMetadata does, without loading that parser.
	private static TiffImageMetadata readExif(byte[] tiff) throws ImageReadException, IOException
	{
		final TiffReader reader = new TiffReader(false);
		final TiffContents contents = reader.readDirectories(new ByteSourceArray(tiff), true, FormatCompliance.getDefault());
		// Each TIFF directory becomes a metadata directory with all its fields, in the reader's
		// byte order.
		final TiffImageMetadata result = new TiffImageMetadata(contents);
		for (final TiffDirectory directory: contents.directories)
		{
			final TiffImageMetadata.Directory item = new TiffImageMetadata.Directory(reader.getByteOrder(), directory);
			for (final org.apache.commons.imaging.formats.tiff.TiffField field: directory.getDirectoryEntries()) item.add(field);
			result.add(item);
		}
		return result;
	}

	private static void writeSegment(OutputStream out, int marker, byte[] head, byte[] data) throws IOException, ImageWriteException
	{
		// The length counts its own two bytes, the head and the data, but not the marker; a 5-byte
		// head and 9-byte data give 16.
		final int length = head.length + data.length + 2;
		// A 16-bit field, so 65535 is the most a segment can hold.
		if (length > 0xFFFF) throw new ImageWriteException("Segment too large: " + length);
		out.write(ByteConversions.toBytes((short)marker, ByteOrder.BIG_ENDIAN));
		out.write(ByteConversions.toBytes((short)length, ByteOrder.BIG_ENDIAN));
		out.write(head);
		out.write(data);
	}

	/**
	 * Copies the image from source to out, replacing its EXIF, XMP, ICC and IPTC segments with
	 * the ones set here (a null one is left out) and, with a positive dpi, its JFIF segment.
	 */
	public void write(File source, OutputStream out, final TiffOutputSet exifSet) throws ImageReadException, ImageWriteException, IOException
	{
		final ByteArrayOutputStream head = new ByteArrayOutputStream();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// head collects the kept JFIF segment, and body every other kept segment plus the scan, so
		// new metadata can be placed between them.
		new JpegUtils().traverseJFIF(new ByteSourceFile(source), new JpegUtils.Visitor()
		{
			public boolean beginSOS()
			{
				return true;
			}

			public void visitSOS(int marker, byte[] markerBytes, byte[] imageData)
			{
				body.write(markerBytes, 0, markerBytes.length);
				body.write(imageData, 0, imageData.length);
			}

			public boolean visitSegment(int marker, byte[] markerBytes, int markerLength, byte[] markerLengthBytes, byte[] data) throws IOException
			{
				if (marker == JpegConstants.JPEG_APP0_MARKER && BinaryFunctions.startsWith(data, JpegConstants.JFIF0_SIGNATURE))
				{
					// A positive dpi drops the old JFIF segment, since a new one is written.
					if (dpi > 0) return true;
					head.write(markerBytes);
					head.write(markerLengthBytes);
					head.write(data);
					return true;
				}
				// Old EXIF, XMP, ICC and IPTC segments are dropped; the replacements come from
				// this object's fields.
				if (marker == JpegConstants.JPEG_APP1_MARKER && (BinaryFunctions.startsWith(data, JpegConstants.EXIF_IDENTIFIER_CODE) || new JpegXmpParser().isXmpJpegSegment(data))) return true;
				if (marker == JpegConstants.JPEG_APP2_MARKER && BinaryFunctions.startsWith(data, ICC_LABEL)) return true;
				if (marker == JpegConstants.JPEG_APP13_MARKER && new IptcParser().isPhotoshopJpegSegment(data)) return true;
				body.write(markerBytes);
				body.write(markerLengthBytes);
				body.write(data);
				return true;
			}
		});
		// SOI first, then JFIF, EXIF, XMP, ICC and IPTC in that order.
		JpegConstants.SOI.writeTo(out);
		if (dpi > 0)
		{
			// JFIF 1.01, dots per inch, no thumbnail
			final byte[] jfif = { 1, 1, 1, (byte)(dpi >> 8), (byte)dpi, (byte)(dpi >> 8), (byte)dpi, 0, 0 };
			writeSegment(out, JpegConstants.JPEG_APP0_MARKER, JpegConstants.JFIF0_SIGNATURE.toByteArray(), jfif);
		}
		head.writeTo(out);
		// A null set writes no EXIF, so the old one is removed.
		if (exifSet != null)
		{
			final ByteArrayOutputStream tiff = new ByteArrayOutputStream();
			// The TIFF data is written in the output set's own byte order.
			new TiffImageWriterLossy(exifSet.byteOrder).write(tiff, exifSet);
			writeSegment(out, JpegConstants.JPEG_APP1_MARKER, EXIF_HEADER, tiff.toByteArray());
		}
		if (xmp != null) writeSegment(out, JpegConstants.JPEG_APP1_MARKER, JpegConstants.XMP_IDENTIFIER.toByteArray(), xmp.getBytes("UTF-8"));
		// ICC and IPTC are already whole segments and are copied as they are.
		if (iccSegments != null) out.write(iccSegments);
		if (iptcSegment != null) out.write(iptcSegment);
		// Other segments and the scan follow after all the metadata.
		body.writeTo(out);
	}
}
