/*
 * Reads the EXIF orientation tag from a JPEG stream and maps it to a rotation and a mirror flag.
 * readOrientation skips marker segments until it finds an APP1 segment with the Exif header, loads
 * its TIFF block and scans the first directory for tag 274. Every failure returns 0, which
 * fromExifValue turns into the default of exifValue 1 with no rotation.
 */
package lib.image.exif;

import java.io.IOException;
import java.io.InputStream;

import lib.log.Logger;

public class ExifOrientation
{
	public static class OrientationInfo
	{
		public int rotation;
		public boolean mirrored;
		public int exifValue;
	}

	/**
	 * Consumes the stream, which must start at a JPEG marker; errors are logged or swallowed and
	 * never thrown.
	 */
	private static int readOrientation(InputStream is)
	{
		if (is == null)
			return 0;

		byte[] tempBuffer = new byte[8];
		int length;

		while (true)
		{
			if (!readBytes(is, tempBuffer, 2) || (tempBuffer[0] & 0xFF) != 0xFF)
			{
				length = 0;
				break;
			}
			int type = tempBuffer[1] & 0xFF;

			// Padding, SOI and TEM markers carry no length
			if (type == 255 || type == 216 || type == 1)
				continue;

			// EOI and start of scan end the search
			if (type == 217 || type == 218 || !readBytes(is, tempBuffer, 2))
				return 0;

			// The segment length counts its own two bytes, which have already been read.
			length = pack(tempBuffer, 0, 2, false);
			if (length < 2)
			{
				Logger.error(ExifOrientation.class, "Invalid length");
				return 0;
			}
			length -= 2;

			// On a matching header, length is left as the size of the TIFF block that follows;
			// other segments are skipped.
			if (type == 225 && length >= 6)
			{
				if (!readBytes(is, tempBuffer, 6))
					return 0;
				length -= 6;
				// "Exif" followed by two zero bytes
				if (pack(tempBuffer, 0, 4, false) == 0x45786966 && pack(tempBuffer, 4, 2, false) == 0)
					break;
			}

			try
			{
				while (length > 0)
				{
					// skip may move no bytes, so a single read then tells end of stream apart from
					// a stall.
					long skipped = is.skip(length);
					if (skipped <= 0)
					{
						if (is.read() < 0)
							return 0;
						skipped = 1;
					}
					length -= skipped;
				}
			}
			catch (IOException e)
			{
				return 0;
			}
		}

		if (length <= 8)
		{
			Logger.info(ExifOrientation.class, "Orientation not found");
			return 0;
		}

		byte[] exifBuffer = new byte[length];
		if (!readBytes(is, exifBuffer, length))
			return 0;

		int byteOrder = pack(exifBuffer, 0, 4, false); // "II" or "MM"
		if (byteOrder != 0x49492A00 && byteOrder != 0x4D4D002A)
		{
			Logger.error(ExifOrientation.class, "Invalid byte order");
			return 0;
		}
		boolean littleEndian = byteOrder == 0x49492A00;

		// Offsets count from the TIFF header, and adding 2 steps over the entry count, so an
		// offset of 8 becomes 10.
		int offset = pack(exifBuffer, 4, 4, littleEndian) + 2;
		if (offset < 10 || offset > length)
		{
			Logger.error(ExifOrientation.class, "Invalid offset");
			return 0;
		}

		int tagCount = pack(exifBuffer, offset - 2, 2, littleEndian);
		int remainingBytes = length - offset;
		// Each entry is 12 bytes, and a short value sits in the first two bytes of its value
		// field, at offset 8.
		while (tagCount-- > 0 && remainingBytes >= 12)
		{
			// 274 is the orientation tag
			if (pack(exifBuffer, offset, 2, littleEndian) == 274)
				return pack(exifBuffer, offset + 8, 2, littleEndian);
			remainingBytes -= 12;
			offset += 12;
		}

		Logger.info(ExifOrientation.class, "Orientation not found");
		return 0;
	}

	/**
	 * Big-endian {0x12, 0x34} gives 0x1234; little-endian reads backwards and gives 0x3412.
	 */
	private static int pack(byte[] bytes, int offset, int length, boolean littleEndian)
	{
		int step = 1;
		if (littleEndian)
		{
			offset += length - 1;
			step = -1;
		}
		int value = 0;
		while (length-- > 0)
		{
			value = (value << 8) | (bytes[offset] & 0xFF);
			offset += step;
		}
		return value;
	}

	private static boolean readBytes(InputStream is, byte[] buffer, int length)
	{
		boolean rc;
		try
		{
			if (is.read(buffer, 0, length) != length)
				rc = false;
			else
				rc = true;
		}
		catch (IOException e)
		{
			rc = false;
		}
		return rc;
	}

	public static OrientationInfo getDefault()
	{
		return fromExifValue(0);
	}

	/**
	 * 6 gives 90 unmirrored and 5 gives 90 mirrored; any value outside 2 to 8 becomes exifValue 1.
	 */
	public static OrientationInfo fromExifValue(int exifOrientation)
	{
		int rotation = 0;
		boolean mirrored = false;
		switch (exifOrientation)
		{
		case 3:
			rotation = 180;
			break;
		case 6:
			rotation = 90;
			break;
		case 8:
			rotation = 270;
			break;
		case 2:
			mirrored = true;
			break;
		case 4:
			rotation = 180;
			mirrored = true;
			break;
		case 5:
			rotation = 90;
			mirrored = true;
			break;
		case 7:
			rotation = 270;
			mirrored = true;
			break;
		default:
			mirrored = false;
			exifOrientation = 1;
			break;
		}
		OrientationInfo orientationInfo = new OrientationInfo();
		orientationInfo.rotation = rotation;
		orientationInfo.mirrored = mirrored;
		orientationInfo.exifValue = exifOrientation;
		return orientationInfo;
	}

	public static OrientationInfo readFromStream(InputStream is)
	{
		return fromExifValue(readOrientation(is));
	}
}
