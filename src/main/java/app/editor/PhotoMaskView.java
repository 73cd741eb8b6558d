/*
 * Shows a bitmap and lets the user mark a region of it in one of three modes: a resizable
 * rectangular frame, a ShapeView shape, or brush, eraser and lasso strokes kept with undo and
 * redo. onTouchEvent sends each gesture to beginTouch, touchMove, endTouch, beginPinch or
 * pointerUp. These turn screen points into bitmap pixels and update selectionRect, viewRect, the
 * shape or the stroke lists. onDraw recomputes scale and the imageRect offset from viewRect on
 * every frame through fitToSize and centerImage. It then draws the whole image dimmed and the
 * marked part at bitmapAlpha. The shared state is scale, imageRect, viewRect, gestureState and
 * handleFlags, and the touch handlers read the scale and offset left by the last layout pass.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import com.iuarshi.android.photo.editor.R;
import app.locale.LocaleManager;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.shape.Brush;
import lib.shape.ShapeView;
import lib.ui.widget.WidgetUtils;

/**
 * A touch point becomes image pixels as x / scale - imageRect.left, and onDraw does the inverse
 * (scale the canvas, then translate by imageRect.left/top), so the rectangles, strokes and shape
 * are all kept in bitmap pixels.
 */
public class PhotoMaskView extends View
{
	/**
	 * Receives the number of undoable items after each undo, redo or newly recorded stroke or
	 * lasso.
	 */
	public interface OnHistoryChangeListener
	{
		public void onHistoryChanged(int count);
	}

	// mode: 1 = frame, 2 = shape, 3 = brush
	// brush mode: 1 = brush, 2 = lasso, 3 = eraser, 4 = hand (pan and zoom)
	// handle flags: 1 = left, 2 = top, 4 = right, 8 = bottom, 0x10 = inside selection, 0x20 = inside image
	// gesture state: 0 = none, 1 = touch, 2 = pinch

	private Rect imageRect = new Rect();
	/**
	 * The whole bitmap, from 0,0 to its size; panning, zooming and resized selection edges are all
	 * clamped to it.
	 */
	private Rect fullBounds = new Rect();
	/**
	 * The part of the image fitted to the screen; panning and pinching move or resize it, and
	 * setFitBox derives scale from its size.
	 */
	private Rect viewRect = new Rect();
	/**
	 * Frame selection in image pixels; it follows viewRect while panning or zooming, and is copied
	 * into viewRect when a resize touch ends.
	 */
	private Rect selectionRect = new Rect();

	private int handleSize;
	private int boundInColor;
	private int boundOutColor;
	private int boundInWidth;
	private int boundOutWidth;
	private int knobRadius;
	/**
	 * Bits set by updateHandles and read through hasHandle; cleared at the end of every gesture.
	 */
	private int handleFlags = 0;
	private boolean touchDown = false;
	boolean drawEnabled = true;
	/**
	 * Minimum finger travel in screen pixels before a new stroke point is taken; divided by scale
	 * so it is compared in image pixels.
	 */
	private int filterBrushTolerance;
	/**
	 * Finger spacing when the pinch began; applyZoom divides the current spacing by it.
	 */
	private float pinchStartDistance = 1.0f;
	/**
	 * Scale captured by beginDrag; applyZoom multiplies it by the pinch ratio to get the new
	 * zoomLevel.
	 */
	private float pinchStartScale = 0.0f;
	private int multiTouchMinDistance;
	private int brushSize;
	private int brushHardness;
	private int lassoHardness;
	/**
	 * Reused on each call of getBitmapShader, so no matrix is allocated per frame.
	 */
	private Matrix shaderMatrix = new Matrix();
	/**
	 * Scratch rectangle for centerImage.
	 */
	private Rect srcRect = new Rect();
	/**
	 * Shared white paint for the bitmap and mask drawing; each draw sets the alpha, shader, filter
	 * or Xfermode it needs and puts alpha, shader, filter and Xfermode back afterwards.
	 */
	private Paint maskPaint;
	/**
	 * Paint with CLEAR transfer mode; inside the brush layer it wipes pixels instead of painting
	 * them.
	 */
	private Paint erasePaint;
	private Paint outlinePaint;
	/**
	 * One stroke object reused for every brush or eraser drag; endTouch stores a new Brush built
	 * from it and then resets it.
	 */
	private Brush currentStroke;
	private CurveDrawer lassoTool;
	private Paint circlePaint;
	private Paint textPaint;
	private boolean inverted = false;
	private BoundedOverlay alignGuide;
	private int eraserSize;
	private int eraserHardness;

	private Loupe magnifier;

	private ShapeView shapeObject = null;
	private int shapeHardness;
	/**
	 * Blur built by setShapeHardness and applied to shape fills; it stays null until that call,
	 * and clear() sets it back to null.
	 */
	private MaskFilter maskFilter = null;
	private BitmapHolder sourceBitmap;
	private int bitmapAlpha;
	private boolean flipX;
	private boolean flipY;
	private int mode = 1;
	private OnHistoryChangeListener eventListener;

	private int brushMode = 1;
	/**
	 * Undo history of recorded strokes and lassos, drawn in order; redoItems holds the undone
	 * items, last undone at the end.
	 */
	private ArrayList<Brush> pathItems = new ArrayList<Brush>();
	private ArrayList<Brush> redoItems = new ArrayList<Brush>();

	/**
	 * Set to 1 by beginDrag, to 2 by beginPinch, and back to 0 by endTouch.
	 */
	private int gestureState = 0;

	/**
	 * Touch-down point in image pixels; moveView pans by the finger's distance from it.
	 */
	private PointF downPoint = new PointF();
	private PointF currentPoint = new PointF();
	private PointF pinchCenter = new PointF();
	/**
	 * Last accepted stroke point in image pixels; it is the control point of the next quadTo and
	 * the centre of the brush circle.
	 */
	private PointF lastPoint = new PointF();
	/**
	 * Each edge minus the touch point at touch-down, in image pixels; resizeSelection adds the
	 * current finger position to it, so the grabbed edge keeps its distance from the finger.
	 */
	private RectF selectionOffset = new RectF();
	/**
	 * viewRect as it was when the drag or pinch began; applyZoom scales this rectangle and not the
	 * current one, so the zoom does not compound from one move to the next.
	 */
	private Rect pinchStartRect = new Rect();
	private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private PorterDuffXfermode dstAtopMode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
	/**
	 * Area handed to setFitBox; applyZoom divides it by maxZoom to get the smallest view size
	 * allowed at full zoom.
	 */
	private int boxWidth;
	private int boxHeight;
	/**
	 * Screen pixels per image pixel, computed by setFitBox.
	 */
	private float scale;
	private float maxZoom = 5.0f;
	/**
	 * Upper limit on scale, kept between 1 and maxZoom by applyZoom; at 1 a small viewRect is
	 * never drawn larger than 1:1.
	 */
	private float zoomLevel = 1.0f;
	/**
	 * The selection in the coordinates of the flipped canvas, used to redraw it at full alpha.
	 */
	private Rect scrollRect = new Rect();
	/**
	 * The selection in screen pixels, for the outline, grid and label.
	 */
	private RectF selectionScreenRect = new RectF();
	private Rect tempSelection = new Rect();
	/**
	 * View size in image pixels, used by centerImage to centre viewRect.
	 */
	private float scaledWidth;
	private float scaledHeight;

	public PhotoMaskView(Context context)
	{
		super(context);
		initialize(context);
	}

	/**
	 * Reads sizes and colours from resources, builds the paints and tool objects, then calls
	 * reset(). reset() uses sourceBitmap, lassoTool, alignGuide and magnifier, so they must be
	 * created first.
	 */
	private void initialize(Context context)
	{
		WidgetUtils.setBackgroundCompat(this, LocaleManager.getAssetDrawable(context, null));

		knobRadius = LocaleManager.getDimensionPx(context, R.dimen.photo_view_knob_radius);
		filterBrushTolerance = LocaleManager.getDimensionPx(context, R.dimen.photo_view_filter_brush_tolerance);
		multiTouchMinDistance = LocaleManager.getDimensionPx(context, R.dimen.photo_view_multi_touch_min_distance);
		handleSize = LocaleManager.dpToPx(context, 5);

		boundInColor = LocaleManager.getColor(context, R.color.bound_in);
		boundOutColor = LocaleManager.getColor(context, R.color.bound_out);
		boundInWidth = LocaleManager.getDensityBucket(context);
		boundOutWidth = LocaleManager.getDensityBucketAlt(context);

		sourceBitmap = new BitmapHolder(context);
		magnifier = new Loupe(context);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(0);
		maskPaint = paint;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(0);
		paint.setXfermode(clearMode);
		erasePaint = paint;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.STROKE);
		outlinePaint = paint;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(0);
		circlePaint = paint;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(LocaleManager.getThemeColor(context, android.R.attr.textColorPrimary));
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(LocaleManager.dpToPx(context, 14));
		textPaint = paint;

		// The stroke records its path; the Brush copies taken in endTouch are what undo, redo and
		// getPathItemList work with.
		currentStroke = new Brush(context, 0xffffffff, 0f, 0);
		currentStroke.setRecordPath(true);

		lassoTool = new CurveDrawer(context);
		lassoTool.setRecording(true);

		alignGuide = new BoundedOverlay(context);

		reset();
	}

	public Loupe getMagnifier()
	{
		return magnifier;
	}

	/**
	 * Puts every view, tool and history setting back to its default, sized to the current bitmap.
	 * scale and zoomLevel become 1, all four rectangles cover the whole bitmap, any shape is
	 * released through clearProperties, and both history lists are emptied.
	 */
	private synchronized void reset()
	{
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();

		scale = zoomLevel = 1;

		this.touchDown = false;

		imageRect.set(0, 0, w, h);
		fullBounds.set(0, 0, w, h);
		viewRect.set(fullBounds);
		selectionRect.set(viewRect);

		bitmapAlpha = 255;
		flipX = flipY = false;
		inverted = false;

		if(shapeObject != null)
			shapeObject.clearProperties();
		shapeObject = null;

		boxWidth = boxHeight = 0;
		shapeHardness = 100;

		lassoTool.reset();

		brushSize = 8;
		brushHardness = 100;
		lassoHardness = 100;
		eraserSize = 8;
		eraserHardness = 100;
		pathItems.clear();
		redoItems.clear();

		alignGuide.setSize(w, h);

		magnifier.hide();
	}

	public void setEventListener(OnHistoryChangeListener listener)
	{
		eventListener = listener;
	}

	/**
	 * Stores the new bitmap and then resets, so the selection, shape, strokes and history of the
	 * previous image are dropped.
	 */
	public synchronized void setBitmap(Bitmap bitmap)
	{
		sourceBitmap.takeBitmap();
		sourceBitmap.setBitmap(bitmap);

		reset();
	}

	/**
	 * Also drops maskFilter, so shapes are drawn without blur until setShapeHardness is called
	 * again.
	 */
	public synchronized void clear()
	{
		sourceBitmap.takeBitmap();
		maskFilter = null;

		reset();
	}

	public synchronized void setOnDrawEnabled(boolean enabled)
	{
		drawEnabled = enabled;
	}

	public synchronized float getScale()
	{
		return scale;
	}

	public synchronized void setMode(int mode)
	{
		this.mode = mode;
	}

	public synchronized int getMode()
	{
		return mode;
	}

	public synchronized void setBitmapAlpha(int alpha)
	{
		bitmapAlpha = alpha;
	}

	public synchronized int getBitmapAlpha()
	{
		return bitmapAlpha;
	}

	public synchronized void setFlipX(boolean flipX)
	{
		this.flipX = flipX;
	}

	public synchronized boolean getFlipX()
	{
		return flipX;
	}

	public synchronized void setFlipY(boolean flipY)
	{
		this.flipY = flipY;
	}

	public synchronized boolean getFlipY()
	{
		return flipY;
	}

	public synchronized boolean getInverted()
	{
		return inverted;
	}

	/**
	 * Redraws only when the value actually changes.
	 */
	public synchronized void setInverted(boolean inverted)
	{
		if(this.inverted != inverted)
		{
			this.inverted = inverted;
			postInvalidate();
		}
	}

	public synchronized void toggleInverted()
	{
		inverted = !inverted;
		postInvalidate();
	}

	private synchronized boolean hasBitmap()
	{
		return sourceBitmap.isAvailable();
	}

	/**
	 * Sets selection and view together, so the frame outline starts at the edges of the fitted
	 * view.
	 */
	public synchronized void setRect(Rect rect)
	{
		selectionRect.set(rect);
		viewRect.set(rect);
	}

	/**
	 * Returns the live viewRect, not a copy; changing it moves the view.
	 */
	public synchronized Rect getRect()
	{
		return viewRect;
	}

	/**
	 * Returns the live history list that onDraw iterates.
	 */
	public ArrayList<Brush> getPathItemList()
	{
		return pathItems;
	}

	/**
	 * Appends a new Brush built from each given item to the existing history and empties the redo
	 * list.
	 */
	public void setPathItemList(ArrayList<Brush> list)
	{
		for(Brush item : list)
			pathItems.add(new Brush(item));
		redoItems.clear();
	}

	/**
	 * Passing the current shape again only redraws. Otherwise the old shape is released, and the
	 * new one is sized to the image and tied to alignGuide; with reset true it is placed over
	 * viewRect.
	 */
	public synchronized void setShape(ShapeView value, boolean reset)
	{
		if(shapeObject == value)
			postInvalidate();
		else
		{
			if(shapeObject != null)
			{
				shapeObject.clearProperties();
				shapeObject = null;
			}
			shapeObject = value;

			if(shapeObject != null)
			{
				shapeObject.setSize(imageRect.width(), imageRect.height());
				shapeObject.setConstraint(alignGuide);

				if(reset)
					shapeObject.setRect(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
			}

			postInvalidate();
		}
	}

	public synchronized ShapeView getShapeObject()
	{
		return shapeObject;
	}

	/**
	 * Clamps to 0..100 and rebuilds the blur for the largest brush thickness, so one filter serves
	 * every shape size.
	 */
	public synchronized void setShapeHardness(int hardness)
	{
		shapeHardness = Math.min(Math.max(0, hardness), 100);
		maskFilter = Brush.createBlurFilterFor(getContext(), Brush.getMaxThickness(getContext()), shapeHardness);
	}

	public synchronized int getShapeHardness()
	{
		return shapeHardness;
	}

	public synchronized String getShapeAlignGuide()
	{
		return alignGuide.getGuideString();
	}

	public synchronized void setShapeAlignGuide(String alignGuide)
	{
		this.alignGuide.setGuideString(alignGuide);
	}

	/**
	 * Choosing lasso again restarts the lasso. Switching between lasso and hand keeps the
	 * unfinished lasso, so the user can pan in the middle of one; any other switch away from
	 * either discards it.
	 */
	public synchronized void setBrushMode(int mode)
	{
		if(mode == brushMode)
		{
			if(brushMode == 2)
			{
				lassoTool.reset();
				postInvalidate();
			}
		}
		else
		{
			if((brushMode == 2 && mode != 4) || (brushMode == 4 && mode != 2))
				lassoTool.reset();

			this.brushMode = mode;
			postInvalidate();
		}
	}

	public synchronized int getBrushMode()
	{
		return brushMode;
	}

	public synchronized void setBrushSize(int size)
	{
		brushSize = size;
	}

	public synchronized int getBrushSize()
	{
		return brushSize;
	}

	public synchronized void setBrushHardness(int hardness)
	{
		brushHardness = Math.min(Math.max(0, hardness), 100);
	}

	public synchronized int getBrushHardness()
	{
		return brushHardness;
	}

	public synchronized void setLassoHardness(int hardness)
	{
		lassoHardness = Math.min(Math.max(0, hardness), 100);
	}

	public synchronized int getLassoHardness()
	{
		return lassoHardness;
	}

	public synchronized void setEraserSize(int size)
	{
		eraserSize = size;
	}

	public synchronized int getEraserSize()
	{
		return eraserSize;
	}

	public synchronized void setEraserHardness(int hardness)
	{
		eraserHardness = Math.min(Math.max(0, hardness), 100);
	}

	public synchronized int getEraserHardness()
	{
		return eraserHardness;
	}

	public synchronized int getBrushUndoCount()
	{
		return pathItems.size();
	}

	/**
	 * Moves the newest item onto the redo list; with 3 items, undo leaves 2 drawn and returns 2.
	 * Does nothing on an empty history.
	 */
	public synchronized int undo()
	{
		if(pathItems.size() > 0)
		{
			redoItems.add(pathItems.remove(pathItems.size() - 1));
			postInvalidate();
			notifyCountChanged();
		}
		return pathItems.size();
	}

	public synchronized int getBrushRedoCount()
	{
		return redoItems.size();
	}

	public synchronized int redo()
	{
		if(redoItems.size() > 0)
		{
			pathItems.add(redoItems.remove(redoItems.size() - 1));
			postInvalidate();
			notifyCountChanged();
		}
		return pathItems.size();
	}

	/**
	 * Any exception from the listener is printed and swallowed, so an undo, redo or recording is
	 * never cut short by the listener.
	 */
	private void notifyCountChanged()
	{
		if(eventListener != null)
		{
			try
			{
				eventListener.onHistoryChanged(pathItems.size());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * scale is the smaller fit ratio, capped by zoomLevel; a 2000x1600 view in a 1000x800 box
	 * gives min(0.5, 0.5, 1) = 0.5.
	 */
	private void setFitBox(int fitWidth, int fitHeight, int w, int h)
	{
		boxWidth = fitWidth;
		boxHeight = fitHeight;
		scale = Math.min(Math.min(boxWidth / (float)w, boxHeight / (float)h), zoomLevel);
	}

	private void fitToSize(int w, int h)
	{
		setFitBox(w, h, viewRect.width(), viewRect.height());
	}

	/**
	 * Offsets imageRect, in image pixels, so the centre of viewRect lands on the centre of the
	 * screen. At scale 1 on a 1000-wide view with viewRect 500..1500, scaledWidth is 1000 and left
	 * is 500 - 1000 = -500. Width and height stay equal to the bitmap's.
	 */
	private void centerImage(int vw, int vh)
	{
		scaledWidth = vw / scale;
		scaledHeight = vh / scale;

		int ox = (int)(scaledWidth / 2 - viewRect.centerX());
		int oy = (int)(scaledHeight / 2 - viewRect.centerY());

		srcRect.left = ox;
		srcRect.top = oy;
		srcRect.right = srcRect.left + imageRect.width();
		srcRect.bottom = srcRect.top + imageRect.height();

		if(srcRect.left != imageRect.left || srcRect.top != imageRect.top || srcRect.right != imageRect.right || srcRect.bottom != imageRect.bottom)
			imageRect.set(srcRect);
	}

	/**
	 * Repeats the sizing that onDraw does, so the next touch conversion after a pan already uses
	 * the new offset.
	 */
	private void updateLayout()
	{
		int w = getWidth();
		int h = getHeight();

		if(w > 0 && h > 0)
		{
			if(mode == 1)
				fitToSize(w - knobRadius * 2, h - knobRadius * 2);
			else
				fitToSize(w, h);
			centerImage(w, h);
		}
	}

	/**
	 * The flip is applied through the shader matrix because shaded fills are drawn on a canvas
	 * that is not flipped; this lines them up with drawBitmap's flipped image.
	 */
	private Shader getBitmapShader()
	{
		Shader shader = sourceBitmap.getShader();

		if(shader != null)
		{
			shaderMatrix.reset();
			shaderMatrix.setScale(flipX ? -1 : 1, flipY ? -1 : 1, imageRect.width() / 2f, imageRect.height() / 2f);
			shader.setLocalMatrix(shaderMatrix);
		}

		return shader;
	}

	/**
	 * Mirrors about the image centre, draws at the origin with the given alpha, then restores full
	 * alpha on the shared paint.
	 */
	private void drawBitmap(Canvas canvas, int alpha)
	{
		canvas.save();

		if(flipX || flipY)
			canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, imageRect.width() / 2f, imageRect.height() / 2f);

		maskPaint.setAlpha(alpha);
		BitmapUtils.drawBitmapAt(canvas, sourceBitmap.getBitmap(), 0, 0, maskPaint, false);
		maskPaint.setAlpha(255);

		canvas.restore();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(drawEnabled && hasBitmap())
		{
			canvas.save();

			int w = getWidth();
			int h = getHeight();

			int ba = bitmapAlpha;
			// Dimmed level for the parts outside the mask; at bitmapAlpha 255 this is 96.
			int dimmedAlpha = ba * 96 / 255;

			if(mode == 1)
			{
				// frame mode - draw full image and selection at the same time

				fitToSize(w - knobRadius * 2, h - knobRadius * 2);
				centerImage(w, h);
				canvas.save();

				// Maps image pixels to screen pixels: scale first, then shift by the imageRect
				// offset, which is itself in image pixels.
				canvas.scale(scale, scale, 0, 0);
				canvas.translate(imageRect.left, imageRect.top);

				if(flipX || flipY)
					canvas.scale(this.flipX ? -1 : 1, this.flipY ? -1 : 1, imageRect.width() / 2f, imageRect.height() / 2f);

				maskPaint.setAlpha(dimmedAlpha);
				BitmapUtils.drawBitmapAt(canvas, sourceBitmap.getBitmap(), 0, 0, maskPaint, false);
				maskPaint.setAlpha(ba);

				// The canvas is flipped here, so the selection is mirrored first to land in its
				// displayed place. For a width of 1000 and selection 100..300, scrollRect becomes
				// 700..900, which the flip shows at 100..300.
				scrollRect.set(selectionRect);
				if(flipX)
				{
					scrollRect.left = imageRect.width() - selectionRect.right;
					scrollRect.right = imageRect.width() - selectionRect.left;
				}
				if(flipY)
				{
					scrollRect.top = imageRect.height() - selectionRect.bottom;
					scrollRect.bottom = imageRect.height() - selectionRect.top;
				}
				// Redraws only the selected part at full bitmapAlpha over the dimmed copy.
				BitmapUtils.drawBitmapRect(canvas, sourceBitmap.getBitmap(), scrollRect, scrollRect, maskPaint, false);

				maskPaint.setAlpha(255);
				canvas.restore();

				// Same transform as the canvas, done by hand because the outline is drawn after
				// the restore, in screen pixels.
				selectionScreenRect.left = imageRect.left + selectionRect.left;
				selectionScreenRect.top = imageRect.top + selectionRect.top;
				selectionScreenRect.right = imageRect.left + selectionRect.right;
				selectionScreenRect.bottom = imageRect.top + selectionRect.bottom;
				selectionScreenRect.left *= scale;
				selectionScreenRect.right *= scale;
				selectionScreenRect.top *= scale;
				selectionScreenRect.bottom *= scale;
				// Spacing of the rule-of-thirds grid lines.
				float tw = (selectionScreenRect.width()) / 3;
				float th = (selectionScreenRect.height()) / 3;

				// first pass with the outer bound style, second pass with the inner one
				outlinePaint.setColor(boundOutColor);
				// The loop switches to the inner colour and width at the end of the first pass, so
				// the inner line is drawn over the wider outer one.
				outlinePaint.setStrokeWidth(boundOutWidth);

				for(int pass = 0; pass < 2; pass++)
				{
					// image grid
					canvas.drawRect(selectionScreenRect, outlinePaint);
					canvas.drawLine(selectionScreenRect.left, selectionScreenRect.top + th, selectionScreenRect.right, selectionScreenRect.top + th, outlinePaint);
					canvas.drawLine(selectionScreenRect.left, selectionScreenRect.bottom - th, selectionScreenRect.right, selectionScreenRect.bottom - th, outlinePaint);
					canvas.drawLine(selectionScreenRect.left + tw, selectionScreenRect.top, selectionScreenRect.left + tw, selectionScreenRect.bottom, outlinePaint);
					canvas.drawLine(selectionScreenRect.right - tw, selectionScreenRect.top, selectionScreenRect.right - tw, selectionScreenRect.bottom, outlinePaint);

					// center cross
					canvas.drawLine(selectionScreenRect.centerX() - handleSize, selectionScreenRect.centerY(), selectionScreenRect.centerX() + handleSize, selectionScreenRect.centerY(), outlinePaint);
					canvas.drawLine(selectionScreenRect.centerX(), selectionScreenRect.centerY() - handleSize, selectionScreenRect.centerX(), selectionScreenRect.centerY() + handleSize, outlinePaint);

					outlinePaint.setColor(boundInColor);
					outlinePaint.setStrokeWidth(boundInWidth);
				}

				// The label shows origin and size in image pixels, centred one text height above
				// the outline.
				String s = selectionRect.left + "," + selectionRect.top + " - " + selectionRect.width() + " x " + selectionRect.height();
				tw = textPaint.measureText(s);
				canvas.drawText(s, selectionScreenRect.centerX() - tw / 2, selectionScreenRect.top - textPaint.getTextSize(), textPaint);
			}
			else
			{
				// Outside frame mode no knob margin is needed, so the image fits the full view.
				fitToSize(w, h);
				centerImage(w, h);
				canvas.save();

				canvas.scale(scale, scale, 0, 0);
				canvas.translate(imageRect.left, imageRect.top);

				if(mode == 2)
				{
					if(shapeObject != null)
					{
						canvas.save();
						canvas.clipRect(0, 0, imageRect.width(), imageRect.height());

						// When the shape supplies a gradient, it acts as the alpha mask for the
						// image.
						Shader s2 = shapeObject.createGradient(ba, !inverted);

						if(s2 != null)
						{
							drawBitmap(canvas, dimmedAlpha);

							// SRC_IN keeps the bitmap shader's pixels only where the gradient has
							// alpha, giving a soft-edged cut-out over the dimmed image.
							maskPaint.setShader(new ComposeShader(s2, getBitmapShader(), PorterDuff.Mode.SRC_IN));
							maskPaint.setStyle(Paint.Style.FILL);
							maskPaint.setMaskFilter(maskFilter);
							canvas.drawPaint(maskPaint);
							maskPaint.setMaskFilter(null);
							maskPaint.setShader(null);
						}
						else
						{
							// Without a gradient the shape's path is filled with the image. When
							// not inverted, the image is drawn dimmed and the path filled at full
							// alpha.
							drawBitmap(canvas, inverted ? ba : dimmedAlpha);

							maskPaint.setAlpha(!inverted ? ba : dimmedAlpha);
							maskPaint.setShader(getBitmapShader());
							// When inverted, the image is first drawn at full alpha. DST_ATOP then
							// keeps those colours but takes the path's dimmed alpha, so only the
							// inside of the shape is darkened.
							maskPaint.setXfermode(inverted ? dstAtopMode : null);
							maskPaint.setStyle(Paint.Style.FILL);
							maskPaint.setMaskFilter(maskFilter);
							canvas.drawPath(shapeObject.buildPath(true), maskPaint);
							maskPaint.setMaskFilter(null);
							maskPaint.setXfermode(null);
							maskPaint.setShader(null);
							maskPaint.setAlpha(255);
						}

						canvas.restore();
					}
				}
				else if(mode == 3)
				{
					canvas.save();
					canvas.clipRect(0, 0, imageRect.width(), imageRect.height());

					drawBitmap(canvas, dimmedAlpha);

					// Strokes go into an offscreen layer that is composited at bitmapAlpha, so
					// CLEAR strokes erase only within the layer and not the dimmed image below it.
					int sc = canvas.saveLayerAlpha(0, 0, imageRect.width(), imageRect.height(), ba, Canvas.ALL_SAVE_FLAG);

					// When inverted, the layer starts filled with the full image and the strokes
					// cut it away.
					if(inverted)
						drawBitmap(canvas, 255);

					maskPaint.setShader(getBitmapShader());

					// Each item is drawn with the two paints in swapped order when inverted, so
					// the clearing and the image-shaded paints trade roles.
					for(Brush item : pathItems)
					{
						if(inverted)
							item.draw(canvas, erasePaint, maskPaint, true);
						else
							item.draw(canvas, maskPaint, erasePaint, true);
					}

					// The stroke in progress is drawn live; a lasso only becomes an item once it
					// is closed.
					if(brushMode != 2)
					{
						if(inverted)
							currentStroke.draw(canvas, erasePaint, maskPaint, true);
						else
							currentStroke.draw(canvas, maskPaint, erasePaint, true);
					}

					maskPaint.setShader(null);

					canvas.restoreToCount(sc);
					canvas.restore();

					// the lasso outline is drawn outside the alpha layer
					if(brushMode == 2)
						lassoTool.draw(canvas, scale);

					// The brush circle is shown only while a stroke has content.
					if(!currentStroke.isEmpty())
					{
						// bound the pointer when drawing
						circlePaint.setColor(boundOutColor);
						// The canvas is still scaled, so widths are divided by scale to keep the
						// outline the same on-screen width at every zoom.
						circlePaint.setStrokeWidth(boundOutWidth / scale);
						canvas.drawCircle(lastPoint.x, lastPoint.y, currentStroke.getThickness() / 2f, circlePaint);
						circlePaint.setColor(boundInColor);
						circlePaint.setStrokeWidth(boundInWidth / scale);
						canvas.drawCircle(lastPoint.x, lastPoint.y, currentStroke.getThickness() / 2f, circlePaint);
					}
				}

				canvas.restore();

				// draw the shape object over the canvas
				if(mode == 2 && shapeObject != null)
				{
					// Drawn after the canvas restore, in screen pixels, with the image offset
					// converted by scale.
					shapeObject.drawAt(canvas, scale, imageRect.left * scale, imageRect.top * scale, false);
					alignGuide.draw(canvas, scale, imageRect.left, imageRect.top);
				}
			}

			canvas.restore();
		}
	}

	/**
	 * In frame mode the sample point snaps to the grabbed edge. In brush mode the sample is marked
	 * at the tool size in image pixels; the lasso uses no size.
	 */
	private void showMagnifier(float x, float y)
	{
		magnifier.setVisible(null);

		if(mode == 1)
		{
			magnifier.setZoomSource(sourceBitmap);

			if(hasHandle(1))
				x = selectionRect.left;

			else if(hasHandle(4))
				x = selectionRect.right;

			if(hasHandle(2))
				y = selectionRect.top;

			else if(hasHandle(8))
				y = selectionRect.bottom;
		}
		else if(mode == 3)
		{
			if(brushMode == 1)
				magnifier.setZoomSourceScaled(sourceBitmap, brushSize / scale);
			else if(brushMode == 2)
				magnifier.setZoomSourceScaled(sourceBitmap, 0);
			else if(brushMode == 3)
				magnifier.setZoomSourceScaled(sourceBitmap, eraserSize / scale);
		}
		else
			magnifier.setZoomSource(sourceBitmap);

		magnifier.setFlip(flipX, flipY);
		magnifier.updateSample(x, y, scale, scale);
	}

	private void moveMagnifier(float x, float y)
	{
		if(mode == 1)
		{
			// snap to the active edges when resizing
			if(hasHandle(1))
				x = selectionRect.left;

			else if(hasHandle(4))
				x = selectionRect.right;

			if(hasHandle(2))
				y = selectionRect.top;

			else if(hasHandle(8))
				y = selectionRect.bottom;
		}

		magnifier.setFlip(flipX, flipY);
		magnifier.updateSample(x, y, scale, scale);
	}

	private void hideMagnifier(float x, float y)
	{
		magnifier.hide();
	}

	/**
	 * k is the knob radius in image pixels. An edge counts as grabbed when the touch is within k
	 * of it and between the ends of that edge extended by k. With knobRadius 20 and scale 0.5, k
	 * is 40, so a touch at x = 130 grabs a left edge at 100 (offset -30).
	 */
	private void updateHandles(float x, float y)
	{
		float k = knobRadius / scale;

		handleFlags = 0;
		selectionOffset.set(selectionRect.left - x, selectionRect.top - y, selectionRect.right - x, selectionRect.bottom - y);

		if(Math.abs(selectionOffset.left) < k && selectionOffset.top < k && selectionOffset.bottom > -k)
			handleFlags |= 1;

		if(Math.abs(selectionOffset.top) < k && selectionOffset.left < k && selectionOffset.right > -k)
			handleFlags |= 2;

		if(Math.abs(selectionOffset.right) < k && selectionOffset.top < k && selectionOffset.bottom > -k)
			handleFlags |= 4;

		if(Math.abs(selectionOffset.bottom) < k && selectionOffset.left < k && selectionOffset.right > -k)
			handleFlags |= 8;

		// Inside-selection and inside-image bits are recorded as well; beginTouch clears them when
		// no edge is hit.
		if(selectionRect.contains((int)x, (int)y))
			handleFlags |= 0x10;

		if(fullBounds.contains((int)x, (int)y))
			handleFlags |= 0x20;
	}

	/**
	 * True only when every bit of flag is set.
	 */
	private boolean hasHandle(int flag)
	{
		return (handleFlags & flag) == flag;
	}

	/**
	 * Also stores the current scale and view as the base for a following pinch.
	 */
	private void beginDrag(float ox, float oy, float nx, float ny)
	{
		downPoint.set(ox, oy);
		currentPoint.set(nx, ny);
		lastPoint.set(downPoint);

		// remember initial scale and view for zooming
		pinchStartScale = scale;
		pinchStartRect.set(viewRect);

		gestureState = 1;
	}

	/**
	 * Returns true whenever a bitmap is loaded, so the view keeps receiving the gesture; without a
	 * bitmap the event goes to the superclass.
	 */
	private boolean beginTouch(MotionEvent evt)
	{
		boolean handled = false;

		if(hasBitmap())
		{
			float x = evt.getX();
			float y = evt.getY();
			float fx = x / scale - imageRect.left;
			float fy = y / scale - imageRect.top;

			beginDrag(fx, fy, x, y);

			if(mode == 1)
			{
				updateHandles(fx, fy);

				// Touching no edge leaves handleFlags at 0, so resizeSelection reports false and
				// the drag pans the view instead.
				if(hasHandle(1) || hasHandle(2) || hasHandle(4) || hasHandle(8))
					showMagnifier(fx, fy);
				else
					handleFlags = 0;
				handled = true;
			}
			else if(mode == 2)
			{
				// let the shape object handle user interaction
				if(shapeObject != null && shapeObject.onTouchDown(scale, fx, fy, x, y))
				{
					postInvalidate();
					handled = true;
				}
				else
					handled = true;
			}
			else if(mode == 3)
			{
				if(brushMode == 1)
				{
					// Size is divided by scale so the stroke has the chosen width on screen;
					// brushSize 8 at scale 0.5 gives 16 image pixels.
					currentStroke.startStroke(0, fx, fy, 0xffffffff, brushSize / scale, brushHardness);
					showMagnifier(fx, fy);
				}
				else if(brushMode == 2)
				{
					// The magnifier follows the lasso's drawing point, which the tool may offset
					// from the finger.
					if(lassoTool.onTouchDown(fx, fy, scale))
						showMagnifier(fx + lassoTool.getOffsetX(), fy + lassoTool.getOffsetY());
				}
				else if(brushMode == 3)
				{
					currentStroke.startStroke(1, fx, fy, 0xffffffff, eraserSize / scale, eraserHardness);
					showMagnifier(fx, fy);
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Distance between the first two pointers in screen pixels.
	 */
	private float pointerDistance(MotionEvent evt)
	{
		float dx = evt.getX(0) - evt.getX(1);
		float dy = evt.getY(0) - evt.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Midpoint of the two pointers, converted to image pixels like a single touch.
	 */
	private void computeMidpoint(PointF p, MotionEvent evt)
	{
		p.set((evt.getX(0) + evt.getX(1)) / 2, (evt.getY(0) + evt.getY(1)) / 2);
		p.x = p.x / scale - imageRect.left;
		p.y = p.y / scale - imageRect.top;
	}

	/**
	 * A second finger cancels any shape interaction in progress. A pinch starts only in frame
	 * mode, shape mode or hand mode, and only when the fingers are farther apart than
	 * multiTouchMinDistance; closer fingers leave the drag running.
	 */
	private boolean beginPinch(MotionEvent evt)
	{
		boolean handled = false;

		if(hasBitmap())
		{
			if((mode == 2) && shapeObject != null)
				shapeObject.cancelInteraction();

			if((gestureState != 2) && ((mode == 1) || (mode == 2) || (mode == 3 && brushMode == 4)))
			{
				pinchStartDistance = pointerDistance(evt);

				if(pinchStartDistance > multiTouchMinDistance)
				{
					computeMidpoint(pinchCenter, evt);
					pinchStartRect.set(viewRect);

					gestureState = 2;
				}

				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Moves only the grabbed edges, clamped so the selection stays at least minSize wide and
	 * inside fullBounds. Returns false when no edge is grabbed, which makes the caller pan
	 * instead.
	 */
	private boolean resizeSelection(float fx, float fy)
	{
		boolean handled = true;
		boolean dirty = false;
		// Two knob radii in image pixels, so opposite handles never overlap on screen.
		float minSize = knobRadius * 2 / scale;
		tempSelection.set(selectionRect);

		// calculations from the offsets taken at touch down
		if(hasHandle(1))
		{
			fx = Math.max(Math.min(selectionOffset.left + fx, tempSelection.right - minSize), fullBounds.left);
			tempSelection.left = (int)fx;
			dirty = true;
		}
		else if(hasHandle(4))
		{
			fx = Math.min(Math.max(selectionOffset.right + fx, tempSelection.left + minSize), fullBounds.right);
			tempSelection.right = (int)fx;
			dirty = true;
		}

		if(hasHandle(2))
		{
			fy = Math.max(Math.min(selectionOffset.top + fy, tempSelection.bottom - minSize), fullBounds.top);
			tempSelection.top = (int)fy;
		}
		else if(hasHandle(8))
		{
			fy = Math.min(Math.max(selectionOffset.bottom + fy, minSize + tempSelection.top), fullBounds.bottom);
			tempSelection.bottom = (int)fy;
		}
		else
			handled = dirty;

		if(!tempSelection.equals(selectionRect))
		{
			selectionRect.set(tempSelection);
			postInvalidate();
		}
		return handled;
	}

	/**
	 * Pans by the finger's distance from downPoint, clamped so viewRect stays inside fullBounds.
	 * For viewRect 0..1000 in a 2000-wide image, a delta of 300 is allowed (range 0..1000) and the
	 * view moves to 300..1300. updateLayout then shifts imageRect, so the finger's image position
	 * comes back near downPoint.
	 */
	private boolean moveView(float fx, float fy)
	{
		fx = downPoint.x - fx;
		fy = downPoint.y - fy;

		fx = Math.min(Math.max(fx, fullBounds.left - viewRect.left), fullBounds.right - viewRect.right);
		fy = Math.min(Math.max(fy, fullBounds.top - viewRect.top), fullBounds.bottom - viewRect.bottom);

		if(fx != 0 || fy != 0)
		{
			viewRect.offset((int)fx, (int)fy);
			selectionRect.set(viewRect);

			updateLayout();
			postInvalidate();
		}
		return true;
	}

	/**
	 * Sizes the view as pinchStartRect divided by the ratio of current to starting finger spacing.
	 * Spacing 200 growing to 400 gives k = 2 and turns a 1000x800 view into 500x400.
	 */
	private boolean applyZoom(float distance)
	{
		// ignore too small pinches
		if(distance > multiTouchMinDistance)
		{
			float k = (distance / pinchStartDistance);
			float cx = pinchStartRect.centerX();
			float cy = pinchStartRect.centerY();

			float w = pinchStartRect.width() / k;
			float h = pinchStartRect.height() / k;

			// The new zoom cap follows the pinch but stays between 1 and maxZoom; pinchStartScale
			// 0.5 times k 2 gives 1.
			float tmpZoom = Math.min(Math.max(pinchStartScale * k, 1), maxZoom);
			boolean zoomInc = (zoomLevel != tmpZoom);
			zoomLevel = tmpZoom;

			float tmpW = boxWidth / maxZoom;
			float tmpH = boxHeight / maxZoom;
			// At the cap the view may not shrink below the box divided by maxZoom in both
			// directions.
			boolean canZoom = !(zoomLevel >= maxZoom && w < tmpW && h < tmpH);

			if(canZoom && w >= 1 && h >= 1)
			{
				// keep the pinch point in place when resizing
				float zx = pinchCenter.x - cx;
				float zy = pinchCenter.y - cy;
				// The new centre is cx + zx * (1 - 1/k). With cx 500, pinch point 700 and k 2, the
				// centre is 600 and the view is 350..850, so 700 sits at 70% across, just as it
				// did in 0..1000.
				float pointOffX = zx / k + cx - pinchCenter.x;
				float pointOffY = zy / k + cy - pinchCenter.y;

				Rect tmpRect = new Rect();
				// The centred rectangle is fitted against fullBounds by
				// BitmapUtils.centerRectWithin before being compared with the current view.
				BitmapUtils.centerRectWithin(tmpRect, fullBounds, (int)(cx - pointOffX), (int)(cy - pointOffY), (int)w, (int)h, false);

				if(!tmpRect.equals(viewRect))
				{
					viewRect.set(tmpRect);
					selectionRect.set(viewRect);

					postInvalidate();
				}
				else if(zoomInc)
					postInvalidate();
			}
			else if(zoomInc)
				postInvalidate();
		}

		return true;
	}

	/**
	 * One-finger moves resize, pan, move the shape or extend a stroke, depending on mode;
	 * two-finger moves zoom in the modes that allow a pinch.
	 */
	private boolean touchMove(MotionEvent evt)
	{
		boolean handled = false;

		if(hasBitmap())
		{
			float x = evt.getX();
			float y = evt.getY();
			float fx = x / scale - imageRect.left;
			float fy = y / scale - imageRect.top;

			if(gestureState == 1)
			{
				if(mode == 1)
				{
					// resize the selection when a handle is active, otherwise pan the view
					if(resizeSelection(fx, fy))
						moveMagnifier(fx, fy);
					else
						moveView(fx, fy);
				}
				else if(mode == 2)
				{
					if(shapeObject != null && shapeObject.onTouchMove(scale, fx, fy))
					{
						postInvalidate();
						return true;
					}
					else
						moveView(fx, fy);
				}
				else if(mode == 3)
				{
					if(brushMode == 1 || brushMode == 2 || brushMode == 3)
					{
						// skip movements below the brush tolerance
						if(Math.abs(fx - lastPoint.x) >= filterBrushTolerance / scale || Math.abs(fy - lastPoint.y) >= filterBrushTolerance / scale)
						{
							if(brushMode == 2)
							{
								lassoTool.onTouchMove(fx, fy, scale);
								moveMagnifier(fx + lassoTool.getOffsetX(), fy + lassoTool.getOffsetY());
							}
							else
							{
								// Each new point ends the curve at the midpoint between the last
								// point and the finger, with the last point as control. From (0,0)
								// to (10,0) this draws to (5,0), which smooths the polyline.
								currentStroke.quadTo(lastPoint.x, lastPoint.y, (lastPoint.x + fx) / 2, (lastPoint.y + fy) / 2);
								moveMagnifier(fx, fy);
							}

							lastPoint.x = fx;
							lastPoint.y = fy;
							postInvalidate();
						}
					}
					else if(brushMode == 4)
						moveView(fx, fy);
				}
				handled = true;
			}
			else if(gestureState == 2)
			{
				if(mode == 1)
					applyZoom(pointerDistance(evt));

				else if(mode == 2)
					applyZoom(pointerDistance(evt));

				else if(mode == 3)
				{
					if(brushMode == 1 || brushMode == 2 || brushMode == 3)
					{

					}
					else if(brushMode == 4)
						applyZoom(pointerDistance(evt));
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Commits the gesture for the current mode, hides the magnifier after a one-finger drag,
	 * clears the align guides and returns to no gesture.
	 */
	private boolean endTouch(MotionEvent evt)
	{
		if(hasBitmap())
		{
			float x = evt.getX();
			float y = evt.getY();
			float fx = x / scale - imageRect.left;
			float fy = y / scale - imageRect.top;

			if(gestureState != 0)
			{
				if(gestureState == 1)
				{
					if(mode == 1)
					{
						// A finished resize becomes the new view, so the next layout fits the
						// selection to the screen.
						viewRect.set(selectionRect);
					}
					else if(mode == 2)
					{
						if(shapeObject != null)
							shapeObject.onTouchUp(scale, fx, fy);
					}
					else if(mode == 3)
					{
						if(brushMode == 1 || brushMode == 3)
						{
							// A brush stroke is always kept; an eraser stroke is kept only when
							// there is at least one item for it to act on.
							boolean save = (brushMode != 3 || pathItems.size() > 0);

							if(save)
							{
								currentStroke.touchAt(lastPoint.x, lastPoint.y);
								// A new Brush is stored because currentStroke is reset right after
								// and reused; adding it clears redo, since a new action ends the
								// redo chain.
								pathItems.add(new Brush(currentStroke));
								redoItems.clear();
							}

							currentStroke.reset();

							if(save)
								notifyCountChanged();
						}
						else if(brushMode == 2)
						{
							if(lassoTool.onTouchUp(scale))
							{
								// The lasso path is copied into a new Path before
								// lassoTool.reset(), so the stored item does not share the tool's
								// path object.
								Path path = new Path();
								path.addPath(lassoTool.getPath());
								String recording = lassoTool.getRecording();
								lassoTool.reset();

								Brush item = new Brush(getContext(), path, recording, 0xffffffff, 0f, lassoHardness);
								item.setStyle(0);
								pathItems.add(item);
								redoItems.clear();

								currentStroke.reset();
								notifyCountChanged();
							}
						}
					}
					hideMagnifier(fx, fy);
				}
				// Guides are cleared for every finished gesture, including pinches.
				alignGuide.clearGuides();
				postInvalidate();

				gestureState = 0;
				handleFlags = 0;
			}
		}
		return true;
	}

	/**
	 * When a finger lifts during a pinch, the drag restarts from the finger that stays down
	 * (pointer 1 if pointer 0 left, otherwise pointer 0).
	 */
	private boolean pointerUp(MotionEvent evt)
	{
		// continue dragging with the pointer that stays down
		int index = (evt.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0;
		float x = evt.getX(index);
		float y = evt.getY(index);
		// beginDrag puts gestureState back to 1, ending the pinch, and takes a new zoom base from
		// the current scale and view.
		beginDrag(x / scale - imageRect.left, y / scale - imageRect.top, x, y);
		postInvalidate();
		return true;
	}

	private boolean touchUp(MotionEvent evt)
	{
		endTouch(evt);
		return true;
	}

	private boolean touchCancel(MotionEvent evt)
	{
		endTouch(evt);
		return true;
	}

	/**
	 * Only a false result from a helper passes the event to the superclass; that happens for a
	 * down or second-pointer event with no bitmap, or for a second pointer in a mode that has no
	 * pinch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		boolean handled = true;

		switch(evt.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			this.touchDown = true;
			if(!beginTouch(evt))
				handled = super.onTouchEvent(evt);
			break;

		case MotionEvent.ACTION_UP:
			this.touchDown = false;
			if(!touchUp(evt))
				handled = super.onTouchEvent(evt);
			break;

		case MotionEvent.ACTION_MOVE:
			if(!touchMove(evt))
				handled = super.onTouchEvent(evt);
			break;

		case MotionEvent.ACTION_CANCEL:
			this.touchDown = false;
			if(!touchCancel(evt))
				handled = super.onTouchEvent(evt);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if(!beginPinch(evt))
				handled = super.onTouchEvent(evt);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			if(!pointerUp(evt))
				handled = super.onTouchEvent(evt);
			break;

		default:
			handled = super.onTouchEvent(evt);
			break;
		}
		return handled;
	}

	/**
	 * Called on attach so that the layer type is chosen before the first onDraw, which uses blur
	 * mask filters, composed shaders and an offscreen layer.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		WidgetUtils.useSoftwareLayerIfAccelerated(this);
	}

}
