package lib.image.exif;

import a.a.a.a.a.i;
import a.a.a.a.b.a.d_2;
import a.a.a.a.b.b.a.w;
import a.a.a.a.b.b.c.l;
import a.a.a.a.b.b.c.n;
import a.a.a.a.b.b.c.p;
import a.a.a.a.b.b.c_2;
import a.a.a.a.b.b.d.h;
import a.a.a.a.b.b.g;
import a.a.a.a.f;

import android.content.Context;
import android.net.Uri;

import lib.image.exif.XmpTagSet.FieldEntry;
import lib.image.exif.XmpTagSet.XmpDefinition;
import lib.image.exif.XmpTagSet.XmpProperty;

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
	private g metadata;
	private final HashMap<String, String> textFields = new HashMap<String, String>();
	private int[] dimensions;
	private byte[] rawBytes;
	private com.a.a.e xmpMeta;
	private d_2 iptcBlock;
	private Coordinate gpsLocation;
	private final XmpTagSet fields = new XmpTagSet();
	private String mimeType;
	private int imageWidth = -1;
	private int imageHeight = -1;
	private int orientation = -1;
	private int dpi = 0;
	
	/**
	 * Every value other than 2 and 4, including 0, 1 and 3, is reported as "preserve".
	 */
	public static String modeToString(final int mode)
	{
		return mode == 2 ? "modify" : (mode == 4 ? "remove" : "preserve");
	}
	
	/**
	 * Unknown text maps to 4, the same as "remove". A null argument throws.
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
	
	public void reset()
	{
		metadata = null;
		textFields.clear();
		dimensions = null;
		rawBytes = null;
		xmpMeta = null;
		iptcBlock = null;
		gpsLocation = null;
		fields.clear();
		mimeType = null;
		imageWidth = -1;
		imageHeight = -1;
		orientation = -1;
		dpi = 0;
	}
	
	/**
	 * Errors are only logged. After a failure the object is left reset or partly filled.
	 */
	public void load(final Context context, final Uri uri)
	{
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
	 * nothing. The format lookup reads state left by the call to f, so it must follow that call.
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
		fields.clear();
		mimeType = null;
		imageWidth = -1;
		imageHeight = -1;
		orientation = -1;
		dpi = 0;
		a.a.a.a.a.g imageInfo = null;
		try
		{
			f.a();
			imageInfo = f.a(inputStream, null, null);
		}
		catch (final a.a.a.a.d e)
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
		int[] parsedDimensions;
		byte[] parsedRawBytes;
		String xmp;
		d_2 parsedIptc;
		g parsedMetadata;
		if (imageInfo instanceof a.a.a.a.b.a.b_2)
		{
			final a.a.a.a.b.a.b_2 parsedBlock = (a.a.a.a.b.a.b_2)imageInfo;
			parsedMetadata = parsedBlock.a();
			parsedDimensions = parsedBlock.b();
			parsedRawBytes = parsedBlock.c();
			xmp = parsedBlock.d();
			parsedIptc = parsedBlock.e();
		}
		else
		{
			parsedIptc = null;
			parsedMetadata = null;
			xmp = null;
			parsedRawBytes = null;
			parsedDimensions = null;
		}
		// Formats other than these four leave mimeType null.
		final a.a.a.a.b_2 imageFormat = f.b();
		if (imageFormat.equals(a.a.a.a.b_2.g))
		{
			mimeType = "image/jpeg";
		}
		else if (imageFormat.equals(a.a.a.a.b_2.c))
		{
			mimeType = "image/png";
		}
		else if (imageFormat.equals(a.a.a.a.b_2.d))
		{
			mimeType = "image/gif";
		}
		else if (imageFormat.equals(a.a.a.a.b_2.h))
		{
			mimeType = "image/bmp";
		}
		dimensions = parsedDimensions;
		rawBytes = parsedRawBytes;
		xmpMeta = parseXmp(xmp);
		iptcBlock = parsedIptc;
		// EXIF takes precedence: XMP only fills fields that EXIF left empty. Without EXIF, XMP
		// fields are used only when the XMP contains EXIF or TIFF namespaces.
		if (parsedMetadata != null)
		{
			try
			{
				final g.b_2 gpsInfo = parsedMetadata.d();
				if (gpsInfo != null)
				{
					gpsLocation = new Coordinate(gpsInfo.c.doubleValue(), gpsInfo.d.doubleValue(), gpsInfo.e.doubleValue(), gpsInfo.a, gpsInfo.f.doubleValue(), gpsInfo.g.doubleValue(), gpsInfo.h.doubleValue(), gpsInfo.b);
				}
			}
			catch (final a.a.a.a.d e)
			{
				e.printStackTrace();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			metadata = parsedMetadata;
			fields.loadFromMetadata(metadata, gpsLocation);
			syncFieldsFromXmp();
		}
		else if (xmpMeta != null)
		{
			gpsLocation = readXmpFields(textFields);
			if (textFields.size() > 0) fields.loadFromMap(textFields, gpsLocation);
		}
		// IPTC comments are merged last, after fields from both EXIF and XMP are in place.
		syncIptc();
	}
	
	public boolean hasMetadata()
	{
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
	
	/**
	 * Returns 1 when there is no EXIF, no tag, or an unparsable value.
	 */
	public int readOrientation()
	{
		int orientation = 1;
		if (metadata != null)
		{
			try
			{
				final a.a.a.a.b.b.e field = metadata.a((a.a.a.a.b.b.c.a_2)w.eK_);
				if (field != null)
				{
					orientation = Integer.parseInt(field.b());
				}
			}
			catch (final a.a.a.a.d e)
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
	private String getTagValue(final a.a.a.a.b.b.c.a_2 tag, final String xmpName)
	{
		String value = null;
		if (metadata != null)
		{
			try
			{
				final a.a.a.a.b.b.e field = metadata.a(tag);
				if (field != null) value = field.f();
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
		return value == null ? "" : value;
	}
	
	public String getMake()
	{
		return getTagValue(w.eH_, "tiff:Make");
	}
	
	public String getModel()
	{
		return getTagValue(w.eI_, "tiff:Model");
	}
	
	public String getArtist()
	{
		return getTagValue(w.fh_, "tiff:Artist");
	}
	
	public String getCopyright()
	{
		return getTagValue(w.fP_, "tiff:Copyright");
	}
	
	/**
	 * Expects the EXIF form "yyyy:MM:dd HH:mm:ss" in the device time zone. Blank or unparsable
	 * text gives null. A null argument throws.
	 */
	public static Date parseDate(final String text)
	{
		Date result = null;
		final String trimmed = text.trim();
		if (trimmed.length() > 0)
		{
			try
			{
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
	
	/**
	 * Falls back from the original time to the digitized time, then to the file time. Returns 0
	 * when none parses, which getMetadataMap treats as absent.
	 */
	public long getDateTaken()
	{
		Date date = parseDate(getTagValue(a.a.a.a.b.b.a.g.ap, "exif:DateTimeOriginal"));
		if (date == null)
		{
			date = parseDate(getTagValue(a.a.a.a.b.b.a.g.aq, "exif:DateTimeDigitized"));
			if (date == null) date = parseDate(getTagValue(w.fg_, "tiff:DateTime"));
		}
		return date == null ? 0L : date.getTime();
	}
	
	private i getRationalTag(final l tag)
	{
		try
		{
			final i[] values = metadata.a(tag);
			if (values != null && values.length > 0) return values[0];
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private i getRationalTag(final n tag)
	{
		try
		{
			final i[] values = metadata.a(tag);
			if (values != null && values.length > 0) return values[0];
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private Short getShortTag(final p key)
	{
		try
		{
			final short[] values = metadata.a(key);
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
		if (dateTaken > 0L)
		{
			final Date date = new Date(dateTaken);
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
		if (metadata != null)
		{
			i tag = getRationalTag(a.a.a.a.b.b.a.g.aG_);
			if (tag != null)
			{
				try
				{
					map.put("exif:f", "F" + tag.b());
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				tag = getRationalTag(a.a.a.a.b.b.a.g.au);
				if (tag == null) tag = getRationalTag(a.a.a.a.b.b.a.g.bb_);
				if (tag != null)
				{
					try
					{
						// APEX aperture value to f-number
						final double value = Math.exp(tag.doubleValue() * Math.log(2.0) * 0.5);
						// The default-locale format can use a comma as the decimal separator.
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
			tag = getRationalTag(a.a.a.a.b.b.a.g.aF_);
			if (tag != null)
			{
				map.put("exif:s", tag.a + "/" + tag.b + " s");
			}
			else
			{
				tag = getRationalTag(a.a.a.a.b.b.a.g.ba_);
				if (tag != null)
				{
					try
					{
						// APEX shutter speed value to seconds
						final double value = 1.0 / Math.exp(tag.doubleValue() * Math.log(2.0));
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
			final Short number = getShortTag(a.a.a.a.b.b.a.g.aY_);
			if (number != null)
			{
				map.put("exif:iso", "ISO " + number);
			}
			tag = getRationalTag(a.a.a.a.b.b.a.g.aC);
			if (tag != null)
			{
				try
				{
					map.put("exif:fl", tag.b() + " mm");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			tag = getRationalTag(a.a.a.a.b.b.a.g.aw);
			if (tag != null)
			{
				try
				{
					map.put("exif:ev", tag.b() + " EV");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	
	/**
	 * The colour-space entry is shown by name. An unparsable value counts as 65535,
	 * "Uncalibrated".
	 */
	private String formatEntry(final a.a.a.a.b.b.e entry)
	{
		String formatted;
		if (entry.c == a.a.a.a.b.b.a.e.n_2.b)
		{
			int value = 65535;
			try
			{
				value = Integer.parseInt(entry.b());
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
			formatted = entry.b();
		}
		return entry.d() + ": " + formatted;
	}
	
	public String describeSections()
	{
		final StringBuilder builder = new StringBuilder();
		if (metadata != null)
		{
			boolean first = true;
			for (final g.a_2 directory: (List<g.a_2>)(List)metadata.b())
			{
				builder.append((first ? "" : "\n") + "[" + c_2.a(directory.b).toUpperCase(Locale.US) + "]\n");
				first = false;
				try
				{
					final Iterator iterator = directory.b().iterator();
					while (iterator.hasNext())
					{
						builder.append("\t" + formatEntry((a.a.a.a.b.b.e)iterator.next()) + "\n");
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
			builder.append("Included in XMP");
		}
		return builder.toString();
	}
	
	/**
	 * Expects {unit, x, y}. Unit 0 or any other array length gives "".
	 */
	public String getResolutionText()
	{
		String text = "";
		if (dimensions != null && dimensions.length == 3 && dimensions[0] != 0)
		{
			if (dimensions[0] == 1) text = dimensions[1] + " x " + dimensions[2] + " pixels/in";
			else if (dimensions[0] == 2) text = dimensions[1] + " x " + dimensions[2] + " pixels/cm";
			else text = dimensions[1] + " x " + dimensions[2] + " (unknown units)";
		}
		return text;
	}
	
	/**
	 * Example: bytes 00 00 01 02 give 258. A first byte of 0x80 or above yields a negative int.
	 */
	private int readBigEndianInt(final byte[] buffer, final int offset)
	{
		return ((buffer[offset+0] & 0xFF) << 24) | ((buffer[offset+1] & 0xFF) << 16) | ((buffer[offset+2] & 0xFF)  << 8) | ((buffer[offset+3] & 0xFF)  << 0);
	}
	
	/**
	 * Scans the tag table in 12-byte entries for the tag whose signature bytes spell "desc". It
	 * reads the big-endian length stored 8 bytes into the data and copies length-1 ASCII bytes,
	 * which drops a terminating byte. Any index or length error is caught, and the result is then
	 * "".
	 */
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
				for (int i = 0; i < totalTags; i++, offset += 12)
				{
					if (rawBytes[offset] == 100 && rawBytes[offset+1] == 101 && rawBytes[offset+2] == 115 && rawBytes[offset+3] == 99)
					{
						// The same 18-byte shift as the table offsets above applies to the stored
						// data offset.
						final int dataOffset = readBigEndianInt(rawBytes, offset + 4) + 18;
						offset += 8;
						readBigEndianInt(rawBytes, offset);
						final int length = readBigEndianInt(rawBytes, dataOffset + 8);
						description = description + new String(rawBytes, dataOffset + 12, length - 1, "US-ASCII");
						break;
					}
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return description;
	}
	
	/**
	 * Blank or null text gives null. A trailing newline is appended before parsing, and parse
	 * errors also give null.
	 */
	private com.a.a.e parseXmp(final String text)
	{
		com.a.a.e meta = null;
		if (text != null)
		{
			final String trimmed = text.trim();
			if (trimmed.length() > 0)
			{
				final String data = trimmed + "\n";
				try
				{
					meta = com.a.a.f.a(data, null);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return meta;
	}
	
	/**
	 * Language alternatives yield the "x-default" entry. Arrays, only for definitions flagged as
	 * arrays, are joined by newlines with blank items skipped. Other nodes yield their plain
	 * value. Null means absent or empty.
	 */
	private String readXmpProperty(final com.a.a.e xmp, final XmpProperty definition) throws com.a.a.c_2
	{
		String value = null;
		final com.a.a.c.b_2 node = xmp.a(definition.namespace, definition.name);
		if (node != null)
		{
			final com.a.a.b.e options = node.d();
			if (options == null)
			{
				value = node.c();
			}
			else if (options.j())
			{
				final com.a.a.c.b_2 def = xmp.a(definition.namespace, definition.name, null, "x-default");
				if (def != null) value = def.c();
			}
			else if (options.g() && definition.array)
			{
				final int count = xmp.b(definition.namespace, definition.name);
				final StringBuilder builder = new StringBuilder();
				for (int i = 1; i <= count; i++)
				{
					final com.a.a.c.b_2 item = xmp.a(definition.namespace, definition.name, i);
					if (item != null)
					{
						final String itemValue = item.c();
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
				value = node.c();
			}
		}
		return value;
	}
	
	/**
	 * Only fills entries that are still empty, so EXIF values are never overwritten by XMP.
	 */
	private void syncFieldsFromXmp()
	{
		if (xmpMeta == null) return;
		for (final FieldEntry entry: fields.entries())
		{
			if (entry.value().length() > 0) continue;
			final XmpProperty definition = entry.property();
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
	
	/**
	 * Fills the map, keyed by XMP property name, and returns the GPS position when both latitude
	 * and longitude parse. The map is cleared first, so a failed read leaves it empty and
	 * hasMetadata() false.
	 */
	private Coordinate readXmpFields(final HashMap<String, String> map)
	{
		Coordinate coord = null;
		map.clear();
		try
		{
			final com.a.a.d iter = xmpMeta.a(null, null, null);
			boolean hasTiff = false;
			while (iter.hasNext())
			{
				final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
				final String ns = prop.a();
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
		for (final XmpDefinition definition: XmpTagSet.definitions())
		{
			final XmpProperty property = definition.property;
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
			final com.a.a.c.b_2 prop = xmpMeta.a("http://ns.adobe.com/exif/1.0/", "exif:GPSLatitude");
			if (prop != null) latitude = prop.c().trim();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		String longitude = null;
		try
		{
			final com.a.a.c.b_2 prop = xmpMeta.a("http://ns.adobe.com/exif/1.0/", "exif:GPSLongitude");
			if (prop != null) longitude = prop.c().trim();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		if (latitude != null) map.put("exif:GPSLatitude", latitude);
		if (longitude != null) map.put("exif:GPSLongitude", longitude);
		// Both coordinates must be present and normalize. A single axis yields no position, though
		// its raw text stays in the map.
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
	
	/**
	 * Preserve-mode XMP. Bit 0x400 writes a clone unchanged. Otherwise panorama properties are
	 * removed unless 0x1000 is set, and the size, orientation and resolution tags are updated only
	 * where they already exist. Working on a clone keeps the loaded XMP intact.
	 */
	private String serializeXmp(final long flags)
	{
		if (xmpMeta == null) return null;
		String result = null;
		com.a.a.e meta = null;
		try
		{
			meta = (com.a.a.e)xmpMeta.clone();
		}
		catch (final Exception e)
		{
			return result;
		}
		if ((flags & 0x400L) != 0L)
		{
			try
			{
				result = com.a.a.f.a(meta, null);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if ((flags & 0x1000L) == 0L)
			{
				// Property names are collected first and deleted afterwards, because deleting
				// while the iterator is live would change the tree it walks.
				final ArrayList<String> pending = new ArrayList<String>();
				try
				{
					final com.a.a.d iter = meta.a("http://ns.google.com/photos/1.0/panorama/", null, null);
					while (iter.hasNext())
					{
						final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
						final String tag = prop.b();
						if (tag != null) pending.add(tag);
					}
					for (final String tag: pending)
					{
						meta.c("http://ns.google.com/photos/1.0/panorama/", tag);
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
				if (meta.d("http://ns.adobe.com/tiff/1.0/", "ImageWidth"))
				{
					meta.c("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
					meta.a("http://ns.adobe.com/tiff/1.0/", "ImageWidth", Integer.valueOf(imageWidth));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (meta.d("http://ns.adobe.com/tiff/1.0/", "ImageLength"))
				{
					meta.c("http://ns.adobe.com/tiff/1.0/", "ImageLength");
					meta.a("http://ns.adobe.com/tiff/1.0/", "ImageLength", Integer.valueOf(imageHeight));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (meta.d("http://ns.adobe.com/tiff/1.0/", "Orientation"))
				{
					meta.c("http://ns.adobe.com/tiff/1.0/", "Orientation");
					// Orientation is written as 1, while the EXIF path writes the stored
					// orientation value.
					meta.a("http://ns.adobe.com/tiff/1.0/", "Orientation", Integer.valueOf(1));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (dpi > 0 && (meta.d("http://ns.adobe.com/tiff/1.0/", "XResolution") || meta.d("http://ns.adobe.com/tiff/1.0/", "YResolution") || meta.d("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit")))
				{
					meta.c("http://ns.adobe.com/tiff/1.0/", "XResolution");
					meta.c("http://ns.adobe.com/tiff/1.0/", "YResolution");
					meta.c("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
					meta.a("http://ns.adobe.com/tiff/1.0/", "XResolution", Integer.valueOf(dpi));
					meta.a("http://ns.adobe.com/tiff/1.0/", "YResolution", Integer.valueOf(dpi));
					meta.a("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", Integer.valueOf(2));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				result = com.a.a.f.a(meta, null);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private boolean shouldKeepProperty(final XmpProperty definition, final long flags)
	{
		boolean keep = true;
		if (definition.namespace == null) keep = false;
		else if (definition.namespace.equals("http://purl.org/dc/elements/1.1/")) keep = (flags & 0x2L) != 0L;
		else if (definition.namespace.equals("http://ns.adobe.com/photoshop/1.0/")) keep = (flags & 0x40L) != 0L;
		else if (!definition.namespace.equals("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/") && !definition.namespace.equals("http://iptc.org/std/Iptc4xmpExt/2008-02-29/")) keep = (flags & 0x20L) != 0L;
		else keep = (flags & 0x100L) != 0L;
		return keep;
	}
	
	/**
	 * Produces the XMP text to embed, or null. Without bit 0x1 only the panorama namespace
	 * survives, as done by serializeXmpStripped. Bit 0x100 is honoured only when both 0x2000 and
	 * 0x4000 are set; otherwise it is cleared first. A null return means that no XMP block is
	 * written.
	 */
	private String serializeFields(final XmpTagSet snapshot, long flags, final boolean modify)
	{
		if ((flags & 0x1L) == 0L) return serializeXmpStripped(flags);
		long normalized;
		if ((flags & 0x2000L) != 0L)
		{
			if ((flags & 0x4000L) == 0L) normalized = flags & ~0x100L;
			else normalized = flags;
		}
		else
		{
			// Clearing the parameter here, unlike the branch above, also changes the flags later
			// given to shouldKeepProperty.
			flags &= ~0x100L;
			normalized = flags;
		}
		com.a.a.e newMeta = null;
		if (xmpMeta == null)
		{
			// With no XMP loaded and modify false, there is nothing to start from, so nothing is
			// produced.
			if (!modify) return null;
			try
			{
				newMeta = com.a.a.f.b();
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
				newMeta = (com.a.a.e)xmpMeta.clone();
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
			final com.a.a.d iter = newMeta.a(null, null, null);
			while (iter.hasNext())
			{
				final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
				final String ns = prop.a();
				if (ns != null && !namespaces.containsKey(ns)) namespaces.put(ns, false);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}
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
			pending = new ArrayList<String>();
			try
			{
				final com.a.a.d iter = newMeta.a(ns, null, null);
				while (iter.hasNext())
				{
					final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
					final String tag = prop.b();
					if (tag != null) pending.add(tag);
				}
				for (final String tag: pending)
				{
					newMeta.c(ns, tag);
				}
				pending.clear();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		// 0x162 is the union of bits 0x2, 0x20, 0x40 and 0x100, the namespaces that
		// shouldKeepProperty can accept. If none is set, no field is written back.
		if ((normalized & 0x162L) != 0L && snapshot != null)
		{
			for (final FieldEntry entry: snapshot.entries())
			{
				final XmpProperty definition = entry.property();
				if (definition.namespace == null || !shouldKeepProperty(definition, flags)) continue;
				try
				{
					final String value = entry.value();
					// The old property is removed even when the new value is empty, so clearing a
					// field deletes it from the output.
					newMeta.c(definition.namespace, definition.name);
					if (value.length() <= 0) continue;
					if (definition.langAlt)
					{
						final com.a.a.b.e options = new com.a.a.b.e();
						options.j(true);
						newMeta.a(definition.namespace, definition.name, null, options);
						newMeta.a(definition.namespace, definition.name, null, "x-default", value);
					}
					else if (definition.array)
					{
						// Multiline values become ordered array items. Blank lines are dropped and
						// items are indexed from 1. For example, "a\n\n b" gives items "a" and
						// "b".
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
							final com.a.a.b.e options = new com.a.a.b.e();
							options.g(true);
							newMeta.a(definition.namespace, definition.name, null, options);
							for (int i = 0; i < count; i++)
							{
								newMeta.a(definition.namespace, definition.name, i + 1, tokens[i]);
							}
						}
					}
					else
					{
						newMeta.a(definition.namespace, definition.name, value);
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}
		}
		if ((normalized & 0x20L) != 0L)
		{
			if (snapshot != null)
			{
				try
				{
					pending = new ArrayList<String>();
					final com.a.a.d iter = newMeta.a("http://ns.adobe.com/exif/1.0/", null, null);
					while (iter.hasNext())
					{
						final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
						final String tag = prop.b();
						// Every GPS property is removed before the pair is rewritten, so stale
						// altitude or reference tags do not survive alongside the new coordinates.
						if (tag != null && tag.toUpperCase(Locale.US).startsWith("EXIF:GPS")) pending.add(tag);
					}
					for (final String tag: pending)
					{
						newMeta.c("http://ns.adobe.com/exif/1.0/", tag);
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					return null;
				}
				final String normalizedPair = Coordinate.normalizeCoordinatePair(snapshot.gpsText());
				// The snapshot's GPS text must normalize to "lat,lon". Anything with fewer parts
				// leaves the GPS properties removed.
				final String[] parts = normalizedPair.split(",");
				if (parts.length >= 2)
				{
					try
					{
						final double latitude = Double.parseDouble(parts[0]);
						final double longitude = Double.parseDouble(parts[1]);
						newMeta.a("http://ns.adobe.com/exif/1.0/", "GPSLatitude", Coordinate.formatDms(latitude, true));
						newMeta.a("http://ns.adobe.com/exif/1.0/", "GPSLongitude", Coordinate.formatDms(longitude, false));
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			try
			{
				// Unlike serializeXmp, these tags are always written here, even if absent before.
				// They can therefore carry -1 when setImageInfo was never called.
				newMeta.c("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
				newMeta.a("http://ns.adobe.com/tiff/1.0/", "ImageWidth", Integer.valueOf(imageWidth));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				newMeta.c("http://ns.adobe.com/tiff/1.0/", "ImageLength");
				newMeta.a("http://ns.adobe.com/tiff/1.0/", "ImageLength", Integer.valueOf(imageHeight));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				newMeta.c("http://ns.adobe.com/tiff/1.0/", "Orientation");
				newMeta.a("http://ns.adobe.com/tiff/1.0/", "Orientation", Integer.valueOf(1));
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				newMeta.c("http://ns.adobe.com/tiff/1.0/", "XResolution");
				newMeta.c("http://ns.adobe.com/tiff/1.0/", "YResolution");
				newMeta.c("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
				if (dpi > 0)
				{
					newMeta.a("http://ns.adobe.com/tiff/1.0/", "XResolution", Integer.valueOf(dpi));
					newMeta.a("http://ns.adobe.com/tiff/1.0/", "YResolution", Integer.valueOf(dpi));
					newMeta.a("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", Integer.valueOf(2));
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			return com.a.a.f.a(newMeta, null);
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
		if (xmpMeta == null) return null;
		if ((flags & 0x1000L) == 0L) return null;
		com.a.a.e newMeta = null;
		try
		{
			newMeta = (com.a.a.e)xmpMeta.clone();
		}
		catch (final Exception e)
		{
			return null;
		}
		final HashMap<String, Boolean> namespaces = new HashMap<String, Boolean>();
		try
		{
			final com.a.a.d iter = newMeta.a(null, null, null);
			while (iter.hasNext())
			{
				final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
				final String ns = prop.a();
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
				final com.a.a.d iter = newMeta.a(ns, null, null);
				while (iter.hasNext())
				{
					final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
					final String tag = prop.b();
					if (tag != null) pending.add(tag);
				}
				for (final String tag: pending)
				{
					newMeta.c(ns, tag);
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
			return com.a.a.f.a(newMeta, null);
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
				final com.a.a.d iter = xmpMeta.a(null, null, null);
				while (iter.hasNext())
				{
					final com.a.a.c.c prop = (com.a.a.c.c)iter.next();
					final String tag = prop.b();
					final String value = prop.c();
					if (tag != null)
					{
						// Grouping relies on the iterator returning properties of one prefix
						// consecutively. A prefix that reappears later gets a second header.
						final int index = tag.indexOf(':');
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
	
	/**
	 * Builds the EXIF directory set to write. Mode 0 starts from an empty set. Modes 1 to 3 start
	 * from the loaded EXIF data. Any other mode returns null. When there is no EXIF but XMP text
	 * fields exist, the mode is forced to 0 so that the fields are written into fresh directories.
	 */
	private h buildOutputMetadata(int saveMode)
	{
		h original;
		if (saveMode == 0)
		{
			original = new h();
		}
		else
		{
			if (saveMode != 1 && saveMode != 2 && saveMode != 3) return null;
			if (metadata != null)
			{
				try
				{
					original = metadata.c();
				}
				catch (final a.a.a.a.e e)
				{
					e.printStackTrace();
					return null;
				}
			}
			else
			{
				if (textFields.size() <= 0) return null;
				original = new h();
				// From here on, this method treats the XMP-only case exactly like mode 0,
				// including the GPS and field application below.
				saveMode = 0;
			}
		}
		if (original == null) return null;
		// Directories are copied one by one into a new container so the loaded metadata itself is
		// never modified by a save.
		final h copy = new h(original.a);
		a.a.a.a.b.b.d.e exif0 = original.b();
		a.a.a.a.b.b.d.e exif1 = original.c();
		final a.a.a.a.b.b.d.e gps = original.g();
		final a.a.a.a.b.b.d.e interop = original.h();
		try
		{
			if (exif0 == null) exif0 = copy.d();
			else copy.a(exif0);
		}
		catch (final a.a.a.a.e e)
		{
			e.printStackTrace();
		}
		// Both main directories must exist before the size, orientation and resolution edits below
		// can run. If either cannot be obtained or created, there is nothing to write into.
		if (exif0 == null) return null;
		try
		{
			if (exif1 == null) exif1 = copy.e();
			else copy.a(exif1);
		}
		catch (final a.a.a.a.e e)
		{
			e.printStackTrace();
		}
		if (exif1 == null) return null;
		// Only mode 1 copies the original GPS directory unchanged. Modes 0, 2 and 3 rebuild it
		// from the edited fields, and mode 2 is passed on as a flag.
		if (saveMode != 0 && saveMode != 2 && saveMode != 3)
		{
			if (gps != null)
			{
				try
				{
					copy.a(gps);
				}
				catch (final a.a.a.a.e e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			fields.applyGpsDirectory(copy, gps, saveMode == 2);
		}
		if (interop != null)
		{
			try
			{
				copy.a(interop);
			}
			catch (final a.a.a.a.e e)
			{
				e.printStackTrace();
			}
		}
		if (imageWidth != -1 && imageHeight != -1)
		{
			try
			{
				// The width and height tags in the first directory are replaced only when already
				// present. The pair in the second directory is always rewritten, narrowed to
				// short. A dimension above 32767 therefore wraps negative.
				if (exif0.b(w.ew_) != null)
				{
					exif0.a(w.ew_);
					exif0.a(w.ew_, imageWidth);
				}
				if (exif0.b(w.ex_) != null)
				{
					exif0.a(w.ex_);
					exif0.a(w.ex_, imageHeight);
				}
				if (exif1.b(a.a.a.a.b.b.a.g.aL) != null) exif1.a(a.a.a.a.b.b.a.g.aL);
				exif1.a(a.a.a.a.b.b.a.g.aL, (short)imageWidth);
				if (exif1.b(a.a.a.a.b.b.a.g.bl_) != null) exif1.a(a.a.a.a.b.b.a.g.bl_);
				exif1.a(a.a.a.a.b.b.a.g.bl_, (short)imageHeight);
			}
			catch (final a.a.a.a.e e)
			{
				e.printStackTrace();
			}
		}
		if (orientation != -1)
		{
			try
			{
				// An existing orientation tag is always overwritten. A missing one is added only
				// when the value is not 1, so an upright image gains no tag.
				if (exif0.b(w.eK_) != null)
				{
					exif0.a(w.eK_);
					exif0.a(w.eK_, (short)orientation);
				}
				else if (orientation != 1)
				{
					exif0.a(w.eK_, (short)orientation);
				}
			}
			catch (final a.a.a.a.e e)
			{
				e.printStackTrace();
			}
		}
		// Mode 1 replaces the resolution tags only if at least one of the three already existed.
		// The other modes drop all three and write them fresh whenever dpi is positive. In both
		// branches the unit is 2 and dpi becomes the rational dpi/1.
		if (saveMode == 1)
		{
			if (dpi > 0)
			{
				try
				{
					boolean has = false;
					if (exif0.b(w.eQ_) != null)
					{
						exif0.a(w.eQ_);
						has = true;
					}
					if (exif0.b(w.eR_) != null)
					{
						exif0.a(w.eR_);
						has = true;
					}
					if (exif0.b(w.fc_) != null)
					{
						exif0.a(w.fc_);
						has = true;
					}
					if (has)
					{
						final i value = new i(dpi, 1);
						exif0.a(w.eQ_, value);
						exif0.a(w.eR_, value);
						exif0.a(w.fc_, (short)2);
					}
				}
				catch (final a.a.a.a.e e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			try
			{
				if (exif0.b(w.eQ_) != null) exif0.a(w.eQ_);
				if (exif0.b(w.eR_) != null) exif0.a(w.eR_);
				if (exif0.b(w.fc_) != null) exif0.a(w.fc_);
				if (dpi > 0)
				{
					final i value = new i(dpi, 1);
					exif0.a(w.eQ_, value);
					exif0.a(w.eR_, value);
					exif0.a(w.fc_, (short)2);
				}
			}
			catch (final a.a.a.a.e e)
			{
				e.printStackTrace();
			}
		}
		// Edited fields are written last so they override the size, orientation and resolution
		// values set above.
		if (saveMode == 0 || saveMode == 2 || saveMode == 3)
		{
			fields.applyExifDirectories(exif0, exif1, saveMode == 2);
		}
		return copy;
	}
	
	/**
	 * Returns 1 after writing, -1 if the writer throws, and 0 if there was nothing to write, in
	 * which case no destination file is opened. The flags are passed through to the XMP
	 * serializers. 0x800 adds the raw profile bytes, and 0x2000 and 0x4000 choose whether IPTC is
	 * written and from which source.
	 */
	public int saveImage(final String oldFilePath, final String newFilePath, final int saveMode, final long flags)
	{
		h outputMeta = buildOutputMetadata(saveMode);
		byte[] rawProfile = null;
		String xmpPayload = null;
		byte[] iptcPayload = null;
		// The stored raw bytes are passed on as they are, without copying.
		if ((flags & 0x800L) != 0L) rawProfile = rawBytes;
		if (saveMode == 0)
		{
			if (outputMeta != null)
			{
				// The serializer works on a copy of the fields, so that clearing and rewriting
				// properties cannot affect the editable set.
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
		else if (saveMode == 1)
		{
			xmpPayload = serializeXmp(flags);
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
				// Without EXIF or XMP text fields, no EXIF is written. The XMP is serialized with
				// 0x20 cleared, so the namespaces grouped under that bit stay in the namespace map
				// and are cleared rather than kept.
				outputMeta = null;
				xmpPayload = serializeFields(null, flags & ~0x20L, false);
			}
		}
		else
		{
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
				final a.a.a.a.b.a.a.a_2 writer = new a.a.a.a.b.a.a.a_2();
				writer.b(dpi);
				writer.a(rawProfile);
				writer.a(xmpPayload);
				writer.b(iptcPayload);
				// The old file is the image source and the new path is the target. The same path
				// for both would truncate the source before it is read.
				writer.a(target, outputStream, outputMeta);
			}
			catch (final a.a.a.a.d e)
			{
				e.printStackTrace();
				return -1;
			}
			catch (final a.a.a.a.e e)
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
