/*
 * Describes one font by a display name and a path, either a built-in system typeface whose path is
 * a pseudo-path beginning "System.", or a font file whose Typeface is loaded on demand through
 * TypefaceCache. Static helpers fill caller-supplied lists. loadSystemFonts adds the built-in
 * entries, then scans the system font directories and skips files whose name record, read by
 * FontNameReader from the sfnt name table, equals a built-in entry's name. scanFonts lists the
 * font files and subdirectories of one directory. Entries are equal by path and sort by name,
 * ignoring case.
 */
package lib.shape;

import android.graphics.Typeface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Font entry on system
 *
 */
public class FontEntry implements Comparable {

	/**
	 * Built-in entries hold a ready Typeface, so getTypeface never touches the cache for them; the
	 * first is what getDefault returns and what findByPath gives for a null path.
	 */
	private static FontEntry[] BUILT_IN_FONTS = new FontEntry[] {
			new FontEntry("Droid Sans", "System.SansSerif", Typeface.SANS_SERIF),
			new FontEntry("Droid Sans Bold", "System.SansSerif.Bold", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)),
			new FontEntry("Droid Serif", "System.Serif", Typeface.SERIF),
			new FontEntry("Droid Serif Bold", "System.Serif.Bold", Typeface.create(Typeface.SERIF, Typeface.BOLD)),
			new FontEntry("Droid Serif Italic", "System.Serif.Italic", Typeface.create(Typeface.SERIF, Typeface.ITALIC)),
			new FontEntry("Droid Sans Mono", "System.Monospace", Typeface.MONOSPACE),
		};

	private final String name;
	private final String path;
	private final Typeface typeface;

	@Override
	public int compareTo(Object another) {
		// The cast means comparing with anything other than a FontEntry throws ClassCastException.
		return compareByName((FontEntry) another);
	}

	/**
	 * The name drops only the last extension: "Foo.Bold.ttf" gives "Foo.Bold"; a name like ".ttf"
	 * keeps its dot because pos 0 fails the pos > 0 test. The typeface stays null so getTypeface
	 * loads it lazily.
	 */
	protected FontEntry(File path) {
		String name = path.getName();
		int pos = name.lastIndexOf('.');
		this.name = (pos > 0 ? name.substring(0, pos) : name);
		this.path = path.getAbsolutePath();
		this.typeface = null;
	}

	protected FontEntry(String name, String path, Typeface typeface) {
		this.name = name;
		this.path = path;
		this.typeface = typeface;
	}

	public boolean hasName() {
		return name != null;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Get Typeface object of this entry
	 * @return
	 */
	public Typeface getTypeface() {
		// File entries go through the shared TypefaceCache, which returns null if the file cannot
		// be loaded, and callers must accept that.
		if (typeface != null) {
			return typeface;
		} else {
			TypefaceCache c = TypefaceCache.getInstance();
			return c.getTypeface(path);
		}
	}

	public int compareByName(FontEntry another) {
		return name.compareToIgnoreCase(another.name);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof FontEntry) {
			// Only the path counts, so two entries for the same file with different names are
			// equal.
			return path.equals(((FontEntry) obj).path);
		} else {
			return false;
		}
	}

	/**
	 * Built-in pseudo-paths such as "System.Serif" map back to the shared built-in entry; any
	 * other path yields a new file entry without checking that the file exists.
	 */
	public static FontEntry findByPath(String path) {
		if (path != null) {
			for (FontEntry fontEntry : BUILT_IN_FONTS) {
				if (fontEntry.getPath().equals(path)) {
					return fontEntry;
				}
			}
			return new FontEntry(new File(path));
		} else {
			return FontEntry.getDefault();
		}
	}

	public static FontEntry getDefault() {
		return BUILT_IN_FONTS[0];
	}

	/**
	 * Lists one directory without recursing and adds .ttf and .otf files, matched
	 * case-insensitively. Subdirectories not starting with "." are collected only when directories
	 * is non-null. With a reader and modelList, a file is skipped only when its name is a key of
	 * modelList; an unreadable name keeps the file.
	 */
	private static void scanDirectory(ArrayList<FontEntry> fonts, ArrayList<File> directories, String dirName, FontNameReader reader, HashMap<String, Boolean> modelList) {
		final File dir = new File(dirName);
		if (dir.exists()) {
			// listFiles returns null on an I/O error, and then nothing is added.
			final File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory() && directories != null) {
						if (!file.getName().startsWith(".")) {
							directories.add(file);
						}
					}
					else if (file.isFile()) {
						String lowerName = file.getName().toLowerCase(Locale.US);
						if (lowerName.endsWith(".ttf") || lowerName.endsWith(".otf")) {
							if (reader != null && modelList != null) {
								String name = reader.readFamilyName(file.getAbsolutePath());
								if (name == null || !modelList.containsKey(name)) {
									fonts.add(new FontEntry(file));
								} else {
									// skip
								}
							} else {
								fonts.add(new FontEntry(file));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends to the caller's list without clearing it. Built-ins go first and their names fill
	 * modelList, so scanned files naming the same font are dropped before the list is sorted by
	 * name.
	 */
	public static void loadSystemFonts(ArrayList<FontEntry> fonts) {
		// BUILT_IN_FONTS
		final HashMap<String, Boolean> modelList = new HashMap<String, Boolean>();
		for (FontEntry fontEntry : BUILT_IN_FONTS) {
			fonts.add(fontEntry);
			modelList.put(fontEntry.getName(), true);
		}

		FontNameReader reader = new FontNameReader();
		scanDirectory(fonts, null, "/system/fonts", reader, modelList);
		scanDirectory(fonts, null, "/system/font", reader, modelList);
		scanDirectory(fonts, null, "/data/fonts", reader, modelList);

		Collections.sort(fonts);
	}

	public static void scanFonts(String path, ArrayList<FontEntry> fonts, ArrayList<File> directories) {
		// Without a reader no names are filtered; directories must be non-null because it is
		// sorted below.
		scanDirectory(fonts, directories, path, null, null);

		Collections.sort(fonts);
		Collections.sort(directories, new FileNameComparator());
	}

	/**
	 * Orders files by bare name ignoring case; parent paths play no part.
	 */
	private static class FileNameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			return compareNames(f1, f2);
		}
		public int compareNames(File f1, File f2) {
			String name1 = f1.getName();
			String name2 = f2.getName();
			return name1.compareToIgnoreCase(name2);
		}
	}

	private static class FontNameReader {

		/**
		 * Opened and closed inside each readFamilyName call and reset to null afterwards, so one
		 * reader serves many files in turn.
		 */
		private RandomAccessFile file = null;

		public FontNameReader() {
		}

		/**
		 * Returns the text of the first name record with platform ID 1 and name ID 4, or null when
		 * the file is not sfnt, has no such record, or the bytes are not ASCII.
		 */
		public String readFamilyName(String path) {
			String name = null;

			try {
				file = new RandomAccessFile(path, "r");

				// sfnt version of the offset table
				int sfntVersion = readInt();
				// Only the version tags 'true', 0x00010000 and 'OTTO' are accepted; anything else
				// returns null before the table directory is read.
				if (sfntVersion != ('t' << 24 | 'r' << 16 | 'u' << 8 | 'e')
						&& sfntVersion != 0x00010000
						&& sfntVersion != ('O' << 24 | 'T' << 16 | 'T' << 8 | 'O')) {
					return null;
				}
				//  number of tables on file
				int numTables = readUnsignedShort();
				// searchRange, entrySelector, rangeShift
				readUnsignedShort();
				readUnsignedShort();
				readUnsignedShort();
				// Each table directory record is 16 bytes: tag, checksum, offset and length, all
				// 32-bit big-endian.
				for (int i = 0; i < numTables; i++) {
					// Table name
					int tableName = readInt();
					// Checksum of the table
					/*int checkSum =*/ readInt();
					// Position from the start of file
					int offset = readInt();
					// length of table except padding
					int length = readInt();

					// check for name
					final int TABLE_NAME = 'n' << 24 | 'a' << 16 | 'm' << 8 | 'e';
					if (tableName == TABLE_NAME) {
						// The name table layout: record count at byte 2, string storage offset at
						// byte 4, and 12-byte records from byte 6 holding platform ID at +0, name
						// ID at +6, length at +8 and offset at +10.
						byte[] buf = new byte[length];
						file.seek(offset);
						readFully(buf);
						int count = readShortAt(buf, 2);
						int stringOffset = readShortAt(buf, 4);
						for (int j = 0; j < count; j++) {
							int record_platform_id = readShortAt(buf, 6 + j * 12);
							int record_name_id = readShortAt(buf, 6 + j * 12 + 6);
							if (record_name_id == 4 && record_platform_id == 1) {
								int record_name_len = readShortAt(buf, 6 + j * 12 + 8);
								int record_name_offset = readShortAt(buf, 6 + j * 12 + 10);
								int start = stringOffset + record_name_offset;
								// The range check keeps the string inside the buffer; a record
								// that fails it is passed over.
								if (start >= 0 && start + record_name_len < buf.length) {
									for (int k = 0; k < record_name_len; k++) {
										// A single byte with the high bit set rejects the whole
										// font rather than trying another record.
										if ((buf[start + k] & 0x80) != 0) {
											return null;  // skip non-ascii strings
										}
									}
									return new String(buf, start, record_name_len);
								}
							}
						}
					}
				}
			} catch (FileNotFoundException ignore) {
			} catch (IOException ignore) {
			} finally {
				// Runs on every return path, including the early returns inside the try.
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					file = null;
				}
			}

			return name;
		}

		private int readUnsignedByte() throws IOException {
			return file.read() & 0xff;
		}

		private int readUnsignedShort() throws IOException {
			return (readUnsignedByte() << 8) | readUnsignedByte();
		}

		private int readInt() throws IOException {
			// Big-endian: bytes 'O','T','T','O' give 0x4F54544F.
			return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
		}

		private void readFully(byte[] buf) throws IOException {
			// A short read throws, and readFamilyName turns it into a null result.
			if (file.read(buf) != buf.length) {
				throw new IOException();
			}
		}

		private int readShortAt(byte[] buf, int offset) {
			// Reads an unsigned big-endian 16-bit value: bytes 0x01, 0x02 give 258.
			return ((buf[offset + 0] & 0xff) << 8) | (buf[offset + 1] & 0xff);
		}
	}
}
