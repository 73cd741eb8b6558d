/*
 * Base for editable shape items, which turns the item's bounds into a path, draws it with shadow,
 * fill and stroke, and persists its style. setRect shrinks the given rectangle by sizeRatio and an
 * optional aspect ratio into the shape bounds. buildPath asks fillShapePath, which subclasses
 * override, for the outline and then applies rotation and flips. drawInner reuses one Paint across
 * the shadow, fill and stroke passes and clears its shader, mask and path effect after each pass.
 * Blur masks are cached and rebuilt lazily through dirty flags. Style values round-trip through
 * ParamStore under "shape" keys, and differsFrom compares two shapes with the same keys.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import app.locale.LocaleManager;

public abstract class ShapeView extends EditableItem {

    /**
     * path, matrix and bounds2 are scratch objects shared by buildPath, getContent, drawInner,
     * copyShapeFrom and createPreview, so each call overwrites what an earlier call left in them.
     */
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();
    private final RectF bounds2 = new RectF();

    /**
     * Holds the outline used only for the shadow pass, rebuilt on every draw.
     */
    private final Path strokePath = new Path();
    private final Paint paint;

    // config
    private float sizeRatio = 0.6f;

    // image properties
    private boolean fillEnabled = true;
    /**
     * Both gradients are owned by this view; setters copy into them instead of replacing the
     * references.
     */
    private GradientFill fillColor = new GradientFill(Color.WHITE, Color.WHITE);
    private GradientFill strokeColor = new GradientFill(Color.WHITE, Color.WHITE);
    private int fillGradientAngle = 180;
    private int strokeGradientAngle = 180;
    private int fillHardness = 100;
    private int strokeHardness = 100;
    private int strokeThickness = 0;   // 0 is disabled
    private boolean strokeCapRound = true;
    private String strokePattern = null;
    private int strokePatternInterval = 100;
    private int lineThickness = 0;
    private boolean lineCapRound = true;
    private String linePattern = null;
    private int linePatternInterval = 100;

    /**
     * Cached blur masks, rebuilt in drawInner only when the matching dirty flag is set; hardness,
     * stroke thickness, fill enable and restoreState set those flags.
     */
    private MaskFilter fillMask = null;
    private boolean fillMaskDirty = false;
    private MaskFilter strokeMask = null;
    private boolean strokeMaskDirty = false;
    /**
     * One DashPattern is reused, reconfigured with setPattern just before each stroke use.
     */
    private DashPattern pathEffect = new DashPattern();

    public ShapeView(Context context) {
        super(context);

        // shape painter
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(0f);
        paint.setStrokeMiter(8f);
        this.paint = paint;
    }

    /**
     * Returns the shared path field, so a later buildPath, getContent or createPreview call resets
     * the object already returned.
     */
    public final Path buildPath(boolean transform) {
        // build clip path
        path.reset();
        getSortedBounds(bounds2);
        fillShapePath(path, bounds2);

        // add transformation
        matrix.reset();
        if (transform) {
            // rotation
            float angle = getAngle();
            if (angle != 0f) {
                // postRotate then preScale means points are flipped first and rotated after, both
                // about the bounds centre.
                matrix.postRotate(angle, bounds2.centerX(), bounds2.centerY());
            }

            // flip
            int sw = isFlippedLeft() ? -1 : 1;
            int sh = isFlippedTop() ? -1 : 1;
            if (supportsFlip()) {
                // A content flip cancels a matching item flip; flipped left plus content flipped
                // in X gives sw = 1 and no scale.
                sw = isContentFlipX() ? -sw : sw;
                sh = isContentFlipY() ? -sh : sh;
            }

            // apply flip
            if (sw != 1 || sh != 1) {
                matrix.preScale(sw, sh, bounds2.centerX(), bounds2.centerY());
            }
        } else {
            // content flip
            if (supportsFlip()) {
                int sw = isContentFlipX() ? -1 : 1;
                int sh = isContentFlipY() ? -1 : 1;
                if (sw != 1 || sh != 1) {
                    matrix.postScale(sw, sh, bounds2.centerX(), bounds2.centerY());
                }
            }

            // fit to origin
            matrix.postTranslate(-bounds2.left, -bounds2.top);
        }

        // apply matrix
        path.transform(matrix, null);
        return path;
    }

    protected void fillShapePath(Path path, RectF rect) {
        // Default outline is the plain rectangle, drawn clockwise.
        path.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);
    }

    protected void prepareShapePath(Path path, RectF outBounds) {
        // Used by createPreview; by default it builds the same outline as fillShapePath.
        fillShapePath(path, outBounds);
    }

    public boolean isTransformable() {
        return false;
    }

    public Shader createGradient(int color, boolean swap) {
        return null;
    }

    @Override
    public boolean supportsFlip() {
        return true;
    }

    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
        super.setRect(left, top, right, bottom);

        // calculate dimension shrink by sizeRatio
        float width = sizeRatio * (right - left);
        // Example: rect 0,0,100,50 at ratio 0.6 gives 60 by 30; with a content ratio of 1, 60 > 30
        // so width becomes 30, and the bounds become 35,10,65,40, centred in the rect.
        float height = sizeRatio * (bottom - top);

        // fit dimension to the content ratio when it is set
        float ratio = getContentMargin();
        if (ratio > 0f) {
            if (width > height * ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }

        // calculate outer frame of bounds
        float bl = (left + right - width) / 2f;
        float bt = (top + bottom - height) / 2f;
        float br = bl + width;
        float bb = bt + height;
        setBounds(bl, bt, br, bb);
    }

    @Override
    public ElementInfo getContent() {
        // build untransformed shape path
        path.reset();
        getSortedBounds(bounds2);
        fillShapePath(path, bounds2);

        // The radius is half the shorter side of the sorted, untransformed bounds.
        float radius = Math.min(bounds2.width(), bounds2.height()) / 2f;
        return new ElementInfo(this, path, bounds2, radius);
    }

    protected Shader createFillGradient(RectF bounds, int angle, GradientFill gradient) {
        float width = bounds.width();
        float height = bounds.height();
        // The shader covers 0..width by 0..height because the path drawn by drawInner is first
        // moved to the origin by buildPath(false).
        return gradient.getShader(0, 0, width, height, angle);
    }

    @Override
    protected void drawInner(Canvas canvas) {
        // create clip path
        getSortedBounds(bounds2);
        // Built with transform false, so the path has content flips and is moved to the origin but
        // has no rotation.
        Path clipPath = buildPath(false);
        canvas.save();

        // apply alpha
        int alpha = getAlpha();
        paint.setAlpha(alpha);

        // setup blend mode and line join
        paint.setXfermode(getBlendMode().getXfermode());
        if (strokeCapRound) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        } else {
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeJoin(Paint.Join.MITER);
        }

        // draw shadow
        if (hasShadow() && (fillEnabled || strokeThickness > 0)) {
            // calculate shadow offset and blur radius
            float dx, dy, blurRadius;
            if (this instanceof BaseLineShape) {
                float thickness = ((BaseLineShape)this).getThickness();
                // Line shapes scale the shadow by their thickness: thickness 10 and shadow
                // distance 50 give an offset length of 2.5 px, and blur is 10 % of thickness
                // scaled by the blur percentage, never below 1.
                float distance = 0.5f * thickness * getShadowDistance() / 100f;
                float radian = getShadowRadians();
                dx = (float)(distance * Math.cos(radian));
                dy = (float)(distance * Math.sin(radian));
                blurRadius = Math.max(0.1f * thickness * getShadowBlur() / 100f, 1.0f);

                //  handle flip
                if (isFlippedLeft()) {
                    dx = -dx;
                }
                if (isFlippedTop()) {
                    dy = -dy;
                }
            } else {
                float length = (float)Math.sqrt(bounds2.width()*bounds2.width() + bounds2.height()*bounds2.height());
                // Other shapes scale by the bounds diagonal: 300 by 400 bounds give a diagonal of
                // 500, so shadow distance 100 yields an offset of 100 px.
                float distance = 0.2f * length * getShadowDistance() / 100f;
                float radian = getShadowRadians();
                dx = (float)(distance * Math.cos(radian));
                dy = (float)(distance * Math.sin(radian));

                //  handle rotation
                if (getAngle() != 0f) {
                    // Rotates the offset by the negative of the item angle; at 90 degrees an
                    // offset of (10, 0) becomes (0, -10).
                    float angle = (float)(-getAngle() * Math.PI / 180f);
                    float dxr = dx, dyr = dy;
                    float sin = (float)Math.sin(angle);
                    float cos = (float)Math.cos(angle);
                    dx = dxr * cos - dyr * sin;
                    dy = dyr * cos + dxr * sin;
                }

                // handle flip
                dx = isFlippedLeft() ? -dx : dx;
                dy = isFlippedTop() ? -dy : dy;
                blurRadius = Math.max(0.1f * Math.min(bounds2.width(), bounds2.height()) * getShadowBlur() / 100f, 1.0f);
            }

            // build shadow path
            strokePath.reset();
            if (strokeThickness > 0) {
                paint.setStrokeWidth(strokeThickness);
                if (fillEnabled) {
                    // With both fill and stroke, API 19 and later take the outline of fill plus
                    // stroke from getFillPath; older versions use only the fill outline.
                    if (Build.VERSION.SDK_INT >= 19) {
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.getFillPath(clipPath, strokePath);
                    } else {
                        strokePath.addPath(clipPath);
                    }
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    // A stroke-only shadow takes the outline of the dashed stroke, so the shadow
                    // follows the dashes; the effect is cleared at once so the later passes start
                    // without it.
                    pathEffect.setPattern(strokeThickness, strokePattern, strokePatternInterval);
                    paint.setPathEffect(pathEffect.getEffect());
                    paint.getFillPath(clipPath, strokePath);
                    paint.setPathEffect(null);
                }
            } else {
                strokePath.addPath(clipPath);
            }

            // draw shape shadow
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(blurRadius, dx, dy, getShadowColorWithAlpha(alpha));
            // The shadow colour comes from the shadow layer. The opaque white body drawn here
            // carries the shape alpha, and the fill and stroke passes are drawn over it.
            paint.setColor(applyAlpha(Color.WHITE, alpha));
            canvas.drawPath(strokePath, paint);
            // Restores the paint alpha after the white colour set above and removes the shadow
            // layer so the fill and stroke passes cast no shadow.
            paint.setAlpha(alpha);
            paint.clearShadowLayer();
        }

        // draw shape path
        if (fillEnabled) {
            // create fill blur mask
            if (fillMaskDirty) {
                // The fill mask is sized by Brush.getMaxThickness rather than by any stroke width.
                fillMask = Brush.createBlurFilterFor(getContext(), Brush.getMaxThickness(getContext()), fillHardness);
                fillMaskDirty = false;
            }

            // apply gradient paint
            paint.setStyle(Paint.Style.FILL);
            if (fillColor.isUniform()) {
                paint.setColor(applyAlpha(fillColor.getPrimaryColor(), alpha));
            } else {
                // handle flip of the gradient
                int angle = fillGradientAngle;
                if (isFlippedLeft()) {
                    // A horizontal flip mirrors the angle: 90 becomes 270, and 0 becomes 360,
                    // which wraps back to 0.
                    angle = 360 - angle;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                }
                if (isFlippedTop()) {
                    // A vertical flip reflects it about 90: 0 becomes 180, and 270 becomes -90,
                    // which wraps to 270.
                    angle = 180 - angle;
                    if (angle < 0) {
                        angle += 360;
                    }
                }

                // apply gradient shader
                paint.setColor(applyAlpha(Color.WHITE, alpha));
                paint.setShader(createFillGradient(bounds2, angle, fillColor));
            }

            // draw blur path
            paint.setMaskFilter(fillMask);
            canvas.drawPath(clipPath, paint);
            // Mask and shader are cleared so the stroke pass and the next draw do not inherit
            // them.
            paint.setMaskFilter(null);
            paint.setShader(null);
        }

        // draw shape stroke path
        if (strokeThickness > 0) {
            // create stroke blur mask
            if (strokeMaskDirty) {
                // Unlike the fill mask, the stroke mask is sized by the stroke thickness.
                strokeMask = Brush.createBlurFilterFor(getContext(), strokeThickness, strokeHardness);
                strokeMaskDirty = false;
            }

            // apply gradient paint
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeThickness);
            if (strokeColor.isUniform()) {
                // apply uniform color
                paint.setColor(applyAlpha(strokeColor.getPrimaryColor(), alpha));
            } else {
                // handle flip of the gradient
                int angle = strokeGradientAngle;
                if (isFlippedLeft()) {
                    angle = 360 - angle;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                }
                if (isFlippedTop()) {
                    angle = 180 - angle;
                    if (angle < 0) {
                        angle += 360;
                    }
                }

                // apply gradient shader
                paint.setColor(applyAlpha(Color.WHITE, alpha));
                paint.setShader(createFillGradient(bounds2, angle, strokeColor));
            }

            // draw blur path
            paint.setMaskFilter(strokeMask);
            // The same pattern settings as the stroke-only shadow are applied, so the stroke
            // dashes line up with that shadow.
            pathEffect.setPattern(strokeThickness, strokePattern, strokePatternInterval);
            paint.setPathEffect(pathEffect.getEffect());
            canvas.drawPath(clipPath, paint);
            paint.setPathEffect(null);
            paint.setMaskFilter(null);
            paint.setShader(null);
        }

        // restore state
        canvas.restore();
    }

    public final void copyShapeFrom(ShapeView other) {
        // Base properties are copied first; the bounds set further down and the subclass hook run
        // after them and take precedence.
        super.copyFrom(other);

        // copy shape properties
        setFillEnabled(other.isFillEnabled());
        setFillColor(other.getFillColor());
        setStrokeColor(other.getStrokeColor());
        setFillGradientAngle(other.getFillGradientAngle());
        setStrokeGradientAngle(other.getStrokeGradientAngle());
        setFillHardness(other.getFillHardness());
        setStrokeHardness(other.getStrokeHardness());
        setStrokeThickness(other.getStrokeThickness());
        setStrokeCapRound(other.isStrokeCapRound());
        setStrokePattern(other.getStrokePattern());
        setStrokePatternInterval(other.getStrokePatternInterval());
        // Line thickness is copied for any source, but setLineThickness ignores it while this view
        // is dirty.
        setLineThickness(other.getLineThickness());

        // copy when sub-type is the same
        if (getShapeType().equals(other.getShapeType())) {
            setLineCapRound(other.isLineCapRound());
            setLinePattern(other.getLinePattern());
            setLinePatternInterval(other.getLinePatternInterval());
        }

        // convert line bounds to square shape bounds
        if (other instanceof BaseLineShape && !(this instanceof BaseLineShape)) {
            // expand the shorter side to match the longer one
            other.getSortedBounds(bounds2);
            if (bounds2.width() > bounds2.height()) {
                // Example: line bounds 0,0,100,20 give size 40, so top and bottom grow to -40 and
                // 60, forming a 100 by 100 square with the same centre.
                float size = (bounds2.width() - bounds2.height()) / 2f;
                bounds2.top -= size;
                bounds2.bottom += size;
            } else {
                float size = (bounds2.height() - bounds2.width()) / 2f;
                bounds2.left -= size;
                bounds2.right += size;
            }

            // copy sorted points to bounds
            setBounds(bounds2.left, bounds2.top, bounds2.right, bounds2.bottom);
        }

        // extended class copy
        onShapeCopied(other);
    }

    public void onShapeCopied(ShapeView other) {
    }

    @Override
    protected void saveState(ParamStore store) {
        super.saveState(store);

        // save shape properties
        store.setBoolean("shapeFill", isFillEnabled());
        store.setString("shapeColor", fillColor.serialize());
        store.setString("shapeStrokeColor", strokeColor.serialize());
        store.setInt("shapeGradientAngle", getFillGradientAngle());
        store.setInt("shapeStrokeGradientAngle", getStrokeGradientAngle());
        store.setInt("shapeHardness", getFillHardness());
        store.setInt("shapeStrokeHardness", getStrokeHardness());
        store.setInt("shapeStrokeThickness", getStrokeThickness());
        store.setBoolean("shapeStrokeCap", isStrokeCapRound());
        store.setString("shapeStrokePattern", getStrokePattern());
        store.setInt("shapeStrokePatternInterval", getStrokePatternInterval());
        store.setInt("shapeLineThickness", getLineThickness());
        store.setBoolean("shapeLineCap", isLineCapRound());
        store.setString("shapeLinePattern", getLinePattern());
        store.setInt("shapeLinePatternInterval", getLinePatternInterval());
    }

    @Override
    protected void restoreState(ParamStore store) {
        super.restoreState(store);

        // restore shape properties
        setFillEnabled(store.getBoolean("shapeFill", isFillEnabled()));

        // load legacy settings
        String oldTopColor = store.getString("shapeTopColor", "");
        if (oldTopColor == null || oldTopColor.isEmpty()) {
            // load gradient fill value
            fillColor.parse(store.getString("shapeColor", fillColor.serialize()));
            strokeColor.parse(store.getString("shapeStrokeColor", strokeColor.serialize()));
        } else {
            // load old gradient format
            fillColor.loadOrDefault("", store.getInt("shapeTopColor", Color.WHITE), store.getInt("shapeBottomColor", Color.WHITE));
            strokeColor.loadOrDefault("", store.getInt("shapeStrokeTopColor", Color.WHITE), store.getInt("shapeStrokeBottomColor", Color.WHITE));
        }
        setFillGradientAngle(store.getInt("shapeGradientAngle", getFillGradientAngle()));
        setStrokeGradientAngle(store.getInt("shapeStrokeGradientAngle", getStrokeGradientAngle()));
        setFillHardness(store.getInt("shapeHardness", getFillHardness()));
        setStrokeHardness(store.getInt("shapeStrokeHardness", getStrokeHardness()));
        setStrokeThickness(store.getInt("shapeStrokeThickness", getStrokeThickness()));
        setStrokeCapRound(store.getBoolean("shapeStrokeCap", isStrokeCapRound()));
        setStrokePattern(store.getString("shapeStrokePattern", getStrokePattern()));
        setStrokePatternInterval(store.getInt("shapeStrokePatternInterval", getStrokePatternInterval()));
        setLineThickness(store.getInt("shapeLineThickness", getLineThickness()));
        setLineCapRound(store.getBoolean("shapeLineCap", isLineCapRound()));
        setLinePattern(store.getString("shapeLinePattern", getLinePattern()));
        setLinePatternInterval(store.getInt("shapeLinePatternInterval", getLinePatternInterval()));
        // Forces both masks to be rebuilt on the next draw, even when every setter above saw an
        // unchanged value and marked nothing dirty.
        fillMaskDirty = true;
        strokeMaskDirty = true;
    }

    @Override
    protected boolean isStateChanged(ParamStore store) {
        // Each lookup defaults to the current value, so a key absent from the store counts as
        // unchanged; pattern comparisons go through getters that turn null into "".
        return super.isStateChanged(store)
                || fillEnabled != store.getBoolean("shapeFill", isFillEnabled())
                || !fillColor.serialize().equals(store.getString("shapeColor", fillColor.serialize()))
                || !strokeColor.serialize().equals(store.getString("shapeStrokeColor", strokeColor.serialize()))
                || fillGradientAngle != store.getInt("shapeGradientAngle", getFillGradientAngle())
                || strokeGradientAngle != store.getInt("shapeStrokeGradientAngle", getStrokeGradientAngle())
                || fillHardness != store.getInt("shapeHardness", getFillHardness())
                || strokeHardness != store.getInt("shapeStrokeHardness", getStrokeHardness())
                || strokeThickness != store.getInt("shapeStrokeThickness", getStrokeThickness())
                || strokeCapRound != store.getBoolean("shapeStrokeCap", isStrokeCapRound())
                || !getStrokePattern().equals(store.getString("shapeStrokePattern", getStrokePattern()))
                || strokePatternInterval != store.getInt("shapeStrokePatternInterval", getStrokePatternInterval())
                || lineThickness != store.getInt("shapeLineThickness", getLineThickness())
                || lineCapRound != store.getBoolean("shapeLineCap", isLineCapRound())
                || !getLinePattern().equals(store.getString("shapeLinePattern", getLinePattern()))
                || linePatternInterval != store.getInt("shapeLinePatternInterval", getLinePatternInterval());
    }

    @Override
    protected void writeState(ParamStore store) {
        super.writeState(store);
        // shapeType is written here and not in saveState, so differsFrom compares the type on its
        // own first.
        store.setString("shapeType", getShapeType());
    }

    public final boolean differsFrom(ShapeView other) {
        // quick check by shape type
        if (!other.getShapeType().equals(getShapeType())) {
            return true;
        }

        // do full state comparison
        ParamStore store = new ParamStore();
        // Writes the other shape's properties into a fresh store and compares them with this
        // view's fields through isStateChanged.
        other.saveState(store);
        return isStateChanged(store);
    }

    @Override
    public void clearProperties() {
        super.clearProperties();
        // Drops the cached masks.
        fillMask = null;
        strokeMask = null;
    }

    public final boolean isFillEnabled() {
        return fillEnabled;
    }

    public final boolean setFillEnabled(boolean fillEnabled) {
        if (this.fillEnabled != fillEnabled) {
            this.fillEnabled = fillEnabled;
            fillMaskDirty = true;
        }
        // Returns the value now held, and marks the fill mask dirty only when it actually changed.
        return this.fillEnabled;
    }

    public final GradientFill getFillColor() {
        // Returns the live instance; changing it changes what the next draw paints.
        return fillColor;
    }

    public final void setFillColor(GradientFill fillColor) {
        this.fillColor.copyFrom(fillColor);
    }

    public final GradientFill getStrokeColor() {
        return strokeColor;
    }

    public final void setStrokeColor(GradientFill strokeColor) {
        this.strokeColor.copyFrom(strokeColor);
    }

    public final int getFillGradientAngle() {
        return fillGradientAngle;
    }

    public final void setFillGradientAngle(int fillGradientAngle) {
        this.fillGradientAngle = fillGradientAngle;
    }

    public final int getStrokeGradientAngle() {
        return strokeGradientAngle;
    }

    public final void setStrokeGradientAngle(int strokeGradientAngle) {
        this.strokeGradientAngle = strokeGradientAngle;
    }

    public final int getFillHardness() {
        return fillHardness;
    }

    public final void setFillHardness(int fillHardness) {
        if (this.fillHardness != fillHardness) {
            // The change check uses the raw argument, then the stored value is clamped to 0..100,
            // so -5 is stored as 0.
            this.fillHardness = Math.min(Math.max(0, fillHardness), 100);
            fillMaskDirty = true;
        }
    }

    public final int getStrokeHardness() {
        return strokeHardness;
    }

    public final void setStrokeHardness(int strokeHardness) {
        if (this.strokeHardness != strokeHardness) {
            this.strokeHardness = Math.min(Math.max(0, strokeHardness), 100);
            strokeMaskDirty = true;
        }
    }

    public final int getStrokeThickness() {
        return strokeThickness;
    }

    public final void setStrokeThickness(int strokeThickness) {
        if (this.strokeThickness != strokeThickness) {
            // Zero turns off the stroke pass and removes the stroke from the shadow outline; a
            // change marks the stroke mask dirty.
            this.strokeThickness = strokeThickness;
            strokeMaskDirty = true;
        }
    }

    public final boolean isStrokeCapRound() {
        return strokeCapRound;
    }

    public final void setStrokeCapRound(boolean strokeCapRound) {
        this.strokeCapRound = strokeCapRound;
    }

    public final String getStrokePattern() {
        // A null pattern is reported as an empty string, which saveState and isStateChanged rely
        // on.
        return strokePattern != null? strokePattern : "";
    }

    public final void setStrokePattern(String strokePattern) {
        this.strokePattern = strokePattern;
    }

    public final int getStrokePatternInterval() {
        return strokePatternInterval;
    }

    public final void setStrokePatternInterval(int strokePatternInterval) {
        // Clamped to 10..200: 5 is stored as 10 and 250 as 200.
        this.strokePatternInterval = Math.min(Math.max(strokePatternInterval, 10), 200);
    }

    public final int getLineThickness() {
        // handle dynamic resize line thickness
        if (isDirty()) {
            // While dirty, thickness is derived from the larger side divided by 20, at least 1:
            // 200 by 40 gives 10, and 10 by 10 gives 0.5, which is raised to 1.
            return (int)Math.max(Math.max(getWidth(), getHeight()) / 20f, 1f);
        }
        return lineThickness;
    }

    public final void setLineThickness(int lineThickness) {
        // ignore when dirty or unchanged
        if (isDirty() || this.lineThickness == lineThickness) {
            return;
        }

        // update line thickness
        this.lineThickness = lineThickness;
    }

    public final boolean isLineCapRound() {
        return lineCapRound;
    }

    public final void setLineCapRound(boolean lineCapRound) {
        this.lineCapRound = lineCapRound;
    }

    public final String getLinePattern() {
        // A null pattern is reported as an empty string, as for the stroke pattern.
        return linePattern != null? linePattern : "";
    }

    public final void setLinePattern(String linePattern) {
        this.linePattern = linePattern;
    }

    public final int getLinePatternInterval() {
        return linePatternInterval;
    }

    public final void setLinePatternInterval(int linePatternInterval) {
        // Clamped to 10..200, as for the stroke pattern interval.
        this.linePatternInterval = Math.min(Math.max(linePatternInterval, 10), 200);
    }

    /**
     * The type string is compared by copyShapeFrom and differsFrom and written by writeState.
     */
    public abstract String getShapeType();

    public boolean applyHandleMask() {
        return false;
    }

    public Drawable createPreview(Context context) {
        int border = LocaleManager.dpToPx(context, 1);
        int size = LocaleManager.dpToPx(context, 20);

        // build path before prepare
        path.reset();
        // The preview is a 20 dp square inset by a 1 dp border on each side.
        bounds2.set(border, border, size - border, size - border);

        // fit bounds to the content ratio when it is set
        float ratio = getContentMargin();
        if (ratio > 0f) {
            // Same ratio fit as setRect but centred inside the preview square: 18 by 18 bounds
            // with ratio 2 keep width 18 and get height 9, pushed down by 4.5.
            if (bounds2.width() > bounds2.height() * ratio) {
                float width = bounds2.height() * ratio;
                float offset = (bounds2.width() - width) / 2f;
                bounds2.left += offset;
                bounds2.right = bounds2.left + width;
            } else {
                float height = bounds2.width() / ratio;
                float offset = (bounds2.height() - height) / 2f;
                bounds2.top += offset;
                bounds2.bottom = bounds2.top + height;
            }
        }

        // prepare shape path
        prepareShapePath(path, bounds2);

        // create path drawable
        return new TintedPathDrawable(context, path, size, size);
    }
}
