/*
 * Keeps output parameters for saved images: directory, file-name template, serial number,
 * overwrite flag, image format, encoder quality and the metadata options inherited from
 * MetadataOptions. The constructor loads each value from a preset, falling back to defaults, and
 * saveSettings writes them back under the same keys, so the two must be kept in step.
 */
package app.activity;

import app.database.AppDatabase;
import lib.image.bitmap.LBitmapCodec;
import lib.image.exif.XmpTagSet;
import lib.storage.FileUtils;

public class OutputSettings extends PhotoOptionViews.MetadataOptions {
    public boolean exifEnabled;
    public String exifOptions;
    public String directory;
    public String fileName;         // {#name#}
    public long serialNumber;
    public boolean overwrite;
    public LBitmapCodec.ImageFormat format;
    public int quality;
    public final XmpTagSet exifHelper;

    public OutputSettings(AppDatabase.Preset preset) {
        directory = preset.getString("Directory", FileUtils.getExternalPath("output"));
        fileName = preset.getString("Filename", "{#name#}");
        serialNumber = preset.getLong("SerialNumber", 1L);
        overwrite = preset.getBoolean("Overwrite", false);
        // The format is stored as its display name and mapped back to a format here; the default
        // is the display name of JPEG.
        format = LBitmapCodec.fromDisplayName(preset.getString("Format", LBitmapCodec.toDisplayName(LBitmapCodec.ImageFormat.JPEG)));
        quality = preset.getInt("Quality", 95);

        exifHelper = new XmpTagSet();
        exifHelper.populateDate();
        // mode is assigned before decode runs on the stored metadata options.
        mode = 1;
        decode(preset.getString("ExifOptions", ""));
    }

    public void saveSettings(AppDatabase.Preset preset) {
        preset.putString("Directory", directory);
        preset.putString("Filename", fileName);
        preset.putLong("SerialNumber", serialNumber);
        preset.putBoolean("Overwrite", overwrite);
        preset.putString("Format", LBitmapCodec.toDisplayName(format));
        preset.putInt("Quality", quality);
        // encode() produces the string that decode() reads in the constructor, so the
        // "ExifOptions" value round-trips between saves and loads.
        preset.putString("ExifOptions", encode());
    }
}
