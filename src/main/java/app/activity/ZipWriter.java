package app.activity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Streams deflated files into a zip archive; the central directory is kept in
 * memory and written when the archive is closed.
 */
public class ZipWriter {
    private OutputStream out;
    private Deflater deflater;
    /**
     * Names already written. Used to make new names unique, and its size becomes the entry count
     * in the end record.
     */
    private final HashSet<String> entryNames = new HashSet<String>();
    private ByteArrayOutputStream centralBuffer = new ByteArrayOutputStream();
    private final CRC32 crc = new CRC32();
    /**
     * Offset in out where the next local header starts. Offsets and sizes are 32-bit; no Zip64
     * records are written.
     */
    private int bytesWritten = 0;
    private byte[] comment = null;

    public ZipWriter(OutputStream out) {
        this.out = out;
        // nowrap gives raw deflate data without a zlib header, which is the form zip entries hold.
        deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    }

    /**
     * Setting out to null makes a second close do nothing. writeEnd drops the central buffer, so
     * no entry can be added afterwards.
     */
    public void close() throws IOException {
        if (out != null) {
            writeEnd();
            deflater.end();
            out.close();
            out = null;
        }
    }

    /**
     * A null comment clears it. An unsupported encoding falls back to UTF-8.
     */
    public void setComment(String comment, String encoding) {
        this.comment = null;
        if (comment != null) {
            try {
                this.comment = comment.getBytes(encoding);
            } catch(UnsupportedEncodingException uee) {
                uee.printStackTrace();
                try {
                    this.comment = comment.getBytes("UTF-8");
                } catch (UnsupportedEncodingException uee1) {
                    uee1.printStackTrace();
                }
            }
        }
    }

    public void addFile(File file, int level) throws IOException {
        crc.reset();
        deflater.reset();
        // Make sure we have a valid name that hasn't already been used.
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        String base = (pos >= 0) ? name.substring(0, pos) : name;
        String ext = (pos >= 0) ? name.substring(pos) : "";
        int i = 1;
        // Duplicates get a counter before the extension: a.jpg, then a(1).jpg, a(2).jpg. A name
        // without a dot gets the counter at the end.
        while (entryNames.contains(name)) {
            name = base + "(" + (i++) + ")" + ext;
        }
        // Checked before the name is added, so the count never exceeds the 16-bit field.
        if (entryNames.size() == 0xffff) {
            throw new IOException("Too many entries for the zip file format's 16-bit entry count");
        }
        final byte[] nameBytes = name.getBytes("UTF-8");
        final int nameLength = nameBytes.length;
        if (nameLength > 0xffff) {
            throw new IllegalArgumentException("Name too long: " + nameLength + " UTF-8 bytes");
        }

        // Record the fact that we've used this name.
        entryNames.add(name);

        // Levels outside 0..9 are clamped instead of rejected.
        if (level < Deflater.NO_COMPRESSION) {
            level = Deflater.NO_COMPRESSION;
        } else if (level > Deflater.BEST_COMPRESSION) {
            level = Deflater.BEST_COMPRESSION;
        }
        deflater.setLevel(level);

        /*
	     * Write the local file header
	     */
        // Convert the modification time to MS-DOS format.
        GregorianCalendar mtime = new GregorianCalendar();
        mtime.setTime(new Date(file.lastModified()));
        int msdosTime;
        int msdosDate;
        // MS-DOS dates cannot hold years before 1980, so such files get the earliest date the
        // format can hold.
        if (mtime.get(GregorianCalendar.YEAR) < 1980) {
            msdosTime = 0;
            msdosDate = (1 << 5) | 1;  // Jan 1 of 1980.
        } else {
            msdosDate = ((mtime.get(GregorianCalendar.MONTH) + 1) << 5)
                    | mtime.get(GregorianCalendar.DAY_OF_MONTH);
            msdosDate |= (mtime.get(GregorianCalendar.YEAR) - 1980) << 9;
            msdosTime = mtime.get(GregorianCalendar.HOUR_OF_DAY) << 11;
            msdosTime |= mtime.get(GregorianCalendar.MINUTE) << 5;
            // The DOS time has 2-second resolution, so 41 seconds is stored as 20.
            msdosTime |= mtime.get(GregorianCalendar.SECOND) >> 1;
        }
        writeLong(out, 0x04034b50L);         // LOCSIG
        writeShort(out, 10);                 // version needed to extract
        writeShort(out, (1 << 11) | (1 << 3)); // general purpose bitFlag: bit 11 = UTF-8 names, bit 3 = data descriptor follows
        writeShort(out, 8);                  // method: deflation
        writeShort(out, msdosTime);          // modification time
        writeShort(out, msdosDate);          // modification date
        // These fields stay zero because bit 3 is set. The real values go into the data descriptor
        // after the data, once they are known.
        writeLong(out, 0L);                  // no CRC-32
        writeLong(out, 0L);                  // no compressed size
        writeLong(out, 0L);                  // no uncompressed size
        writeShort(out, nameLength);
        writeShort(out, 0);                  // extra field length
        out.write(nameBytes);

        /*
         * Compress the file data; its CRC and sizes follow in the data descriptor.
         */
        int count;
        BufferedInputStream bin = null;
        try {
            final byte[] buffer = new byte[0x00020000];
            // Deflated bytes go to their own buffer, so they never overwrite input not yet read.
            final byte[] outBuffer = new byte[0x00020000];
            bin = new BufferedInputStream(new FileInputStream(file), buffer.length);
            while ((count = bin.read(buffer, 0, buffer.length)) != -1) {
                crc.update(buffer, 0, count);
                // Supply the compressor with the uncompressed file bytes
                if (deflater.needsInput()) {
                    deflater.setInput(buffer, 0, count);
                    // Write the compressed output to the output stream. A call may return 0 bytes
                    // with input left (the first call after a level change), so it runs until all
                    // input is taken.
                    while (!deflater.needsInput()) {
                        count = deflater.deflate(outBuffer);
                        out.write(outBuffer, 0, count);
                    }
                } else throw new IOException();
            }
            // Write all the output bytes to the output stream.
            deflater.finish();
            while (!deflater.finished()) {
                count = deflater.deflate(outBuffer);
                out.write(outBuffer, 0, count);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // The error is logged and rethrown. The finally block still closes the input file.
            throw ioe;
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        long crc32Value = crc.getValue();
        int csize = (int) deflater.getTotalOut();
        int ucSize = (int) deflater.getTotalIn();

        // Write the data descriptor (where the size and CRC go, for streaming)
        writeLong(out, 0x08074b50L); // the optional data descriptor signature
        writeLong(out, crc32Value);  // crc-32
        writeLong(out, csize);       // compressed size
        writeLong(out, ucSize);      // uncompressed size

        /*
         * Write the in-memory buffered central file header
         */

        /*
		 * offset  length	contents
		 * 0x0000  4        signature (0x02014b50)
		 * 0x0004  2        version made by (created on)
		 * 0x0006  2        version needed (to extract)
		 * 0x0008  2        general purpose bit flag
		 * 0x000a  2        compression method
		 * 0x000c  2        time (last modified)
		 * 0x000e  2        date (last modified)
		 * 0x0010  4        crc-32
		 * 0x0014  4        compressed size
		 * 0x0018  4        uncompressed size
		 * 0x001c  2        file name length (n)
		 * 0x001e  2        extra field length (m)
		 * 0x0020  2        file comment length (k)
		 * 0x0022  2        disk number where file starts
		 * 0x0024  2        internal file attributes
		 * 0x0026  4        external file attributes
		 * 0x002a  4        relative offset of local file header
		 * 0x002e  n        file name
		 * 0x002e+n m       extra field
		 * 0x002e+n+m k     comment
		 */
        writeLong(centralBuffer, 33639248L);  // ZIPCENTRAL header signature
        writeShort(centralBuffer, 798);       // created on: 798 (OS=UNIX:3, version=3.0:30)
        writeShort(centralBuffer, 10);        // version needed to extract
        writeShort(centralBuffer, (1 << 11) | (1 << 3)); // general purpose bitFlag
        writeShort(centralBuffer, 8);         // deflation
        writeShort(centralBuffer, msdosTime); // modification time
        writeShort(centralBuffer, msdosDate); // modification date
        writeLong(centralBuffer, crc32Value); // crc-32
        // size of this entry in out: 30-byte local header + 16-byte data descriptor + compressed data + name
        int index = (int) (46 + writeLong(centralBuffer, csize)); // compressed size
        writeLong(centralBuffer, ucSize);     // uncompressed size
        index += writeShort(centralBuffer, nameLength); // file name length
        writeShort(centralBuffer, 0);         // extra field length
        writeShort(centralBuffer, 0);         // comment length
        writeShort(centralBuffer, 0);         // disk number where file starts
        writeShort(centralBuffer, 0);         // internal file attributes
        writeLong(centralBuffer, 0x81A40000L); // external file attributes: regular file, mode 644
        // The offset counts bytes written before this entry's local header.
        writeLong(centralBuffer, bytesWritten);// relative offset of local file header
        // n        file name
        centralBuffer.write(nameBytes);
        // This advances by the whole entry: 1000 compressed bytes and a 10-byte name add 30 + 16 +
        // 1000 + 10 = 1056.
        bytesWritten += index;
    }

    public void writeEnd() throws IOException {
        int centralBlockComment;
        if (comment != null) {
            centralBlockComment = comment.length;
        } else {
            centralBlockComment = 0;
        }

        // The size is taken before the end record is appended to the same buffer, so it covers
        // only the file headers.
        int centralSize = centralBuffer.size();
        /*
         * offset  length  contents
         * 0x0000    4    signature - PK 0x05 0x06
         * 0x0004    2    number of this disk
         * 0x0006    2    number of the disk with the start of the central directory
         * 0x0008    2    total number of entries in the central directory on this disk
         * 0x000a    2    total number of entries in the central directory
         * 0x000c    4    size of the central directory
         * 0x0010    4    offset of start of central directory wrt starting disk number
         * 0x0014    2    zip file comment length (n)
         * 0x0016    n    zip file comment
         */
        writeLong(centralBuffer, 0x06054b50L);                   // PK 0x05 0x06 end of central directory signature
        writeShort(centralBuffer, 0);                            // number of this disk
        writeShort(centralBuffer, 0);                            // disk number where central directory starts
        writeShort(centralBuffer, entryNames.size());            // number of entries on this disk
        writeShort(centralBuffer, entryNames.size());            // total number of entries
        writeLong(centralBuffer, centralSize);                   // size (in bytes) of central directory
        // The directory is written straight after the last entry, so the running offset is its
        // start.
        writeLong(centralBuffer, bytesWritten);                  // offset of start of central directory
        writeShort(centralBuffer, centralBlockComment);          // zip comment length
        if (centralBlockComment > 0) {
            centralBuffer.write(comment);              // the comment
        }
        // The central directory and the end record reach out in a single write.
        centralBuffer.writeTo(out);
        centralBuffer = null;
    }

    /**
     * Writes the low 16 bits little-endian. It returns v so callers can add field values to a
     * size.
     */
    private int writeShort(OutputStream os, int v) throws IOException {
        os.write((v >> 0) & 0xFF);
        os.write((v >> 8) & 0xFF);
        return v;
    }

    /**
     * Writes the low 32 bits little-endian. The caller gets v back unchanged.
     */
    private long writeLong(OutputStream os, long v) throws IOException {
        os.write(0xFF & (int) ((v >> 0) & 0xFF));
        os.write(0xFF & (int) ((v >> 8) & 0xFF));
        os.write(0xFF & (int) ((v >> 16) & 0xFF));
        os.write(0xFF & (int) ((v >> 24) & 0xFF));
        return v;

    }
}
