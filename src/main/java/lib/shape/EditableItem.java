package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;

import java.util.HashMap;

/**
 * A single visual element placed on a page.
 *
 * <p>The class is not just a renderer. It also contains the geometry and interaction logic for the
 * element: bounds, rotation, flipping, perspective, blend mode, shadow and handle interaction. In
 * other words, the model and the interaction controller live in the same object.</p>
 *
 * <ul>
 * <li>a fresh instance can be allocated via {@link #createNew(Context)} and then refilled
 * with {@code applyState(...)};</li>
 * <li>saved states can be compared with the current one;</li>
 * <li>subclasses add content-specific behavior without duplicating the transform logic.</li>
 * </ul>
 *
 * <p>Coordinate model:</p>
 * <ul>
 * <li>{@link #bounds} stores the element frame in page coordinates;</li>
 * <li>{@link #angle} is rotation in degrees;</li>
 * <li>{@link #flipContentX} and {@link #flipContentY} flip the drawn content;</li>
 * <li>{@link #perspective} warps the content inside the bounds.</li>
 * </ul>
 */
public abstract class EditableItem {

	// Callback for in-place text editing.
	public interface TextEditListener {
		void onTextEdit(EditableItem view, float x0, float y0, String text);
	}

	/** Factory hook for creating a new instance of the same kind. */
	public abstract EditableItem createNew(Context context);

	private final Context context;

	/**
	 * These are also written by setIntSize, which stores the canvas size the guides read here.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	// Element frame in page coordinates.
	private final RectF bounds = new RectF();

	// Rotation in degrees.
	private float angle = 0f;

	// Optional aspect-ratio lock.
	private float lockRatioX = 0f;
	private float lockRatioY = 0f;

	// Horizontal/vertical content flip.
	private boolean flipContentX = false;
	private boolean flipContentY = false;

	/**
	 * This may be null. handleDrag and onTouchMove check it before use, and resizeByHandle is
	 * reached only after that check.
	 */
	private SnapGuides constraint;

	// Interaction state shared by the hit-testing and dragging code.
	private int hitFlags = 0;
	/**
	 * Set at touch down to each local edge minus the touch point. handleDrag adds the current
	 * point back to find the new edge.
	 */
	private RectF dragDelta = new RectF();
	private PointF snapPoint = new PointF();
	/**
	 * The centre at touch down. Rotation and the unrotated frame of a drag use it, not the moving
	 * centre.
	 */
	private PointF pivot = new PointF();
	private PointF touchStart = new PointF();
	private PointF touchCurrent = new PointF();
	private RectF startBounds = new RectF();
	/**
	 * Set when a text-edit callback fired, so the rest of the gesture is ignored until touch up or
	 * cancel.
	 */
	private boolean actionFired = false;
	/**
	 * Set only when an edge drag ran, and passed to onInteractionEnd.
	 */
	private boolean changed = false;

	/**
	 * Scratch objects are reused during drawing and touch handling. Only lastRect carries a value,
	 * from resizeByHandle to notifyConstraint within one handleDrag.
	 */
	private final RectF workRect = new RectF();
	private final RectF lastRect = new RectF();
	private final PointF tmpPoint = new PointF();

	private boolean drawBorder = true;
	/**
	 * This runs parallel to handleMasks. Each entry holds its mask, or 0 when any of its bits is
	 * disabled.
	 */
	private int[] visibleHandles = null;
	private int[] handleMasks = null;
	/**
	 * Bits turned off by setHandleOptions, in the same layout as hitFlags.
	 */
	private int disabledHandles = 0;
	private boolean extraHandles = true;
	private TextEditListener textListener = null;
	private SettingsStore resizeListener = null;

	// Persisted presentation state.
	private boolean selected = false;
	private boolean visible = true;
	private boolean locked = false;
	private int alpha = 255;

	// Shadow/render effects stored directly on the element.
	private int shadowDistance = 0;
	private int shadowAngle = 45;
	private int shadowBlur = 0;
	private int shadowColor = Color.BLACK;
	private BlendModes blendMode = new BlendModes();
	private PerspectiveQuad perspective = new PerspectiveQuad();

	/** Dirty flag. */
	private boolean dirty = false;

	// Generic per-element properties that subclasses may attach without widening the base model.
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	// Slot indexed state snapshots.
	private SparseArray<ParamStore> savedStates = new SparseArray<ParamStore>();

	/**
	 * Handle sizes and colours are fixed at construction. The scaled getters divide them by the
	 * screen scale into page units.
	 */
	private final float knobRadius;
	private final int iconStrokeWidth;
	private final float gapSize;
	private final int knobInColor;
	private final int knobOutColor;
	private final int knobMenuInColor;
	private final int knobMenuOutColor;
	private final int boundInColor;
	private final int boundOutColor;
	private final int knobStrokeWidth;
	private final int boundStrokeWidth;
	private final int menuGap;
	private final Paint fillPaint;
	private final Paint strokePaint;
	private final Paint textPaint;
	private Path rotateIconPath = new Path();
	private Path flipIconPath = new Path();

	public EditableItem(Context context) {
		this.context = context;


		// Предзычисляем радиус ручки (в пикселях)
		knobRadius = LocaleManager.getDimensionPx(context, R.dimen.photo_view_knob_radius);

		iconStrokeWidth = LocaleManager.dpToPx(context, 2);

		gapSize = LocaleManager.dpToPx(context, 8);

		knobInColor = LocaleManager.getColor(context, R.color.knob_in);
		knobOutColor = LocaleManager.getColor(context, R.color.knob_out);
		knobMenuInColor = LocaleManager.getColor(context, R.color.knob_menu_in);
		knobMenuOutColor = LocaleManager.getColor(context, R.color.knob_menu_out);
		boundInColor = LocaleManager.getColor(context, R.color.bound_in);
		boundOutColor = LocaleManager.getColor(context, R.color.bound_out);
		knobStrokeWidth = LocaleManager.getDensityBucket(context);
		boundStrokeWidth = LocaleManager.getDensityBucketAlt(context);


		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);

		fillPaint = p;

		// Отдельная кисть для обводки
		p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		// Width 0 is a hairline. Every drawing call below sets its own width before use.
		p.setStrokeWidth(0);

// Создание эффекта пунктирной линии
		int dash_length = LocaleManager.dpToPx(context, 6);
		// Dash and gap are both 6 dp long.
		p.setPathEffect(new DashPathEffect(new float[]{dash_length, dash_length}, 0));


		strokePaint = p;

		p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(LocaleManager.dpToPx(context, 14));
		textPaint = p;

		menuGap = LocaleManager.dpToPx(context, 4);

		final float r = knobRadius; // рабочий радиус
		final float rCircle = r / 2.0f; // радиус окружности

		final float fR2 = r / 3f;

		rotateIconPath.reset();
		// Окружность (дуга 270°)
		final RectF frame = new RectF();
		frame.set(-rCircle, -rCircle, rCircle, rCircle);
		// The arc runs clockwise from the left through the top and right to the bottom, leaving
		// the lower-left quarter open. The arrow tip at (0, rCircle) sits on its end.
		rotateIconPath.addArc(frame, -180.0f, 360.0f - 90);
		// Стрелка
		final float fW = rCircle / 2;
		final float arrowDiag = 1.28f; // длина диагональной грани стрелки
		final float arrowFrac = fW * 0.59f; // укорочение левой грани стрелки
		final float ae = rCircle;

		rotateIconPath.moveTo(arrowFrac, -fW * arrowDiag + ae);
		rotateIconPath.lineTo(0f, ae);                      // вершина
		rotateIconPath.lineTo(fW * arrowDiag, arrowFrac + ae);   // правый конец диагональной грани

		final float fH = r / 2;  // высота фигуры
		final float fW2 = r / 2; // ширина фигуры

		flipIconPath.reset();

		final float fR = r / 4f;

		// Начало слева
		flipIconPath.moveTo(-fW2, -fR2);
		flipIconPath.lineTo(fR2, -fR2); // к верхней правой
		flipIconPath.lineTo(fR2, fH);    // вниз к нижней правой

		// Зубец
		flipIconPath.moveTo(fR2 - fR, fH - fR);
		flipIconPath.lineTo(fR2, fH);
		flipIconPath.lineTo(fR2 + fR, fH - fR);

		// Every item starts with all six handles. Subclasses can pass their own list.
		setHandleMasks(new int[]{0x03, 0x06, 0x0C, 0x09, 0x20, 0x40});
	}

	/** Clears all properties. */
	public void clearProperties() {
		properties.clear();
	}

	/** Returns the context. */
	protected final Context getContext() {
		return context;
	}

	public final float scaledKnobRadius(float scale) {
		return knobRadius / scale;
	}

	public final float scaledMenuGap(float scale) {
		return menuGap / scale;
	}

	public final float scaledPadding(float scale) {
		return gapSize / scale;
	}

	/** Returns offsetX. */
	public final int getOffsetX() {
		return offsetX;
	}

	/** Returns offsetY. */
	public final int getOffsetY() {
		return offsetY;
	}

	/** Sets offset. */
	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/** Returns constraint. */
	public SnapGuides getConstraint() {
		return constraint;
	}

	public void setConstraint(SnapGuides c) {
		this.constraint = c;
	}

	/**
	 * Returns the current logical width of the element.
	 */
	public final float getWidth() {
		return Math.abs(bounds.width());
	}

	/** Returns height. */
	public final float getHeight() {
		return Math.abs(bounds.height());
	}

	/** Returns centerX. */
	public final float getCenterX() {
		return bounds.centerX();
	}

	/** Returns centerY. */
	public final float getCenterY() {
		return bounds.centerY();
	}

	/** Copies the sorted bounds into r. */
	public final RectF getSortedBounds(RectF r) {
		r.set(bounds);
		r.sort();
		return r;
	}

	/** Copies the rounded, sorted bounds into r. */
	public final Rect getSortedRect(Rect r) {
		// Each edge rounds half up before sort; negative coordinates truncate toward zero instead.
		r.set((int) (bounds.left + 0.5f), (int) (bounds.top + 0.5f), (int) (bounds.right + 0.5f), (int) (bounds.bottom + 0.5f));
		r.sort();
		return r;
	}

	/** Copies the raw bounds into r. */
	public final RectF copyBounds(RectF r) {
		r.set(bounds);
		return r;
	}

	/**
	 * Get rotated bounds without changing actual angle and normalize
	 *
	 * @param r
	 */
	public void getRotatedBounds(RectF r) {
		r.set(bounds);
		r.sort();
		// r becomes the axis-aligned box around the rotated frame; bounds itself is untouched.
		if (angle != 0) rotateRect(r, angle);
	}

	/**
	 * Returns whether flippedLeft is enabled.
	 */
	public final boolean isFlippedLeft() {
		// A flip is stored as reversed edges, so width and height are reported through abs.
		return bounds.left > bounds.right;
	}

	/**
	 * Returns whether flippedTop is enabled.
	 */
	public final boolean isFlippedTop() {
		return bounds.top > bounds.bottom;
	}

	/** Returns angle. */
	public final float getAngle() {
		return angle;
	}

	/** Updates angle. */
	public final void setAngle(float rotation) {
		this.angle = rotation;
	}

	/** Returns rotation. */
	public float getRotation() {
		return angle;
	}

	/** Updates rotation. */
	public void setRotation(float degrees) {
		this.angle = degrees;
	}

	/** Returns contentMargin. */
	public float getContentMargin() {
		return 0f;
	}

	/** Returns aspectFixed. */
	public boolean isAspectFixed() {
		return false;
	}

	/** Clears the aspect-ratio lock when requested. */
	public void resetLockRatio(boolean reset) {
		if (reset) {
			lockRatioX = 0f;
			lockRatioY = 0f;
		}
	}

	/** Converts a width to a height (or back) using the locked aspect ratio, if one is set. */
	public float applyLockRatio(float value, boolean fromWidth) {
		if (lockRatioX > 0f && lockRatioY > 0f) {
			if (fromWidth) {
				// For example with a 4:3 lock, width 200 gives height 150 and height 150 gives
				// width 200.
				value = lockRatioY * value / lockRatioX;
			} else {
				value = lockRatioX * value / lockRatioY;
			}
		}
		return value;
	}

	/** Returns whether an aspect ratio is locked. */
	public boolean hasLockRatio() {
		return lockRatioX > 0f && lockRatioY > 0f;
	}

	/** Locks the aspect ratio to the current size, or unlocks it. */
	public void updateLockRatio(boolean lock) {
		if (lock) {
			float w = getWidth();
			float h = getHeight();
			// A zero height cannot form a ratio, so locking then clears the lock.
			if (h > 0f) {
				lockRatioX = w;
				lockRatioY = h;
			} else {
				lockRatioX = 0f;
				lockRatioY = 0f;
			}
		} else {
			lockRatioX = 0f;
			lockRatioY = 0f;
		}
	}

	/** Returns freeAspect. */
	public boolean isFreeAspect() {
		return !isAspectFixed();
	}

	/** Returns interactive. */
	public boolean isInteractive() {
		return true;
	}

	/** Sets the canvas size the guides read. */
	public void setIntSize(int w, int h) {
		setOffset(w, h);
	}

	/**
	 * Returns supportsFlip.
	 */
	public boolean supportsFlip() {
		return false;
	}

	/** Returns contentFlipX. */
	public boolean isContentFlipX() {
		// The base class never supports flip, so these report false unless a subclass overrides
		// supportsFlip. The setters still store the value.
		return supportsFlip() && flipContentX;
	}

	/** Updates flipContentX. */
	public void setFlipContentX(boolean v) {
		flipContentX = v;
	}

	/** Returns contentFlipY. */
	public boolean isContentFlipY() {
		return supportsFlip() && flipContentY;
	}

	/** Updates flipContentY. */
	public void setFlipContentY(boolean v) {
		flipContentY = v;
	}

	/** Updates drawBorder. */
	protected void setDrawBorder(boolean b) {
		drawBorder = b;
	}

	/**
	 * Sets the handles to draw and hit-test; each entry is a flag combination:
	 * 0x03, 0x06, 0x0C, 0x09 corners, 0x20 rotate, 0x40 rotate by 90°.
	 *
	 * @param mask
	 */
	protected void setHandleMasks(int[] mask) {
		handleMasks = mask;
		// visibleHandles is rebuilt to the new length before the disabled bits are applied.
		visibleHandles = new int[handleMasks.length];
		applyHandleMask();
	}

	private void applyHandleMask() {
		int len = handleMasks.length;
		for (int i = 0; i < len; i++) {
			int hf = handleMasks[i];
			// A handle is hidden when any of its bits is disabled, so disabling one edge hides
			// both corners on it.
			if ((hf & disabledHandles) != 0) {
				visibleHandles[i] = 0;
			} else {
				visibleHandles[i] = handleMasks[i];
			}
		}
	}

	/**
	 * Updates handleOptions.
	 *
	 * @param options
	 */
	public void setHandleOptions(String options) {
		disabledHandles = 0;
		// Options are a comma list; unknown tokens are ignored and each call starts with nothing
		// disabled.
		String[] param = options.split(",");
		for (int i = 0, l = param.length; i < l; i++) {
			String opt = param[i];
			if (opt.equals("rotate")) {
				disabledHandles |= 0x20 | 0x40;
			} else if (opt.equals("rotate90")) {
				disabledHandles |= 0x40;
			} else if (opt.equals("resize")) {
				// Resize disables all four edge bits, which also hides the corner handles built
				// from them.
				disabledHandles |= 0xf;
			}
		}
		applyHandleMask();
	}

	/**
	 * is disabled handle by flag:
	 * 0x1, 0x2, 0x4, 0x8 edges (left, top, right, bottom)
	 * 0x20, 0x40 rotate and rotate by 90°
	 *
	 * @param flag declarative value
	 * @return boolean
	 */
	protected boolean isHandleDisabled(int flag) {
		// Flag 0 never counts as disabled.
		return flag != 0 && (disabledHandles & flag) != 0;
	}

	/**
	 * is showing extra 0x40, 0x20 handles:
	 * true by default
	 *
	 * @param b boolean
	 */
	public void setExtraHandles(boolean b) {
		extraHandles = b;
	}

	/** Returns extraHandles. */
	public boolean getExtraHandles() {
		return extraHandles;
	}

	/**
	 * Updates textListener.
	 *
	 * @param l
	 */
	public void setTextListener(TextEditListener l) {
		textListener = l;
	}

	/** Returns selected. */
	public boolean isSelected() {
		return selected;
	}

	/** Updates selected. */
	public void setSelected(boolean v) {
		selected = v;
	}

	/** Returns visible. */
	public boolean isVisible() {
		return visible;
	}

	/** Updates visible. */
	public void setVisible(boolean v) {
		visible = v;
	}

	/** Returns locked. */
	public boolean isLocked() {
		return locked;
	}

	/** Updates locked. */
	public void setLocked(boolean v) {
		locked = v;
	}

	/** Returns alpha. */
	public int getAlpha() {
		return alpha;
	}

	/** Updates alpha. */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/** Returns shadowDistance. */
	public int getShadowDistance() {
		return shadowDistance;
	}

	/** Updates shadowDistance. */
	public void setShadowDistance(int distance) {
		shadowDistance = distance;
	}

	/** Returns shadowAngle. */
	public int getShadowAngle() {
		return shadowAngle;
	}

	/** Updates shadowAngle. */
	public void setShadowAngle(int angle) {
		shadowAngle = angle;
	}

	/** Returns shadow radians. */
	protected float getShadowRadians() {
		// Converts the shadow angle, measured from vertical, into radians from the x axis; 45
		// stays 45 degrees, 0 becomes pi/2.
		return (float) ((90 - shadowAngle) * Math.PI / 180.0);
	}

	/** Returns shadowBlur. */
	public int getShadowBlur() {
		return shadowBlur;
	}

	/** Updates shadowBlur. */
	public void setShadowBlur(int blur) {
		shadowBlur = blur;
	}

	/** Returns shadowColor. */
	public int getShadowColor() {
		return shadowColor;
	}

	/** Updates shadowColor. */
	public void setShadowColor(int color) {
		shadowColor = color;
	}

	/** Returns the shadow color with its alpha scaled by the given alpha. */
	public int getShadowColorWithAlpha(int alpha) {
		// At full alpha the shadow alpha is capped at 254, so the result never reports a fully
		// opaque shadow.
		if (alpha >= 255) {
			return (Math.min((shadowColor >> 24) & 0xFF, 0xFE) << 24)
				| (shadowColor & 0x00FFFFFF);
		}
		// Scaling uses >>8, dividing by 256, so 255 alpha at 128 gives 127.
		int alphaResult = (((shadowColor >> 24) & 0xFF) * alpha) >> 8;
		return (alphaResult << 24) | (shadowColor & 0x00FFFFFF);
	}

	public boolean hasShadow() {
		// Shadow angle and colour alone do not make a shadow.
		return shadowDistance != 0 || shadowBlur != 0;
	}

	/** Returns blendMode. */
	public BlendModes getBlendMode() {
		return blendMode;
	}

	/** Returns perspective. */
	public PerspectiveQuad getPerspective() {
		return perspective;
	}

	/**
	 * get scale version for bounds of width and height that already translated
	 * @return matrix
	 */
	protected Matrix getTransformMatrix() {
		// The matrix is sized to the frame from the origin, because drawWithTransform has already
		// translated to the top-left corner.
		Matrix m = perspective.getScaledMatrix(0f, 0f, getWidth(), getHeight());
		return m;
	}

	/**
	 * Fills the sorted bounds.
	 *
	 * @return
	 */
	public RectF fillSortedBounds(RectF tmp) {
		return getSortedBounds(tmp);
	}

	/**
	 * draw content into specified rect with translated width and height
	 * Subclasses should override this as they want, not call super version.
	 *
	 * @param canvas Canvas
	 * @param boundingRect RectF
	 */
	public void drawContent(Canvas canvas, RectF boundingRect) {

	}

	/**
	 * Returns content info.
	 *
	 * @return ElementInfo
	 */
	public ElementInfo getContent() {
		return null;
	}

	/** Returns textEditable. */
	public boolean isTextEditable() {
		return false;
	}

	/**
	 * Returns contentWidth.
	 */
	public float getContentWidth() {
		return 0f;
	}

	/** Returns contentHeight. */
	public float getContentHeight() {
		return 0f;
	}

	/** Called when the selection state changes. */
	public void onSelectedChanged(boolean selected) {

	}

	public void onAttached() {

	}

	public void onDetached() {

	}

	/** Updates resizeListener. */
	public void setResizeListener(SettingsStore l) {
		resizeListener = l;
	}

	/** Returns resizeListener. */
	public SettingsStore getResizeListener() {
		return resizeListener;
	}

	/** Updates dirty. */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/** Returns dirty. */
	public boolean isDirty() {
		return this.dirty;
	}

	/** View-specific effective alpha mixing. */
	public final int applyAlpha(int a, int ca) {
		if (ca != 255) {
			// Here the divisor is 255, so a=0xFF and ca=128 gives 128.
			int componentAlpha = ((a >> 24) & 0xFF) * ca / 255;
			return (componentAlpha << 24) | (a & 0x00FFFFFF);
		}
		return a;
	}

	protected void drawInner(Canvas canvas) {

	}

	// Applies position, rotation, flip and perspective, then lets drawInner render the content.
	public final void drawWithTransform(Canvas canvas) {
		// Order matters: translate, rotate about the local centre, mirror, then warp. Canvas
		// applies them to the drawn content in reverse.
		canvas.translate(bounds.left, bounds.top);
		// Rotation is about the local centre after the translate; the scale then mirrors content
		// for reversed edges.
		canvas.rotate(angle, bounds.width() / 2f, bounds.height() / 2f);
		canvas.scale(isFlippedLeft() ? -1f : 1f, isFlippedTop() ? -1f : 1f);

		if (!perspective.isIdentity()) {
			Matrix m = getTransformMatrix();
			canvas.concat(m);
		}

		drawInner(canvas);
	}

	protected boolean drawCustom(Canvas canvas, float scale, boolean offscreen) {
		return false;
	}

	protected void drawExtras(Canvas canvas, float screenScale) {
	}

	/**
	 * Рисует круглую ручку (knob).
	 *
	 * @param canvas holst stage
	 * @param px     x knob
	 * @param py     y knob
	 */
	protected void drawKnob(Canvas canvas, final float px, final float py) {
		// 1) Заливка
		fillPaint.setColor(knobInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(px, py, knobRadius, fillPaint);

		// 2) Обводка
		fillPaint.setColor(knobOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(knobStrokeWidth);
		canvas.drawCircle(px, py, knobRadius, fillPaint);
	}

	/**
	 * Рисует круглую ручку (menu).
	 * @param canvas holst stage
	 * @param px x knob
	 * @param py y knob
	 */
	protected void drawMenuKnob(Canvas canvas, final float px, final float py) {
		// 1) Заливка
		fillPaint.setColor(knobMenuInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(px, py, knobRadius, fillPaint);

		// 2) Обводка
		fillPaint.setColor(knobMenuOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(knobStrokeWidth);
		canvas.drawCircle(px, py, knobRadius, fillPaint);
	}

	/**
	 * Draws the knob with the rotate icon.
	 *
	 * @param canvas
	 * @param px
	 * @param py
	 */
	protected void drawRotateKnob(Canvas canvas, final float px, final float py) {
		// 1) Заливка
		fillPaint.setColor(knobInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(px, py, knobRadius, fillPaint);

		// 2) Обводка
		fillPaint.setColor(knobOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(knobStrokeWidth);
		canvas.drawCircle(px, py, knobRadius, fillPaint);

		// Стиль пера иконки


		fillPaint.setColor(0xFF333333);
		// The style is still STROKE from the ring above, so the icon path is outlined, not filled.
		fillPaint.setStrokeWidth(iconStrokeWidth);

		// 4) Рисуем иконку — путь уже ЛОКАЛЬНО центрирован в (0,0)
		canvas.translate(px, py);
		canvas.drawPath(rotateIconPath, fillPaint);
		// Translating back, instead of using save and restore, leaves the canvas as the caller had
		// it.
		canvas.translate(-px, -py);

	}

	/**
	 * Draws the knob with the rotate-by-90° icon.
	 *
	 * @param canvas
	 * @param px
	 * @param py
	 */
	protected void drawFlipKnob(Canvas canvas, final float px, final float py) {
		// 1) Заливка
		fillPaint.setColor(knobInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(px, py, knobRadius, fillPaint);

		// 2) Обводка
		fillPaint.setColor(knobOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(knobStrokeWidth);
		canvas.drawCircle(px, py, knobRadius, fillPaint);

		// Стиль пера иконки


		fillPaint.setColor(0xFF333333);
		fillPaint.setStrokeWidth(iconStrokeWidth);

		// 4) Рисуем иконку — путь уже ЛОКАЛЬНО центрирован в (0,0)
		canvas.translate(px, py);
		canvas.drawPath(flipIconPath, fillPaint);
		canvas.translate(-px, -py);
	}

	/**
	 * Рисует обводку пути (обведенный контур с внутренним акцентом).
	 *
	 * @param canvas холст
	 * @param path   путь, который нужно обвести
	 */
	protected void drawBoundPath(Canvas canvas, Path path) {
		// Внешняя обводка
		strokePaint.setColor(boundOutColor);
		strokePaint.setStrokeWidth(boundStrokeWidth);
		canvas.drawPath(path, strokePaint);

		// Внутренняя обводка
		strokePaint.setColor(boundInColor);
		strokePaint.setStrokeWidth(knobStrokeWidth);
		canvas.drawPath(path, strokePaint);
	}

	protected void drawAngleLabel(Canvas canvas, float angle) {
		// Angles over 180 are shown as negative and cut to one decimal, for example 350.27 shows
		// -9.7°.
		if (angle > 180) angle = angle - 360;
		angle = (int) (angle * 10) / 10.0f;
		String text = angle + "°";

		float textWidth = textPaint.measureText(text);
		float textHeight = textPaint.getTextSize();
		float padding = (textHeight * 0.2f);

// Прямоугольник фона
		float rectWidth = textWidth + 2 * padding;
		float rectLeft = (canvas.getWidth() - rectWidth) / 2f;

		textPaint.setColor(0x80000000);
		// The background uses textPaint in half-transparent black before the same paint turns
		// white for the text.
		canvas.drawRect(rectLeft, 0 /* top */, rectLeft + rectWidth, textHeight + 2 * padding /* bottom */, textPaint);

// Текст
		textPaint.setColor(0xFFFFFFFF);
		canvas.drawText(text, rectLeft + padding, textHeight /* baseline Y */, textPaint);
	}

	protected void drawAngleIfNeeded(Canvas canvas) {
		// 32 is the rotate knob bit 0x20, so the label shows only during a rotation.
		if (hasFlag(hitFlags, 32))
			drawAngleLabel(canvas, this.angle);
	}

	// Draws the selection chrome: outer bounds, corner handles, rotate and rotate-by-90° knobs.
	public final void drawAt(Canvas canvas, float scale, float w, float h, boolean offscreen) {
		// The angle label is drawn before the translate, at the top centre of the canvas.
		canvas.save();

		drawAngleIfNeeded(canvas);

		canvas.translate(w, h);

		// A subclass that draws its own chrome returns true. The restore still balances the save
		// above.
		if (drawCustom(canvas, scale, offscreen)) {
			canvas.restore();
			return;
		}

		// Page coordinates times scale give screen pixels, while the knob sizes below stay
		// unscaled.
		float tx0 = bounds.left * scale;
		float ty0 = bounds.top * scale;
		float tx1 = bounds.right * scale;
		float ty1 = bounds.bottom * scale;
		float tcx = bounds.centerX() * scale;
		float tcy = bounds.centerY() * scale;

// Вращаем вокруг центра
		canvas.rotate(angle, tcx, tcy);

// Нормализованные (возрастающие) координаты прямоугольника
		float lpX0 = (tx0 <= tx1) ? tx0 : tx1;
		float lpX1 = (tx0 <= tx1) ? tx1 : tx0;
		float lpY0 = (ty0 <= ty1) ? ty0 : ty1;
		float lpY1 = (ty0 <= ty1) ? ty1 : ty0;


// ----- Рисуем сам рект -----

		if (drawBorder) {
			strokePaint.setColor(boundOutColor);  // внешняя
			strokePaint.setStrokeWidth(boundStrokeWidth);
			canvas.drawRect(lpX0, lpY0, lpX1, lpY1, strokePaint);
			strokePaint.setColor(boundInColor);  // внутренняя
			strokePaint.setStrokeWidth(knobStrokeWidth);
			canvas.drawRect(lpX0, lpY0, lpX1, lpY1, strokePaint);
		}

		// ----- Рисуем ручки -----
		if (!offscreen) {
			// Hidden handles hold 0 and match no flag, so they draw nothing.
			for (int i = 0; i < visibleHandles.length; i++) {

				int handle = visibleHandles[i];

				// Левая-верхняя
				if (hasFlag(handle, 0x1 | 0x2)) {
					float px = tx0;
					float py = ty0;
					drawKnob(canvas, px, py);
				}

				// Правая-верхняя
				if (hasFlag(handle, 0x2 | 0x4)) {
					float px = tx1;
					float py = ty0;
					drawKnob(canvas, px, py);

				}

				// Правая-нижняя
				if (hasFlag(handle, 0x4 | 0x8)) {
					float px = tx1;
					float py = ty1;
					drawKnob(canvas, px, py);
				}

				// Левая-нижняя
				if (hasFlag(handle, 0x1 | 0x8)) {
					float px = tx0;
					float py = ty1;
					drawKnob(canvas, px, py);
				}


				// --- Справа: вращалка ---
				if (extraHandles && hasFlag(handle, 0x20)) {
					// 1) линия от правой границы прямоугольника к вращалке

					float anchorX = Math.max(lpX0, lpX1);

					// The rotate knob is placed past the right edge, after the transform has
					// already rotated the canvas.
					float px = anchorX + knobRadius * 2 + menuGap;
					// This is the place updateHandleFlags hit-tests, there in page units after
					// dividing by the screen scale.
					float py = tcy;

					float lx = anchorX;
					float ly = tcy;
					float lxEnd = px - knobRadius; // обрываем не в центре, а у края вращалки
					float lyEnd = py;

					// линия – обводка: внешняя и внутренняя
					strokePaint.setColor(boundOutColor);
					strokePaint.setStrokeWidth(boundStrokeWidth);
					canvas.drawLine(lx, ly, lxEnd, lyEnd, strokePaint);

					strokePaint.setColor(boundInColor);
					strokePaint.setStrokeWidth(knobStrokeWidth);
					canvas.drawLine(lx, ly, lxEnd, lyEnd, strokePaint);

					// 2) рисуем сам knob с иконкой поворота
					drawRotateKnob(canvas, px, py);
				}

				if (extraHandles && hasFlag(handle, 0x40)) {

					float anchorX = Math.max(lpX0, lpX1);

					// Three radii above the rotate knob, matching the r * 3 offset in
					// updateHandleFlags.
					float px = anchorX + knobRadius * 2 + menuGap;
					float py = tcy - knobRadius * 3; // над вращалкой

					float lyStart = tcy - knobRadius; // старт – у верхнего края вращалки
					float lyEnd = py + knobRadius; // конец – у нижнего края ручки

					// 1) вертикальная линия к ручке
					strokePaint.setColor(boundOutColor);
					strokePaint.setStrokeWidth(boundStrokeWidth);
					canvas.drawLine(px, lyStart, px, lyEnd, strokePaint);

					strokePaint.setColor(boundInColor);
					strokePaint.setStrokeWidth(knobStrokeWidth);
					canvas.drawLine(px, lyStart, px, lyEnd, strokePaint);


					// 2) рисуем сам knob с иконкой
					drawFlipKnob(canvas, px, py);


				}
			}

			// drawExtras runs only on screen, with the canvas still rotated.
			drawExtras(canvas, scale);
		}

		canvas.restore();
	}

	/**
	 * Returns a property.
	 *
	 * @param k key
	 */
	public Object getProperty(String k) {
		return properties.get(k);
	}

	public void setProperty(String k, Object v) {
		properties.put(k, v);
	}

	// Copies (not clones) the state of another view.
	public void copyFrom(EditableItem v) {
		offsetX = v.offsetX;
		offsetY = v.offsetY;
		// bounds.set copies the values, so the two items do not share a frame.
		bounds.set(v.bounds);
		angle = v.angle;
		lockRatioX = v.lockRatioX;
		lockRatioY = v.lockRatioY;
		flipContentX = v.flipContentX;
		flipContentY = v.flipContentY;
		disabledHandles = v.disabledHandles;
		// The mask is rebuilt from this item's own handleMasks with the copied disabled bits.
		applyHandleMask();
		extraHandles = v.extraHandles;
		// Listeners and the constraint-free state are copied too; the constraint, handle masks and
		// saved slots are not.
		textListener = v.textListener;
		resizeListener = v.resizeListener;
		selected = v.selected;
		visible = v.visible;
		locked = v.locked;
		alpha = v.alpha;
		shadowDistance = v.shadowDistance;
		shadowAngle = v.shadowAngle;
		shadowBlur = v.shadowBlur;
		shadowColor = v.shadowColor;
		blendMode.copyFrom(v.blendMode);
		perspective.copyFrom(v.perspective);
		// Properties are copied by reference into a fresh map; mutable values stay shared with the
		// source.
		properties.clear();
		properties.putAll(v.properties);
	}

	/** Stores the base state. */
	protected void saveState(ParamStore s) {
		// These keys are shared with restoreState and isStateChanged. Renaming one breaks
		// snapshots saved under the old name.
		s.setRectF("boundingRect", bounds);
		s.setFloat("angle", angle);
		s.setFloat("lockRatioX", lockRatioX);
		s.setFloat("lockRatioY", lockRatioY);
		s.setBoolean("flipContentX", flipContentX);
		s.setBoolean("flipContentY", flipContentY);

		s.setBoolean("selected", selected);
		s.setBoolean("visible", visible);
		s.setBoolean("locked", locked);
		s.setInt("alpha", alpha);

		s.setInt("shadowDistance", shadowDistance);
		s.setInt("shadowAngle", shadowAngle);
		s.setInt("shadowBlur", shadowBlur);
		s.setInt("shadowColor", shadowColor);

		s.setString("blendMode", blendMode.encode());
		s.setString("perspective", perspective.serialize());

		// Child classes implement and call super to save own, not here
	}

	/** Restores the base state. */
	protected void restoreState(ParamStore s) {
		RectF rBB = s.getRectF("boundingRect", null);
		if (rBB != null) {
			bounds.set(rBB);
		} else {
			// A snapshot without bounds restores a 100x100 frame at the origin.
			bounds.set(0, 0, 100, 100);
		}
		// A missing key keeps the current value.
		angle = s.getFloat("angle", angle);
		lockRatioX = s.getFloat("lockRatioX", lockRatioX);
		lockRatioY = s.getFloat("lockRatioY", lockRatioY);
		flipContentX = s.getBoolean("flipContentX", flipContentX);
		flipContentY = s.getBoolean("flipContentY", flipContentY);

		selected = s.getBoolean("selected", selected);
		visible = s.getBoolean("visible", visible);
		locked = s.getBoolean("locked", locked);
		// Alpha, shadow distance and shadow blur are clamped on restore, alpha to 0..255 and the
		// shadow values to 0..100; other values are taken as stored.
		alpha = Math.min(Math.max(s.getInt("alpha", alpha), 0), 255);

		shadowDistance = Math.min(Math.max(s.getInt("shadowDistance", shadowDistance), 0), 100);
		shadowAngle = s.getInt("shadowAngle", shadowAngle);
		shadowBlur = Math.min(Math.max(s.getInt("shadowBlur", shadowBlur), 0), 100);
		shadowColor = s.getInt("shadowColor", shadowColor);

		// A missing entry decodes from the empty string.
		blendMode.decode(s.getString("blendMode", ""));
		perspective.deserialize(s.getString("perspective", ""));

		// Child classes implement and call super to load own, not here
	}

	/**
	 * Returns whether the current state differs from the stored one.
	 *
	 * @param s
	 * @return
	 */
	// Детекторы изменений состояния view. Здесь значимый диапазон координат — 1 пиксель.
	protected boolean isStateChanged(ParamStore s) {
		// Bounds count as changed only when an edge moved by at least one unit, so sub-pixel drift
		// is ignored; all other values must match exactly.
		float px = 1;
		float dx = 0;
		float dy = 0;

		RectF rBB = s.getRectF("boundingRect", null);
		if (rBB == null) {
			return true;
		}

		dx = Math.abs(bounds.left - rBB.left);
		dy = Math.abs(bounds.top - rBB.top);
		if (dx >= px || dy >= px) {
			return true;
		}

		dx = Math.abs(bounds.right - rBB.right);
		dy = Math.abs(bounds.bottom - rBB.bottom);
		if (dx >= px || dy >= px) {
			return true;
		}

		// Floats are compared exactly, so any rotation or lock change counts.
		if (angle != s.getFloat("angle", angle) ||
			lockRatioX != s.getFloat("lockRatioX", lockRatioX) ||
			lockRatioY != s.getFloat("lockRatioY", lockRatioY) ||
			flipContentX != s.getBoolean("flipContentX", flipContentX) ||
			flipContentY != s.getBoolean("flipContentY", flipContentY)
		) {
			return true;
		}

		// selected and locked are not compared, so selecting or locking an item does not count as
		// a change.
		if (visible != s.getBoolean("visible", visible) ||
			alpha != s.getInt("alpha", alpha)
		) {
			return true;
		}

		if (shadowDistance != s.getInt("shadowDistance", shadowDistance) ||
			shadowAngle != s.getInt("shadowAngle", shadowAngle) ||
			shadowBlur != s.getInt("shadowBlur", shadowBlur) ||
			shadowColor != s.getInt("shadowColor", shadowColor)
		) {
			return true;
		}

		// Missing blend or perspective entries compare against the empty string.
		return !blendMode.encode().equals(s.getString("blendMode", "")) || !perspective.serialize().equals(s.getString("perspective", ""));
	}

	protected boolean hasExtraChanges(ParamStore s) {
		return false;
	}

	// Slot based snapshot storage.
	/** Stores the state at a slot. */
	public final void saveStateAt(int slot) {
		ParamStore s = savedStates.get(slot);
		if (s == null) {
			s = new ParamStore();
		} else {
			// Slots are reused and cleared so keys from an earlier save do not survive.
			s.clear();
		}
		saveState(s);
		// The store is put back after filling, which also creates a new slot.
		savedStates.put(slot, s);
	}

	/** Restores the state from a slot. */
	public final void restoreStateAt(int slot) {
		ParamStore s = savedStates.get(slot);
		if (s != null) {
			// An empty slot leaves the item unchanged.
			restoreState(s);
		}
	}

	/** Returns whether the state differs from the one stored at the slot. */
	public final boolean isStateChangedAt(int ind) {
		ParamStore s = savedStates.get(ind);
		if (s != null) {
			return isStateChanged(s);
		}
		// An empty slot reports no change.
		return false;
	}

	public boolean hasExtraChangesAt(int ind) {
		ParamStore s = savedStates.get(ind);
		if (s != null) {
			return hasExtraChanges(s);
		}
		return false;
	}

	// Полный снимок view (и его содержимого).
	protected void writeState(ParamStore ns) {
		// Subclasses override this to add their content. saveStateAt calls saveState directly, so
		// slots hold only what saveState and its overrides write.
		saveState(ns);
	}

	/** Loads state. */
	protected void readState(ParamStore ns) {
		restoreState(ns);
	}

	/**
	 * Returns a snapshot of the current view state.
	 *
	 * @return
	 */
	public final ParamStore createState() {
		// Each call returns a new store, independent of the slots.
		ParamStore ns = new ParamStore();
		writeState(ns);
		return ns;
	}

	/**
	 * Updates state.
	 *
	 * @param ns
	 */
	public final void applyState(ParamStore ns) {
		// This goes through readState, so subclasses restore their own content too.
		readState(ns);
	}

	/**
	 * Updates rect.
	 *
	 * @param px0
	 * @param py0
	 * @param px1
	 * @param py1
	 */
	public void setRect(int px0, int py0, int px1, int py1) {
	}

	/** Updates bounds. */
	public void setBounds(float left, float top, float right, float bottom) {
		this.bounds.set(left, top, right, bottom);
	}

	/**
	 * Updates size around the current center, keeping the flip direction.
	 *
	 * @param wBase
	 * @param hBase
	 */
	public void setSize(float wBase, float hBase) {
		float cx = bounds.centerX();
		float cy = bounds.centerY();

		float left, right, top, bottom;

		// setSize keeps the centre and any reversed edges; for example reversed left 100 right 0
		// sized to 40 gives left 70 right 30.
		if (bounds.left <= bounds.right) {
			left = cx - wBase / 2f;
			right = cx + wBase / 2f;
		} else {
			left = cx + wBase / 2f;
			right = cx - wBase / 2f;
		}

		if (bounds.top <= bounds.bottom) {
			top = cy - hBase / 2f;
			bottom = cy + hBase / 2f;
		} else {
			top = cy + hBase / 2f;
			bottom = cy - hBase / 2f;
		}

		bounds.set(left, top, right, bottom);
	}

	/**
	 * Scales the bounds.
	 *
	 * @param scale
	 */
	public void scaleBounds(float scale) {
		// Scales around the page origin, not the element centre.
		float left = this.bounds.left * scale;
		float top = this.bounds.top * scale;
		float right = this.bounds.right * scale;
		float bottom = this.bounds.bottom * scale;
		bounds.set(left, top, right, bottom);
	}

	public void onFinish() {
	}

	/** Offsets bounds. */
	public void offsetBounds(float dx, float dy) {
		bounds.offset(dx, dy);
	}

	protected void constrainAspect(RectF fromRect, RectF toRect, int isResizing, float ratioX, float ratioY) {
		// isResizing 0 lets the size change decide. A negative value recomputes height from width,
		// a positive one width from height.
		int affectedDirection = isResizing;

		if (isResizing == 0) {
			float deltaW = Math.abs(toRect.width() - fromRect.width());
			float deltaH = Math.abs(toRect.height() - fromRect.height());
			// Compares the width change against the height change scaled to the ratio; a positive
			// value means width led, so height is recomputed from width (-1), otherwise width from
			// height (1).
			float r = deltaW * ratioY - deltaH * ratioX;

			if (r > 0) {
				affectedDirection = -1; // Height
			} else if (r < 0) {
				affectedDirection = 1; // Width
			} else {
				affectedDirection = 0;
			}
		}
		if (affectedDirection < 0) {
			// The corrected dimension is recentred on its old centre; callers re-anchor the fixed
			// edge afterwards.
			float newH = toRect.width() * ratioY / ratioX;
			float cy = toRect.centerY();
			toRect.top = cy - newH / 2f;
			toRect.bottom = cy + newH / 2f;
		} else if (affectedDirection > 0) {
			float newW = toRect.height() * ratioX / ratioY;
			float cx = toRect.centerX();
			toRect.left = cx - newW / 2f;
			toRect.right = cx + newW / 2f;
		}
	}

	protected void constrainLockedAspect(RectF fromRect, RectF toRect, int isResizing, boolean dragging) {
		// Only free-aspect elements use the stored lock; elements with a fixed aspect skip it.
		if (isFreeAspect() && lockRatioX > 0f && lockRatioY > 0f) {
			// The lock is passed as a single ratio w/h against 1, so for example a 200x100 lock
			// gives 2:1 and a width of 300 yields height 150.
			constrainAspect(fromRect, toRect, isResizing, lockRatioX / lockRatioY, 1.0f);
		}
	}

	/** Called when an interaction ends. */
	protected void onInteractionEnd(boolean changed) {

	}

	// Controller hooks for subclasses that replace or augment the generic drag path.
	protected boolean acceptsDrag(float screenScale, float vx, float vy, int mode) {
		// By default, only mode bit 2 lets a body drag start.
		return (mode & 2) != 0;
	}

	protected int getDragDirection(float screenScale, float vx, float vy) {
		// 1 = handled by subclass, -1 = reject, otherwise move the bounds
		return 0;
	}

	protected void onDragEnd() {
	}

	/** Rotates a point around (cx, cy). */
	protected void rotatePoint(float vx, float vy, float cx, float cy, float angle, PointF out) {
		float dx = vx - cx;
		float dy = vy - cy;

		double rad = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);

		float rx = dx * cos - dy * sin;
		float ry = dx * sin + dy * cos;

		out.x = rx + cx;
		out.y = ry + cy;
	}

	protected void rotateRect(RectF r, float angle) {
		float cx = r.centerX();
		float cy = r.centerY();

		double rad = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);

		// Each corner is rotated about the centre, and the result is the axis-aligned box around
		// them. For example, a 100x50 frame at 90 degrees becomes 50x100 on the same centre.
		float x1 = r.left - cx;
		float y1 = r.top - cy;
		float rx1 = x1 * cos - y1 * sin + cx;
		float ry1 = x1 * sin + y1 * cos + cy;

		float x2 = r.right - cx;
		float y2 = r.top - cy;
		float rx2 = x2 * cos - y2 * sin + cx;
		float ry2 = x2 * sin + y2 * cos + cy;

		float minX = Math.min(rx1, rx2);
		float minY = Math.min(ry1, ry2);
		float maxX = Math.max(rx1, rx2);
		float maxY = Math.max(ry1, ry2);

		float x3 = r.right - cx;
		float y3 = r.bottom - cy;
		float rx3 = x3 * cos - y3 * sin + cx;
		float ry3 = x3 * sin + y3 * cos + cy;

		minX = Math.min(minX, rx3);
		minY = Math.min(minY, ry3);
		maxX = Math.max(maxX, rx3);
		maxY = Math.max(maxY, ry3);

		float x4 = r.left - cx;
		float y4 = r.bottom - cy;
		float rx4 = x4 * cos - y4 * sin + cx;
		float ry4 = x4 * sin + y4 * cos + cy;

		minX = Math.min(minX, rx4);
		minY = Math.min(minY, ry4);
		maxX = Math.max(maxX, rx4);
		maxY = Math.max(maxY, ry4);

		r.left = minX;
		r.top = minY;
		r.right = maxX;
		r.bottom = maxY;
	}

	protected void rotatePointsBounds(PointF[] pts, float cx, float cy, float angle, boolean flipX, boolean flipY, RectF out) {
		// An empty pts leaves out as all zeros.
		float minX = 0, minY = 0, maxX = 0, maxY = 0;

		double rad = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);

		for (int i = 0; i < pts.length; i++) {
			float dx = pts[i].x - cx;
			float dy = pts[i].y - cy;

			// The flip mirrors each point about the centre before rotating.
			if (flipX) dx = -dx;
			if (flipY) dy = -dy;

			float rx = dx * cos - dy * sin + cx;
			float ry = dy * cos + dx * sin + cy;

			if (i == 0) {
				minX = maxX = rx;
				minY = maxY = ry;
			} else {
				minX = Math.min(minX, rx);
				minY = Math.min(minY, ry);
				maxX = Math.max(maxX, rx);
				maxY = Math.max(maxY, ry);
			}
		}

		out.left = minX;
		out.top = minY;
		out.right = maxX;
		out.bottom = maxY;
	}

	private void updateHandleFlags(float screenScale, float vx, float vy) {
		// Hit testing works in the unrotated frame: the touch is rotated back by -angle around the
		// pivot, then made relative to the centre.
		rotatePoint(vx, vy, pivot.x, pivot.y, -angle, tmpPoint);

		float lx = tmpPoint.x - pivot.x;
		float ly = tmpPoint.y - pivot.y;

		float r = knobRadius / screenScale;            // радиус ручки в view-px
		float gapU = menuGap / screenScale;            // зазор до вращалки в view-px

		hitFlags = 0;
		// workRect is centred on the origin and may have negative width or height when bounds are
		// flipped, which is why dragDelta is sorted into dx0..dy1 below.
		workRect.set(-bounds.width() / 2f, -bounds.height() / 2f, bounds.width() / 2f, bounds.height() / 2f);
		dragDelta.set(workRect.left - lx, workRect.top - ly, workRect.right - lx, workRect.bottom - ly);

		float dx0 = Math.min(dragDelta.left, dragDelta.right);
		float dx1 = Math.max(dragDelta.left, dragDelta.right);
		float dy0 = Math.min(dragDelta.top, dragDelta.bottom);
		float dy1 = Math.max(dragDelta.top, dragDelta.bottom);

		// An edge is hit when the touch lies within r of that edge line and within r of the span
		// between the other two edges, so a corner sets two bits, as in 0x1|0x2.
		if (Math.abs(dragDelta.left) < r && dy0 < r && dy1 > -r) {
			hitFlags |= 0x1; // left
		}

		if (Math.abs(dragDelta.top) < r && dx0 < r && dx1 > -r) {
			hitFlags |= 0x2; // top
		}

		if (Math.abs(dragDelta.right) < r && dy0 < r && dy1 > -r) {
			hitFlags |= 0x4; // right
		}

		if (Math.abs(dragDelta.bottom) < r && dx0 < r && dx1 > -r) {
			hitFlags |= 0x8; // bottom
		}

		if (extraHandles) {
			// 0x20 - ручка вращения справа от bounds, 0x40 - над ней
			float offset = (Math.max(workRect.left, workRect.right) + r * 2) + gapU;
			// offset uses the page-unit radius and gap, so it lands where drawAt puts the rotate
			// knob on screen.
			if (Math.abs(offset - lx) < r && Math.abs(0 - ly) < r) {
				hitFlags |= 0x20;
				// snapPoint holds the vector from the finger to the knob centre for use during
				// rotation.
				snapPoint.set(offset - lx, 0 - ly);
			} else if (Math.abs(offset - lx) < r && Math.abs(0 - r * 3 - ly) < r) {
				hitFlags |= 0x40;
			}
		}

		// 0x10 — интерьер (тело прямоугольника)
		workRect.sort();
		// contains is called with values truncated toward zero, so a point up to one unit outside
		// on the negative side can still count as inside.
		if (workRect.contains((int) lx, (int) ly)) {
			hitFlags |= 0x10;
		}

		// Disabled handles are masked after hit testing so a disabled edge or knob never starts an
		// interaction.
		hitFlags &= ~disabledHandles;
	}

	public boolean containsPoint(float screenScale, float vx, float vy) {
		// Unlike updateHandleFlags, this uses the current centre and adds no handle margin.
		rotatePoint(vx, vy, bounds.centerX(), bounds.centerY(), -angle, tmpPoint);
		float lx = tmpPoint.x - bounds.centerX();
		float ly = tmpPoint.y - bounds.centerY();

		workRect.set(-bounds.width() / 2f, -bounds.height() / 2f, bounds.width() / 2f, bounds.height() / 2f);
		workRect.sort();
		return workRect.contains((int) lx, (int) ly);
	}

	/**
	 * Returns whether all bits of flag are set in mask.
	 *
	 * @param mask
	 * @param flag
	 */
	private boolean hasFlag(int mask, int flag) {
		// All bits of flag must be set, so a corner flag like 0x3 needs both edges.
		return flag != 0 && (mask & flag) == flag;
	}

	/**
	 * Snaps the dragged corner and returns the direction for aspect correction.
	 *
	 * @param screenScale
	 * @param rect
	 */
	private int resizeByHandle(float screenScale, RectF rect) {
		int wh = 0;

		// lastRect starts as the incoming rect, so notifyConstraint always has something to
		// compare against.
		lastRect.set(rect);
		// Snapping to guides assumes axis-aligned edges, so any angle that is not a multiple of 90
		// skips it.
		if (angle % 90 != 0) {
			// This is a float modulo: 180 or -90 snap, while 45 or 90.5 do not.
			return wh;
		}

		float px = 0;
		if (hasFlag(hitFlags, 0x1)) {
			px = rect.left;
		} else if (hasFlag(hitFlags, 0x4)) {
			px = rect.right;
		} else {
			return wh;
		}

		float py = 0;
		if (hasFlag(hitFlags, 0x2)) {
			py = rect.top;
		} else if (hasFlag(hitFlags, 0x8)) {
			py = rect.bottom;
		} else {
			return wh;
		}


		// The corner is rotated into page coordinates, where the guides live, and back after
		// snapping.
		rotatePoint(px, py, pivot.x, pivot.y, angle, tmpPoint);

		float dX = 0;
		float dY = 0;
		// snapMoveRelative may move tmpPoint onto a guide; false means no snap and the rect is
		// left as is.
		if (constraint.snapMoveRelative(this, screenScale, tmpPoint)) {
			wh = 0;
		} else {
			return wh;
		}

		// Convert moved handle position back into the local block coordinates.
		rotatePoint(tmpPoint.x, tmpPoint.y, pivot.x, pivot.y, -angle, tmpPoint);

		if (hasFlag(hitFlags, 0x1)) {
			dX = tmpPoint.x - rect.left;
			rect.left = tmpPoint.x;
		} else if (hasFlag(hitFlags, 0x4)) {
			dX = tmpPoint.x - rect.right;
			rect.right = tmpPoint.x;
		}

		if (hasFlag(hitFlags, 0x2)) {
			dY = tmpPoint.y - rect.top;
			rect.top = tmpPoint.y;
		} else if (hasFlag(hitFlags, 0x8)) {
			dY = tmpPoint.y - rect.bottom;
			rect.bottom = tmpPoint.y;
		}

		lastRect.set(rect);

		// -1 when the snap moved x more, so height is rederived from width. Otherwise 1.
		if (Math.abs(dX) > Math.abs(dY))
			wh = -1;
		else
			wh = 1;

		return wh;
	}

	/**
	 * Tells the constraint which snaps to release after aspect correction.
	 *
	 * @param rect
	 */
	private void notifyConstraint(float screenScale, RectF rect) {
		// An unchanged rect after correction releases the horizontal and vertical snaps together,
		// since v starts true.
		boolean h = false, v = true;

		if (rect.left == lastRect.left
			&& rect.top == lastRect.top
			&& rect.right == lastRect.right
			&& rect.bottom == lastRect.bottom
		) {
			h = true;
		} else {
			// At 90 or 270 degrees local width is screen height, so the axis to release is
			// swapped.
			boolean swapped = angle % 180 != 0;
			float dw = rect.width() - lastRect.width();
			float dh = rect.height() - lastRect.height();
			if (dw == 0) {
				if (!swapped) {
					h = true;
					v = false;
				}
			} else if (dh == 0) {
				if (swapped) {
					h = true;
					v = false;
				}
			} else {
				h = true;
			}
		}
		constraint.releaseSnap(this, h, v);
	}

	/**
	 * Resizes the bounds by the hit edge handles.
	 *
	 * @param screenScale
	 * @param vx
	 * @param vy
	 * @return whether an edge handle was dragged
	 */
	private boolean handleDrag(float screenScale, float vx, float vy) {
		// Преобразуем текущую точку в локальные координаты (без поворота)
		rotatePoint(vx, vy, pivot.x, pivot.y, -angle, tmpPoint);
		float lx = tmpPoint.x - pivot.x;
		float ly = tmpPoint.y - pivot.y;

		boolean dragging = false;
		workRect.set(startBounds);

		// --- Горизонталь ---
		if (hasFlag(hitFlags, 0x1)) {
			// dragDelta holds the edge offset from the finger at touch down, so edge = offset +
			// current local finger position keeps the grab point fixed; the result is truncated to
			// whole pixels.
			float nx = dragDelta.left + lx;
			workRect.left = (int) nx + startBounds.centerX();
			dragging = true;
		} else if (hasFlag(hitFlags, 0x4)) {
			float nx = dragDelta.right + lx;
			workRect.right = (int) nx + startBounds.centerX();
			dragging = true;
		}

		// --- Вертикаль ---
		if (hasFlag(hitFlags, 0x2)) {
			float ny = dragDelta.top + ly;
			workRect.top = (int) ny + startBounds.centerY();
			dragging = true;
		} else if (hasFlag(hitFlags, 0x8)) {
			float ny = dragDelta.bottom + ly;
			workRect.bottom = (int) ny + startBounds.centerY();
			dragging = true;
		}

		int wh = 0;
		if (constraint != null && constraint.isActive()) {
			// wh is still 0 here, so constrainAspect chooses the axis itself from which dimension
			// changed more.
			constrainLockedAspect(startBounds, workRect, wh,  true);
			// After aspect correction the rect is shifted so the edge opposite the dragged one
			// stays where it was at touch down.
			if (hasFlag(hitFlags, 0x1)) {
				workRect.offset(startBounds.right - workRect.right, 0);
			} else if (hasFlag(hitFlags, 0x4)) {
				workRect.offset(startBounds.left - workRect.left, 0);
			}

			if (hasFlag(hitFlags, 0x2)) {
				workRect.offset(0, startBounds.bottom - workRect.bottom);
			} else if (hasFlag(hitFlags, 0x8)) {
				workRect.offset(0, startBounds.top - workRect.top);
			}

			// Snapping only runs for right-angle rotations and only for corners; it returns -1 or
			// 1 naming the axis that moved most, and aspect is then reapplied along that axis.
			wh = resizeByHandle(screenScale, workRect);
		}

		// This second pass always runs. wh from snapping picks the axis, and 0 lets the size
		// change pick it.
		constrainLockedAspect(startBounds, workRect, wh, false);

		if (hasFlag(hitFlags, 0x1)) {
			workRect.offset(startBounds.right - workRect.right, 0);
		} else if (hasFlag(hitFlags, 0x4)) {
			workRect.offset(startBounds.left - workRect.left, 0);
		}

		if (hasFlag(hitFlags, 0x2)) {
			workRect.offset(0, startBounds.bottom - workRect.bottom);
		} else if (hasFlag(hitFlags, 0x8)) {
			workRect.offset(0, startBounds.top - workRect.top);
		}


		// The constraint is told which snaps to drop only when a snapped corner was applied.
		if (wh != 0) {
			notifyConstraint(screenScale, workRect);
		}

		// Resizing in the unrotated frame moves the centre, so the new centre is rotated around
		// the start centre by angle and the rect is shifted there, keeping the fixed edge still on
		// screen.
		rotatePoint(workRect.centerX(), workRect.centerY(), startBounds.centerX(), startBounds.centerY(), angle, tmpPoint);
		workRect.offset(tmpPoint.x - workRect.centerX(), tmpPoint.y - workRect.centerY());

		// bounds changes only when an edge moved.
		if (workRect.left != bounds.left || workRect.top != bounds.top || workRect.right != bounds.right || workRect.bottom != bounds.bottom) {
			bounds.set(workRect);
		}

		return dragging;
	}

	// Text-editing hook used by subclasses that own text content.
	protected void notifyTextEdit(float cx, float cy, String text) {
		if (textListener != null) {
			actionFired = true;
			try {
				// Errors from the listener are printed and swallowed, so touch handling continues.
				textListener.onTextEdit(this, cx, cy, text);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns touch start.
	 *
	 * @return
	 */
	protected final PointF getTouchStart() {
		return touchStart;
	}

	/**
	 * Returns touch current.
	 *
	 * @return
	 */
	protected final PointF getTouchCurrent() {
		return touchCurrent;
	}

	/**
	 * Starts an interaction with the default mode.
	 *
	 * @param screenScale
	 * @param vx
	 * @param vy
	 * @param mx
	 * @param my
	 * @return
	 */
	public boolean onTouchDown(float screenScale, float vx, float vy, float mx, float my) {
		// Mode 3 sets both bits: handle taps and body drags.
		return onTouchDownWithMode(screenScale, vx, vy, mx, my, 3);
	}

	// Interaction mode bits: 1 = handle clicks are handled, 2 = accepted by acceptsDrag by default.
	public boolean onTouchDownWithMode(float screenScale, float vx, float vy, float mx, float my, int mode) {
		// pivot and startBounds freeze the geometry at touch down, and every move is measured
		// against them.
		pivot.set(bounds.centerX(), bounds.centerY());
		touchStart.set(vx, vy);
		touchCurrent.set(mx, my);
		startBounds.set(bounds);
		actionFired = false;
		changed = false;

		updateHandleFlags(screenScale, vx, vy);

		// Перехват клика по кнопке в tap mode
		boolean isClickMode = (mode & 1) != 0;
		if (isClickMode) {
			// Any visible handle hit in click mode claims the touch and returns before the body
			// test, so a knob overlapping the body wins over a move.
			for (int handle : visibleHandles) {
				if (hasFlag(hitFlags, handle)) {
					// The rotate-by-90 knob acts on tap: it clears hitFlags so no drag follows and
					// steps to the next multiple of 90 from the truncated quarter, so 45 becomes
					// 90 and 270 becomes 360, which is not wrapped to 0.
					if (handle == 0x40) {
						hitFlags = 0;
						float current = this.getAngle();
						int quarter = (int) (current / 90);
						this.setAngle((quarter + 1) * 90);
					}
					return true;
				}
			}
		}

		// Тело прямоугольника
		if (hasFlag(hitFlags, 0x10)) {
			// Only the body bit is kept so that onTouchMove cannot also treat the gesture as an
			// edge resize or rotation.
			hitFlags = 0x10;  // оставляем только тело
			if (!acceptsDrag(screenScale, vx, vy, mode)) {
				hitFlags = 0;  // mode не подходит — сбрасываем
				return false;
			}
		} else {
			hitFlags = 0;
			return false;
		}

		return true;
	}

	protected float normalizeAngle(float raw) {
		float out = raw;
		if (raw < 0) {
			// Negative angles are lifted by whole turns before the modulo because Java's % keeps
			// the sign; for example -30 becomes 330 and -390 becomes 330.
			int m = Math.abs((int) (raw / 360)) + 1;
			out = (raw + (360 * m));
		}
		// A whole turn maps to 0, so the result stays in 0..360 with 360 excluded.
		return out % 360;
	}

	public boolean onTouchMove(float screenScale, float vx, float vy) {
		// After a text-edit callback the rest of the gesture is swallowed until touch up.
		if (actionFired) {
			return true;
		}

		// Rotation uses snapPoint, the offset from the finger to the rotate knob centre taken at
		// touch down, so the angle tracks the knob rather than the raw finger and does not jump on
		// the first move.
		if (hasFlag(hitFlags, 0x20)) {
			// 0x20 — вращение
			float px = pivot.x;
			float py = pivot.y;
			float mx = snapPoint.x + vx;
			float my = snapPoint.y + vy;
			// atan2 gives -180..180 degrees with 0 pointing right, which matches the knob sitting
			// to the right of the centre at angle 0; normalizeAngle then maps it to 0..360.
			double newAng = Math.atan2(my - py, mx - px) * 180.0 / Math.PI;
			angle = normalizeAngle((float) newAng);
			return true;
		}

		if (handleDrag(screenScale, vx, vy)) {
			changed = true;
			return true;
		}

		if (hasFlag(hitFlags, 0x10)) {
			// тело фигуры
			switch (getDragDirection(screenScale, vx, vy)) {
				case 1: // обработано подклассом - ничего не делаем
					break;
				case -1: {
					return false;
				}
				default: {
					float dx = (vx - touchStart.x);
					float dy = (vy - touchStart.y);
					// Move keeps the start-of-gesture size and shifts by the total finger delta
					// from touchStart, truncating each edge to whole pixels; for example dx=10.7
					// from left 20.0 gives left 30.
					this.bounds.set((int) (dx + startBounds.left), (int) (dy + startBounds.top), (int) (dx + startBounds.right), (int) (dy + startBounds.bottom));
					if (constraint != null && constraint.isActive()) {
						// Snapping runs after the move, so a guide may shift the truncated bounds
						// again.
						constraint.snapMove(this, screenScale, null);
					}
				}
				break;
			}
			return true;
		}

		return false;
	}

	// Completes the current interaction session and resets handle tracking.
	public boolean onTouchUp(float screenScale, float vx, float vy) {
		boolean result = false;
		actionFired = false;
		// Only an active gesture ends with onInteractionEnd; a touch that hit nothing returns
		// false.
		if (hitFlags != 0) {
			if (hasFlag(hitFlags, 0x10)) {
				// Body drags get onDragEnd before onInteractionEnd.
				onDragEnd();
			}

			hitFlags = 0;
			// changed reports only whether an edge drag resized the item. Body moves and rotations
			// leave it false.
			onInteractionEnd(changed);
			result = true;
		}
		return result;
	}

	// Force-ends the active interaction.
	public void cancelInteraction() {
		actionFired = false;
		// This ends the gesture the same way as onTouchUp, but without a result.
		if (hitFlags != 0) {
			if (hasFlag(hitFlags, 0x10)) {
				onDragEnd();
			}
			hitFlags = 0;
			onInteractionEnd(changed);
		}
	}
}
