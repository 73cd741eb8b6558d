/*
 * Draws a preview of a shape's path as it would look with its stroke scaled by a percentage,
 * centered and scaled to fill the view. The setters store the shape, stroke percentage, fill color
 * and display flags, then request a redraw with postInvalidate, which may be called off the UI
 * thread. onDraw reads all of these on every pass and draws nothing until setShape has given a
 * non-null shape.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import lib.shape.ElementInfo;
import lib.ui.widget.WidgetUtils;

class BrushPreviewView extends View {
	/**
	 * strokeSize is a percentage of the shape's own stroke width; outlineColor is never set
	 * directly and is derived in setFillColor.
	 */
	private int strokeSize, fillColor, outlineColor;
	private boolean fitToBounds, showOutline;
	private ElementInfo shape;
	private final Paint paint;

	public BrushPreviewView(Context context) {
		super(context);

		strokeSize = 0;
		fillColor = Color.WHITE;
		outlineColor = Color.BLACK;
		fitToBounds = false;
		showOutline = false;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(shape == null)
			return;

		float wid = getWidth(), hai = getHeight();
		float w = shape.bounds.width(), h = shape.bounds.height();
		// With shape.strokeWidth 10 and strokeSize 50 this gives 5. The stroke reaches half its
		// width (delta) beyond the path on each side, so the stroked box is w + strokeWidth by h +
		// strokeWidth.
		float strokeWidth = shape.strokeWidth * strokeSize / 100f;
		float fullWid = w + strokeWidth, fullHai = h + strokeWidth;
		float delta = strokeWidth / 2f;

		float scaleX, scaleY;
		// Example for a 200x100 view and 100x50 bounds with stroke 10 (box 110x60). Fit mode uses
		// one scale, min(1.82, 1.67) = 1.67, keeping proportions. Otherwise scale 2 fits the bare
		// shape, and scaleX 2*100/110 = 1.82 and scaleY 2*50/60 = 1.67 squeeze the stroked box
		// into that same 200x100 area.
		if(fitToBounds) {
			float scale = Math.min(wid/fullWid, hai/fullHai);
			scaleX = scaleY = scale;
		} else {
			float scale = Math.min(wid/w, hai/h);
			scaleX = scale * w/(w + strokeWidth);
			scaleY = scale * h/(h + strokeWidth);
		}

		// Centers the scaled box; in both examples above the box fills the view, so both offsets
		// are 0.
		canvas.translate((wid - (fullWid*scaleX)) / 2, (hai - (fullHai*scaleY)) / 2);
		canvas.scale(scaleX, scaleY);
		// Clipping to the stroked box also limits the background drawPaint below to this box
		// rather than the whole view.
		canvas.clipRect(0, 0, fullWid, fullHai);
		// Moves the bounds' top-left corner to (delta, delta) so the half of the stroke outside
		// the path stays inside the clip.
		canvas.translate(delta - shape.bounds.left, delta - shape.bounds.top); // align to roughly center

		// Outline mode paints the box in the fill color and the shape over it in the contrasting
		// outline color; otherwise only the shape is drawn, in the fill color.
		if(showOutline) {
			paint.setColor(fillColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPaint(paint);

			paint.setColor(outlineColor);
			paint.setStrokeWidth(strokeWidth);

			if(Build.VERSION.SDK_INT >= 16) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawPath(shape.path, paint);
			} else {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(shape.path, paint);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(shape.path, paint);
			}


		} else {
			paint.setColor(fillColor);
			paint.setStrokeWidth(strokeWidth);

			if(Build.VERSION.SDK_INT >= 16) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawPath(shape.path, paint);
			} else {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(shape.path, paint);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(shape.path, paint);
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		WidgetUtils.useSoftwareLayerIfAccelerated(this);
	}

	public void setShape(ElementInfo shape) {
		this.shape = shape;
		postInvalidate();
	}

	/** Stroke size as percentage of the shape's stroke width */
	public void setStrokeSize(int strokeSize) {
		this.strokeSize = strokeSize;
		postInvalidate();
	}

	public int getStrokeSize() {
		return strokeSize;
	}

	/** Fill color; the outline color is derived from its brightness */
	public void setFillColor(int color) {
		this.fillColor = color;

		float[] col = new float[3];
		Color.colorToHSV(0xff000000 | color, col);
		// Alpha is forced opaque for the HSV conversion. A dark fill (value under 0.5, e.g.
		// 0xff202020 with value about 0.13) gets the light gray outline, and a bright fill gets
		// the dark gray one.
		outlineColor = col[2] < 0.5? 0xffc0c0c0 : 0xff303030;

		postInvalidate();
	}

	public int getFillColor() {
		return fillColor;
	}

	/** Whether the image will be resized to fit bounds after applying stroke size */
	public void setFitToBounds(boolean fitToBounds) {
		this.fitToBounds = fitToBounds;
		postInvalidate();
	}

	public boolean isFitToBounds() {
		return fitToBounds;
	}

	public void setShowOutline(boolean showOutline) {
		this.showOutline = showOutline;
		postInvalidate();
	}

	public boolean isShowOutline() {
		return showOutline;
	}
}
