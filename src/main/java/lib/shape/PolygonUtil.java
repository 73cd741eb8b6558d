package lib.shape;

import android.graphics.PointF;

public class PolygonUtil {
    // Ray casting: toggles on every polygon edge crossed by a horizontal ray from the point.
    public static boolean containsPoint(float x, float y, PointF[] polygon) {
        int length = polygon.length;
        boolean inside = false;
        int previous = length - 1;
        for (int current = 0; current < length; current++) {
            // An edge counts only if it straddles the ray's y. The x test checks whether the
            // crossing lies right of the point, and the straddle check also rules out a zero
            // divisor. An empty array gives false.
            inside = (polygon[current].y > y) != (polygon[previous].y > y)
                    && x < (polygon[previous].x - polygon[current].x) * (y - polygon[current].y) / (polygon[previous].y - polygon[current].y) + polygon[current].x ? !inside : inside;
            previous = current;
        }

        return inside;
    }
}
