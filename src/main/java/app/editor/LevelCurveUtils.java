/*
 * Converts editor tone settings between their stored text form, two fixed binary file layouts and
 * 256-entry lookup tables for the red, green, blue and combined rgb channels. Curve settings live
 * in BezierCurve, which keeps anchor points with a flipped y axis, derives cubic control points in
 * update() and samples them into a table in getLut(). Level settings live in LevelLine, which maps
 * input black, input white and a gamma onto an output range. Callers pass four-element arrays
 * indexed like CHANNEL_NAMES, and the import, load and resize helpers replace array elements with
 * new objects rather than editing the old ones.
 */
package app.editor;

import android.graphics.PointF;

import app.database.AppDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.TreeMap;

public class LevelCurveUtils {
    /**
     * The index order here sets the channel order of the four-element arrays in this class: 0 red,
     * 1 green, 2 blue, 3 combined rgb. The names are also the keys used in presets and count
     * specs.
     */
    public static final String[] CHANNEL_NAMES = new String[]{
            "red",
            "green",
            "blue",
            "rgb",
    };

    /**
     * Five matches the level parameters that LevelLine.setValue, getNormalizedValues and
     * getDisplayValue address by index 0 to 4.
     */
    public static int getParamCount() {
        return 5;
    }

    /**
     * Rebuilds srcPoints into targetPoints of a different length while keeping the first and last
     * points. Shrinking repeatedly drops the interior point whose x distances to both neighbours
     * add up least; growing repeatedly splits the widest x gap with its midpoint. Equal lengths
     * leave targetPoints untouched, and kept points are the same PointF objects as in srcPoints.
     */
    private static void resizePoints(PointF[] srcPoints, PointF[] targetPoints) {
        int sourceCount = srcPoints.length;
        int targetCount = targetPoints.length;
        if (targetCount < sourceCount) {
            // Working copy, so removals can shift entries left without touching srcPoints.
            PointF[] allPoints = new PointF[sourceCount];
            for (int i = 0; i < sourceCount; i++) {
                allPoints[i] = srcPoints[i];
            }

            while (sourceCount > targetCount) {
                // Starts above any sum of two gaps between non-decreasing x values in 0 to 1, with
                // idx falling back to 1. Example: x values 0, 0.1, 0.5, 1 shrunk to three points
                // give sums 0.5 at index 1 and 0.9 at index 2, so the point at 0.1 is removed.
                float minDistance = 2.f;
                int idx = 1;
                // Only interior indexes are candidates, so the end points survive every removal.
                for (int i = 1; i < sourceCount - 1; i++) {
                    float distance = Math.abs(allPoints[i - 1].x - allPoints[i].x)
                            + Math.abs(allPoints[i + 1].x - allPoints[i].x);

                    if (distance < minDistance) {
                        idx = i;
                        minDistance = distance;
                    }
                }
                // Shifts entries left over the removed slot; the stale last entry falls outside
                // the reduced count.
                for (int i = idx; i < sourceCount - 1; i++) {
                    allPoints[i] = allPoints[i + 1];
                }
                sourceCount--;
            }
            for (int i = 0; i < targetCount; i++) {
                targetPoints[i] = allPoints[i];
            }
        } else if (targetCount > sourceCount) {
            for (int i = 0; i < sourceCount; i++) {
                targetPoints[i] = srcPoints[i];
            }
            // Example: x values 0 and 1 grown to three points insert a point at x 0.5 whose y is
            // the average of the two ends. Ties go to the first widest gap because the comparison
            // is strict.
            while (sourceCount < targetCount) {
                float maxDistance = 0.f;
                int idx = 1;
                for (int i = 1; i < sourceCount; i++) {
                    float distance = Math.abs(targetPoints[i - 1].x - targetPoints[i].x);
                    if (distance > maxDistance) {
                        maxDistance = distance;
                        idx = i;
                    }
                }
                PointF newPoint = new PointF((targetPoints[idx - 1].x + targetPoints[idx].x) / 2,
                        (targetPoints[idx - 1].y + targetPoints[idx].y) / 2);
                // Shifts entries right from the insertion point; slot sourceCount is free because
                // targetPoints is longer than the current count.
                for (int i = sourceCount; i > idx; i--) {
                    targetPoints[i] = targetPoints[i - 1];
                }
                targetPoints[idx] = newPoint;
                sourceCount++;
            }
        }
    }

    /**
     * Replaces curves[curvesIndex] with a new curve of pointCount points derived by resizePoints,
     * then recomputes its control points through setPoints. Returns false and leaves the array
     * alone when the index is outside 0 to 3, the count is outside 2 to 20, or the curve already
     * has that many points. References to the old curve object keep the old points.
     */
    public static boolean setCurvePointCount(BezierCurve[] curves, int curvesIndex, int pointCount) {
        if (curvesIndex >= 0 && curvesIndex < 4
                && pointCount >= 2 && pointCount <= 20) {
            PointF[] points = curves[curvesIndex].getPoints();
            if (pointCount != points.length) {
                PointF[] newPoints = new PointF[pointCount];
                resizePoints(points, newPoints);
                curves[curvesIndex] = new BezierCurve(pointCount);
                curves[curvesIndex].setPoints(newPoints);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the count spec that applyCountSpec reads; for example, four 5-point curves give
     * red=5&green=5&blue=5&rgb=5.
     */
    public static String formatPointCounts(BezierCurve[] curves) {
        String configStr = "";
        for (int i = 0; i < curves.length; i++) {
            configStr += (i > 0 ? "&" : "") + CHANNEL_NAMES[i] + "=" + curves[i].getPoints().length;
        }
        return configStr;
    }

    /**
     * Sets each curve's point count from a spec. A spec without & is read as one number for all
     * channels, so "8" gives 8 everywhere; otherwise it is read as name=value pairs. Null,
     * unparsable or absent entries fall back to 5, unknown names are ignored, and a repeated name
     * keeps its last value. Counts outside 2 to 20 are refused by setCurvePointCount, which leaves
     * that curve as it was.
     */
    public static void applyCountSpec(BezierCurve[] curves, String format) {
        int[] pointCounts = new int[4];
        for (int i = 0; i < pointCounts.length; i++) {
            pointCounts[i] = 5;
        }
        if (format != null) {
            String[] configs = format.split("&");
            // A spec made only of & characters splits into an empty array and keeps the defaults.
            if (configs.length != 0) {
                if (configs.length == 1) {
                    int value = 5;
                    try {
                        // A lone pair such as red=3 fails to parse here and leaves every channel
                        // at 5.
                        value = Integer.parseInt(configs[0]);
                        for (int i = 0; i < pointCounts.length; i++) {
                            pointCounts[i] = value;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    TreeMap<String, String> keyValues = new TreeMap<>();
                    for (String config : configs) {
                        config = config.trim();
                        if (config.length() > 0) {
                            int splitPos = config.indexOf("=");
                            // Requiring splitPos > 0 skips entries with no = and entries with an
                            // empty name.
                            if (splitPos > 0) {
                                keyValues.put(config.substring(0, splitPos).trim(),
                                        config.substring(splitPos + 1).trim());
                            }
                        }
                    }
                    for (int i = 0; i < pointCounts.length; i++) {
                        String value = keyValues.get(CHANNEL_NAMES[i]);
                        if (value != null) {
                            try {
                                pointCounts[i] = Integer.parseInt(value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Runs for every curve, so a channel the spec did not mention is still resized to the
        // default 5.
        for (int i = 0; i < curves.length; i++) {
            setCurvePointCount(curves, i, pointCounts[i]);
        }
    }

    /**
     * Encodes each channel as comma-separated x:y pairs under its channel name; for example, a
     * reset two-point curve becomes 0.0:1.0,1.0:0.0. importCurves reads the same form.
     */
    public static AppDatabase.Preset exportCurves(BezierCurve[] curves) {
        AppDatabase.Preset pointStr = new AppDatabase.Preset();
        for (int i = 0; i < 4; i++) {
            PointF[] points = curves[i].getPoints();
            String channelPoints = "";
            for (int j = 0; j < points.length; j++) {
                channelPoints += (j > 0 ? "," : "") + points[j].x + ":" + points[j].y;
            }
            pointStr.putString(CHANNEL_NAMES[i], channelPoints);
        }
        return pointStr;
    }

    /**
     * Rebuilds all four curves from a preset in the exportCurves form, replacing each array
     * element with a new BezierCurve. Malformed numbers become 0, coordinates are clamped to 0..1,
     * and x is raised where needed so it never decreases along the curve. A missing channel string
     * splits into one empty entry, which gives a point at (0,0), and the curve is padded to its
     * two-point minimum with a second point that also starts at (0,0).
     */
    public static void importCurves(BezierCurve[] curves, AppDatabase.Preset pointStr) {
        for (int channel = 0; channel < 4; channel++) {
            String pointsStr = pointStr.getString(CHANNEL_NAMES[channel], "");
            String[] points = pointsStr.split(",");
            // A string made only of commas splits into an empty array, and that channel keeps its
            // current curve.
            if (points.length > 0) {
                PointF[] arrayPoints = new PointF[points.length];

                for (int i = 0; i < points.length; i++) {
                    float x = 0.0f;
                    float y = 0.0f;
                    String[] xy = points[i].split(":");
                    if (xy.length >= 2) {
                        try {
                            x = Float.parseFloat(xy[0]);
                        } catch (Exception e) {
                        }
                        try {
                            y = Float.parseFloat(xy[1]);
                        } catch (Exception e) {
                        }
                    }
                    arrayPoints[i] = new PointF(x, y);
                }
                for (int i = 0; i < arrayPoints.length; i++) {
                    arrayPoints[i].x = Math.min(1.0f, Math.max(0.0f, arrayPoints[i].x));
                    arrayPoints[i].y = Math.min(1.0f, Math.max(0.0f, arrayPoints[i].y));
                    // Clamping runs before this comparison, so the raised x is already within
                    // range. Example: x values 0.6 then 0.4 become 0.6, 0.6.
                    if (i > 0 && arrayPoints[i].x < arrayPoints[i - 1].x) {
                        arrayPoints[i].x = arrayPoints[i - 1].x;
                    }
                }
                curves[channel] = new BezierCurve(arrayPoints.length);
                curves[channel].setPoints(arrayPoints);
            }
        }
    }

    /**
     * Returns tables in CHANNEL_NAMES order for a preset, using a scratch array so that no
     * caller's curves change. Each returned table is the output buffer of a curve created here.
     */
    public static int[][] buildCurveLuts(AppDatabase.Preset pointStr) {
        BezierCurve[] bezierCurves = new BezierCurve[4];
        importCurves(bezierCurves, pointStr);
        int[][] curveArrays = new int[4][];
        for (int i = 0; i < bezierCurves.length; i++) {
            curveArrays[i] = bezierCurves[i].getLut();
        }
        return curveArrays;
    }

    /**
     * Reads the index-th big-endian unsigned 16-bit word, which is bytes index*2 and index*2+1;
     * bytes 0x01, 0x02 give 258.
     */
    private static int readShort(byte[] bytes, int index) {
        return ((bytes[index * 2] & 0xff) << 8)
                | (bytes[index * 2 + 1] & 0xff);
    }

    /**
     * Decodes a curve file: word 0 must be 4 and word 1 at least 4, followed by four blocks, each
     * a point count of 2 to 20 and then two words per point. The smallest valid file is 2 + 4 × (1
     * + 2 × 2) = 22 words, hence the 44-byte check. Every size check finishes before any curve is
     * written, so a false result leaves bezierCurves unchanged, and bytes after the fourth block
     * are ignored.
     */
    private static boolean parseCurveBinary(BezierCurve[] bezierCurves, byte[] bytes) {
        if (bytes == null) return false;
        int length = bytes.length;
        if (length <= 0 || length % 2 != 0 || length < 44) return false;
        int streamLength = length / 2;
        int magicNumber = readShort(bytes, 0);
        if (magicNumber != 0x04) return false;
        int version = readShort(bytes, 1);
        if (version < 0x04) return false;
        int index = 2;
        int[] offsets = new int[4];
        int[] pointCounts = new int[4];
        for (int i = 0; i < 4; i++) {
            if (index >= streamLength) return false;
            int size = readShort(bytes, index++);
            if (size < 2 || size > 20) return false;
            if (index + size * 2 > streamLength) return false;
            // offsets[i] records the position of the count word; the second loop adds 1 to reach
            // the first point word.
            offsets[i] = index - 1;
            pointCounts[i] = size;
            index += size * 2;
        }
        // File blocks come in the order rgb, red, green, blue; this maps block k to array slot
        // channelIndexes[k].
        int[] channelIndexes = new int[]{3, 0, 1, 2};
        for (int channel = 0; channel < 4; channel++) {
            int pointCount = pointCounts[channel];
            int offset = offsets[channel] + 1;
            PointF[] points = new PointF[pointCount];
            for (int i = 0; i < pointCount; i++) {
                // Each point stores its output word first and its input word second, both clamped
                // to 0..255 and scaled to 0..1. y becomes 255 minus the output word, divided by
                // 255, and getLut flips y back, so a sample taken at an anchor yields the stored
                // output word in the table.
                int inputBrightness = Math.min(Math.max(0, readShort(bytes, i * 2 + offset + 1)), 0xff);
                int outputBrightnessInverted = Math.min(Math.max(0, readShort(bytes, i * 2 + offset)), 0xff);
                int outputBrightness = 0xff - outputBrightnessInverted;
                points[i] = new PointF(inputBrightness / (float) 0xff, outputBrightness / (float) 0xff);
            }
            bezierCurves[channelIndexes[channel]] = new BezierCurve(points.length);
            bezierCurves[channelIndexes[channel]].setPoints(points);
        }
        return true;
    }

    /**
     * Reads the whole file in one read call and hands the bytes to parseCurveBinary. Returns false
     * when the read is short, when the layout is rejected, or when any exception occurs, such as a
     * missing file. Once the stream is open it is closed in every case.
     */
    public static boolean loadCurves(BezierCurve[] bezierCurves, String configPath) {
        File file = new File(configPath);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            int byteLength = (int) file.length();
            byte[] bytes = new byte[byteLength];
            int readLength = fileInputStream.read(bytes);
            if (readLength != byteLength) {
                return false;
            }
            if (parseCurveBinary(bezierCurves, bytes)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Holds one channel's anchor points and the two cubic control points of each segment between
     * neighbouring anchors. y runs downward here: a y of 0 maps to table output 255. Callers
     * change the shape with setPoints or resetPoints, or edit getPoints() in place and then call
     * update().
     */
    public static class BezierCurve {
        private final PointF[] points;
        private final PointF[] controlPoints1;
        private final PointF[] controlPoints2;
        /**
         * lut holds the cached table. lutOutput is the single array handed out by getLut and
         * refilled on every call, so a reference someone keeps changes on later calls.
         */
        private final int[] lut;
        private final int[] lutOutput;
        /**
         * Set by update() and cleared by getLut(). It starts false, so a curve that never received
         * points returns an all-zero table.
         */
        private boolean dirty;

        /**
         * Counts below 2 become 2. Every anchor and control point starts at (0,0), and there are
         * pointCount - 1 segments.
         */
        public BezierCurve(int pointCount) {
            lut = new int[256];
            lutOutput = new int[256];
            dirty = false;
            if (pointCount < 2) {
                pointCount = 2;
            }

            points = new PointF[pointCount];
            int controlPointCount = pointCount - 1;

            controlPoints1 = new PointF[controlPointCount];
            controlPoints2 = new PointF[controlPointCount];

            for (int i = 0; i < pointCount; i++) {
                points[i] = new PointF();
            }

            for (int i = 0; i < controlPointCount; i++) {
                controlPoints1[i] = new PointF();
                controlPoints2[i] = new PointF();
            }
        }

        // 重置为初始状态（对角线）
        public void resetPoints() {
            // Spaces points evenly along x with y falling from 1 to 0; for example, three points
            // give (0,1), (0.5,0.5), (1,0). With the flipped y this is the unchanged mapping that
            // isIdentity checks for.
            int pointCount = points.length;
            int maxIndex = pointCount - 1;

            for (int i = 0; i < pointCount; i++) {
                points[i].set((float) i / maxIndex, (float) (maxIndex - i) / maxIndex);
            }

            update();
        }

        // 设置曲线点
        public void setPoints(PointF[] pt) {
            // Copies values into the existing PointF objects. pt must not be longer than the
            // curve, and a shorter pt leaves the remaining points as they were.
            for (int i = 0; i < pt.length; i++) {
                points[i].set(pt[i]);
            }
            update();
        }

        // 获取点数组
        public PointF[] getPoints() {
            // Returns the live array: changes made through it reach the table only after update().
            return points;
        }

        // 获取控制点1数组
        public PointF[] getControlPoints1() {
            return controlPoints1;
        }

        // 获取控制点2数组
        public PointF[] getControlPoints2() {
            return controlPoints2;
        }

        public boolean isIdentity() {
            int pointCount = points.length;
            int maxIndex = pointCount - 1;

            for (int i = 0; i < pointCount; i++) {
                // Exact float comparison against the resetPoints layout, so points that only come
                // close to that layout do not count as identity.
                if (points[i].x != (float) i / maxIndex || points[i].y != (float) (maxIndex - i) / maxIndex) {
                    return false;
                }
            }

            return true;
        }

        // 生成查找表
        public synchronized int[] getLut() {
            // The identity shortcut writes x to x without sampling; the second block is then
            // skipped because dirty is already false.
            if (dirty && isIdentity()) {
                dirty = false;
                for (int x = 0; x < 256; x++) {
                    lut[x] = x;
                }
            }
            if (dirty) {
                dirty = false;
                int pointCount = points.length;
                // 初始化 LUT 为无效值 (-1)
                for (int i = 0; i < 256; i++) {
                    // -1 marks entries that no sample reached, for the fill passes below.
                    lut[i] = -1;
                }

                // 第一步：计算覆盖曲线范围的 LUT 值
                for (int i = 1; i < pointCount; i++) {
                    // 计算每个分段的采样点数（x 跨度的两倍）
                    int steps = (int) ((points[i].x * 255 - points[i - 1].x * 255) * 2.0f);
                    // 获取贝塞尔曲线的控制点
                    float p0x = points[i - 1].x;
                    float p0y = points[i - 1].y;
                    float p3x = points[i].x;
                    float p3y = points[i].y;
                    float p1x = controlPoints1[i - 1].x;
                    float p1y = controlPoints1[i - 1].y;
                    float p2x = controlPoints2[i - 1].x;
                    float p2y = controlPoints2[i - 1].y;

                    // 沿曲线采样
                    for (int t = 0; t <= steps; t++) {
                        // steps is twice the segment's x span in table units; for example, x from
                        // 0 to 0.5 gives (127.5 - 0) × 2 = 255, which means 256 samples. A
                        // zero-width segment gives steps 0 and one sample at its start anchor.
                        float ratio = steps == 0 ? 0.0f : (float) t / steps;
                        float inverseRatio = 1.0f - ratio;

                        // 贝塞尔曲线公式 - X
                        float interpolatedX = inverseRatio * inverseRatio * inverseRatio * p0x +
                                3.0f * inverseRatio * inverseRatio * ratio * p1x +
                                3.0f * inverseRatio * ratio * ratio * p2x +
                                ratio * ratio * ratio * p3x;
                        // 贝塞尔曲线公式 - Y
                        float interpolatedY = ratio * (ratio * ratio) * p3y +
                                (inverseRatio * inverseRatio * inverseRatio * p0y +
                                3.0f * inverseRatio * inverseRatio * ratio * p1y +
                                3.0f * inverseRatio * ratio * ratio * p2y);

                        // 转换到 0-255 范围并四舍五入
                        int inX = Math.min(Math.max(0, (int) (interpolatedX * 255.0f + 0.5f)), 255);
                        // Both coordinates are rounded to the nearest table index and clamped; a
                        // later sample that lands on the same index overwrites an earlier one.
                        int inY = Math.min(Math.max(0, (int) (interpolatedY * 255.0f + 0.5f)), 255);
                        // The output is flipped because y runs downward in this curve.
                        lut[inX] = 255 - inY;
                    }
                }

                // 第二步：为曲线范围之外的输入值设置默认值
                // 获取曲线实际覆盖的输入范围
                int minX = Math.min(Math.max(0, (int) (points[0].x * 255.0f + 0.5f)), 255);
                // minX and maxX are the rounded x values of the first and last anchors. Entries
                // outside them get a flat fill later, which also overwrites any samples the
                // control points pushed past either end.
                int maxX = Math.min(Math.max(0, (int) (points[pointCount - 1].x * 255.0f + 0.5f)), 255);

                // 边界处理：为未覆盖的输入值设置稳定的输出
                // 处理左侧边界
                if (lut[minX] == -1) {
                    // 寻找第一个有效的 LUT 值
                    int firstValidIdx = minX + 1;
                    // The left end can be unset when the first segment's samples round elsewhere.
                    // It then borrows the nearest set value to its right, or 0 if there is none.
                    while (firstValidIdx <= maxX && lut[firstValidIdx] == -1) {
                        firstValidIdx++;
                    }

                    // 设置左侧边界的值（使用第一个有效值）
                    if (firstValidIdx > maxX) {
                        // 如果曲线范围内没有有效值，使用默认值（0）
                        lut[minX] = 0;
                    } else {
                        lut[minX] = lut[firstValidIdx];
                    }
                }

                // 处理曲线范围内的空洞（填充相邻值）
                for (int i = minX + 1; i <= maxX; i++) {
                    // A hole inside the range copies the entry to its left, which is always set by
                    // this point because minX was filled first.
                    if (lut[i] == -1) {
                        lut[i] = lut[i - 1]; // 使用前一个值填充
                    }
                }

                // 处理左侧边界之前
                int leftEndValue = lut[minX] > 128 ? 255 : 0;
                // Below the first anchor the table goes fully black or fully white: 255 when the
                // edge value exceeds 128, otherwise 0. Example: a first anchor at x 0.2 with table
                // value 200 sets entries 0 to 50 to 255.
                for (int i = minX - 1; i >= 0; i--) {
                    lut[i] = leftEndValue;
                }

                // 处理右侧边界之后
                int rightEndValue = lut[maxX] > 128 ? 255 : 0;
                // The same rule applies above the last anchor, based on lut[maxX].
                for (int i = maxX + 1; i < 256; i++) {
                    lut[i] = rightEndValue;
                }
            }
            // Copies into lutOutput so that callers never hold the cache itself.
            System.arraycopy(lut, 0, lutOutput, 0, lut.length);
            return lutOutput;
        }

        // 更新控制点计算
        public synchronized void update() {
            // Recomputes the control points and marks the table stale. This method is synchronized
            // with getLut, so a table is never sampled while this recomputation runs.
            computeControlPoints();
            dirty = true;
        }

        // 计算贝塞尔曲线控制点
        private void computeControlPoints() {
            // Fits control points so that neighbouring segments meet with a matching tangent. With
            // one segment the controls sit at 1/3 and 2/3 of the way, giving a straight line:
            // (0,1) to (1,0) yields (1/3,2/3) and (2/3,1/3). With more segments, the first
            // controls come from a tridiagonal system, and each second control mirrors the next
            // first control through the shared anchor.
            int n = points.length - 1;

            if (n == 1) {
                // 只有两个点的情况
                controlPoints1[0].x = (2.0f * points[0].x + points[1].x) / 3.0f;
                controlPoints1[0].y = (2.0f * points[0].y + points[1].y) / 3.0f;
                controlPoints2[0].x = 2.0f * controlPoints1[0].x - points[0].x;
                controlPoints2[0].y = 2.0f * controlPoints1[0].y - points[0].y;
            } else {
                // 多段贝塞尔曲线的通用计算
                double[] r = new double[n];
                // 计算控制点1的X坐标
                for (int i = 1; i < n - 1; i++) {
                    r[i] = 4.0f * points[i].x + 2.0f * points[i + 1].x;
                }
                // Right-hand sides are P0 + 2P1 for the first row, 4Pi + 2Pi+1 for middle rows,
                // and (8P[n-1] + Pn) / 2 for the last row, halved to match the 3.5 diagonal used
                // by solveTridiagonal. With two segments the middle loop does nothing.
                r[0] = points[0].x + 2.0f * points[1].x;
                r[n - 1] = (8.0f * points[n - 1].x + points[n].x) / 2.0;

                double[] xRoot = solveTridiagonal(r);

                // 计算控制点1的Y坐标
                for (int i = 1; i < n - 1; i++) {
                    r[i] = 4.0f * points[i].y + 2.0f * points[i + 1].y;
                }
                r[0] = points[0].y + 2.0f * points[1].y;
                r[n - 1] = (8.0f * points[n - 1].y + points[n].y) / 2.0;

                double[] yRoot = solveTridiagonal(r);

                // 创建控制点
                for (int i = 0; i < n; i++) {
                    controlPoints1[i] = new PointF((float) xRoot[i], (float) yRoot[i]);

                    // Interior second controls mirror the next first control across anchor i+1;
                    // the last one lies midway between the final anchor and the last first
                    // control. New PointF objects replace the array entries here, whereas the
                    // two-point case edits them in place.
                    if (i < n - 1) {
                        controlPoints2[i] = new PointF(
                                (float) (2.0f * points[i + 1].x - xRoot[i + 1]),
                                (float) (2.0f * points[i + 1].y - yRoot[i + 1])
                        );
                    } else {
                        controlPoints2[i] = new PointF(
                                (float) ((points[n].x + xRoot[n - 1]) / 2.0),
                                (float) ((points[n].y + yRoot[n - 1]) / 2.0)
                        );
                    }
                }
            }
        }

        // 求解三对角线性方程组
        private double[] solveTridiagonal(double[] r) {
            // Solves a system with 1 on both off-diagonals and a main diagonal of 2 in the first
            // row, 4 in the middle rows and 3.5 in the last row, using forward elimination and
            // then back substitution. tmp keeps each row's elimination factor for the backward
            // pass. r is only read, so callers can reuse it.
            int n = r.length;
            double[] x = new double[n];
            double[] tmp = new double[n];

            double b = 2.0;
            x[0] = r[0] / b;

            for (int i = 1; i < n; i++) {
                tmp[i] = 1 / b;
                b = (i < n - 1 ? 4.0 : 3.5) - tmp[i];
                x[i] = (r[i] - x[i - 1]) / b;
            }

            for (int i = 1; i < n; i++) {
                x[n - i - 1] -= tmp[n - i] * x[n - i];
            }

            return x;
        }
    }

    /**
     * Stores each level line under its channel name as
     * gamma,lowInput,highInput,lowOutput,highOutput; the defaults give 1.0,0.0,255.0,0.0,255.0.
     */
    public static AppDatabase.Preset exportLevels(LevelLine[] levels) {
        AppDatabase.Preset pointStr = new AppDatabase.Preset();
        for (int i = 0; i < 4; i++) {
            pointStr.putString(CHANNEL_NAMES[i], levels[i].serialize());
        }
        return pointStr;
    }

    /**
     * Replaces every element with a new LevelLine. A missing channel, or one without exactly five
     * fields, keeps the defaults from reset().
     */
    public static void importLevels(LevelLine[] levels, AppDatabase.Preset pointStr) {
        for (int i = 0; i < 4; i++) {
            levels[i] = new LevelLine();
            levels[i].parse(pointStr.getString(CHANNEL_NAMES[i], ""));
        }
    }

    /**
     * Parses the preset the same way as importLevels, into a scratch array, then collects each
     * line's table in CHANNEL_NAMES order.
     */
    public static int[][] buildLevelLuts(AppDatabase.Preset pointStr) {
        LevelLine[] levels = new LevelLine[4];
        for (int i = 0; i < 4; i++) {
            levels[i] = new LevelLine();
            levels[i].parse(pointStr.getString(CHANNEL_NAMES[i], ""));
        }
        int[][] curveArrays = new int[4][];
        for (int i = 0; i < levels.length; i++) {
            curveArrays[i] = levels[i].getLut();
        }
        return curveArrays;
    }

    /**
     * Decodes a levels file: word 0 must be 2, followed by four blocks of five words each: input
     * black, input white, output black, output white and gamma times 100. 1 + 4 × 5 = 21 words
     * gives the 42-byte minimum; odd lengths are not rejected here and extra bytes are ignored.
     */
    public static boolean parseLevelBinary(LevelLine[] levelLines, byte[] bytes) {
        if (bytes == null) return false;
        int length = bytes.length;
        if (length <= 0 || length < 42) return false;
        int magicNumber = readShort(bytes, 0);
        if (magicNumber != 0x02) return false;
        // Blocks come in the order rgb, red, green, blue, as in curve files.
        int[] channelIndexes = new int[]{3, 0, 1, 2};
        int index = 1;
        for (int channel = 0; channel < 4; channel++) {
            int inputBlack = Math.min(Math.max(0, readShort(bytes, index++)), 255);
            int inputWhite = Math.min(Math.max(0, readShort(bytes, index++)), 255);
            int outputBlack = Math.min(Math.max(0, readShort(bytes, index++)), 255);
            int outputWhite = Math.min(Math.max(0, readShort(bytes, index++)), 255);
            // The gamma word is clamped: 150 gives 1.5, 0 gives 0.1, and anything above 999 gives
            // 9.99.
            float gamma = Math.min(Math.max(0.1f, readShort(bytes, index++) / 100.0f), 9.99f);
            levelLines[channelIndexes[channel]] = new LevelLine();
            // Goes through parse so that gammaLinear is derived the same way as for stored
            // presets; the field order matches serialize.
            levelLines[channelIndexes[channel]].parse(gamma + ","
                    + inputBlack + ","
                    + inputWhite + ","
                    + outputBlack + ","
                    + outputWhite);
        }
        return true;
    }

    /**
     * Same read pattern as loadCurves, handing the bytes to parseLevelBinary.
     */
    public static boolean loadLevels(LevelLine[] levelLines, String configPath) {
        File file = new File(configPath);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            int byteLength = (int) file.length();
            byte[] bytes = new byte[byteLength];
            int readLength = fileInputStream.read(bytes);
            if (readLength != byteLength) {
                return false;
            }
            if (parseLevelBinary(levelLines, bytes)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Holds one channel's levels on a 0..255 scale: input black and white points, a gamma, and an
     * output range. gammaLinear is the position of the gamma control between the input points. It
     * is kept in step with gamma by updateGammaLinear and setValue, while only gamma itself is
     * stored.
     */
    public static class LevelLine {
        /**
         * Reused buffer returned by getNormalizedValues; each call overwrites it.
         */
        private final float[] normalizedValues = new float[5];
        private final int[] lut = new int[256];
        /**
         * Shared output array returned by getLut and refilled on each call.
         */
        private final int[] lutOutput = new int[256];
        private float gamma;
        private float lowInput;
        private float gammaLinear;
        private float highInput;
        private float lowOutput;
        private float highOutput;
        private boolean dirty = false;

        public LevelLine() {
            reset();
        }

        public void reset() {
            gamma = 1.0f;
            lowInput = 0.0f;
            // 127.5 is the midpoint of 0..255, which is where gamma 1 places its control.
            gammaLinear = 127.5f;
            highInput = 255.0f;
            lowOutput = 0.0f;
            highOutput = 255.0f;
            dirty = true;
        }

        /**
         * gammaLinear is left out; parse derives it again.
         */
        public String serialize() {
            return gamma + "," + lowInput + "," + highInput + "," + lowOutput + "," + highOutput;
        }

        /**
         * Accepts exactly five comma-separated fields in serialize order, and an unreadable field
         * becomes 0. Any other field count keeps the current values, yet the table is still marked
         * for rebuild.
         */
        public void parse(String str) {
            String[] params = str.split(",");
            if (params.length == 5) {
                float[] values = new float[params.length];
                for (int i = 0; i < values.length; i++) {
                    try {
                        values[i] = Float.parseFloat(params[i]);
                    } catch (Exception e) {
                        values[i] = 0;
                    }
                }
                this.gamma = values[0];
                this.lowInput = values[1];
                this.highInput = values[2];
                this.lowOutput = values[3];
                this.highOutput = values[4];
                updateGammaLinear();
            }
            dirty = true;
        }

        /**
         * Places the gamma control at center + halfRange × log10(1/gamma). With inputs 0 and 255,
         * gamma 1 gives 127.5, gamma 10 gives 0, and gamma 0.1 gives 255.
         */
        private void updateGammaLinear() {
            float range = (highInput - lowInput) / 2;
            float linearCenter = lowInput + range;
            float log10Gamma = (float) Math.log10(1.0f / this.gamma);
            this.gammaLinear = range * log10Gamma + linearCenter;
        }

        /**
         * Indexes 0 to 4 set input black, the gamma control, input white, output black and output
         * white from a 0..1 value scaled to 0..255. Other indexes change nothing but still mark
         * the table dirty. Moving either input point keeps gamma and repositions its control.
         */
        public void setValue(int paramsIndex, float value) {
            float normalizedValue = Math.min(Math.max(value, 0.0f), 1.0f);
            if (paramsIndex == 0) {
                lowInput = 255 * normalizedValue;
                updateGammaLinear();
            } else if (paramsIndex == 1) {
                gammaLinear = 255 * normalizedValue;
                float range = (highInput - lowInput) / 2;
                // Inverts updateGammaLinear and rounds to two decimals. Example with inputs 0 and
                // 255 and a value of 0.25: the control is 63.75, the exponent is (63.75 - 127.5) /
                // 127.5 = -0.5, and gamma is 10^0.5 ≈ 3.162, stored as 3.16. When the inputs are
                // less than 1 apart, or reversed, gamma stays as it was.
                if (range >= 1.0f / 2) {
                    float linearCenter = lowInput + range;
                    gamma = ((float) Math.floor(100 * ((float) (1.0 / Math.pow(10.0, (gammaLinear - linearCenter) / range))) + 0.5f)) / 100;
                }
            } else if (paramsIndex == 2) {
                highInput = 255 * normalizedValue;
                updateGammaLinear();
            } else if (paramsIndex == 3) {
                lowOutput = 255 * normalizedValue;
            } else if (paramsIndex == 4) {
                highOutput = 255 * normalizedValue;
            }
            dirty = true;
        }

        /**
         * The order matches the setValue indexes.
         */
        public float[] getNormalizedValues() {
            normalizedValues[0] = lowInput / 255;
            normalizedValues[1] = gammaLinear / 255;
            normalizedValues[2] = highInput / 255;
            normalizedValues[3] = lowOutput / 255;
            normalizedValues[4] = highOutput / 255;
            return normalizedValues;
        }

        /**
         * Gamma is truncated to two decimals, so 1.237 shows as 1.23; the other values are rounded
         * to whole numbers, and unknown indexes give an empty string.
         */
        public String getDisplayValue(int paramsIndex) {
            return paramsIndex == 0 ? "" + (int) (lowInput + 0.5f)
                    : paramsIndex == 1 ? "" + ((int) (100 * gamma)) / 100f /*gamma*/
                    : paramsIndex == 2 ? "" + (int) (highInput + 0.5f)
                    : paramsIndex == 3 ? "" + (int) (lowOutput + 0.5f)
                    : paramsIndex == 4 ? "" + (int) (highOutput + 0.5f)
                    : "";
        }

        /**
         * Exact comparison with the reset() values; gammaLinear is not checked.
         */
        public boolean isDefault() {
            return gamma == 1.0f
                    && lowInput == 0.0f
                    && highInput == 255.0f
                    && lowOutput == 0.0f
                    && highOutput == 255.0f;
        }

        public synchronized int[] getLut() {
            // The default settings take a shortcut that maps each x to itself, and the full pass
            // below is then skipped.
            if (dirty && isDefault()) {
                dirty = false;
                for (int x = 0; x < 256; x++) {
                    lut[x] = x;
                }
            }
            if (dirty) {
                dirty = false;
                for (int x = 0; x < 256; x++) {
                    float normalizedX = x / 255.0f;
                    float linearInput;
                    // Maps the input points to 0..1; for example, inputs 0 and 255 with x 64 give
                    // 0.251. Equal input points make a hard step: 0 at or below the point and 1
                    // from one unit above it.
                    if (highInput != lowInput) {
                        linearInput = (normalizedX * 255.0f - lowInput) / (highInput - lowInput);
                    } else {
                        linearInput = normalizedX * 255.0f - lowInput;
                    }
                    linearInput = Math.min(Math.max(linearInput, 0.0f), 1.0f);

                    // 2. 应用 gamma 校正
                    float gammaCorrected = linearInput;
                    // Gamma 0 skips the correction. Continuing the example with gamma 2: 0.251 to
                    // the power 0.5 is 0.501.
                    if (gamma != 0.0f) {
                        gammaCorrected = (float) Math.pow(linearInput, 1.0f / gamma);
                    }

                    // 3. 映射到输出范围
                    float finalValue;
                    // Both branches compute lowOutput + value × (highOutput - lowOutput); the
                    // second spells out the reversed range, where output falls as input rises.
                    // Continuing the example: 0.501 × 255 = 127.75, which rounds to 128.
                    if (highOutput >= lowOutput) {
                        // 正向映射（黑色到白色）
                        finalValue = lowOutput + gammaCorrected * (highOutput - lowOutput);
                    } else {
                        // 反向映射（白色到黑色）
                        finalValue = lowOutput - gammaCorrected * (lowOutput - highOutput);
                    }
                    // 4. 转换为整数并应用边界保护
                    int result = (int) (finalValue + 0.5f); // 四舍五入
                    lut[x] = Math.min(Math.max(result, 0), 255);
                }
            }
            System.arraycopy(lut, 0, lutOutput, 0, lut.length);
            return lutOutput;
        }

        @Override
        public String toString() {
            // Debug text listing every field, including the derived gammaLinear.
            return "LevelLine: mGamma=" + gamma + ",mLowInput=" + lowInput + ",mGammaLinear=" + gammaLinear + ",mHighInput=" + highInput + ",mLowOutput=" + lowOutput + ",mHighOutput=" + highOutput;
        }
    }
}
