/*
 * Reads the metadata of an image stream into EXIF, XMP, IPTC and ICC state, exposes it as display
 * strings and editable fields, and writes a copy of the image with rebuilt metadata. parse2 runs
 * JpegSegments over the stream and keeps the raw blocks. It derives a GPS coordinate and fills the
 * shared XmpTagSet from EXIF, then tops it up from XMP; when there is no EXIF it fills it from XMP
 * alone, and it merges IPTC comments last. The display getters read EXIF first and use the XMP
 * text map only when no EXIF block was parsed. setImageInfo and setDpi should be called before
 * saveImage, because buildOutputMetadata, serializeFields and serializeXmp write those values into
 * the output.
 */
package lib.image.exif;

import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.DcfTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShorts;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.adobe.xmp.properties.XMPPropertyInfo;

import android.content.Context;
import android.net.Uri;

import lib.image.exif.XmpTagSet.MetadataEntry;
import lib.image.exif.XmpTagSet.TagSpec;
import lib.image.exif.XmpTagSet.XmpNamespace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ImageMetadata
{
	/**
	 * EXIF/TIFF directories from the last parse; null when the image had none, which switches the
	 * getters to the XMP text map.
	 */
	private TiffImageMetadata metadata;
	/**
	 * XMP values keyed by XMP property name, filled only when no EXIF block exists; a non-empty
	 * map counts as having metadata.
	 */
	private final HashMap<String, String> textFields = new HashMap<String, String>();
	/**
	 * Density triple from the JPEG reader, read by getResolutionText as unit code, horizontal
	 * value and vertical value.
	 */
	private int[] dimensions;
	/**
	 * ICC segment bytes, parsed by getProfileDescription and copied to the output only when flag
	 * 0x800 is set.
	 */
	private byte[] rawBytes;
	private XMPMeta xmpMeta;
	private JpegPhotoshopMetadata iptcBlock;
	private Coordinate gpsLocation;
	private final XmpTagSet fields = new XmpTagSet();
	private String mimeType;
	/**
	 * -1 marks width, height and orientation as unset; buildOutputMetadata skips the size tags
	 * unless both are set, and skips orientation while it is -1.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	private int orientation = -1;
	/**
	 * Zero means no output density; a positive value is written as pixels per inch to the TIFF
	 * tags and XMP.
	 */
	private int dpi = 0;
	
	/**
	 * Maps 2 to "modify", 4 to "remove" and every other value, including 1, to "preserve".
	 */
	public static String modeToString(final int mode)
	{
		return mode == 2 ? "modify" : (mode == 4 ? "remove" : "preserve");
	}
	
	/**
	 * Unknown text falls to 4, the same as "remove"; a null text throws NullPointerException from
	 * equals.
	 */
	public static int modeFromString(final String text)
	{
		int mode;
		
		if (text.equals("preserve")) mode = 1;
		else if (text.equals("modify")) mode = 2;
		else if (text.equals("remove")) mode = 4;
		else mode = 4;
		return mode;
	}
	
	/**
	 * Returns every field to its unloaded value; fields.populateDate is the call that resets the
	 * shared tag set.
	 */
	public void reset()
	{
		metadata = null;
		textFields.clear();
		dimensions = null;
		rawBytes = null;
		xmpMeta = null;
		iptcBlock = null;
		gpsLocation = null;
		fields.populateDate();
		mimeType = null;
		imageWidth = -1;
		imageHeight = -1;
		orientation = -1;
		dpi = 0;
	}
	
	public void load(final Context context, final Uri uri)
	{
		// The reset leaves the object empty if the stream cannot be opened; open and parse errors
		// are only logged.
		reset();
		InputStream inputStream = null;
		try
		{
			inputStream = context.getContentResolver().openInputStream(uri);
			parse2(inputStream);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					// Closed here because parse2 never closes the stream it is given.
					inputStream.close();
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Clears all state the same way reset() does, then parses. Parse failures, including
	 * out-of-memory, are only logged, so the object ends up with whatever could be read, possibly
	 * nothing. The format is known once the first bytes are read, even if the segments fail.
	 */
	public void parse2(final InputStream inputStream)
	{
		metadata = null;
		textFields.clear();
		dimensions = null;
		rawBytes = null;
		xmpMeta = null;
		iptcBlock = null;
		gpsLocation = null;
		fields.populateDate();
		mimeType = null;
		imageWidth = -1;
		imageHeight = -1;
		orientation = -1;
		dpi = 0;
		final JpegSegments imageInfo = new JpegSegments();
		try
		{
			imageInfo.read(inputStream);
		}
		catch (final ImageReadException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		catch (final OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		// Only a JPEG yields these; what was read before a failure is kept.
		final int[] parsedDimensions = imageInfo.getDensity();
		final byte[] parsedRawBytes = imageInfo.getIccSegments();
		final String xmp = imageInfo.getXmp();
		final JpegPhotoshopMetadata parsedIptc = imageInfo.getIptc();
		final TiffImageMetadata parsedMetadata = imageInfo.getExif();
		final ImageFormats imageFormat = imageInfo.getFormat();
		// Formats other than these four leave mimeType null.
		if (imageFormat.equals(ImageFormats.JPEG))
		{
			mimeType = "image/jpeg";
		}
		else if (imageFormat.equals(ImageFormats.PNG))
		{
			mimeType = "image/png";
		}
		else if (imageFormat.equals(ImageFormats.GIF))
		{
			mimeType = "image/gif";
		}
		else if (imageFormat.equals(ImageFormats.BMP))
		{
			mimeType = "image/bmp";
		}
		dimensions = parsedDimensions;
		rawBytes = parsedRawBytes;
		xmpMeta = parseXmp(xmp);
		iptcBlock = parsedIptc;
		// GPS is derived before populateFromTags because that call receives the coordinate; a GPS
		// read failure leaves it null, but the EXIF block is still used.
		if (parsedMetadata != null)
		{
			try
			{
				final TiffImageMetadata.GPSInfo gpsInfo = parsedMetadata.getGPS();
				if (gpsInfo != null)
				{
					// Degrees, minutes and seconds are converted from rationals to doubles and
					// passed with their reference values unchanged.
					gpsLocation = new Coordinate(gpsInfo.latitudeDegrees.doubleValue(), gpsInfo.latitudeMinutes.doubleValue(), gpsInfo.latitudeSeconds.doubleValue(), gpsInfo.latitudeRef, gpsInfo.longitudeDegrees.doubleValue(), gpsInfo.longitudeMinutes.doubleValue(), gpsInfo.longitudeSeconds.doubleValue(), gpsInfo.longitudeRef);
				}
			}
			catch (final ImageReadException e)
			{
				e.printStackTrace();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			metadata = parsedMetadata;
			fields.populateFromTags(metadata, gpsLocation);
			// Runs after populateFromTags, so XMP only fills entries that EXIF left empty.
			syncFieldsFromXmp();
		}
		else if (xmpMeta != null)
		{
			// With XMP but no EXIF, the text map and GPS come from XMP; the tag set is filled only
			// if at least one value was found.
			gpsLocation = readXmpFields(textFields);
			if (textFields.size() > 0) fields.populateFromMap(textFields, gpsLocation);
		}
		// IPTC is merged last, over whatever EXIF or XMP placed in the fields.
		syncIptc();
	}
	
	public boolean hasMetadata()
	{
		// True for a parsed EXIF block or for XMP-only text fields; ICC, XMP or IPTC alone do not
		// count here, only in hasAnyMetadata.
		return metadata != null || textFields.size() > 0;
	}
	
	public boolean hasRawBytes()
	{
		return rawBytes != null;
	}
	
	public boolean hasXmp()
	{
		return xmpMeta != null;
	}
	
	public boolean hasIptc()
	{
		return iptcBlock != null;
	}
	
	public boolean hasAnyMetadata()
	{
		return hasMetadata() || hasRawBytes() || hasXmp() || hasIptc();
	}
	
	public XmpTagSet getFields()
	{
		return fields;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	/**
	 * These values override the size and orientation tags copied from the source when saving.
	 */
	public void setImageInfo(final int width, final int height, final int value)
	{
		imageWidth = width;
		imageHeight = height;
		orientation = value;
	}
	
	public void setDpi(final int value)
	{
		dpi = value;
	}
	
	public int readOrientation()
	{
		// Defaults to 1, which is also returned when the tag is missing or its description is not
		// a plain integer.
		int orientation = 1;
		if (metadata != null)
		{
			try
			{
				final TiffField field = metadata.findField(TiffTagConstants.TIFF_TAG_ORIENTATION);
				if (field != null)
				{
					orientation = Integer.parseInt(field.getValueDescription());
				}
			}
			catch (final ImageReadException e)
			{
				e.printStackTrace();
			}
			catch (final NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return orientation;
	}
	
	public Coordinate getGpsLocation()
	{
		return gpsLocation;
	}
	
	// Reads the EXIF tag when EXIF data is present, otherwise the value taken from XMP.
	private String getTagValue(final TagInfo tag, final String xmpName)
	{
		// An EXIF block that lacks the tag yields an empty string even when XMP holds it, since
		// the text map is read only when there is no EXIF.
		String value = null;
		if (metadata != null)
		{
			try
			{
				final TiffField field = metadata.findField(tag);
				if (field != null) value = field.getStringValue();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (textFields.size() > 0)
		{
			value = textFields.get(xmpName);
		}
		// Returns empty, never null, so callers can test isEmpty.
		return value == null ? "" : value;
	}
	
	public String getMake()
	{
		return getTagValue(TiffTagConstants.TIFF_TAG_MAKE, "tiff:Make");
	}
	
	public String getModel()
	{
		return getTagValue(TiffTagConstants.TIFF_TAG_MODEL, "tiff:Model");
	}
	
	public String getArtist()
	{
		return getTagValue(TiffTagConstants.TIFF_TAG_ARTIST, "tiff:Artist");
	}
	
	public String getCopyright()
	{
		return getTagValue(TiffTagConstants.TIFF_TAG_COPYRIGHT, "tiff:Copyright");
	}
	
	public static Date parseDate(final String text)
	{
		Date result = null;
		// A null text throws here, before the try; blank text returns null.
		final String trimmed = text.trim();
		if (trimmed.length() > 0)
		{
			try
			{
				// Parsed in the device's default time zone; an unmatched string is logged and
				// gives null.
				result = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(trimmed);
			}
			catch (final ParseException e)
			{
				e.printStackTrace();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public long getDateTaken()
	{
		// Tries the original time, then the digitized time, then the TIFF date, and returns 0 when
		// none parses.
		Date date = parseDate(getTagValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "exif:DateTimeOriginal"));
		if (date == null)
		{
			date = parseDate(getTagValue(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, "exif:DateTimeDigitized"));
			if (date == null) date = parseDate(getTagValue(TiffTagConstants.TIFF_TAG_DATE_TIME, "tiff:DateTime"));
		}
		return date == null ? 0L : date.getTime();
	}
	
	// The tags read here are stored as one rational or as an array of them.
	private RationalNumber getRationalTag(final TagInfo tag)
	{
		try
		{
			// Called only while metadata is non-null; a value of another type fails the cast and
			// returns null through the catch.
			final Object value = metadata.getFieldValue(tag);
			if (value instanceof RationalNumber) return (RationalNumber)value;
			final RationalNumber[] values = (RationalNumber[])value;
			if (values != null && values.length > 0) return values[0];
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private Short getShortTag(final TagInfoShorts key)
	{
		try
		{
			// Returns the first short, or null when the tag is absent or unreadable.
			final short[] values = metadata.getFieldValue(key);
			if (values != null && values.length > 0) return values[0];
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public HashMap<String, String> getMetadataMap()
	{
		// A key is added only when its value is present, so a missing make, date or GPS leaves
		// that key out.
		final HashMap<String, String> map = new HashMap<String, String>();
		final String make = getMake();
		if (!make.isEmpty()) map.put("exif:make", make);
		final String model = getModel();
		if (!model.isEmpty()) map.put("exif:model", model);
		final String author = getArtist();
		if (!author.isEmpty()) map.put("exif:author", author);
		final String copyright = getCopyright();
		if (!copyright.isEmpty()) map.put("exif:copyright", copyright);
		final long dateTaken = getDateTaken();
		// A date at or before the epoch also gives 0 or less and adds no date keys.
		if (dateTaken > 0L)
		{
			final Date date = new Date(dateTaken);
			// Each part is formatted separately from the same instant, all in the default time
			// zone.
			map.put("exif:date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
			map.put("exif:time", new SimpleDateFormat("HHmmss", Locale.US).format(date));
			map.put("exif:yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
			map.put("exif:mm", new SimpleDateFormat("MM", Locale.US).format(date));
			map.put("exif:dd", new SimpleDateFormat("dd", Locale.US).format(date));
			map.put("exif:hh", new SimpleDateFormat("HH", Locale.US).format(date));
			map.put("exif:mi", new SimpleDateFormat("mm", Locale.US).format(date));
			map.put("exif:ss", new SimpleDateFormat("ss", Locale.US).format(date));
		}
		if (gpsLocation != null) map.put("exif:gps", gpsLocation.toDmsSymbolString());
		// Exposure values come only from EXIF; the XMP-only path adds none.
		if (metadata != null)
		{
			// FNumber wins; without it, the APEX aperture and then the maximum aperture are
			// converted.
			RationalNumber tag = getRationalTag(ExifTagConstants.EXIF_TAG_FNUMBER);
			if (tag != null)
			{
				try
				{
					map.put("exif:f", "F" + tag.toDisplayString());
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				tag = getRationalTag(ExifTagConstants.EXIF_TAG_APERTURE_VALUE);
				if (tag == null) tag = getRationalTag(ExifTagConstants.EXIF_TAG_MAX_APERTURE_VALUE);
				if (tag != null)
				{
					try
					{
						// APEX aperture value to f-number
						final double value = Math.exp(tag.doubleValue() * Math.log(2.0) * 0.5);
						// f = 2^(Av/2): Av 4 gives 2^2 = 4, shown as F4, with at most three
						// decimals in the default locale's format.
						final NumberFormat format = DecimalFormat.getInstance();
						format.setMaximumFractionDigits(3);
						map.put("exif:f", "F" + format.format(value));
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			tag = getRationalTag(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME);
			if (tag != null)
			{
				// Kept as the raw fraction, for example 1/125 s, without reducing it.
				map.put("exif:s", tag.numerator + "/" + tag.divisor + " s");
			}
			else
			{
				tag = getRationalTag(ExifTagConstants.EXIF_TAG_SHUTTER_SPEED_VALUE);
				if (tag != null)
				{
					try
					{
						// APEX shutter speed value to seconds
						final double value = 1.0 / Math.exp(tag.doubleValue() * Math.log(2.0));
						// t = 1/2^Tv: Tv 6 gives 1/64 = 0.015625, shown as 0.016 s.
						final NumberFormat format = DecimalFormat.getInstance();
						format.setMaximumFractionDigits(3);
						map.put("exif:s", format.format(value) + " s");
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			// ISO is read as a short array and its first value is used.
			final Short number = getShortTag(ExifTagConstants.EXIF_TAG_ISO);
			if (number != null)
			{
				map.put("exif:iso", "ISO " + number);
			}
			tag = getRationalTag(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH);
			if (tag != null)
			{
				try
				{
					map.put("exif:fl", tag.toDisplayString() + " mm");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			tag = getRationalTag(ExifTagConstants.EXIF_TAG_EXPOSURE_COMPENSATION);
			if (tag != null)
			{
				try
				{
					map.put("exif:ev", tag.toDisplayString() + " EV");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	
	private String formatEntry(final TiffField entry)
	{
		String formatted;
		// Color space codes get names; every other tag uses the library's value description.
		if (entry.getTag() == DcfTagConstants.EXIF_TAG_COLOR_SPACE.tag)
		{
			// Starts at the uncalibrated code, so an unparsable description shows as Uncalibrated.
			int value = 65535;
			try
			{
				value = Integer.parseInt(entry.getValueDescription());
			}
			catch (final Exception ignored)
			{
			}
			if (value == 1) formatted = "sRGB";
			else if (value == 2) formatted = "Adobe RGB";
			else if (value == 65535) formatted = "Uncalibrated";
			else formatted = "Unknown(" + value + ")";
		}
		else
		{
			formatted = entry.getValueDescription();
		}
		return entry.getTagName() + ": " + formatted;
	}
	
	public String describeSections()
	{
		final StringBuilder builder = new StringBuilder();
		if (metadata != null)
		{
			boolean first = true;
			// The raw cast adapts the library's untyped list; directories are separated by a blank
			// line and headed by their upper-cased type name.
			for (final TiffImageMetadata.Directory directory: (List<TiffImageMetadata.Directory>)(List)metadata.getDirectories())
			{
				builder.append((first ? "" : "\n") + "[" + TiffDirectory.description(directory.type).toUpperCase(Locale.US) + "]\n");
				first = false;
				try
				{
					// A failure stops this directory's fields, but the loop goes on to the next
					// directory.
					final Iterator iterator = directory.getAllFields().iterator();
					while (iterator.hasNext())
					{
						builder.append("\t" + formatEntry((TiffField)iterator.next()) + "\n");
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (textFields.size() > 0)
		{
			// Without EXIF, only a marker is shown when XMP supplied text fields.
			builder.append("Included in XMP");
		}
		return builder.toString();
	}
	
	public String getResolutionText()
	{
		String text = "";
		// A zero unit code means no density was read, so the text stays empty; {1, 72, 72} gives
		// 72 x 72 pixels/in.
		if (dimensions != null && dimensions.length == 3 && dimensions[0] != 0)
		{
			if (dimensions[0] == 1) text = dimensions[1] + " x " + dimensions[2] + " pixels/in";
			else if (dimensions[0] == 2) text = dimensions[1] + " x " + dimensions[2] + " pixels/cm";
			else text = dimensions[1] + " x " + dimensions[2] + " (unknown units)";
		}
		return text;
	}
	
	private int readBigEndianInt(final byte[] buffer, final int offset)
	{
		// Assembles four bytes most significant first: 00 00 01 2C gives 300.
		return ((buffer[offset+0] & 0xFF) << 24) | ((buffer[offset+1] & 0xFF) << 16) | ((buffer[offset+2] & 0xFF)  << 8) | ((buffer[offset+3] & 0xFF)  << 0);
	}
	
	public String getProfileDescription()
	{
		String description = "";
		if (rawBytes != null)
		{
			try
			{
				// Walk the ICC tag table looking for the "desc" tag
				final int totalTags = readBigEndianInt(rawBytes, 146);
				int offset = 150;
				// Each tag table entry is 12 bytes long: a four-byte signature, a data offset and
				// a size.
				for (int i = 0; i < totalTags; i++, offset += 12)
				{
					if (rawBytes[offset] == 100 && rawBytes[offset+1] == 101 && rawBytes[offset+2] == 115 && rawBytes[offset+3] == 99)
					{
						final int dataOffset = readBigEndianInt(rawBytes, offset + 4) + 18;
						offset += 8;
						readBigEndianInt(rawBytes, offset);
						// The text length is read 8 bytes into the tag data and the ASCII text
						// starts 4 bytes later; one byte is taken off the length, which leaves out
						// the trailing terminator that the count includes.
						final int length = readBigEndianInt(rawBytes, dataOffset + 8);
						description = description + new String(rawBytes, dataOffset + 12, length - 1, "US-ASCII");
						break;
					}
				}
			}
			catch (final Exception e)
			{
				// Any offset outside rawBytes lands here and leaves the description empty.
				e.printStackTrace();
			}
		}
		return description;
	}
	
	private XMPMeta parseXmp(final String text)
	{
		XMPMeta meta = null;
		if (text != null)
		{
			final String trimmed = text.trim();
			if (trimmed.length() > 0)
			{
				// Null or blank input gives null; otherwise the trimmed text is parsed with a
				// trailing newline and no parse options.
				final String data = trimmed + "\n";
				try
				{
					meta = XMPMetaFactory.parseFromString(data, null);
				}
				catch (final Exception e)
				{
					// A parse failure also leaves xmpMeta null, so hasXmp reports false.
					e.printStackTrace();
				}
			}
		}
		return meta;
	}
	
	private String readXmpProperty(final XMPMeta xmp, final XmpNamespace definition) throws XMPException
	{
		String value = null;
		final XMPProperty node = xmp.getProperty(definition.namespace, definition.name);
		if (node != null)
		{
			final PropertyOptions options = node.getOptions();
			// Null options are read as a simple value.
			if (options == null)
			{
				value = node.getValue();
			}
			else if (options.isArrayAltText())
			{
				// Language alternatives yield only the x-default item; other languages are
				// ignored.
				final XMPProperty def = xmp.getLocalizedText(definition.namespace, definition.name, null, "x-default");
				if (def != null) value = def.getValue();
			}
			else if (options.isArray() && definition.array)
			{
				// XMP array items are numbered from 1; blank items are skipped and the rest are
				// trimmed and joined with newlines, so the items a, blank and b give a and b on
				// two lines.
				final int count = xmp.countArrayItems(definition.namespace, definition.name);
				final StringBuilder builder = new StringBuilder();
				for (int i = 1; i <= count; i++)
				{
					final XMPProperty item = xmp.getArrayItem(definition.namespace, definition.name, i);
					if (item != null)
					{
						final String itemValue = item.getValue();
						if (itemValue != null)
						{
							final String trimmed = itemValue.trim();
							if (trimmed.length() > 0)
							{
								if (builder.length() > 0) builder.append("\n");
								builder.append(trimmed);
							}
						}
					}
				}
				if (builder.length() > 0) value = builder.toString();
			}
			else
			{
				// Arrays whose definition is not marked as an array end up here and return the
				// node's own value.
				value = node.getValue();
			}
		}
		return value;
	}
	
	private void syncFieldsFromXmp()
	{
		if (xmpMeta == null) return;
		for (final MetadataEntry entry: fields.getEntries())
		{
			// Entries already filled from EXIF keep their value.
			if (entry.getValue().length() > 0) continue;
			final XmpNamespace definition = entry.getXmpNamespace();
			// Definitions without a namespace have no XMP counterpart and are skipped.
			if (definition.namespace != null)
			{
				try
				{
					final String value = readXmpProperty(xmpMeta, definition);
					if (value != null) entry.setValue(value);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	private Coordinate readXmpFields(final HashMap<String, String> map)
	{
		Coordinate coord = null;
		// Cleared first so stale values cannot survive when the XMP holds no EXIF or TIFF
		// property.
		map.clear();
		try
		{
			final XMPIterator iter = xmpMeta.iterator(null, null, null);
			boolean hasTiff = false;
			// Stops at the first property in the EXIF or TIFF namespace; without one, no fields
			// are read and null is returned.
			while (iter.hasNext())
			{
				final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
				final String ns = prop.getNamespace();
				if (ns != null && (ns.equals("http://ns.adobe.com/exif/1.0/") || ns.equals("http://ns.adobe.com/tiff/1.0/")))
				{
					hasTiff = true;
					break;
				}
			}
			if (!hasTiff) return coord;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return coord;
		}
		// Values are stored under the definition's XMP name, the same key getTagValue looks up.
		for (final TagSpec definition: XmpTagSet.getTags())
		{
			final XmpNamespace property = definition.xmpNamespace;
			if (property.namespace == null) continue;
			try
			{
				final String value = readXmpProperty(xmpMeta, property);
				if (value != null) map.put(property.name, value);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		String latitude = null;
		try
		{
			// GPS is read separately under its prefixed name and stored in the map as raw trimmed
			// text.
			final XMPProperty prop = xmpMeta.getProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLatitude");
			if (prop != null) latitude = prop.getValue().trim();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		String longitude = null;
		try
		{
			final XMPProperty prop = xmpMeta.getProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLongitude");
			if (prop != null) longitude = prop.getValue().trim();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		if (latitude != null) map.put("exif:GPSLatitude", latitude);
		if (longitude != null) map.put("exif:GPSLongitude", longitude);
		// A coordinate is built only when both values are present and both normalize; if either
		// fails, the result is null.
		if (map.size() > 0 && latitude != null && longitude != null )
		{
			final String normLatitude = Coordinate.normalizeCoordinate(latitude, true);
			final String normLongitude = Coordinate.normalizeCoordinate(longitude, false);
			if (normLatitude != null && normLongitude != null)
			{
				try
				{
					coord = new Coordinate(Double.parseDouble(normLatitude), Double.parseDouble(normLongitude));
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return coord;
	}
	
	private String serializeXmp(final long flags)
	{
		if (xmpMeta == null) return null;
		String result = null;
		XMPMeta meta = null;
		try
		{
			// Edits go to a clone, so xmpMeta stays as parsed and the method can run again.
			meta = (XMPMeta)xmpMeta.clone();
		}
		catch (final Exception e)
		{
			return result;
		}
		// With flag 0x400, the clone is written unchanged.
		if ((flags & 0x400L) != 0L)
		{
			try
			{
				result = XMPMetaFactory.serializeToString(meta, null);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Unless flag 0x1000 is set, every panorama-namespace property is dropped; a failure
			// here aborts with null.
			if ((flags & 0x1000L) == 0L)
			{
				final ArrayList<String> pending = new ArrayList<String>();
				try
				{
					final XMPIterator iter = meta.iterator("http://ns.google.com/photos/1.0/panorama/", null, null);
					while (iter.hasNext())
					{
						final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
						final String tag = prop.getPath();
						if (tag != null) pending.add(tag);
					}
					// Paths are collected before deleting, so the tree is not changed while the
					// iterator walks it.
					for (final String tag: pending)
					{
						meta.deleteProperty("http://ns.google.com/photos/1.0/panorama/", tag);
					}
					pending.clear();
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}
			try
			{
				// Width, height and orientation are replaced only where the XMP already had them;
				// orientation becomes 1.
				if (meta.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "ImageWidth"))
				{
					meta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
					meta.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth", Integer.valueOf(imageWidth));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (meta.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "ImageLength"))
				{
					meta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength");
					meta.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength", Integer.valueOf(imageHeight));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (meta.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "Orientation"))
				{
					meta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "Orientation");
					meta.setProperty("http://ns.adobe.com/tiff/1.0/", "Orientation", Integer.valueOf(1));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				// Resolution is rewritten only with a positive dpi and at least one existing
				// resolution property; unit 2 makes the dpi value pixels per inch.
				if (dpi > 0 && (meta.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "XResolution") || meta.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "YResolution") || meta.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit")))
				{
					meta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
					meta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
					meta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
					meta.setProperty("http://ns.adobe.com/tiff/1.0/", "XResolution", Integer.valueOf(dpi));
					meta.setProperty("http://ns.adobe.com/tiff/1.0/", "YResolution", Integer.valueOf(dpi));
					meta.setProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", Integer.valueOf(2));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				result = XMPMetaFactory.serializeToString(meta, null);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private boolean shouldKeepProperty(final XmpNamespace definition, final long flags)
	{
		// Flag 0x2 allows Dublin Core entries, 0x40 Photoshop, 0x100 the two IPTC namespaces and
		// 0x20 any other namespace; entries without a namespace are never written.
		boolean keep = true;
		if (definition.namespace == null) keep = false;
		else if (definition.namespace.equals("http://purl.org/dc/elements/1.1/")) keep = (flags & 0x2L) != 0L;
		else if (definition.namespace.equals("http://ns.adobe.com/photoshop/1.0/")) keep = (flags & 0x40L) != 0L;
		else if (!definition.namespace.equals("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/") && !definition.namespace.equals("http://iptc.org/std/Iptc4xmpExt/2008-02-29/")) keep = (flags & 0x20L) != 0L;
		else keep = (flags & 0x100L) != 0L;
		return keep;
	}
	
	private String serializeFields(final XmpTagSet snapshot, long flags, final boolean modify)
	{
		// Without flag 0x1, only the stripped form is produced, which needs flag 0x1000 and parsed
		// XMP.
		if ((flags & 0x1L) == 0L) return serializeXmpStripped(flags);
		long normalized;
		// Bit 0x100 stays in normalized only when 0x2000 and 0x4000 are both set. When 0x2000 is
		// clear, the bit is also removed from flags, so shouldKeepProperty skips IPTC entries.
		// With 0x2000 set and 0x4000 clear, flags keeps it while normalized loses it.
		if ((flags & 0x2000L) != 0L)
		{
			if ((flags & 0x4000L) == 0L) normalized = flags & ~0x100L;
			else normalized = flags;
		}
		else
		{
			flags &= ~0x100L;
			normalized = flags;
		}
		XMPMeta newMeta = null;
		if (xmpMeta == null)
		{
			// With no parsed XMP, a new empty packet is made only when modify is true; otherwise
			// nothing is written.
			if (!modify) return null;
			try
			{
				newMeta = XMPMetaFactory.create();
			}
			catch (final Exception e)
			{
				return null;
			}
		}
		else
		{
			try
			{
				// Working on a clone keeps xmpMeta unchanged.
				newMeta = (XMPMeta)xmpMeta.clone();
			}
			catch (final Exception e)
			{
				return null;
			}
		}
		// true marks namespaces known to this editor, false any other namespace found in the data
		final HashMap<String, Boolean> namespaces = new HashMap<String, Boolean>();
		namespaces.put("http://purl.org/dc/elements/1.1/", true);
		namespaces.put("http://ns.adobe.com/xap/1.0/", true);
		namespaces.put("http://ns.adobe.com/xap/1.0/rights/", true);
		namespaces.put("http://ns.adobe.com/xap/1.0/mm/", true);
		namespaces.put("http://ns.adobe.com/exif/1.0/", true);
		namespaces.put("http://cipa.jp/exif/1.0/", true);
		namespaces.put("http://ns.adobe.com/exif/1.0/aux/", true);
		namespaces.put("http://ns.adobe.com/tiff/1.0/", true);
		namespaces.put("http://ns.adobe.com/photoshop/1.0/", true);
		namespaces.put("http://ns.adobe.com/camera-raw-settings/1.0/", true);
		namespaces.put("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/", true);
		namespaces.put("http://iptc.org/std/Iptc4xmpExt/2008-02-29/", true);
		namespaces.put("http://ns.google.com/photos/1.0/panorama/", true);
		ArrayList<String> pending;
		try
		{
			// Namespaces found in the data but not listed above are added as false; they are
			// cleared too unless flag 0x200 spares them.
			final XMPIterator iter = newMeta.iterator(null, null, null);
			while (iter.hasNext())
			{
				final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
				final String ns = prop.getNamespace();
				if (ns != null && !namespaces.containsKey(ns)) namespaces.put(ns, false);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}
		// Each set flag takes its namespaces out of the clearing list, so their existing
		// properties survive; for example, flags 0x3 clears every namespace except Dublin Core.
		if ((normalized & 0x2L) != 0L) namespaces.remove("http://purl.org/dc/elements/1.1/");
		if ((normalized & 0x4L) != 0L) namespaces.remove("http://ns.adobe.com/xap/1.0/");
		if ((normalized & 0x8L) != 0L) namespaces.remove("http://ns.adobe.com/xap/1.0/rights/");
		if ((normalized & 0x10L) != 0L) namespaces.remove("http://ns.adobe.com/xap/1.0/mm/");
		if ((normalized & 0x20L) != 0L)
		{
			namespaces.remove("http://ns.adobe.com/exif/1.0/");
			namespaces.remove("http://cipa.jp/exif/1.0/");
			namespaces.remove("http://ns.adobe.com/exif/1.0/aux/");
			namespaces.remove("http://ns.adobe.com/tiff/1.0/");
		}
		if ((normalized & 0x40L) != 0L) namespaces.remove("http://ns.adobe.com/photoshop/1.0/");
		if ((normalized & 0x80L) != 0L) namespaces.remove("http://ns.adobe.com/camera-raw-settings/1.0/");
		if ((normalized & 0x100L) != 0L)
		{
			namespaces.remove("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/");
			namespaces.remove("http://iptc.org/std/Iptc4xmpExt/2008-02-29/");
		}
		if ((normalized & 0x1000L) != 0L) namespaces.remove("http://ns.google.com/photos/1.0/panorama/");
		if ((normalized & 0x200L) != 0L)
		{
			// Removes the false entries, which leaves the properties of unlisted namespaces in
			// place.
			final Iterator<String> iter = namespaces.keySet().iterator();
			while (iter.hasNext())
			{
				final String ns = iter.next();
				if (!(Boolean)namespaces.get(ns)) iter.remove();
			}
		}
		// Every namespace still listed is cleared
		for (final String ns: namespaces.keySet())
		{
			// Paths are collected first and deleted afterwards; any failure makes the whole result
			// null.
			pending = new ArrayList<String>();
			try
			{
				final XMPIterator iter = newMeta.iterator(ns, null, null);
				while (iter.hasNext())
				{
					final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
					final String tag = prop.getPath();
					if (tag != null) pending.add(tag);
				}
				for (final String tag: pending)
				{
					newMeta.deleteProperty(ns, tag);
				}
				pending.clear();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		// Snapshot entries are written only if flag 0x2, 0x20, 0x40 or 0x100 remains in
		// normalized; shouldKeepProperty then checks the unnormalized flags for each entry.
		if ((normalized & 0x162L) != 0L && snapshot != null)
		{
			for (final MetadataEntry entry: snapshot.getEntries())
			{
				final XmpNamespace definition = entry.getXmpNamespace();
				if (definition.namespace == null || !shouldKeepProperty(definition, flags)) continue;
				try
				{
					final String value = entry.getEditedValue();
					// The old value is always removed, so an empty edited value deletes the
					// property.
					newMeta.deleteProperty(definition.namespace, definition.name);
					if (value.length() <= 0) continue;
					if (definition.langAlt)
					{
						final PropertyOptions options = new PropertyOptions();
						options.setArrayAltText(true);
						// Language alternatives are rebuilt with a single x-default item.
						newMeta.setProperty(definition.namespace, definition.name, null, options);
						newMeta.setLocalizedText(definition.namespace, definition.name, null, "x-default", value);
					}
					else if (definition.array)
					{
						// Lines are trimmed and the non-blank ones are packed to the front: a, a
						// blank line and a padded b give count 2, with a and b inserted at
						// positions 1 and 2.
						final String[] tokens = value.split("\n");
						int count = 0;
						for (int i = 0; i < tokens.length; i++)
						{
							tokens[i] = tokens[i].trim();
							if (tokens[i].length() > 0)
							{
								tokens[count] = tokens[i];
								count++;
							}
						}
						if (count > 0)
						{
							final PropertyOptions options = new PropertyOptions();
							options.setArray(true);
							newMeta.setProperty(definition.namespace, definition.name, null, options);
							for (int i = 0; i < count; i++)
							{
								newMeta.insertArrayItem(definition.namespace, definition.name, i + 1, tokens[i]);
							}
						}
					}
					else
					{
						newMeta.setProperty(definition.namespace, definition.name, value);
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}
		}
		// With flag 0x20, the EXIF GPS properties are rebuilt from the snapshot, and the TIFF
		// size, orientation and resolution are replaced.
		if ((normalized & 0x20L) != 0L)
		{
			if (snapshot != null)
			{
				try
				{
					pending = new ArrayList<String>();
					final XMPIterator iter = newMeta.iterator("http://ns.adobe.com/exif/1.0/", null, null);
					while (iter.hasNext())
					{
						final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
						final String tag = prop.getPath();
						// The upper-cased comparison matches the prefix in any case, so every
						// exif:GPS property is removed.
						if (tag != null && tag.toUpperCase(Locale.US).startsWith("EXIF:GPS")) pending.add(tag);
					}
					for (final String tag: pending)
					{
						newMeta.deleteProperty("http://ns.adobe.com/exif/1.0/", tag);
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					return null;
				}
				// The normalized pair is split on a comma; with two parsed numbers, latitude and
				// longitude are written in DMS form, and a parse error leaves GPS out.
				final String normalizedPair = Coordinate.normalizeCoordinatePair(snapshot.getCaption());
				final String[] parts = normalizedPair.split(",");
				if (parts.length >= 2)
				{
					try
					{
						final double latitude = Double.parseDouble(parts[0]);
						final double longitude = Double.parseDouble(parts[1]);
						newMeta.setProperty("http://ns.adobe.com/exif/1.0/", "GPSLatitude", Coordinate.formatDms(latitude, true));
						newMeta.setProperty("http://ns.adobe.com/exif/1.0/", "GPSLongitude", Coordinate.formatDms(longitude, false));
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			try
			{
				// Unlike serializeXmp, these properties are set whether or not the source had
				// them.
				newMeta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
				newMeta.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth", Integer.valueOf(imageWidth));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				newMeta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength");
				newMeta.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength", Integer.valueOf(imageHeight));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				newMeta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "Orientation");
				newMeta.setProperty("http://ns.adobe.com/tiff/1.0/", "Orientation", Integer.valueOf(1));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				newMeta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
				newMeta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
				newMeta.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
				// Resolution properties are always removed and are written again only for a
				// positive dpi.
				if (dpi > 0)
				{
					newMeta.setProperty("http://ns.adobe.com/tiff/1.0/", "XResolution", Integer.valueOf(dpi));
					newMeta.setProperty("http://ns.adobe.com/tiff/1.0/", "YResolution", Integer.valueOf(dpi));
					newMeta.setProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", Integer.valueOf(2));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			return XMPMetaFactory.serializeToString(newMeta, null);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	// Keeps only the panorama namespace of the original XMP
	private String serializeXmpStripped(final long flags)
	{
		// Returns null unless XMP was parsed and flag 0x1000 is set.
		if (xmpMeta == null) return null;
		if ((flags & 0x1000L) == 0L) return null;
		XMPMeta newMeta = null;
		try
		{
			newMeta = (XMPMeta)xmpMeta.clone();
		}
		catch (final Exception e)
		{
			return null;
		}
		// Every namespace present is listed for clearing, then the panorama one is taken out, so
		// only it survives.
		final HashMap<String, Boolean> namespaces = new HashMap<String, Boolean>();
		try
		{
			final XMPIterator iter = newMeta.iterator(null, null, null);
			while (iter.hasNext())
			{
				final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
				final String ns = prop.getNamespace();
				if (ns != null && !namespaces.containsKey(ns)) namespaces.put(ns, false);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}
		namespaces.remove("http://ns.google.com/photos/1.0/panorama/");
		for (final String ns: namespaces.keySet())
		{
			final ArrayList<String> pending = new ArrayList<String>();
			try
			{
				final XMPIterator iter = newMeta.iterator(ns, null, null);
				while (iter.hasNext())
				{
					final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
					final String tag = prop.getPath();
					if (tag != null) pending.add(tag);
				}
				for (final String tag: pending)
				{
					newMeta.deleteProperty(ns, tag);
				}
				pending.clear();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		try
		{
			return XMPMetaFactory.serializeToString(newMeta, null);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public String dumpXmpText()
	{
		final StringBuilder builder = new StringBuilder();
		if (xmpMeta != null)
		{
			String lastNamespace = null;
			try
			{
				final XMPIterator iter = xmpMeta.iterator(null, null, null);
				while (iter.hasNext())
				{
					final XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();
					final String tag = prop.getPath();
					final String value = prop.getValue();
					if (tag != null)
					{
						// The prefix before the first colon groups the lines; a header is written
						// whenever it differs from the previous property's prefix, so a prefix
						// that reappears later gets a second header.
						final int index = tag.indexOf(':');
						// Paths without a prefix are not printed.
						if (index > 0)
						{
							final String namespace = tag.substring(0, index);
							if (lastNamespace == null || !lastNamespace.equals(namespace))
							{
								if (lastNamespace != null) builder.append("\n");
								lastNamespace = namespace;
								builder.append("[" + namespace + "]\n");
							}
							builder.append("\t" + tag.substring(index + 1) + ": " + value + "\n");
						}
					}
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return builder.toString();
	}
	
	private void syncIptc()
	{
		MetadataCodec.mergeComments(iptcBlock, fields);
	}
	
	public String readIptcText()
	{
		return MetadataCodec.formatEntries(iptcBlock);
	}
	
	private TiffOutputSet buildOutputMetadata(int saveMode)
	{
		TiffOutputSet original;
		// Mode 0 starts from an empty set, modes 1 to 3 start from the parsed EXIF, and any other
		// mode builds nothing.
		if (saveMode == 0)
		{
			original = new TiffOutputSet();
		}
		else
		{
			if (saveMode != 1 && saveMode != 2 && saveMode != 3) return null;
			if (metadata != null)
			{
				try
				{
					original = metadata.getOutputSet();
				}
				catch (final ImageWriteException e)
				{
					e.printStackTrace();
					return null;
				}
			}
			else
			{
				// Without EXIF, XMP text fields still allow writing, but from an empty set and
				// treated as mode 0.
				if (textFields.size() <= 0) return null;
				original = new TiffOutputSet();
				saveMode = 0;
			}
		}
		if (original == null) return null;
		// Only the root, EXIF, GPS and interoperability directories are carried into the new set,
		// which keeps the source byte order.
		final TiffOutputSet copy = new TiffOutputSet(original.byteOrder);
		TiffOutputDirectory exif0 = original.getRootDirectory();
		TiffOutputDirectory exif1 = original.getExifDirectory();
		final TiffOutputDirectory gps = original.getGPSDirectory();
		final TiffOutputDirectory interop = original.getInteroperabilityDirectory();
		try
		{
			// Missing root or EXIF directories are created; if either is still null afterwards,
			// null is returned.
			if (exif0 == null) exif0 = copy.getOrCreateRootDirectory();
			else copy.addDirectory(exif0);
		}
		catch (final ImageWriteException e)
		{
			e.printStackTrace();
		}
		if (exif0 == null) return null;
		try
		{
			if (exif1 == null) exif1 = copy.getOrCreateExifDirectory();
			else copy.addDirectory(exif1);
		}
		catch (final ImageWriteException e)
		{
			e.printStackTrace();
		}
		if (exif1 == null) return null;
		// Mode 1 copies the GPS directory as it was; modes 0, 2 and 3 pass it to the tag set's
		// writeMetadata, with the last argument true only for mode 2.
		if (saveMode != 0 && saveMode != 2 && saveMode != 3)
		{
			if (gps != null)
			{
				try
				{
					copy.addDirectory(gps);
				}
				catch (final ImageWriteException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			fields.writeMetadata(copy, gps, saveMode == 2);
		}
		if (interop != null)
		{
			try
			{
				copy.addDirectory(interop);
			}
			catch (final ImageWriteException e)
			{
				e.printStackTrace();
			}
		}
		// Size tags are rewritten only when setImageInfo supplied both values; the root width and
		// length are replaced only if present, while the EXIF width and length are written whether
		// or not present.
		if (imageWidth != -1 && imageHeight != -1)
		{
			try
			{
				if (exif0.findField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH) != null)
				{
					exif0.removeField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH);
					exif0.add(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH, imageWidth);
				}
				if (exif0.findField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH) != null)
				{
					exif0.removeField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH);
					exif0.add(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH, imageHeight);
				}
				if (exif1.findField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH) != null) exif1.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
				exif1.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, (short)imageWidth);
				if (exif1.findField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH) != null) exif1.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
				exif1.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, (short)imageHeight);
			}
			catch (final ImageWriteException e)
			{
				e.printStackTrace();
			}
		}
		if (orientation != -1)
		{
			try
			{
				// An existing orientation is replaced; a missing one is added only when it differs
				// from 1.
				if (exif0.findField(TiffTagConstants.TIFF_TAG_ORIENTATION) != null)
				{
					exif0.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
					exif0.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short)orientation);
				}
				else if (orientation != 1)
				{
					exif0.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short)orientation);
				}
			}
			catch (final ImageWriteException e)
			{
				e.printStackTrace();
			}
		}
		// Mode 1 changes resolution only when dpi is positive and the source had a resolution tag.
		// Other modes drop these tags and add new ones for a positive dpi; for example, dpi 300
		// writes 300/1 for both axes with unit 2.
		if (saveMode == 1)
		{
			if (dpi > 0)
			{
				try
				{
					boolean has = false;
					if (exif0.findField(TiffTagConstants.TIFF_TAG_XRESOLUTION) != null)
					{
						exif0.removeField(TiffTagConstants.TIFF_TAG_XRESOLUTION);
						has = true;
					}
					if (exif0.findField(TiffTagConstants.TIFF_TAG_YRESOLUTION) != null)
					{
						exif0.removeField(TiffTagConstants.TIFF_TAG_YRESOLUTION);
						has = true;
					}
					if (exif0.findField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT) != null)
					{
						exif0.removeField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);
						has = true;
					}
					if (has)
					{
						final RationalNumber value = new RationalNumber(dpi, 1);
						exif0.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, value);
						exif0.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, value);
						exif0.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short)2);
					}
				}
				catch (final ImageWriteException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			try
			{
				if (exif0.findField(TiffTagConstants.TIFF_TAG_XRESOLUTION) != null) exif0.removeField(TiffTagConstants.TIFF_TAG_XRESOLUTION);
				if (exif0.findField(TiffTagConstants.TIFF_TAG_YRESOLUTION) != null) exif0.removeField(TiffTagConstants.TIFF_TAG_YRESOLUTION);
				if (exif0.findField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT) != null) exif0.removeField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);
				if (dpi > 0)
				{
					final RationalNumber value = new RationalNumber(dpi, 1);
					exif0.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, value);
					exif0.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, value);
					exif0.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short)2);
				}
			}
			catch (final ImageWriteException e)
			{
				e.printStackTrace();
			}
		}
		// Field entries go into the root and EXIF directories last, after the size, orientation
		// and resolution updates.
		if (saveMode == 0 || saveMode == 2 || saveMode == 3)
		{
			fields.writeEntries(exif0, exif1, saveMode == 2);
		}
		return copy;
	}
	
	/**
	 * Returns 1 when a new file was written, 0 when there was nothing to write, and -1 when
	 * reading the source or writing failed; the image at oldFilePath is read while the result
	 * streams to newFilePath.
	 */
	public int saveImage(final String oldFilePath, final String newFilePath, final int saveMode, final long flags)
	{
		TiffOutputSet outputMeta = buildOutputMetadata(saveMode);
		byte[] rawProfile = null;
		String xmpPayload = null;
		byte[] iptcPayload = null;
		// ICC bytes are carried over only with flag 0x800.
		if ((flags & 0x800L) != 0L) rawProfile = rawBytes;
		if (saveMode == 0)
		{
			if (outputMeta != null)
			{
				final XmpTagSet snapshot = new XmpTagSet();
				snapshot.copyFrom(fields);
				xmpPayload = serializeFields(snapshot, flags, true);
				// With flag 0x2000, IPTC comes from the parsed block when 0x4000 is set and is
				// otherwise encoded from the snapshot.
				if ((flags & 0x2000L) != 0L)
				{
					if ((flags & 0x4000L) != 0L) iptcPayload = MetadataCodec.toBytes(iptcBlock);
					else iptcPayload = MetadataCodec.encodeComments(snapshot);
				}
			}
		}
		else if (saveMode == 1)
		{
			xmpPayload = serializeXmp(flags);
			// Mode 1 keeps the parsed IPTC block and an XMP adjusted by serializeXmp.
			iptcPayload = MetadataCodec.toBytes(iptcBlock);
		}
		else if (saveMode == 2 || saveMode == 3)
		{
			if (hasMetadata())
			{
				if (outputMeta != null)
				{
					final XmpTagSet snapshot = new XmpTagSet();
					snapshot.copyFrom(fields);
					xmpPayload = serializeFields(snapshot, flags, true);
					if ((flags & 0x2000L) != 0L)
					{
						if ((flags & 0x4000L) != 0L) iptcPayload = MetadataCodec.toBytes(iptcBlock);
						else iptcPayload = MetadataCodec.encodeComments(snapshot);
					}
				}
			}
			else
			{
				// Without EXIF or XMP text fields, no EXIF is written and XMP is rebuilt without
				// flag 0x20; modify is false, so nothing is produced when the source had no XMP.
				outputMeta = null;
				xmpPayload = serializeFields(null, flags & ~0x20L, false);
			}
		}
		else
		{
			// Any other mode, such as 4, keeps at most the panorama XMP; buildOutputMetadata has
			// already returned null for it.
			xmpPayload = serializeXmpStripped(flags);
		}
		// A positive dpi alone is enough to rewrite the file.
		if (outputMeta != null || rawProfile != null || xmpPayload != null || iptcPayload != null || dpi > 0)
		{
			final File target = new File(oldFilePath);
			final File destination = new File(newFilePath);
			OutputStream outputStream = null;
			try
			{
				outputStream = new BufferedOutputStream(new FileOutputStream(destination));
				final JpegSegments writer = new JpegSegments();
				writer.setDpi(dpi);
				writer.setIccSegments(rawProfile);
				writer.setXmp(xmpPayload);
				writer.setIptcSegment(iptcPayload);
				// The source file is read here, and the prepared ICC, XMP, IPTC, density and EXIF
				// data are passed to the writer with the output stream.
				writer.write(target, outputStream, outputMeta);
			}
			catch (final ImageReadException e)
			{
				e.printStackTrace();
				return -1;
			}
			catch (final ImageWriteException e)
			{
				e.printStackTrace();
				return -1;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				return -1;
			}
			finally
			{
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (final IOException ignored)
					{
					}
				}
			}
			return 1;
		}
		return 0;
	}
}
