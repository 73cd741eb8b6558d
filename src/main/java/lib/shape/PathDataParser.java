package lib.shape;

import android.graphics.Path;
import android.support.v4.graphics.PathParser;

/**
 * Turns SVG path data ("M10,10 L20,20 Z") into a Path.
 */
public final class PathDataParser {

    private PathDataParser() {
    }

    /** Returns the path, or null when the data is null or cannot be parsed. */
    public static Path parsePath(String data) {
        // Any RuntimeException from parsing becomes null, so a malformed string never crashes the
        // caller.
        try {
            return PathParser.createPathFromPathData(data);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
