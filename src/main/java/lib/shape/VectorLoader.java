/*
 * Reads an XML resource whose "vector" element gives a name, width and height, and whose "path"
 * elements give path data. Each path's "data" is optionally reversed by SvgPathConverter, parsed
 * by PathDataParser, and appended to one Path. applyTo then maps that Path from the width x height
 * space into a target rectangle. applyTo does nothing until a load has succeeded.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public class VectorLoader {

    private String name = "";
    private float width = 1f;
    private float height = 1f;
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();

    public VectorLoader() {
    }

    public boolean load(Context context, int sourceId, boolean reversed) {
        boolean ret = false;

        // Resetting before parsing keeps a new load from mixing with the previous one.
        name = "";
        width = 1f;
        height = 1f;
        path.reset();

        try {
            boolean missingPath = true;
            XmlPullParser xml = context.getResources().getXml(sourceId);
            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String name = xml.getName();
                    if ("vector".equals(name)) {
                        this.name = xml.getAttributeValue(null, "name");
                        // A missing width or height makes parseFloat throw; the Throwable branch
                        // catches it, and the load fails.
                        this.width = Float.parseFloat(xml.getAttributeValue(null, "width"));
                        this.height = Float.parseFloat(xml.getAttributeValue(null, "height"));
                    } else if ("path".equals(name)) {
                        String data = xml.getAttributeValue(null, "data");
                        if (reversed) {
                            data = SvgPathConverter.toReversedPath(data);
                        }
                        Path addPath = PathDataParser.parsePath(data);
                        // A null parse result is skipped but still counts as a path element.
                        if (addPath != null) {
                            path.addPath(addPath);
                        }
                        missingPath = false;
                    }
                }
                type = xml.next();
            }
            // At least one path element is required, otherwise the load fails like a parse error.
            if (missingPath) {
                throw new XmlPullParserException("no path defined");
            }
            ret = true;
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // On any failure the defaults are restored (empty name, 1x1, empty path), so getters never
        // expose a partial load.
        if (!ret) {
            name = "";
            width = 1f;
            height = 1f;
            path.reset();
        }
        return(ret);
    }

    public String getName() {
        return(name);
    }

    public float getWidth() {
        return(width);
    }

    public float getHeight() {
        return(height);
    }

    // scales the loaded path to fill the given rectangle
    public void applyTo(Path target, float left, float top, float right, float bottom) {
        // Translate by (left, top), then scale about that corner. Example: a 24x24 vector into
        // (10,10,58,58) gives scale 2, so (12,12) maps to (34,34). An empty path leaves target
        // untouched.
        if (!path.isEmpty()) {
            target.set(path);
            float kw = (right - left)/width;
            float kh = (bottom - top)/height;
            matrix.reset();
            matrix.postTranslate(left, top);
            matrix.postScale(kw, kh, left, top);
            target.transform(matrix);
        }
    }
}
