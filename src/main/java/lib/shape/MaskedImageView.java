/*
 * Shows a bitmap on an editable canvas item, cropped by a rectangle, a shape, or recorded brush
 * strokes, with optional padding, gradient background, drop shadow, flip and alpha. The image
 * comes from a Uri through loadImage or from a bitmap passed to setImageBitmap. cropRect plus the
 * padding percentages give contentWidth and contentHeight, which drive aspect locking, initial
 * placement and the scale used in drawInner. updateMask renders the current crop into an
 * alpha-only mask bitmap the size of the image, and drawInner draws from that mask when it exists,
 * otherwise from the shape, strokes or rectangle directly. saveState, restoreState and
 * isStateChanged round-trip every setting through a ParamStore, and restore rescales crop, shape
 * and strokes when the image size differs.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import lib.log.Logger;
import lib.error.CodedException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.storage.FileUtils;
import lib.ui.widget.ToastHelper;

public class MaskedImageView extends EditableItem {
    /**
     * Share of the crop diagonal used as the shadow offset at distance 100; a 300x400 crop
     * (diagonal 500) at distance 50 gives 500 * 0.2 * 50 / 100 = 50 content pixels.
     */
    final float offsetRatio = 0.2F;
    /**
     * Share of the shorter crop side used as the shadow blur radius at blur 100; a 300x400 crop at
     * blur 100 gives 300 * 0.1 = 30, and drawInner never goes below 1.
     */
    final float blurRatio = 0.1F;
    /**
     * imageHolder holds the source picture; maskHolder holds the alpha-only composite built by
     * updateMask, created at the image's width and height.
     */
    private BitmapHolder imageHolder, maskHolder;
    /**
     * Padding is a percentage of the crop size added to the content box, and restoreState clamps
     * it to 0..100; a 300 pixel wide crop with paddingX 20 gives contentWidth 360.
     */
    private int paddingX = 0;
    private int paddingY = 0;
    /**
     * Changed only by copying values into this instance, so the object returned by
     * getBackgroundColor stays the live one.
     */
    private GradientFill backgroundColor = new GradientFill(0xFFFFFF, 0xFFFFFF);
    private int backgroundGradientAngle = 180;
    /**
     * setRect uses this to align the item's first placement inside the offset area.
     */
    private GravityPicker initialPosition = new GravityPicker(true);
    private boolean keepAspectRatio = true;
    /**
     * When true, setRect fills the getOffsetX by getOffsetY area instead of sizing to between half
     * and four fifths of the frame.
     */
    private boolean fitToMainSize = false;
    // 0: rectangle crop, 1: shape mask, 2: brush strokes mask
    private int cropMode = 0;
    /**
     * In image pixel coordinates; modes 1 and 2 keep it at the full image because setCropMode and
     * setCropRect reset it there.
     */
    private Rect cropRect = new Rect();
    /**
     * Derived by updateContentSize from cropRect and the padding, so every change to either goes
     * through that method to keep them in step.
     */
    private int contentWidth, contentHeight;
    private ShapeView shape;
    /**
     * Built in setShape from the shape's fill hardness and applied while the shape is drawn, in
     * the mask and in the no-mask fallback.
     */
    private MaskFilter maskFilter = null;
    /**
     * The paints are reused by every draw; each block sets the shader, xfermode, alpha or filter
     * it relies on and resets the shader, filter and alpha afterwards.
     */
    private final Paint fillPaint2, strokePaint2, clearPaint, shapePaint, backgroundPaint;
    /**
     * Filled only by setBrushStrokes when the crop mode is not 0, by copyFrom, or by restoreState;
     * the items are copies, never the caller's objects.
     */
    private ArrayList<Brush> brushStrokes = new ArrayList<>();
    private boolean inverted = false;
    private Uri imageUri;
    /**
     * True when the bitmap in imageHolder came from setImageBitmap with owned set; before any new
     * bitmap is installed an owned one is handed to takeBitmap and the flag cleared.
     */
    private boolean bitmapOwned = false;
    /**
     * Cached filter for the last alpha written into colorMatrix[18]; drawInner rebuilds it only
     * when the item alpha changes.
     */
    private ColorMatrixColorFilter colorFilter;
    // identity color matrix; element 18 scales the alpha channel
    private final float[] colorMatrix = new float[]{
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1.0f, 0};
    /**
     * Reused by createShader so each draw does not allocate a matrix.
     */
    private Matrix shaderMatrix = new Matrix();
    /**
     * Radius that blurFilter was built with, compared in drawInner to decide whether the cached
     * filter can be reused; restoreState drops the filter.
     */
    private float shadowRadius = 0;
    private MaskFilter blurFilter = null;
    /**
     * SRC_IN keeps the image only where the mask already has coverage; SRC_OUT keeps it only where
     * the mask is empty and is used when inverted is true.
     */
    private final PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private final PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    /**
     * The four stroke-style paints share the same setup; the fill and shape paints end with FILL
     * because the last setStyle call replaces the earlier STROKE.
     */
    public MaskedImageView(Context context) {
        super(context);
        imageHolder = new BitmapHolder(context);
        maskHolder = new BitmapHolder(context);
        fillPaint2 = new Paint();
        fillPaint2.setAntiAlias(true);
        fillPaint2.setDither(false);
        fillPaint2.setFilterBitmap(true);
        fillPaint2.setColor(Color.WHITE);
        fillPaint2.setStyle(Paint.Style.STROKE);
        fillPaint2.setStrokeJoin(Paint.Join.ROUND);
        fillPaint2.setStrokeCap(Paint.Cap.ROUND);
        fillPaint2.setStrokeWidth(0);
        fillPaint2.setStyle(Paint.Style.FILL);
        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        shapePaint.setDither(false);
        shapePaint.setFilterBitmap(true);
        shapePaint.setColor(Color.WHITE);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeJoin(Paint.Join.ROUND);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setStrokeWidth(0);
        shapePaint.setStyle(Paint.Style.FILL);
        strokePaint2 = new Paint();
        strokePaint2.setAntiAlias(true);
        strokePaint2.setDither(false);
        strokePaint2.setFilterBitmap(true);
        strokePaint2.setColor(Color.WHITE);
        strokePaint2.setStyle(Paint.Style.STROKE);
        strokePaint2.setStrokeJoin(Paint.Join.ROUND);
        strokePaint2.setStrokeCap(Paint.Cap.ROUND);
        strokePaint2.setStrokeWidth(0);
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setDither(false);
        clearPaint.setFilterBitmap(true);
        clearPaint.setColor(Color.WHITE);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeJoin(Paint.Join.ROUND);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setStrokeWidth(0);
        // CLEAR mode makes anything drawn with this paint set the covered pixels to zero; it is
        // passed to Brush.draw together with the stroke paint.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(false);
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Drops the mask, the image Uri, the shape and its blur filter, and lets resetBitmapState
     * decide what happens to the bitmap based on ownership.
     */
    @Override
    public void clearProperties() {
        clearMaskBitmap();
        imageUri = null;
        resetBitmapState();
        shape = null;
        maskFilter = null;
    }

    /**
     * Copies every setting through copyFrom, then gives the new view its own copy of the bitmap in
     * the holder's config, falling back to ARGB_8888 when the holder reports none. A failed copy
     * makes the whole call return null. The copy is passed as not owned, and refreshMask rebuilds
     * the mask that setImageBitmap just cleared.
     */
    @Override
    public EditableItem createNew(Context context) {
        MaskedImageView view = new MaskedImageView(context);
        view.copyFrom(this);
        Bitmap bitmap;
        try {
            Bitmap.Config config = imageHolder.getConfig();
            if (config == null)
                config = Bitmap.Config.ARGB_8888;
            bitmap = BitmapUtils.copyBitmap(imageHolder.getBitmap(), config, false);
        } catch (CodedException e) {
            return null;
        }
        view.setImageBitmap(bitmap, false);
        view.refreshMask();
        return view;
    }

    /**
     * An owned bitmap is handed back through takeBitmap and the flag cleared; otherwise the holder
     * only normalizes the bitmap it has.
     */
    private void resetBitmapState() {
        if (bitmapOwned) {
            bitmapOwned = false;
            imageHolder.takeBitmap();
        } else
            imageHolder.normalizeBitmap();
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the callback picks a sample size
     * that keeps the pixel count under the device maximum and turns bounds-only decoding off for
     * the second pass. The mask is cleared first so it never outlives its image. An owned bitmap
     * is released before the new one is set, and bitmapOwned stays false afterwards. If decoding
     * throws, the exception leaves the current bitmap in place.
     */
    public void loadImage(Uri uri) throws CodedException {
        clearMaskBitmap();
        final long maxPixelCount = AndroidCompat.getMaxPixels(getContext());
        BitmapFactory.Options options = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
        Bitmap bitmap = BitmapUtils.decodeUri(getContext(), uri, options, true, false, new BitmapUtils.OptionsCallback() {
            @Override
            public void onOptionsDecoded(BitmapFactory.Options options) {
                options.inSampleSize = BitmapUtils.calculateInSampleSize(
                        options.outWidth, options.outHeight, maxPixelCount);
                options.inJustDecodeBounds = false;
            }
        });
        if (bitmapOwned) {
            bitmapOwned = false;
            imageHolder.takeBitmap();
        }
        imageHolder.setBitmap(bitmap);
    }

    /**
     * A new image resets the crop to the whole picture and discards the shape and strokes, since
     * their coordinates belong to the old image; onFinish then resizes the item to the new content
     * aspect.
     */
    public void setImageUri(Uri uri) throws CodedException {
        imageUri = uri;
        loadImage(imageUri);
        setCropBounds(0, 0, imageHolder.getWidth(), imageHolder.getHeight());
        shape = null;
        maskFilter = null;
        brushStrokes.clear();
        onFinish();
    }

    /**
     * Only contentWidth is recomputed here; the item's on-screen size is left as it is by this
     * call.
     */
    public void setPaddingX(int paddingX) {
        this.paddingX = paddingX;
        updateContentSize();
    }

    public int getPaddingX() {
        return paddingX;
    }

    public void setPaddingY(int paddingY) {
        this.paddingY = paddingY;
        updateContentSize();
    }

    public int getPaddingY() {
        return paddingY;
    }

    /**
     * Copies the values, so later changes to the caller's object do not reach this view.
     */
    public void setBackgroundColor(GradientFill backgroundColor) {
        this.backgroundColor.copyFrom(backgroundColor);
    }

    public GradientFill getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundGradientAngle() {
        return backgroundGradientAngle;
    }

    public void setBackgroundGradientAngle(int angle) {
        this.backgroundGradientAngle = angle;
    }

    public GravityPicker getInitialPosition() {
        return initialPosition;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public boolean isAspectFixed() {
        return keepAspectRatio;
    }

    /**
     * Only a change of value does anything; switching the lock on fits the current size to the
     * content aspect, switching it off keeps the size.
     */
    @Override
    public void resetLockRatio(boolean value) {
        super.resetLockRatio(value);
        if (value != keepAspectRatio) {
            keepAspectRatio = value;
            if (keepAspectRatio)
                fitContentToAspect();
        }
    }

    @Override
    public float applyLockRatio(float sizeX, boolean limitX) {
        if (keepAspectRatio) {
            float ratioX = contentWidth, ratioY = contentHeight;
            if (!(ratioX <= 0) && !(ratioY <= 0)) {
                if (limitX)
                    sizeX = sizeX * ratioY / ratioX;
                else
                    sizeX = sizeX * ratioX / ratioY;
            }
        } else
            sizeX = super.applyLockRatio(sizeX, limitX);
        return sizeX;
    }

    public boolean isFitToMainSize() {
        return fitToMainSize;
    }

    public void setFitToMainSize(boolean value) {
        fitToMainSize = value;
    }

    public int getCropMode() {
        return cropMode;
    }

    /**
     * Any call, even with the same mode, resets the crop to the full image and clears the shape,
     * its filter and all brush strokes before refitting the size.
     */
    public void setCropMode(int cropMode) {
        this.cropMode = cropMode;
        setCropBounds(0, 0, imageHolder.getWidth(), imageHolder.getHeight());
        shape = null;
        maskFilter = null;
        brushStrokes.clear();
        onFinish();
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Only rectangle mode takes the given rect, unvalidated; the other modes ignore it and reset
     * to the full image.
     */
    public void setCropRect(Rect rect) {
        if (cropMode == 0)
            applyCropRect(rect);
        else
            setCropBounds(0, 0, imageHolder.getWidth(), imageHolder.getHeight());
        onFinish();
    }

    private void applyCropRect(Rect rect) {
        setCropBounds(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void setCropBounds(int left, int top, int right, int bottom) {
        cropRect.set(left, top, right, bottom);
        updateContentSize();
    }

    /**
     * Truncates to int; a 200x100 crop with paddingX 50 and paddingY 0 gives 300x100.
     */
    private void updateContentSize() {
        contentWidth = (int) (cropRect.width() * (paddingX / 100F + 1F));
        contentHeight = (int) (cropRect.height() * (paddingY / 100F + 1F));
    }

    public ShapeView getShape() {
        return shape;
    }

    /**
     * The shape must not be null, since its hardness is read at once; hardness is clamped to
     * 0..100 before the blur filter is built at the brushes' maximum thickness.
     */
    public void setShape(ShapeView shape) {
        this.shape = shape;
        int fillHardness = Math.min(Math.max(0, this.shape.getFillHardness()), 100);
        maskFilter = Brush.createBlurFilterFor(getContext(),
                Brush.getMaxThickness(getContext()), fillHardness);
    }

    public ArrayList<Brush> getBrushStrokes() {
        return brushStrokes;
    }

    /**
     * Copies each stroke; in rectangle mode the list is left empty whatever is passed in.
     */
    public void setBrushStrokes(ArrayList<Brush> list) {
        brushStrokes.clear();
        if (cropMode != 0) {
            for (Brush source : list) {
                brushStrokes.add(new Brush(source));
            }
        }
    }

    public boolean hasImage() {
        return imageHolder.isAvailable();
    }

    public Bitmap getImageBitmap() {
        return imageHolder.getBitmap();
    }

    /**
     * Clears the mask and leaves it cleared, so drawInner uses its no-mask paths until refreshMask
     * runs. The previous bitmap is handed to takeBitmap only if it was owned.
     */
    public void setImageBitmap(Bitmap bitmap, boolean owned) {
        clearMaskBitmap();
        if (bitmapOwned)
            imageHolder.takeBitmap();
        bitmapOwned = owned;
        imageHolder.setBitmap(bitmap);
    }

    public boolean isBitmapOwned() {
        return bitmapOwned;
    }

    /**
     * Clears the mask first because the bitmap it was built from may change; true normalizes the
     * held bitmap, false calls takeBitmap.
     */
    public void setBitmapLocked(boolean value) {
        clearMaskBitmap();
        if (value)
            imageHolder.normalizeBitmap();
        else
            imageHolder.takeBitmap();
    }

    /**
     * In rectangle mode the mask is only needed for a shadow, so it is rebuilt or dropped just
     * when the shadow turns on or off; updateMask clears it when none is needed.
     */
    @Override
    public void setShadowDistance(int distance) {
        boolean shadow = hasShadow();
        super.setShadowDistance(distance);
        if (cropMode == 0 && hasShadow() != shadow)
            updateMask(true);
    }

    @Override
    public void setShadowBlur(int blur) {
        boolean shadow = hasShadow();
        super.setShadowBlur(blur);
        if (cropMode == 0 && hasShadow() != shadow)
            updateMask(true);
    }

    @Override
    public boolean supportsFlip() {
        return true;
    }

    /**
     * The mask bakes in the flipped image shader, so it is refreshed on a real change of flip;
     * passing false only redraws a mask that already exists.
     */
    @Override
    public void setFlipContentX(boolean value) {
        boolean flipped = isContentFlipX();
        super.setFlipContentX(value);
        if ((cropMode != 0 || hasShadow()) && flipped != value)
            updateMask(false);
    }

    @Override
    public void setFlipContentY(boolean value) {
        boolean flipped = isContentFlipY();
        super.setFlipContentY(value);
        if ((cropMode != 0 || hasShadow()) && flipped != value)
            updateMask(false);
    }

    /**
     * Bitmap filtering is switched on only while the item is selected.
     */
    @Override
    public void onSelectedChanged(boolean selected) {
        fillPaint2.setFilterBitmap(selected);
        shapePaint.setFilterBitmap(selected);
        strokePaint2.setFilterBitmap(selected);
    }

    /**
     * Fits the content aspect inside the current box; a 300x300 item with 400x200 content compares
     * 300/400 = 0.75 with 300/200 = 1.5, takes the full width and becomes 300x150.
     */
    private void fitContentToAspect() {
        float ratioX = contentWidth, ratioY = contentHeight;
        float sizeX = getWidth(), sizeY = getHeight();
        if (!(ratioX <= 0) && !(ratioY <= 0) && !(sizeX <= 0) && !(sizeY <= 0) && keepAspectRatio) {
            float scaledWidth, scaledHeight;
            if (sizeX / ratioX < sizeY / ratioY) {
                scaledWidth = sizeX;
                scaledHeight = sizeX * ratioY / ratioX;
            } else {
                scaledWidth = sizeY * ratioX / ratioY;
                scaledHeight = sizeY;
            }
            setSize(scaledWidth, scaledHeight);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        float ratioX = contentWidth, ratioY = contentHeight;
        float sizeX = getWidth(), sizeY = getHeight();
        if (!(ratioX <= 0) && !(ratioY <= 0) && !(sizeX <= 0) && !(sizeY <= 0) && keepAspectRatio) {
            float diagonalBefore = (float) Math.sqrt(sizeX * sizeX + sizeY * sizeY);
            float diagonalAfter = (float) Math.sqrt(ratioX * ratioX + ratioY * ratioY);
            float scale = diagonalBefore / diagonalAfter;
            setSize(ratioX * scale, ratioY * scale);
        }
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
        super.setRect(left, top, right, bottom);
        float diffX = Math.max(1f, contentWidth);
        float diffY = Math.max(1f, contentHeight);
        if (fitToMainSize) {
            int width = getOffsetX();
            int height = getOffsetY();
            if (keepAspectRatio) {
                // Cross-multiplied comparison of the area and content aspects; when the area is
                // relatively narrower, the content takes the full width and is centred vertically,
                // otherwise full height and centred horizontally.
                if (width * diffY < height * diffX) {
                    float scaledHeight = width * diffY / diffX;
                    float scaledTop = (height - scaledHeight) / 2f;
                    setBounds(0, scaledTop, width, scaledTop + scaledHeight);
                } else {
                    float scaledWidth = height * diffX / diffY;
                    float scaledLeft = (width - scaledWidth) / 2f;
                    setBounds(scaledLeft, 0, scaledLeft + scaledWidth, height);
                }
            } else
                setBounds(0, 0, width, height);
        } else {
            // Without fitToMainSize, content larger than 80% of the frame on either side is shrunk
            // until both sides fit, and otherwise content under 50% on either side grows until one
            // side reaches half; 200x100 in a 1000x1000 frame grows by min(2.5, 5) = 2.5 to
            // 500x250.
            float frameWidth = right - left;
            float frameHeight = bottom - top;
            if (diffX > frameWidth * 0.8f || diffY > frameHeight * 0.8f) {
                float factor = Math.min(frameWidth * 0.8f / diffX, frameHeight * 0.8f / diffY);
                diffX *= factor;
                diffY *= factor;
            } else if (diffX < frameWidth * 0.5f || diffY < frameHeight * 0.5f) {
                float factor = Math.min(frameWidth * 0.5f / diffX, frameHeight * 0.5f / diffY);
                diffX *= factor;
                diffY *= factor;
            }
            // The scaled box is first centred in the frame, then initialPosition may move it
            // within the offset area.
            float diffLeft = (left + right - diffX) / 2f;
            float diffTop = (top + bottom - diffY) / 2f;
            PointF align = initialPosition.alignWithin(getOffsetX(), getOffsetY(),
                    diffLeft, diffTop, diffX, diffY);
            setBounds(align.x, align.y, align.x + diffX, align.y + diffY);
        }
    }

    /**
     * Mirrors the image shader around the image centre so a flip keeps the picture in place;
     * returns null when the holder has no shader.
     */
    private Shader createShader() {
        Shader shader = imageHolder.getShader();
        if (shader != null) {
            shaderMatrix.reset();
            shaderMatrix.setScale(isContentFlipX() ? -1 : 1, isContentFlipY() ? -1 : 1, imageHolder.getWidth() / 2F, imageHolder.getHeight() / 2F);
            shader.setLocalMatrix(shaderMatrix);
        }
        return shader;
    }

    private void clearMaskBitmap() {
        maskHolder.normalizeBitmap();
    }

    public void refreshMask() {
        updateMask(true);
    }

    /**
     * Rectangle mode without a shadow needs no mask, so it is cleared. With createNew false a
     * missing mask is not created. The mask is ALPHA_8, so only coverage is kept, and it is wiped
     * to transparent before each redraw so no older shape remains.
     */
    private void updateMask(boolean createNew) {
        boolean shapeVisible = cropMode == 1 || cropMode == 2 || hasShadow();
        if (!shapeVisible) {
            clearMaskBitmap();
            return;
        }
        if (!maskHolder.isAvailable()) {
            if (!createNew)
                return;
            try {
                maskHolder.setBitmap(BitmapUtils.createBitmap(imageHolder.getWidth(),
                        imageHolder.getHeight(), Bitmap.Config.ALPHA_8));
            } catch (CodedException e) {
                // On a failed allocation the user sees a long toast and the mask stays absent, so
                // drawing falls back to the direct paths.
                e.printStackTrace();
                new ToastHelper(getContext()).showLong(563);
                return;
            }
        }
        Bitmap bitmap = maskHolder.getBitmap();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Shape mode first draws the shape's coverage, blurred by maskFilter, then paints the
        // image alpha over it with SRC_IN or SRC_OUT. With no shape the mask is empty before the
        // second pass, so SRC_IN leaves nothing and SRC_OUT keeps the whole image alpha.
        if (cropMode == 1) {
            if (shape != null) {
                Shader gradient = shape.createGradient(255, true);
                if (gradient != null) {
                    shapePaint.setShader(gradient);
                    shapePaint.setMaskFilter(maskFilter);
                    shapePaint.setXfermode(null);
                    canvas.drawPaint(shapePaint);
                    shapePaint.setMaskFilter(null);
                    shapePaint.setShader(null);
                } else {
                    shapePaint.setMaskFilter(maskFilter);
                    shapePaint.setXfermode(null);
                    Path path = shape.buildPath(true);
                    canvas.drawPath(path, shapePaint);
                    shapePaint.setMaskFilter(null);
                }
            }

            shapePaint.setAlpha(255);
            shapePaint.setShader(createShader());
            shapePaint.setXfermode(inverted ? srcOutMode : srcInMode);
            canvas.drawPaint(shapePaint);
            shapePaint.setShader(null);
            shapePaint.setAlpha(255);
        } else if (cropMode == 2) {
            // Strokes are drawn first as coverage, and only after that is the image alpha
            // composited over them the same way as in shape mode.
            strokePaint2.setXfermode(null);
            for (Brush path : brushStrokes)
                path.draw(canvas, strokePaint2, clearPaint, true);
            strokePaint2.setStyle(Paint.Style.FILL);
            strokePaint2.setShader(createShader());
            strokePaint2.setAlpha(255);
            strokePaint2.setXfermode(inverted ? srcOutMode : srcInMode);
            canvas.drawPaint(strokePaint2);
            strokePaint2.setAlpha(255);
            strokePaint2.setShader(null);
        } else {
            // Rectangle mode, reached only with a shadow, keeps the image alpha inside cropRect so
            // the shadow follows the cropped picture's outline.
            fillPaint2.setAlpha(255);
            fillPaint2.setShader(createShader());
            fillPaint2.setXfermode(null);
            canvas.drawRect(cropRect, fillPaint2);
            fillPaint2.setShader(null);
            fillPaint2.setAlpha(255);
        }
        BitmapUtils.releaseCanvas(canvas);
    }

    @Override
    protected void drawInner(Canvas canvas) {
        super.drawInner(canvas);
        if (imageHolder.isAvailable()) {
            float curWidth = getWidth();
            float curHeight = getHeight();
            final int imageWidth = imageHolder.getWidth(), imageHeight = imageHolder.getHeight();
            float reqWidth = contentWidth, reqHeight = contentHeight;
            float offsetX = cropRect.left, offsetY = cropRect.top;
            float drawWidth = cropRect.width();
            float drawHeight = cropRect.height();
            if (drawWidth <= 0 || drawHeight <= 0)
                return;
            final int alpha = getAlpha();
            // Filtering is used only when the item is rotated by something other than a multiple
            // of 90 degrees.
            boolean filterBitmap = getAngle() % 90 != 0;
            canvas.scale(curWidth / reqWidth, curHeight / reqHeight);
            if (!backgroundColor.isTransparent()) {
                backgroundPaint.setXfermode(getBlendMode().getXfermode());
                backgroundPaint.setShader(backgroundColor.getShader(0, 0,
                        reqWidth, reqHeight, backgroundGradientAngle));
                canvas.drawRect(0, 0, reqWidth, reqHeight, backgroundPaint);
                backgroundPaint.setShader(null);
            }
            canvas.translate((reqWidth - drawWidth) / 2f, (reqHeight - drawHeight) / 2f);
            float shadowX = 0F;
            float shadowY = 0F;
            float shadowRadius = 0F;
            boolean hasShadow = hasShadow();
            // The offset is found in screen terms and rotated by minus the item angle so the
            // shadow keeps its screen direction as the item turns; 50 pixels at direction 0 with
            // angle 90 become (0, -50). Flipped items negate the matching axis.
            if (hasShadow) {
                float diagonal = (float) Math.sqrt(drawWidth * drawWidth +
                        drawHeight * drawHeight);
                float shadowSize = diagonal * offsetRatio * getShadowDistance() /
                        100F;
                float shadowDirection = getShadowRadians();
                float computedX = (float) (shadowSize * Math.cos(shadowDirection));
                float computedY = (float) (shadowSize * Math.sin(shadowDirection));
                final float angle = getAngle();
                if (angle != 0) {
                    float otherAngle = (float) (-angle * Math.PI / 180);
                    float sin = (float) Math.sin(otherAngle);
                    float cos = (float) Math.cos(otherAngle);
                    shadowX = computedX * cos - computedY * sin;
                    shadowY = computedX * sin + computedY * cos;
                } else {
                    shadowX = computedX;
                    shadowY = computedY;
                }
                shadowX = isFlippedLeft() ? -shadowX : shadowX;
                shadowY = isFlippedTop() ? -shadowY : shadowY;
                shadowRadius = Math.max(Math.min(drawWidth, drawHeight) *
                        blurRatio * getShadowBlur() / 100F, 1F);
            }
            if (cropMode == 1) {
                if (shape != null) {
                    if (hasShadow) {
                        // This pass only contributes the shadow: the mask is drawn with paint
                        // alpha 0 together with a shadow layer in the shadow colour, and the next
                        // block draws the image itself.
                        if (maskHolder.isAvailable()) {
                            shapePaint.setShadowLayer(shadowRadius, shadowX, shadowY,
                                    getShadowColorWithAlpha(alpha));
                            shapePaint.setAlpha(0);
                            shapePaint.setXfermode(getBlendMode().getXfermode());
                            BitmapUtils.drawBitmapAt(canvas, maskHolder.getBitmap(), 0, 0, shapePaint, filterBitmap);
                            shapePaint.setAlpha(255);
                            shapePaint.clearShadowLayer();
                        } else {
                            // Without a mask, a shadow is drawn only for a path shape, clipped to
                            // a crop-sized box moved by the shadow offset; a gradient shape gets
                            // no shadow here.
                            Shader gradient = shape.createGradient(alpha, true);
                            if (gradient == null) {
                                canvas.save();
                                canvas.clipRect(shadowX, shadowY, shadowX + drawWidth, shadowY + drawHeight);
                                shapePaint.setShadowLayer(shadowRadius, shadowX, shadowY,
                                        getShadowColorWithAlpha(alpha));
                                shapePaint.setAlpha(0);
                                shapePaint.setXfermode(getBlendMode().getXfermode());
                                canvas.drawPath(shape.buildPath(true), shapePaint);
                                shapePaint.setAlpha(255);
                                shapePaint.clearShadowLayer();
                                canvas.restore();
                            }
                        }
                    }
                    // Drawing the alpha-only mask with the image shader colours its coverage with
                    // the image. The paint alpha does not fade that result, so item alpha goes
                    // through element 18 of the colour matrix; alpha 128 gives 0.502, and 255
                    // applies no filter at all.
                    if (maskHolder.isAvailable()) {
                        shapePaint.setShader(createShader());
                        shapePaint.setXfermode(getBlendMode().getXfermode());
                        if (alpha != 255) {
                            float colorAlpha = alpha / 255f;
                            if (colorAlpha != colorMatrix[18]) {
                                colorMatrix[18] = colorAlpha;
                                colorFilter = new ColorMatrixColorFilter(colorMatrix);
                            }
                            shapePaint.setColorFilter(colorFilter);
                        }
                        BitmapUtils.drawBitmapAt(canvas, maskHolder.getBitmap(), 0, 0, shapePaint, filterBitmap);
                        shapePaint.setColorFilter(null);
                        shapePaint.setShader(null);
                    } else {
                        canvas.clipRect(0, 0, drawWidth, drawHeight);
                        Shader gradient = shape.createGradient(alpha, true);
                        if (gradient != null) {
                            shapePaint.setShader(new ComposeShader(gradient, createShader(), PorterDuff.Mode.SRC_IN));
                            shapePaint.setMaskFilter(maskFilter);
                            shapePaint.setXfermode(getBlendMode().getXfermode());
                            if (alpha != 255) {
                                float colorAlpha = alpha / 255f;
                                if (colorAlpha != colorMatrix[18]) {
                                    colorMatrix[18] = colorAlpha;
                                    colorFilter = new ColorMatrixColorFilter(colorMatrix);
                                }
                                shapePaint.setColorFilter(colorFilter);
                            }
                            canvas.drawPaint(shapePaint);
                            shapePaint.setColorFilter(null);
                            shapePaint.setMaskFilter(null);
                            shapePaint.setShader(null);
                        } else {
                            shapePaint.setAlpha(alpha);
                            shapePaint.setShader(createShader());
                            shapePaint.setMaskFilter(maskFilter);
                            shapePaint.setXfermode(getBlendMode().getXfermode());
                            canvas.drawPath(shape.buildPath(true), shapePaint);
                            shapePaint.setMaskFilter(null);
                            shapePaint.setShader(null);
                            shapePaint.setAlpha(255);
                        }
                    }
                }
            } else if (cropMode == 2) {
                // Without a mask, the stroke shadow goes into a layer moved by the offset, with
                // each stroke temporarily given the shadow colour and a blur; its own colour and
                // filter are restored after drawing.
                if (hasShadow) {
                    if (maskHolder.isAvailable()) {
                        strokePaint2.setShadowLayer(shadowRadius, shadowX, shadowY,
                                getShadowColorWithAlpha(alpha));
                        strokePaint2.setStyle(Paint.Style.FILL);
                        strokePaint2.setAlpha(0);
                        strokePaint2.setXfermode(getBlendMode().getXfermode());
                        BitmapUtils.drawBitmapAt(canvas, maskHolder.getBitmap(), 0, 0, strokePaint2, filterBitmap);
                        strokePaint2.setAlpha(255);
                        strokePaint2.clearShadowLayer();
                    } else {
                        strokePaint2.setAlpha(alpha);
                        strokePaint2.setXfermode(getBlendMode().getXfermode());
                        // The layer is saved with the item alpha and blend mode on the paint, so
                        // those are applied once when it is restored.
                        int checkpoint = canvas.saveLayer(shadowX, shadowY,
                                shadowX + imageWidth, shadowY + imageHeight, strokePaint2, Canvas.ALL_SAVE_FLAG);
                        strokePaint2.setAlpha(255);
                        canvas.translate(shadowX, shadowY);
                        // The blur filter is rebuilt only when the radius changes, because a new
                        // BlurMaskFilter per frame would be wasted work.
                        if (blurFilter == null || shadowRadius != this.shadowRadius) {
                            this.shadowRadius = shadowRadius;
                            blurFilter = new BlurMaskFilter(this.shadowRadius, BlurMaskFilter.Blur.NORMAL);
                        }
                        int shadowColor = getShadowColorWithAlpha(255);
                        strokePaint2.setXfermode(null);
                        for (Brush path : brushStrokes) {
                            int color = path.getColor();
                            path.setMaskFilter(blurFilter);
                            path.setColor(shadowColor);
                            path.draw(canvas, strokePaint2, clearPaint, true);
                            path.setMaskFilter(null);
                            path.setColor(color);
                        }
                        strokePaint2.setAlpha(255);
                        clearPaint.setAlpha(255);

                        canvas.restoreToCount(checkpoint);
                    }
                }
                // Same mask drawing as in shape mode: image shader through the stroke coverage,
                // with alpha through the colour matrix.
                if (maskHolder.isAvailable()) {
                    strokePaint2.setStyle(Paint.Style.FILL);
                    strokePaint2.setShader(createShader());
                    strokePaint2.setXfermode(getBlendMode().getXfermode());
                    if (alpha != 255) {
                        float colorAlpha = alpha / 255f;
                        if (colorAlpha != colorMatrix[18]) {
                            colorMatrix[18] = colorAlpha;
                            colorFilter = new ColorMatrixColorFilter(colorMatrix);
                        }
                        strokePaint2.setColorFilter(colorFilter);
                    }
                    BitmapUtils.drawBitmapAt(canvas, maskHolder.getBitmap(), 0, 0, strokePaint2, filterBitmap);
                    strokePaint2.setColorFilter(null);
                    strokePaint2.setShader(null);
                } else {
                    // Without a mask, strokes are drawn with the image shader into a layer that
                    // carries the item alpha and blend mode when restored.
                    canvas.clipRect(0, 0, drawWidth, drawHeight);
                    strokePaint2.setAlpha(alpha);
                    strokePaint2.setXfermode(getBlendMode().getXfermode());
                    int checkpoint = canvas.saveLayer(0, 0, imageWidth, imageHeight,
                            strokePaint2, Canvas.ALL_SAVE_FLAG);
                    strokePaint2.setAlpha(255);
                    strokePaint2.setShader(createShader());
                    strokePaint2.setXfermode(null);
                    for (Brush path : brushStrokes)
                        path.draw(canvas, strokePaint2, clearPaint, true);
                    strokePaint2.setShader(null);
                    canvas.restoreToCount(checkpoint);
                }
            } else {
                // Rectangle mode draws the whole bitmap moved so the crop's top-left lands at the
                // origin, then clips to the crop. The flip is done on the canvas around the image
                // centre rather than through the shader.
                canvas.translate(-offsetX, -offsetY);
                if (hasShadow) {
                    if (maskHolder.isAvailable()) {
                        fillPaint2.setShadowLayer(shadowRadius, shadowX, shadowY,
                                getShadowColorWithAlpha(alpha));
                        fillPaint2.setAlpha(0);
                        fillPaint2.setXfermode(getBlendMode().getXfermode());
                        BitmapUtils.drawBitmapAt(canvas, maskHolder.getBitmap(), 0, 0, fillPaint2, filterBitmap);
                        fillPaint2.setAlpha(255);
                        fillPaint2.clearShadowLayer();
                    } else {
                        fillPaint2.setShadowLayer(shadowRadius, shadowX, shadowY,
                                getShadowColorWithAlpha(alpha));
                        fillPaint2.setAlpha(0);
                        fillPaint2.setXfermode(getBlendMode().getXfermode());
                        canvas.drawRect(offsetX, offsetY, offsetX + drawWidth, offsetY + drawHeight, fillPaint2);
                        fillPaint2.setAlpha(255);
                        fillPaint2.clearShadowLayer();
                    }
                }
                canvas.clipRect(offsetX, offsetY, offsetX + drawWidth, offsetY + drawHeight);
                fillPaint2.setAlpha(alpha);
                int scaleX = isContentFlipX() ? -1 : 1;
                int scaleY = isContentFlipY() ? -1 : 1;
                if (scaleX != 1 || scaleY != 1)
                    canvas.scale(scaleX, scaleY, imageHolder.getWidth() / 2F, imageHolder.getHeight() / 2F);
                fillPaint2.setXfermode(getBlendMode().getXfermode());
                BitmapUtils.drawBitmapAt(canvas, imageHolder.getBitmap(), 0, 0, fillPaint2, filterBitmap);
                fillPaint2.setAlpha(255);
            }
        }
    }

    /**
     * Copies settings but not the bitmap, which createNew copies separately. The shape is
     * recreated through createNew and strokes are copied one by one, while maskFilter is shared
     * with the source.
     */
    public void copyFrom(MaskedImageView source) {
        super.copyFrom(source);
        paddingX = source.paddingX;
        paddingY = source.paddingY;
        backgroundColor.copyFrom(source.backgroundColor);
        backgroundGradientAngle = source.backgroundGradientAngle;
        initialPosition.copyFrom(source.initialPosition);
        keepAspectRatio = source.keepAspectRatio;
        fitToMainSize = source.fitToMainSize;
        cropMode = source.cropMode;
        cropRect.set(source.cropRect);
        updateContentSize();
        shape = source.shape != null ? (ShapeView) source.shape.createNew(getContext()) : null;
        maskFilter = source.maskFilter;
        brushStrokes.clear();
        for (Brush path : source.brushStrokes)
            brushStrokes.add(new Brush(path));
        inverted = source.inverted;
        imageUri = source.imageUri;
    }

    @Override
    protected void saveState(ParamStore state) {
        super.saveState(state);
        state.setInt("paddingX", paddingX);
        state.setInt("paddingY", paddingY);
        state.setString("backgroundColor", backgroundColor.serialize());
        state.setInt("backgroundGradientAngle", backgroundGradientAngle);
        state.setString("initialPosition", initialPosition.serialize());
        state.setBoolean("keepAspectRatio", keepAspectRatio);
        state.setBoolean("fitToMainSize", fitToMainSize);
        state.setInt("cropMode", cropMode);
        state.setRect("cropRect", cropRect);
        if (shape != null) {
            ParamStore paramStore = shape.createState();
            state.setString("shapeState", paramStore.serialize());
        }
        if (brushStrokes.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (Brush path : brushStrokes) {
                if (builder.length() > 0)
                    builder.append('|');
                builder.append(path.toSettings().serialize());
            }
            state.setString("brushStrokeList", builder.toString());
        }
        state.setBoolean("inverted", inverted);
        state.setUri("uri", imageUri);
        state.setInt("imageWidth", imageHolder.getWidth());
        state.setInt("imageHeight", imageHolder.getHeight());
    }

    @Override
    protected void restoreState(ParamStore state) {
        super.restoreState(state);
        paddingX = Math.min(Math.max(state.getInt("paddingX", paddingX), 0), 100);
        paddingY = Math.min(Math.max(state.getInt("paddingY", paddingY), 0), 100);
        backgroundColor.parse(state.getString("backgroundColor", backgroundColor.serialize()));
        backgroundGradientAngle = state.getInt("backgroundGradientAngle", backgroundGradientAngle);
        initialPosition.deserialize(state.getString("initialPosition", ""));
        keepAspectRatio = state.getBoolean("keepAspectRatio", keepAspectRatio);
        fitToMainSize = state.getBoolean("fitToMainSize", fitToMainSize);
        cropMode = state.getInt("cropMode", cropMode);
        if (cropMode != 0 && cropMode != 1 && cropMode != 2)
            cropMode = 0;
        Rect cropRect = state.getRect("cropRect", null);
        if (cropRect != null)
            applyCropRect(cropRect);
        {
            ParamStore shapeState = new ParamStore();
            shapeState.load(state.getString("shapeState", ""));
            ShapeFactory forContext = ShapeFactory.getInstance(getContext());
            ShapeView view = forContext.create(getContext(), shapeState.getString("shapeType", ""),
                    null, true);
            if (view != null) {
                view.applyState(shapeState);
                setShape(view);
            } else {
                shape = null;
                maskFilter = null;
            }
        }
        brushStrokes.clear();
        {
            Context context = getContext();
            // An empty list splits to a single empty string; dropping trailing empty entries turns
            // that into zero strokes. One ParamStore is reused for each entry.
            String[] pathStateList = state.getString("brushStrokeList", "").split("\\|");
            int pathCount = pathStateList.length;
            while (pathCount > 0 && pathStateList[pathCount - 1].length() <= 0)
                pathCount--;
            ParamStore paramStore = new ParamStore();
            for (int i = 0; i < pathCount; i++) {
                paramStore.load(pathStateList[i]);
                Brush path = new Brush(context, Color.WHITE, 1F, 100);
                path.setRecordPath(true);
                path.applySettings(context, paramStore);
                brushStrokes.add(path);
            }
        }
        inverted = state.getBoolean("inverted", inverted);
        {
            // The image is reloaded only when the saved Uri differs from the current one; a state
            // without a Uri drops the current image reference and bitmap. Load errors are printed
            // and leave the old bitmap.
            Uri uri = state.getUri("uri", null);
            if (imageUri == null) {
                if (uri != null) {
                    imageUri = uri;
                    try {
                        loadImage(imageUri);
                    } catch (CodedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (uri != null) {
                    if (!uri.equals(imageUri)) {
                        imageUri = uri;
                        try {
                            loadImage(imageUri);
                        } catch (CodedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    imageUri = null;
                    resetBitmapState();
                }
            }
            blurFilter = null;
            if (imageHolder.isAvailable()) {
                int oldWidth = imageHolder.getWidth(), oldHeight = imageHolder.getHeight();
                int newWidth = state.getInt("imageWidth", 0);
                int newHeight = state.getInt("imageHeight", 0);
                // When the decoded image size differs from the saved one, crop, shape and strokes
                // are scaled by the smaller axis ratio; saved 2000x1000 against current 1000x500
                // gives 0.5.
                if (newWidth > 0 && newHeight > 0 && (newWidth != oldWidth || newHeight != oldHeight)) {
                    float scaleX = (float) oldWidth / (float) Math.max(newWidth, 1);
                    float scaleY = (float) oldHeight / (float) Math.max(newHeight, 1);
                    float scale = Math.min(scaleX, scaleY);
                    Logger.log(getClass(), "scale=" + scale);
                    setCropBounds((int) (this.cropRect.left * scale), (int) (this.cropRect.top * scale),
                            (int) (this.cropRect.right * scale), (int) (this.cropRect.bottom * scale));
                    if (shape != null)
                        shape.setSizeRatio(scale);
                    for (Brush path : brushStrokes)
                        path.scale(scale);
                }
                // Then the crop is forced inside the image with right not left of left and bottom
                // not above top; (-10, 20, 1200, 600) on a 1000x500 image becomes (0, 20, 1000,
                // 500).
                int validatedLeft = Math.min(Math.max(this.cropRect.left, 0), oldWidth);
                int validatedTop = Math.min(Math.max(this.cropRect.top, 0), oldHeight);
                int validatedRight = Math.min(Math.max(this.cropRect.right, validatedLeft), oldWidth);
                int validatedBottom = Math.min(Math.max(this.cropRect.bottom, validatedTop), oldHeight);
                setCropBounds(validatedLeft, validatedTop, validatedRight, validatedBottom);
            }
        }
        // The mask is rebuilt last, after crop, shape, strokes and image are all in place.
        updateMask(true);
    }

    @Override
    protected boolean isStateChanged(ParamStore state) {
        if (super.isStateChanged(state))
            return true;
        if (paddingX != state.getInt("paddingX", paddingX) ||
                paddingY != state.getInt("paddingY", paddingY) ||
                !backgroundColor.serialize().equals(state.getString("backgroundColor",
                        backgroundColor.serialize())) ||
                backgroundGradientAngle != state.getInt("backgroundGradientAngle",
                        backgroundGradientAngle) ||
                keepAspectRatio != state.getBoolean("keepAspectRatio", keepAspectRatio) ||
                cropMode != state.getInt("cropMode", cropMode) ||
                !this.cropRect.equals(state.getRect("cropRect", null)) ||
                inverted != state.getBoolean("inverted", inverted))
            return true;
        {
            String shapeState = state.getString("shapeState", "");
            if (shape != null) {
                if (shapeState.isEmpty())
                    return true;
                if (!shape.createState().serialize().equals(shapeState))
                    return true;
            } else {
                if (!shapeState.isEmpty())
                    return true;
            }
        }
        {
            String[] pathStateList = state.getString("brushStrokeList", "").split("\\|");
            int listCount = brushStrokes.size();
            int stateCount = pathStateList.length;
            while (stateCount > 0 && pathStateList[stateCount - 1].length() <= 0)
                stateCount--;
            if (listCount != stateCount)
                return true;
            for (int i = 0; i < listCount; i++) {
                if (!brushStrokes.get(i).toSettings().serialize().equals(pathStateList[i]))
                    return true;
            }
        }
        {
            // Two absent Uris count as unchanged; one present and one absent, or two different
            // ones, count as changed.
            Uri uri = state.getUri("uri", null);
            if (imageUri == null)
                return uri != null;
            return uri == null || !uri.equals(imageUri);
        }
    }

    @Override
    protected boolean hasExtraChanges(ParamStore state) {
        Uri uri = state.getUri("uri", null);
        if (imageUri == null)
            return uri != null;
        return uri != null && !uri.equals(imageUri);
    }

    @Override
    protected void writeState(ParamStore state) {
        super.writeState(state);
        Uri uri = state.getUri("uri", null);
        if (uri != null) {
            String filePath = FileUtils.getPathSafely(getContext(), uri);
            if (filePath != null && filePath.startsWith("/"))
                state.setUri("uri", Uri.fromFile(new File(filePath)));
        }
    }

    @Override
    protected void constrainLockedAspect(RectF bounds, RectF current, int mode, boolean shift) {
        if (!keepAspectRatio)
            super.constrainLockedAspect(bounds, current, mode, shift);
        else {
            float ratioX = contentWidth, ratioY = contentHeight;
            if (!(ratioX <= 0) && !(ratioY <= 0)) {
                constrainAspect(bounds, current, mode, ratioX, ratioY);
            }
        }
    }
}
