package lib.image.exif;

import a.a.a.a.b.a.b.a_2;
import a.a.a.a.b.a.b.d;
import a.a.a.a.b.a.b.g;
import a.a.a.a.b.a.b.h;
import a.a.a.a.b.a.d_2;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MetadataCodec extends a.a.a.a.a.c {
    /**
     * Keywords and subject references may repeat, so they are merged or split one value per line.
     * All other tags hold a single value.
     */
    private static boolean isTextTag(int tag) {
        boolean result;
        if (tag != g.KEYWORDS.a() && tag != g.SUBJECT_REFERENCE.a()) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Fills only entries whose text is empty, using the metadata values. Repeated text-tag values
     * are joined by newlines, while for any other tag the last record wins. A failure while
     * reading the records abandons the merge without changing any entries.
     */
    public static void mergeComments(d_2 metadata, XmpTagSet tagSet) {
        if (metadata != null) {
            SparseArray values = new SparseArray();

            try {
                List<d> records = metadata.k.a();

                for(int index = 0; index < records.size(); ++index) {
                    d record = records.get(index);
                    int tag = record.a.a();
                    if (isTextTag(tag)) {
                        String text = record.b();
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
                        // Not trimmed here, but the trim further down applies before use.
                        values.put(tag, record.b());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            for (XmpTagSet.XmpEntry entry : tagSet.getEntries()) {
                if (entry.getText().trim().length() <= 0) {
                    XmpTagSet.XmpValue value = entry.getValue();
                    if (value != null) {
                        String text = (String)values.get(value.tag.a());
                        if (text != null) {
                            text = text.trim();
                            if (text.length() > 0) {
                                entry.setText(text);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * One "name: value" line per record. It returns "" on null input or on failure.
     */
    public static String formatEntries(d_2 metadata) {
        String result;
        if (metadata == null) {
            result = "";
        } else {
            try {
                StringBuilder builder = new StringBuilder();
                List<d> records = metadata.k.a();

                for(int index = 0; index < records.size(); ++index) {
                    d record = records.get(index);
                    builder.append(record.a.b());
                    builder.append(": ");
                    builder.append(record.b());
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
     * Returns null if encoding or writing fails. The length field counts its own two bytes plus
     * the payload, following the JPEG segment convention.
     */
    private static byte[] encodeWithHeader(h data) {
        byte[] result = null;
        ByteArrayOutputStream stream = null;

        try {
            byte[] encoded = (new a.a.a.a.b.a.b.c()).a(data);
            stream = new ByteArrayOutputStream();
            // APP13 segment: marker, length, payload
            stream.write(a(65517, 77));
            stream.write(a(encoded.length + 2, 77));
            stream.write(encoded);
            result = stream.toByteArray();
        } catch (a.a.a.a.e e) {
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

    public static byte[] toBytes(d_2 metadata) {
        byte[] result;
        if (metadata == null) {
            result = null;
        } else {
            result = encodeWithHeader(metadata.k);
        }

        return result;
    }

    /**
     * Builds one block with id 1028 and an empty name from the non-empty entries. Text tags
     * produce one record per non-empty trimmed line, while other tags keep the raw text. It
     * returns null if encoding the records fails.
     */
    public static byte[] encodeComments(XmpTagSet tagSet) {
        List<a_2> blocks = new ArrayList<>();
        List<d> records = new ArrayList<>();

        for (XmpTagSet.XmpEntry entry : tagSet.getEntries()) {
            XmpTagSet.XmpValue value = entry.getValue();
            if (value != null) {
                String text = entry.getText();
                if (text.trim().length() > 0) {
                    if (isTextTag(value.tag.a())) {
                        // One record per non-empty line
                        String[] lines = text.split("\n");
                        int count = 0;

                        for(int index = 0; index < lines.length; ++index) {
                            lines[index] = lines[index].trim();
                            if (lines[index].length() > 0) {
                                // Compacts the non-empty lines to the front of the array in place.
                                // Only the first count elements are valid after this loop.
                                lines[count] = lines[index];
                                ++count;
                            }
                        }

                        if (count > 0) {
                            for(int index = 0; index < count; ++index) {
                                records.add(new d(value.tag, lines[index]));
                            }
                        }
                    } else {
                        records.add(new d(value.tag, text));
                    }
                }
            }
        }

        byte[] blockData;
        try {
            blockData = (new a.a.a.a.b.a.b.c()).a(records);
        } catch (a.a.a.a.e e) {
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
        blocks.add(new a_2(1028, blockName, blockData));
        return encodeWithHeader(new h(records, blocks));
    }
}
