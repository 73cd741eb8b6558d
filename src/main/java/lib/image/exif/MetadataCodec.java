/*
 * Moves IPTC text between a JPEG's Photoshop APP13 data, as read by Commons Imaging, and the
 * entries of an XmpTagSet. mergeComments collects records by type and copies them only into
 * entries that are still blank. encodeComments goes the other way: it builds records from the
 * entries and wraps them, through encodeWithHeader, as APP13 segment bytes. toBytes re-encodes
 * existing data the same way. Failures are printed and end in "", null or an early return.
 */
package lib.image.exif;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcParser;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MetadataCodec {
    /**
     * Selects the keyword and subject-reference types, which this class stores as one record per
     * value, joining them with "\n" when reading and splitting on "\n" when writing.
     */
    private static boolean isTextTag(int tag) {
        boolean result;
        if (tag != IptcTypes.KEYWORDS.getType() && tag != IptcTypes.SUBJECT_REFERENCE.getType()) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public static void mergeComments(JpegPhotoshopMetadata metadata, XmpTagSet tagSet) {
        if (metadata != null) {
            // Record values keyed by IPTC type number.
            SparseArray values = new SparseArray();

            try {
                List<IptcRecord> records = metadata.photoshopApp13Data.getRecords();

                for(int index = 0; index < records.size(); ++index) {
                    IptcRecord record = records.get(index);
                    int tag = record.iptcType.getType();
                    // Repeated records are trimmed and joined, so "a" and " b " become "a\nb";
                    // blank values are skipped.
                    if (isTextTag(tag)) {
                        String text = record.getValue();
                        if (text != null) {
                            text = text.trim();
                            if (text.length() > 0) {
                                String existing = (String)values.get(tag);
                                if (existing == null) {
                                    values.put(tag, text);
                                } else {
                                    values.put(tag, existing + "\n" + text);
                                }
                            }
                        }
                    } else {
                        // For other types, a later record of the same type replaces an earlier
                        // one.
                        values.put(tag, record.getValue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A read failure leaves every entry untouched.
                return;
            }

            for (XmpTagSet.MetadataEntry entry : tagSet.getEntries()) {
                // Only entries whose edited value is blank are filled, so text the user has
                // already edited wins over the file.
                if (entry.getEditedValue().trim().length() <= 0) {
                    XmpTagSet.IptcKey value = entry.getIptcKey();
                    if (value != null) {
                        String text = (String)values.get(value.key.getType());
                        if (text != null) {
                            text = text.trim();
                            if (text.length() > 0) {
                                entry.setValue(text);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds one "name: value" line per record. Null metadata or a read failure gives "" and drops
     * any lines already built.
     */
    public static String formatEntries(JpegPhotoshopMetadata metadata) {
        String result;
        if (metadata == null) {
            result = "";
        } else {
            try {
                StringBuilder builder = new StringBuilder();
                List<IptcRecord> records = metadata.photoshopApp13Data.getRecords();

                for(int index = 0; index < records.size(); ++index) {
                    IptcRecord record = records.get(index);
                    builder.append(record.iptcType.getName());
                    builder.append(": ");
                    builder.append(record.getValue());
                    builder.append("\n");
                }

                result = builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
                result = "";
            }
        }

        return result;
    }

    /**
     * The big-endian length counts its own two bytes plus the payload. A 100-byte payload
     * therefore gets length 102 and yields 104 bytes with the 0xFFED marker. Returns null if
     * encoding or writing fails.
     */
    private static byte[] encodeWithHeader(PhotoshopApp13Data data) {
        byte[] result = null;
        ByteArrayOutputStream stream = null;

        try {
            byte[] encoded = (new IptcParser()).writePhotoshopApp13Segment(data);
            stream = new ByteArrayOutputStream();
            // APP13 segment: marker, length, payload
            stream.write(ByteConversions.toBytes((short)65517, ByteOrder.BIG_ENDIAN));
            stream.write(ByteConversions.toBytes((short)(encoded.length + 2), ByteOrder.BIG_ENDIAN));
            stream.write(encoded);
            result = stream.toByteArray();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                stream.reset();

                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static byte[] toBytes(JpegPhotoshopMetadata metadata) {
        byte[] result;
        if (metadata == null) {
            result = null;
        } else {
            // Re-encodes the existing records and blocks as a complete segment, marker included.
            result = encodeWithHeader(metadata.photoshopApp13Data);
        }

        return result;
    }

    /**
     * Uses every entry that has an IPTC key and a non-blank edited value. Returns null if the IPTC
     * block cannot be written.
     */
    public static byte[] encodeComments(XmpTagSet tagSet) {
        List<IptcBlock> blocks = new ArrayList<>();
        List<IptcRecord> records = new ArrayList<>();

        for (XmpTagSet.MetadataEntry entry : tagSet.getEntries()) {
            XmpTagSet.IptcKey value = entry.getIptcKey();
            if (value != null) {
                String text = entry.getEditedValue();
                if (text.trim().length() > 0) {
                    if (isTextTag(value.key.getType())) {
                        // One record per non-empty line
                        String[] lines = text.split("\n");
                        int count = 0;

                        // Trims each line and packs the non-blank ones to the front in order, so
                        // "a\n\n b " yields records "a" and "b".
                        for(int index = 0; index < lines.length; ++index) {
                            lines[index] = lines[index].trim();
                            if (lines[index].length() > 0) {
                                lines[count] = lines[index];
                                ++count;
                            }
                        }

                        if (count > 0) {
                            for(int index = 0; index < count; ++index) {
                                records.add(new IptcRecord(value.key, lines[index]));
                            }
                        }
                    } else {
                        // Other types keep the edited text untrimmed, as a single record.
                        records.add(new IptcRecord(value.key, text));
                    }
                }
            }
        }

        byte[] blockData;
        try {
            blockData = (new IptcParser()).writeIPTCBlock(records);
        } catch (ImageWriteException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        byte[] blockName = new byte[0];
        // All records go into this one block with an empty name; an empty record list still
        // produces a block.
        blocks.add(new IptcBlock(1028, blockName, blockData));
        return encodeWithHeader(new PhotoshopApp13Data(records, blocks));
    }
}
