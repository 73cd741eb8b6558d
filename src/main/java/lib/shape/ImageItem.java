/*
 * Draws the outline of a source element as a tinted mask, with an optional drop shadow and blend
 * mode. rebuildBitmap sizes an ALPHA_8 bitmap from a pixel budget and the source bounds plus
 * stroke, renderOutline repaints it only when needsRedraw is set, and drawInner crops around the
 * outline and scales it to the item size. outlineSize is a percentage of the source stroke width;
 * it sets the outline thickness and also pads the source size in onFinish, setRect and
 * constrainLockedAspect. Persistence stores the outline settings, and writeState/readState rebuild
 * the source by recreating a text or shape item from its saved state.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import lib.error.CodedException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;

public class ImageItem extends EditableItem {
    private final BitmapHolder bitmapHolder;
    /**
     * Percent of source.strokeWidth used as outline thickness, e.g. 10 on a stroke of 20 gives 2.
     */
    private int outlineSize = 10;
    private int color = Color.WHITE;
    private boolean keepAspectRatio = false;
    private boolean inverted = false;
    private Path segmentPath = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    /**
     * Bitmap pixels per source unit, set by rebuildBitmap and used both to render the mask and to
     * find srcRect.
     */
    private float bitmapScale = 1f;
    /**
     * Source bounds in unscaled bitmap space, shifted by half the stroke width so the stroke at
     * the edges stays inside the bitmap.
     */
    private final RectF bitmapBounds = new RectF();
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final long maxPixels;
    /**
     * Set by rebuildBitmap, invalidateBitmap and restoreState; cleared by renderOutline before it
     * repaints.
     */
    private boolean needsRedraw = true;

    /**
     * Shared by reference: copyFrom assigns the same ElementInfo to the copy rather than
     * duplicating it.
     */
    ElementInfo source;

    private final Paint fillPaint3;
    private final Paint outlinePaint = new Paint();

    {
        // Draws the mask; because the bitmap is ALPHA_8, the paint color set in drawInner is what
        // tints the outline.
        fillPaint3 = new Paint();
        fillPaint3.setAntiAlias(true);
        fillPaint3.setDither(false);
        fillPaint3.setFilterBitmap(true);
        fillPaint3.setColor(Color.WHITE);
    }

    {
        outlinePaint.setAntiAlias(true);
        outlinePaint.setDither(false);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setColor(Color.WHITE);
        // SRC replaces pixels instead of blending, so drawing TRANSPARENT in inverted mode clears
        // the shape out of the black rectangle.
        outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public ImageItem(Context context) {
        super(context);
        bitmapHolder = new BitmapHolder(context);
        maxPixels = AndroidCompat.getMaxPixels(context);
    }

    @Override
    public void clearProperties() {
        bitmapHolder.normalizeBitmap();
    }

    // ── プロトタイプ生成 ──────────────────────────────────────────

    @Override
    public EditableItem createNew(Context context) {
        // The copy gets its own empty BitmapHolder; copyFrom transfers settings and the source
        // reference but not the bitmap.
        ImageItem newImage = new ImageItem(context);
        newImage.copyFrom(this);
        return newImage;
    }

    // ── 動的プロパティ ────────────────────────────────────────────

    public int getOutlineSize() {
        return outlineSize;
    }

    public void setOutlineSize(int size) {
        outlineSize = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int c) {
        color = c;
    }

    @Override
    public void resetLockRatio(boolean lockRatio) {
        super.resetLockRatio(lockRatio);
        // Acts only on a real change; turning the lock on calls onFinish at once so the item snaps
        // to the source proportions.
        if (lockRatio != keepAspectRatio) {
            keepAspectRatio = lockRatio;
            if (keepAspectRatio) onFinish();
        }
    }

    @Override
    public boolean isAspectFixed() {
        return keepAspectRatio;
    }

    @Override
    public float applyLockRatio(float q, boolean y) {
        if (keepAspectRatio) {
            float w = source.bounds.width();
            float h = source.bounds.height();
            if (!(w <= 0) && !(h <= 0)) {
                // Converts one side to the other using the unpadded source ratio, e.g. source
                // 200x100 with q=50 gives 25 when y is true and 100 when false.
                q = y ? (q * h / w) : (q * w / h);
            }
            return q;
        }
        return super.applyLockRatio(q, y);
    }

    @Override
    public boolean supportsFlip() {
        return true;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean flag) {
        inverted = flag;
    }

    @Override
    public ElementInfo getContent() {
        return source;
    }

    public void setSource(ElementInfo info) {
        source = info;
    }

    // ── ビットマップ制御 ──────────────────────────────────────────

    public boolean rebuildBitmap() {
        bitmapHolder.normalizeBitmap();
        if (source != null) {
            float w = source.bounds.width();
            float h = source.bounds.height();
            float sw = source.strokeWidth;
            float outerW = w + sw;
            float outerH = h + sw;
            float margin = sw / 2.0F;
            // Chooses a scale so the padded area fills about maxPixels, e.g. a budget of 1,000,000
            // and source 400x200 with stroke 20 give outer 420x220, scale about 3.29, and a
            // 1381x723 bitmap; small sources are scaled up.
            bitmapScale = (float) Math.sqrt(maxPixels / (outerW * outerH));
            // Truncation can yield 0 for tiny sources, so each side is kept at least 1 pixel.
            int bw = Math.max((int) (outerW * bitmapScale), 1);
            int bh = Math.max((int) (outerH * bitmapScale), 1);
            try {
                Bitmap bitmap = BitmapUtils.createBitmap(bw, bh, Bitmap.Config.ALPHA_8);
                bitmapHolder.setBitmap(bitmap);
                // Total padding is one stroke width, split as margin on each side, so bounds start
                // at margin and end margin before the edge.
                bitmapBounds.set(margin, margin, w + margin, h + margin);
                needsRedraw = true;
                return true;
            } catch (CodedException e) {
                e.printStackTrace();
                return false;
            }
        }
        // With no source nothing is allocated, yet the call still reports success.
        return true;
    }

    public void invalidateBitmap() {
        needsRedraw = true;
    }

    private void renderOutline() {
        if (needsRedraw) {
            // Cleared before the checks, so a missing bitmap or source is not retried until
            // invalidateBitmap or rebuildBitmap sets the flag again.
            needsRedraw = false;
            if (source != null && bitmapHolder.isAvailable()) {
                float size = source.strokeWidth * outlineSize / 100.0F;
                Canvas c = new Canvas(bitmapHolder.getBitmap());
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // After scaling, all drawing below uses source units.
                c.scale(bitmapScale, bitmapScale);

                if (inverted) {
                    outlinePaint.setColor(Color.BLACK);
                    outlinePaint.setStyle(Paint.Style.FILL);
                    // Inverted mode fills the area padded by the outline thickness with black; the
                    // path drawn next with TRANSPARENT under SRC leaves a hole where the shape is.
                    c.drawRect(bitmapBounds.left - size, bitmapBounds.top - size,
                            bitmapBounds.right + size, bitmapBounds.bottom + size, outlinePaint);
                }

                // Moves the source's top-left onto bitmapBounds' top-left so the path lands inside
                // the margin.
                c.translate(bitmapBounds.left - source.bounds.left, bitmapBounds.top - source.bounds.top);
                outlinePaint.setColor(inverted ? Color.TRANSPARENT : Color.BLACK);
                outlinePaint.setStyle(Paint.Style.FILL);
                c.drawPath(source.path, outlinePaint);

                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(size);
                pathMeasure.setPath(source.path, false);
                // Strokes each contour separately; getSegment over the whole length with
                // startWithMoveTo true copies the contour, and empty contours are skipped.
                do {
                    segmentPath.reset();
                    float len = pathMeasure.getLength();
                    pathMeasure.getSegment(0, len, segmentPath, true);
                    if (!segmentPath.isEmpty())
                        c.drawPath(segmentPath, outlinePaint);
                } while (pathMeasure.nextContour());

                BitmapUtils.releaseCanvas(c);
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Resizes the item to the padded source proportions while keeping its diagonal, e.g. item
        // 300x300 (diagonal 424.26) and padded source 202x102 (diagonal 226.29) give k about 1.875
        // and a size of about 378.7x191.2.
        if (source != null && keepAspectRatio) {
            float w = source.bounds.width();
            float h = source.bounds.height();
            float sw = getWidth();
            float sh = getHeight();
            if (!(w <= 0) && !(h <= 0) && !(sw <= 0) && !(sh <= 0)) {
                float s = source.strokeWidth * outlineSize / 100.0F;
                w += s;
                h += s;
                float srcLen = (float) Math.sqrt((double) (sw * sw + sh * sh));
                float dstLen = (float) Math.sqrt((double) (w * w + h * h));
                float k = srcLen / dstLen;
                setSize(w * k, h * k);
            }
        }
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
        super.setRect(left, top, right, bottom);
        if (source != null) {
            float s = source.strokeWidth * outlineSize / 100.0F;
            float w = source.bounds.width() + s;
            float h = s + source.bounds.height();
            float k = Math.min(0.6f * (right - left) / w, 0.6f * (bottom - top) / h);
            w *= k;
            h *= k;
            float l = (left + right - w) / 2;
            float t = (top + bottom - h) / 2;
            setBounds(l, t, l + w, t + h);
        }
    }

    @Override
    protected void drawInner(Canvas canvas) {
        super.drawInner(canvas);
        if (source != null && bitmapHolder.isAvailable()) {
            renderOutline();
            float w = getWidth();
            float h = getHeight();
            // The outline stroke reaches half its thickness beyond the path, so the crop is
            // widened by that much on each side and converted to bitmap pixels.
            float inset = source.strokeWidth * outlineSize / 100.0F / 2.0F;
            srcRect.set((int) ((bitmapBounds.left - inset) * bitmapScale),
                    (int) ((bitmapBounds.top - inset) * bitmapScale),
                    (int) ((bitmapBounds.right + inset) * bitmapScale),
                    (int) ((bitmapBounds.bottom + inset) * bitmapScale));
            // dstRect matches srcRect's size at the origin; the scale below maps that pixel space
            // onto the item size, with max(...,1) avoiding division by zero.
            dstRect.set(0, 0, srcRect.width(), srcRect.height());
            int alpha2 = getAlpha();
            // True unless the angle is a multiple of 90 degrees; passed on to both BitmapUtils
            // draw calls.
            boolean rotated = getAngle() % 90.0F != 0;
            canvas.save();
            canvas.scale(w / Math.max(srcRect.width(), 1), h / Math.max(srcRect.height(), 1));
            int fx = isContentFlipX() ? -1 : 1;
            int fy = isContentFlipY() ? -1 : 1;
            // Mirrors around the centre of the cropped area so a flip does not move the image.
            if (fx != 1 || fy != 1)
                canvas.scale(fx, fy, srcRect.width() / 2.0F, srcRect.height() / 2.0F);

            if (hasShadow()) {
                float diag = (float) Math.sqrt(srcRect.width() * srcRect.width() + srcRect.height() * srcRect.height());
                // Distance is 20% of the crop diagonal times the percent setting, e.g. a 300x400
                // crop (diagonal 500) at distance 50 gives 50.
                float dist = diag * 0.2F * getShadowDistance() / 100.0F;
                float rad = getShadowRadians();
                float dx = (float) (dist * Math.cos(rad));
                float dy = (float) (dist * Math.sin(rad));
                if (getAngle() != 0) {
                    // Rotates the offset by the negative item angle, and the flips below negate
                    // it, to counter the canvas transforms.
                    float rRad = (float) (-getAngle() * Math.PI / 180.0);
                    float si = (float) Math.sin(rRad);
                    float co = (float) Math.cos(rRad);
                    float nx = dx * co - dy * si;
                    float ny = dx * si + dy * co;
                    dx = nx;
                    dy = ny;
                }
                if (isFlippedLeft()) dx = -dx;
                if (isFlippedTop()) dy = -dy;
                if (isContentFlipX()) dx = -dx;
                if (isContentFlipY()) dy = -dy;
                // Blur is 10% of the shorter crop side times the percent setting, at least 1, e.g.
                // 300x400 at blur 50 gives 15.
                float blurRadius = Math.max(Math.min(srcRect.width(), srcRect.height()) * 0.1F * getShadowBlur() / 100.0F, 1.0f);
                fillPaint3.setShadowLayer(blurRadius, dx, dy, getShadowColorWithAlpha(alpha2));
                // Fully transparent white: only the shadow is drawn
                fillPaint3.setColor(0x00FFFFFF);
                fillPaint3.setXfermode(getBlendMode().getXfermode());
                // Offsetting by -srcRect.left/top places the cropped region at the origin,
                // matching the drawBitmapRect call that follows.
                BitmapUtils.drawBitmapAt(canvas, bitmapHolder.getBitmap(), -srcRect.left, -srcRect.top, fillPaint3, rotated);
                // The shadow pass used a transparent color, so alpha is restored and the shadow
                // removed before the visible pass.
                fillPaint3.setAlpha(255);
                fillPaint3.clearShadowLayer();
            }
            fillPaint3.setXfermode(getBlendMode().getXfermode());
            fillPaint3.setColor(applyAlpha(color, alpha2));
            BitmapUtils.drawBitmapRect(canvas, bitmapHolder.getBitmap(), srcRect, dstRect, fillPaint3, rotated);
            // The paint is reused, so the blend mode is cleared to keep it out of later draws.
            fillPaint3.setXfermode(null);
            canvas.restore();
        }
    }

    public void copyFrom(ImageItem src) {
        super.copyFrom(src);
        outlineSize = src.outlineSize;
        color = src.color;
        keepAspectRatio = src.keepAspectRatio;
        inverted = src.inverted;
        source = src.source;
    }

    // ── 永続化 ────────────────────────────────────────────────────

    @Override
    protected void saveState(ParamStore ls) {
        super.saveState(ls);
        ls.setInt("outlineSize", outlineSize);
        ls.setInt("color", color);
        ls.setBoolean("keepAspectRatio", keepAspectRatio);
        ls.setBoolean("inverted", inverted);
        // Records whether a bitmap existed so restoreState can allocate or drop one to match.
        ls.setBoolean("bitmapValid", bitmapHolder.isAvailable());
    }

    @Override
    protected void restoreState(ParamStore ls) {
        super.restoreState(ls);
        outlineSize = ls.getInt("outlineSize", outlineSize);
        color = ls.getInt("color", color);
        keepAspectRatio = ls.getBoolean("keepAspectRatio", keepAspectRatio);
        inverted = ls.getBoolean("inverted", inverted);
        // The default is the current availability, so a missing key leaves the bitmap as it is.
        if (ls.getBoolean("bitmapValid", bitmapHolder.isAvailable())) {
            if (!bitmapHolder.isAvailable()) rebuildBitmap();
        } else {
            if (bitmapHolder.isAvailable())
                bitmapHolder.normalizeBitmap();
        }
        // Always repaints, because outline size, color or inversion may have changed.
        invalidateBitmap();
    }

    @Override
    protected boolean isStateChanged(ParamStore ls) {
        // Compares the four outline settings; bitmapValid is not part of the comparison.
        return super.isStateChanged(ls)
                || outlineSize != ls.getInt("outlineSize", outlineSize)
                || color != ls.getInt("color", color)
                || keepAspectRatio != ls.getBoolean("keepAspectRatio", keepAspectRatio)
                || inverted != ls.getBoolean("inverted", inverted);
    }

    @Override
    protected void writeState(ParamStore bundle) {
        super.writeState(bundle);
        // Nothing about the source is written when it is missing or incomplete.
        if (source != null && source.kind != null && source.properties != null) {
            bundle.setString("sourceType", source.kind);
            bundle.setString("sourceState", source.properties.serialize());
        }
    }

    @Override
    protected void readState(ParamStore data) {
        Context context = getContext();
        // Rebuilds source by creating a text or shape item, applying the saved state, and taking
        // its content; an unknown type or a null item leaves source unchanged.
        String type = data.getString("sourceType", null);
        String stateStr = data.getString("sourceState", null);
        if (type != null && stateStr != null) {
            ParamStore pb = new ParamStore();
            pb.load(stateStr);
            EditableItem item = null;
            if ("text".equals(type)) {
                item = new TextItem(context);
            } else if ("shape".equals(type)) {
                item = ShapeFactory.getInstance(context).create(context,
                        pb.getString("shapeType", ""), null, true);
            }
            if (item != null) {
                item.applyState(pb);
                source = item.getContent();
            }
        }
        // The source is restored before the base state is read.
        super.readState(data);
    }

    @Override
    protected void constrainLockedAspect(RectF rect, RectF bounds, int handle, boolean square) {
        if (!keepAspectRatio) {
            super.constrainLockedAspect(rect, bounds, handle, square);
        } else if (source != null) {
            float w = source.bounds.width();
            float h = source.bounds.height();
            if (!(w <= 0) && !(h <= 0)) {
                float s = source.strokeWidth * outlineSize / 100.0F;
                constrainAspect(rect, bounds, handle, w + s, h + s);
            }
        }
    }
}
