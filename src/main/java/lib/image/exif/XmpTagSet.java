/*
 * Keeps an editable set of image metadata rows, one for each entry of a fixed tag table, plus a
 * caption that holds a coordinate pair. A populate method rebuilds the rows from the current time,
 * from TIFF metadata or from a map keyed by XMP property name. Each row stores its loaded value
 * and a separately edited value, and isEdited compares the two. copyFrom duplicates another set,
 * while apply takes over only another set's edits by row position, so both sets must come from the
 * same table. writeMetadata turns the caption into GPS fields, and writeEntries writes the rows as
 * text tags into a Commons Imaging output set.
 */
package lib.image.exif;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoGpsText;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import android.content.Context;

import app.locale.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class XmpTagSet
{
	public XmpTagSet()
	{
	}

	/**
	 * One row of the tag table. formatLabel also uses tagId as a string resource id. group becomes
	 * the entry mode: 1 for fixed-length dates, 2 for text written through writeIptcEntry, 0 for
	 * plain ASCII. repeatable is passed on as the entry's required flag. A null tagType means the
	 * row is never read from or written to TIFF fields.
	 */
	public static class TagSpec
	{
		public TagSpec(int tagId, String tagName, TagInfo tagType, int group, XmpNamespace xmpNamespace, IptcKey iptcKey, boolean repeatable)
		{
			this.tagId = tagId;
			this.tagName = tagName;
			this.tagType = tagType;
			this.group = group;
			this.xmpNamespace = xmpNamespace;
			this.iptcKey = iptcKey;
			this.repeatable = repeatable;
		}
		public int tagId;
		public String tagName;
		public TagInfo tagType;
		public int group;
		public XmpNamespace xmpNamespace;
		public IptcKey iptcKey;
		public boolean repeatable;
	}

	/**
	 * Maps the prefix of a prefixed property name to its XMP namespace URI. A null or unknown
	 * prefix leaves namespace null, while name keeps the full prefixed property.
	 */
	public static class XmpNamespace
	{
		public XmpNamespace(String property, boolean langAlt, boolean array)
		{
			if (property == null)
				this.namespace = null;
			else if (property.startsWith("tiff:")) 
				this.namespace = "http://ns.adobe.com/tiff/1.0/";
			else if (property.startsWith("exif:")) 
				this.namespace = "http://ns.adobe.com/exif/1.0/";
			else if (property.startsWith("dc:")) 
				this.namespace = "http://purl.org/dc/elements/1.1/";
			else if (property.startsWith("photoshop:")) 
				this.namespace = "http://ns.adobe.com/photoshop/1.0/";
			else if (property.startsWith("Iptc4xmpCore:")) 
				this.namespace = "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/";
			else
				this.namespace = null;
			this.name = property;
			this.langAlt = langAlt;
			this.array = array;
		}
		public String namespace;
		public String name;
		public boolean langAlt;
		public boolean array;
	}

	public static class IptcKey
	{
		public IptcKey(IptcTypes key)
		{
			this.key = key;
		}
		public IptcTypes key;
	}

	/**
	 * The static block replaces this with an unmodifiable list. Its order fixes each row's index,
	 * which apply relies on to match rows between sets.
	 */
	private static List<TagSpec> TAGS = new ArrayList<TagSpec>();
	static
	{
		List<TagSpec> tags = new ArrayList<TagSpec>();
		tags.add(new TagSpec(365, "Make",               TiffTagConstants.TIFF_TAG_MAKE,  0, new XmpNamespace("tiff:Make",                         false, false),  null, false));
		tags.add(new TagSpec(366, "Model",              TiffTagConstants.TIFF_TAG_MODEL, 0, new XmpNamespace("tiff:Model",                        false, false),  null, false));
		tags.add(new TagSpec(367, "Software",          ExifTagConstants.EXIF_TAG_SOFTWARE, 0, new XmpNamespace("tiff:Software",                     false, false),  null, false));
		tags.add(new TagSpec(368, "Artist",            TiffTagConstants.TIFF_TAG_ARTIST,  0, new XmpNamespace("tiff:Artist",                       false, false),  new IptcKey(IptcTypes.BYLINE), false));
		tags.add(new TagSpec(369, "Copyright",         TiffTagConstants.TIFF_TAG_COPYRIGHT, 0, new XmpNamespace("tiff:Copyright",                     true,  false),  new IptcKey(IptcTypes.COPYRIGHT_NOTICE), false));
		tags.add(new TagSpec(370, "ImageDescription", TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION,  0, new XmpNamespace("tiff:ImageDescription",             true,  false),  new IptcKey(IptcTypes.CAPTION_ABSTRACT), true));
		tags.add(new TagSpec(371, "UserComment",         ExifTagConstants.EXIF_TAG_USER_COMMENT, 2, new XmpNamespace("exif:UserComment",                   true,  false),  null, true));
		tags.add(new TagSpec(372, "DateTimeOriginal",    ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, 1, new XmpNamespace("exif:DateTimeOriginal",               false, false),  null, false));
		tags.add(new TagSpec(373, "DateTimeDigitized",   ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, 1, new XmpNamespace("exif:DateTimeDigitized",              false, false),  null, false));
		tags.add(new TagSpec(374, "DateTime",                TiffTagConstants.TIFF_TAG_DATE_TIME, 1, new XmpNamespace("tiff:DateTime",                       false, false),  null, false));
		tags.add(new TagSpec(381, "AuthorTitle",          null,  0, new XmpNamespace("photoshop:AuthorsPosition",           false, false),  new IptcKey(IptcTypes.BYLINE_TITLE), false));
		tags.add(new TagSpec(382, "Title",                  null,   0, new XmpNamespace("dc:title",                           true,  false),  new IptcKey(IptcTypes.OBJECT_NAME), false));
		tags.add(new TagSpec(383, "HeadLine",               null,   0, new XmpNamespace("photoshop:Headline",                 false, false),  new IptcKey(IptcTypes.HEADLINE), false));
		tags.add(new TagSpec(384, "Keywords",               null,   0, new XmpNamespace("dc:subject",                          false, true),  new IptcKey(IptcTypes.KEYWORDS), true));
		tags.add(new TagSpec(385, "JobIdentifier",            null,   0, new XmpNamespace("photoshop:TransmissionReference",    false, false),  new IptcKey(IptcTypes.ORIGINAL_TRANSMISSION_REFERENCE), false));
		tags.add(new TagSpec(386, "SubjectCode",          null,   0, new XmpNamespace("Iptc4xmpCore:SubjectCode",           false, true),  new IptcKey(IptcTypes.SUBJECT_REFERENCE), true));
		tags.add(new TagSpec(387, "Credit",                null,   0, new XmpNamespace("photoshop:Credit",                   false, false),  new IptcKey(IptcTypes.CREDIT), false));
		tags.add(new TagSpec(388, "Sublocation",           null,   0, new XmpNamespace("Iptc4xmpCore:Location",             false, false),  new IptcKey(IptcTypes.SUBLOCATION), false));
		tags.add(new TagSpec(389, "City",                  null,     0, new XmpNamespace("photoshop:City",                     false, false),  new IptcKey(IptcTypes.CITY), false));
		tags.add(new TagSpec(390, "State",                 null,    0, new XmpNamespace("photoshop:State",                    false, false),  new IptcKey(IptcTypes.PROVINCE_STATE), false));
		tags.add(new TagSpec(391, "Country",               null,   0, new XmpNamespace("photoshop:Country",                  false, false),  new IptcKey(IptcTypes.COUNTRY_PRIMARY_LOCATION_NAME), false));
		TAGS = Collections.unmodifiableList(tags);
	}

	public static List<TagSpec> getTags()
	{
		return TAGS;
	}

	/**
	 * Both value and editedValue are stored trimmed, with null turned into an empty string, so
	 * comparisons never meet null.
	 */
	public static class MetadataEntry
	{
		public MetadataEntry(int tagId, String name, TagInfo tagType, XmpNamespace xmpNamespace, IptcKey iptcKey, String value, int mode, boolean required)
		{
			this.tagId = tagId;
			this.name = name;
			this.tagType = tagType;
			this.xmpNamespace = xmpNamespace;
			this.iptcKey = iptcKey;
			String value2 = (value == null)?"":value.trim();
			this.value = value2;
			this.editedValue = value2;
			this.mode = mode;
			this.required = required;
		}

		/**
		 * The constructor resets editedValue to value, so the edit is copied afterwards; rank is
		 * not copied and starts at 0.
		 */
		public MetadataEntry copy()
		{
			MetadataEntry other = new MetadataEntry(tagId, name, tagType, xmpNamespace, iptcKey, value, mode, required);
			other.editedValue = editedValue;
			return other;
		}

		public String formatLabel(Context context)
		{
			return LocaleManager.getString(context, tagId);
		}

		/**
		 * Sets both strings, so the entry counts as unedited afterwards.
		 */
		public void setValue(String value)
		{
			String value2 = (value == null)?"":value.trim();
			this.value = value2;
			this.editedValue = value2;
		}

		public void setRank(int rank)
		{
			this.rank = rank;
		}

		public int getRank()
		{
			return rank;
		}

		public void setEditedValue(String editedValue)
		{
			this.editedValue = (editedValue == null)?"":editedValue.trim();
		}

		public boolean hasTagType()
		{
			return tagType != null;
		}

		public XmpNamespace getXmpNamespace()
		{
			return xmpNamespace;
		}

		public IptcKey getIptcKey()
		{
			return iptcKey;
		}

		public TagInfo getTagType()
		{
			return tagType;
		}

		public String getValue()
		{
			return value;
		}

		public String getEditedValue()
		{
			return editedValue;
		}

		/**
		 * Both sides are trimmed, so an edit that only adds whitespace, such as " abc " over
		 * "abc", does not count.
		 */
		public boolean isEdited()
		{
			return !value.equals(this.editedValue);
		}

		public boolean isFixedLength()
		{
			return mode == 1;
		}

		public boolean isRequired()
		{
			return required;
		}

		public String getName()
		{
			return name;
		}

		private int tagId;
		private String name;
		private TagInfo tagType;
		private XmpNamespace xmpNamespace;
		private IptcKey iptcKey;
		private String value;
		private String editedValue;
		private int mode;
		private boolean required;
		private int rank = 0;
	}

	/**
	 * Rows are kept in TAGS order. initialCaption is the caption as loaded and caption is the
	 * current one; writeMetadata and apply treat the caption as edited when the two differ.
	 */
	private final ArrayList<MetadataEntry> entries = new ArrayList<MetadataEntry>();
	private String initialCaption = "";
	private String caption = "";

	/**
	 * Fills the three date rows with the current local time in the 19-character format that
	 * writeEntries pads or cuts mode 1 values to. The software row gets a fixed name and every
	 * other row an empty string, and the caption is cleared.
	 */
	public void populateDate()
	{
		entries.clear();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		String now = fmt.format(Calendar.getInstance().getTime());
		for (TagSpec tagSpec : TAGS)
		{
			String value = "";
			// Compared by identity against the library's shared tag constants.
			if (tagSpec.tagType == ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL || tagSpec.tagType == ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED || tagSpec.tagType == TiffTagConstants.TIFF_TAG_DATE_TIME)
				value = now;
			else if (tagSpec.tagType == ExifTagConstants.EXIF_TAG_SOFTWARE)
				value = "Photo Editor(dev.example)";
			entries.add(new MetadataEntry(tagSpec.tagId, tagSpec.tagName, tagSpec.tagType, tagSpec.xmpNamespace, tagSpec.iptcKey, value, tagSpec.group, tagSpec.repeatable));
		}
		this.initialCaption = "";
		this.caption = "";
	}

	/**
	 * Reads each typed row's field from dx as a string; a missing field, a null dx or an exception
	 * leaves the row empty. The caption starts as the coordinate's toDmsString text, or empty when
	 * there is no coordinate.
	 */
	public void populateFromTags(TiffImageMetadata dx, Coordinate coordinate)
	{
		entries.clear();
		for (TagSpec tagSpec : TAGS)
		{
			String value = null;
			try
			{
				if (dx != null && tagSpec.tagType != null)
				{
					TiffField dir = dx.findField(tagSpec.tagType);
					if (dir != null)
						value = dir.getStringValue();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			entries.add(new MetadataEntry(tagSpec.tagId, tagSpec.tagName, tagSpec.tagType, tagSpec.xmpNamespace, tagSpec.iptcKey, value, tagSpec.group, tagSpec.repeatable));
		}
		this.initialCaption = (coordinate != null)?coordinate.toDmsString():"";
		this.caption = this.initialCaption;
	}

	/**
	 * Looks rows up by their full prefixed XMP name, such as tiff:Make, so every row can be filled
	 * whether or not it has a tag type. Absent keys give empty values.
	 */
	public void populateFromMap(HashMap<String,String> source, Coordinate coordinate)
	{
		entries.clear();
		for (TagSpec tagSpec : TAGS)
		{
			String value = null;
			try
			{
				if (source != null)
					value = source.get(tagSpec.xmpNamespace.name);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			entries.add(new MetadataEntry(tagSpec.tagId, tagSpec.tagName, tagSpec.tagType, tagSpec.xmpNamespace, tagSpec.iptcKey, value, tagSpec.group, tagSpec.repeatable));
		}
		this.initialCaption = (coordinate != null)?coordinate.toDmsString():"";
		this.caption = this.initialCaption;
	}

	/**
	 * Each row is copied, so edits here do not reach the other set's rows, though the namespace,
	 * key and tag objects stay shared.
	 */
	public void copyFrom(XmpTagSet other)
	{
		entries.clear();
		for (MetadataEntry entry : other.entries)
			entries.add(entry.copy());
		this.initialCaption = other.initialCaption;
		this.caption = other.caption;
	}

	/**
	 * Takes over only what the user edited in other (a batch template), matching entries by their
	 * position in the tag table, so loaded values the template left alone stay.
	 */
	public void apply(XmpTagSet other)
	{
		// Stops at the shorter list, so rows beyond the template's length keep their own values.
		for (int i = 0; i < entries.size() && i < other.entries.size(); i++)
		{
			if (other.entries.get(i).isEdited())
				entries.get(i).setEditedValue(other.entries.get(i).getEditedValue());
		}
		if (!other.caption.equals(other.initialCaption))
			this.caption = other.caption;
	}

	/**
	 * Returns the live list, so changes made by callers alter this set.
	 */
	public List<MetadataEntry> getEntries()
	{
		return entries;
	}

	public String getCaption()
	{
		return caption;
	}

	public String getInitialCaption()
	{
		return initialCaption;
	}

	public void setCaption(String caption)
	{
		this.caption = (caption == null)?"":caption.trim();
	}

	/**
	 * GPS fields are rewritten from the caption when allowCaptionIfUnedited is false or the
	 * caption has changed. Otherwise the existing GPS directory, if there is one, is added back
	 * unchanged.
	 */
	public void writeMetadata(TiffOutputSet outputSet, TiffOutputDirectory existingGps, boolean allowCaptionIfUnedited)
	{
		if (!allowCaptionIfUnedited || !this.initialCaption.equals(caption))
		{
			String caption = Coordinate.normalizeCoordinatePair(this.caption);
			// The first part is read as latitude and the second as longitude: if the normalized
			// text is "48.5,-2.25", the call gets latitude 48.5 and longitude -2.25. A part that
			// fails to parse counts as 0, and fewer than two parts writes nothing.
			String[] xy = caption.split(",");
			if (xy.length >= 2)
			{
				double x = 0;
				double y = 0;
				try {
					x = Double.parseDouble(xy[0]);
				}
				catch (Exception ex) {
				}
				try {
					y = Double.parseDouble(xy[1]);
				}
				catch (Exception ex) {
				}
				try {
					writeGpsLocation(outputSet, y, x);
				}
				catch (ImageWriteException ex) {
					ex.printStackTrace();
				}
			}
		}
		else
		{
			try
			{
				if (existingGps != null)
					outputSet.addDirectory(existingGps);
			}
			catch (ImageWriteException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Each ref and coordinate field is removed before it is added, so repeated writes replace
	 * fields rather than duplicate them. The sign picks E/W or N/S and the absolute value is split
	 * up: 2.25 gives t 2, rem1 15, u 15 and v 0.
	 */
	private void writeGpsLocation(TiffOutputSet outputSet, double longitude, double latitude) throws ImageWriteException
	{
		TiffOutputDirectory gpsDir = outputSet.getOrCreateGPSDirectory();
		String longitudeRef = (longitude < 0) ? "W" : "E";
		double longitude2 = Math.abs(longitude);
		String latitudeRef = (latitude < 0) ? "S" : "N";
		double latitude2 = Math.abs(latitude);

		gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
		gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, longitudeRef);
		gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
		gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, latitudeRef);
		// Degrees, minutes and seconds, seconds rounded to six decimals
		double t = (long)longitude2;
		double rem1 = (longitude2 % 1.0) * 60;
		double u = (long)rem1;
		double rem2 = (rem1 % 1.0) * 60;
		// rem2 is below 60, so the scaled value fits an int. Seconds of 59.9999997 round to 60,
		// which the next step rolls over into a minute and, at 60 minutes, into a degree.
		double v = (int)(rem2 * 1e6 + 0.5) / 1e6;
		if (v == 60)
		{
			v = 0;
			u++;
			if (u == 60)
			{
				u = 0;
				t++;
			}
		}
		gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);
		gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE, RationalNumber.valueOf(t), RationalNumber.valueOf(u), RationalNumber.valueOf(v));

		t = (long)latitude2;
		rem1 = (latitude2 % 1.0) * 60;
		u = (long)rem1;
		rem2 = (rem1 % 1.0) * 60;
		v = (int)(rem2 * 1e6 + 0.5) / 1e6;
		if (v == 60)
		{
			v = 0;
			u++;
			if (u == 60)
			{
				u = 0;
				t++;
			}
		}
		gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);
		gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE, RationalNumber.valueOf(t), RationalNumber.valueOf(u), RationalNumber.valueOf(v));
	}

	/**
	 * Any existing field is removed first and a new one is added only for non-empty text, so an
	 * empty value deletes the tag. Write errors are printed and swallowed.
	 */
	private void writeExifEntry(TiffOutputDirectory dir, TagInfoAscii tagType, String value)
	{
		try
		{
			if (dir.findField(tagType) != null)
				dir.removeField(tagType);
			if (value != null && value.length() > 0)
				dir.add(tagType, value);
		}
		catch (ImageWriteException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Same replace-or-delete steps as writeExifEntry, for fields typed as TagInfoGpsText.
	 */
	private void writeIptcEntry(TiffOutputDirectory dir, TagInfoGpsText tagType, String value)
	{
		try
		{
			if (dir.findField(tagType) != null)
				dir.removeField(tagType);
			if (value != null && value.length() > 0)
				dir.add(tagType, value);
		}
		catch (ImageWriteException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * With allowNonUserEdited true, unedited rows that hold text are skipped and left as they are
	 * in the directories, while unedited empty rows still run and remove their tag. With it false,
	 * every row is written.
	 */
	public void writeEntries(TiffOutputDirectory rootDir, TiffOutputDirectory exifDir, boolean allowNonUserEdited)
	{
		for (MetadataEntry entry : entries)
		{
			String value = entry.getEditedValue().trim();

			if (allowNonUserEdited && !entry.isEdited() && value.length() > 0)
				continue;

			TagInfo tagType = entry.getTagType();
			// Date values are written with a fixed length of 19 characters
			if (entry.mode == 1 && value.length() > 0)
			{
				if (value.length() > 19)
					value = value.substring(0, 19);
				else if (value.length() < 19)
				{
					int i = value.length(); 
					for (int l = 19; i < l; i++)
					{
						value += " ";
					}
				}
			}

			// Entries without a tag type are never written here. The directory is chosen from
			// tagType.directoryType, and types in any other directory are skipped.
			if (tagType != null)
			{
				if (tagType.directoryType == TiffDirectoryType.TIFF_DIRECTORY_ROOT)
				{
					// Mode 2 entries are cast to TagInfoGpsText and all others to TagInfoAscii, so the
					// tag type's real class must match its group.
					if (entry.mode == 2)
						writeIptcEntry(rootDir, (TagInfoGpsText)tagType, value);
					else
						writeExifEntry(rootDir, (TagInfoAscii)tagType, value);
				}
				else if (tagType.directoryType == TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD)
				{
					if (entry.mode == 2)
						writeIptcEntry(exifDir, (TagInfoGpsText)tagType, value);
					else
						writeExifEntry(exifDir, (TagInfoAscii)tagType, value);
				}
			}
		}
	}
}
