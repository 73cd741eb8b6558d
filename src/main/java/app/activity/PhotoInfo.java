/*
 * Plain data holder describing one image for display: fromSource copies attributes of an
 * ImageSource and strings taken from its ImageMetadata into public fields, and callers then read
 * those fields directly.
 */
package app.activity;

import app.editor.ImageSource;
import lib.image.exif.Coordinate;
import lib.image.exif.ImageMetadata;

public class PhotoInfo {
    public long dateAdded;
    public long dateModified;
    public int width;
    public int height;
    public String description;
    public String name;
    public String title;
    public String software;
    public String orientation;
    public Coordinate exif;
    public String location;
    public String mimeType;
    public String cameraMaker;
    public String cameraModel;
    public String lens;
    public boolean flagged;

    public static PhotoInfo fromSource(ImageSource source) {
        // Calls getMetadata and uses the result without a null check, so the source must supply
        // metadata. The location field is always set to null, and no value is validated or
        // converted apart from the Uri's toString.
        PhotoInfo destination = new PhotoInfo();
        destination.name = source.getUri().toString();
        destination.title = source.getPath();
        destination.description = source.getName();
        destination.mimeType = source.getMimeType();
        destination.dateAdded = source.getSize();
        destination.dateModified = source.getLastModified();
        destination.width = source.getWidth();
        destination.height = source.getHeight();

        ImageMetadata metadata = source.getMetadata();
        destination.exif = metadata.getGpsLocation();
        destination.cameraModel = metadata.getResolutionText();
        destination.cameraMaker = metadata.getProfileDescription();
        destination.flagged = metadata.hasMetadata();
        destination.lens = metadata.describeSections();
        destination.software = metadata.readIptcText();
        destination.orientation = metadata.dumpXmpText();
        destination.location = null;

        return destination;
    }
}
