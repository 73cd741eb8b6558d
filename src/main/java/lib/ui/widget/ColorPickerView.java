/*
 * Provides a two-part color picker: a vertical hue strip and a square where horizontal position
 * sets saturation and vertical position sets value. A touch on the strip sends a hue to the outer
 * view, which passes it into the square. The square then builds the full HSV color and reports it
 * back, and the outer view makes it opaque and dispatches it. reset and setLevel work the other
 * way: they split the stored color into HSV and push it into both child views without firing
 * either listener.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

class ColorPickerView extends ActionItem {
	private HueBarView hueBar;
	private SaturationValueView svView;
	/**
	 * Scratch HSV buffer filled from color by reset; hue is in degrees, saturation and value in
	 * 0..1.
	 */
	private float[] hsv = new float[3];
	/**
	 * Last color sent out or set through setLevel; reset derives both child views' state from it.
	 */
	private int color;

	public ColorPickerView(Context context) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);

		// create the hue bar
		this.hueBar = new HueBarView(context);

		// create the sat & value view
		this.svView = new SaturationValueView(context);

		// Weights 9 to 1 give the square nine tenths of the row width and the hue strip the rest,
		// less the 8 dp gap right of the square.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 9f);
		lp.rightMargin = LocaleManager.dpToPx(context, 8);
		// add the widgets to this view
		this.addView(svView, lp);
		this.addView(hueBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		// add listeners for the selection process
		this.hueBar.setListener(new HueBarView.OnHueChangedListener() {

			@Override
			public void onHueChanged(int hue) {
				// Only the square holds the full HSV triple, so a new hue is forwarded to it and
				// the square reports the resulting color.
				svView.setHue(hue);
			}
		});

		this.svView.setListener(new SaturationValueView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int colorValue) {
				// The OR keeps the alpha byte at 0xff whatever value the listener passes.
				color = 0xff000000 | colorValue;
				dispatch(color);
			}
		});
		// Syncs both child views to the current color field once they exist.
		reset();
	}

	/**
	 * Draws a white-to-hue ramp across and a clear-to-black ramp down, so the top-right corner is
	 * the pure hue and the bottom edge is black; a ring marks the current saturation and value.
	 */
	private static class SaturationValueView extends View {

		public interface OnColorChangedListener {

			void onColorChanged(int colorValue);
		}

		/**
		 * Inset in pixels on every side; touches and the marker map onto the area inside it, and
		 * the ring radius is derived from it.
		 */
		private final int padding;
		private Paint fillPaint;
		private Paint strokePaint;
		private LinearGradient saturationGradient;
		private LinearGradient valueGradient;
		/**
		 * Pure hue at full saturation and value, used as the right-hand end of the saturation
		 * gradient.
		 */
		private int color;
		private float hsv[] = new float[3];
		private float[] hueOnlyHsv = new float[3];
		private int width;
		private int height;
		private OnColorChangedListener listener;

		public void setListener(OnColorChangedListener listener) {
			this.listener = listener;
		}

		public SaturationValueView(Context context) {
			super(context);
			this.hsv[0] = 0f;
			this.hsv[1] = 1f;
			this.hsv[2] = 1f;
			padding = LocaleManager.dpToPx(context, 10);

			// create the fill paint
			this.fillPaint = new Paint();
			this.fillPaint.setAntiAlias(true);
			this.fillPaint.setDither(false);
			this.fillPaint.setColor(0xffffffff);
			this.fillPaint.setStyle(Paint.Style.FILL);

			// create the stroke paint
			this.strokePaint = new Paint();
			this.strokePaint.setAntiAlias(true);
			this.strokePaint.setDither(false);
			this.strokePaint.setColor(0xffffffff);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setStrokeWidth(LocaleManager.dpToPx(context, 2));
		}

		/**
		 * Rebuilds a gradient only when it is missing or its dimension changed, so drawing does
		 * not allocate shaders every frame; updateColor nulls the saturation gradient to force a
		 * rebuild after a hue change.
		 */
		private void updateGradients() {
			final int w = this.getWidth();
			final int h = this.getHeight();
			if (saturationGradient == null || w != width) {
				width = w;
				saturationGradient = new LinearGradient(padding, 0, width - padding, 0, 0xffffffff, color,
						Shader.TileMode.CLAMP);
			}
			if (valueGradient == null || h != height) {
				height = h;
				valueGradient = new LinearGradient(0, padding, 0, height - padding, 0x00000000, 0xff000000,
						Shader.TileMode.CLAMP);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			final int width = this.getWidth();
			final int height = this.getHeight();
			updateGradients();
			canvas.save();
			fillPaint.setShader(saturationGradient);
			// The first pass fills the canvas with the saturation ramp; the second overlays the
			// value ramp, whose alpha grows downward and darkens each row toward black.
			canvas.drawPaint(fillPaint);
			fillPaint.setShader(valueGradient);
			canvas.drawPaint(fillPaint);
			fillPaint.setShader(null);
			canvas.restore();

			float w = width - 2 * padding;
			float h = height - 2 * padding;

			float x = padding + w * hsv[1];
			// Value is inverted so the top is 1 and the bottom 0; e.g. padding 10, height 220 and
			// value 0.25 give y = 10 + 200 * 0.75 = 160.
			float y = padding + h * (1 - hsv[2]);

			// Half the stroke width plus half a pixel; subtracting it from padding keeps the whole
			// stroked ring inside the padding band around the point.
			float r = (strokePaint.getStrokeWidth() / 2) + .5f;
			// A black ring over the light upper-left area (low saturation, high value) and a white
			// one elsewhere keep the marker visible.
			strokePaint.setColor(hsv[1] < .5f && hsv[2] > .5f ? 0xff000000 : 0xffffffff);
			canvas.drawCircle(x, y, padding - r, strokePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean handled = false;
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_UP) {
				float x = event.getX() - padding;
				float y = event.getY() - padding;
				float w = this.getWidth() - 2 * padding;
				float h = this.getHeight() - 2 * padding;
				// Clamping keeps saturation and value within 0..1 when the finger leaves the inset
				// area; e.g. x = -30 becomes 0, saturation 0.
				x = Math.min(Math.max(x, 0), w);
				y = Math.min(Math.max(y, 0), h);
				hsv[1] = x / w;
				hsv[2] = 1 - y / h;
				if (listener != null) {
					try {
						listener.onColorChanged(Color.HSVToColor(hsv));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				this.postInvalidate();
				handled = true;
			}
			return handled;
		}

		private void updateColor() {
			hueOnlyHsv[0] = hsv[0];
			hueOnlyHsv[1] = 1.0f;
			hueOnlyHsv[2] = 1.0f;
			color = Color.HSVToColor(hueOnlyHsv);
			saturationGradient = null;
			this.postInvalidate();
		}

		/**
		 * Called for hue strip changes; unlike setHsv it reports the resulting color to the
		 * listener.
		 */
		public void setHue(int hue) {
			hsv[0] = hue;
			updateColor();
			if (listener != null) {
				try {
					listener.onColorChanged(Color.HSVToColor(hsv));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Copies the three parts instead of keeping the caller's array, and fires no listener, so
		 * reset can sync the view silently.
		 */
		public void setHsv(float[] hsv) {
			this.hsv[0] = hsv[0];
			this.hsv[1] = hsv[1];
			this.hsv[2] = hsv[2];
			updateColor();
		}
	}

	/**
	 * Vertical strip showing hues from 359 at the top to 0 at the bottom, with a box marking the
	 * selected hue; touches pick a whole-degree hue in 0..359.
	 */
	private static class HueBarView extends View {

		public interface OnHueChangedListener {

			void onHueChanged(int colorValue);
		}

		private final int padding;
		private Paint fillPaint;
		private Paint strokePaint;
		/**
		 * One entry per degree, filled from hue 359 down to 0 so that index 0 is the top of the
		 * gradient.
		 */
		private int[] hueColors = new int[360];
		private LinearGradient gradient;
		private int height;
		private int hue;
		private OnHueChangedListener listener;

		public void setListener(OnHueChangedListener listener) {
			this.listener = listener;
		}

		public HueBarView(Context context) {
			super(context);

			padding = LocaleManager.dpToPx(context, 10);

			// create the fill paint
			this.fillPaint = new Paint();
			this.fillPaint.setAntiAlias(true);
			this.fillPaint.setDither(false);
			this.fillPaint.setColor(0xffffffff);
			this.fillPaint.setStyle(Paint.Style.FILL);

			// create the stroke paint
			this.strokePaint = new Paint();
			this.strokePaint.setAntiAlias(true);
			this.strokePaint.setDither(false);
			this.strokePaint.setColor(0xffffffff);
			this.strokePaint.setStyle(Paint.Style.STROKE);
			this.strokePaint.setStrokeWidth(LocaleManager.dpToPx(context, 2));

			// initialize the hue colors array
			int len = hueColors.length - 1;
			float[] hsv = { 0.0f, 1.0f, 1.0f };
			int counter = 0;
			for (int i = len; i >= 0; --i) {
				hsv[0] = i;
				hueColors[counter++] = Color.HSVToColor(hsv);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = this.getWidth();
			final int h = this.getHeight();
			if (gradient == null || h != height) {
				height = h;
				gradient = new LinearGradient(0, padding, 0, height - padding, hueColors, null, Shader.TileMode.CLAMP);
			}
			fillPaint.setShader(gradient);
			canvas.drawPaint(fillPaint);
			fillPaint.setShader(null);
			// Uses the same inset span as the touch handler: hue 359 sits at padding and hue 0 at
			// h - padding.
			float y = padding + (float) (h - 2 * padding) * (359 - hue) / 359f;
			float r = strokePaint.getStrokeWidth() / 2 + .5f;
			// The marker box is 2 * padding tall, centred on y and inset by r so its stroke stays
			// inside.
			canvas.drawRect(r, y - padding + r, width - r, y + padding - r, strokePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean handled = false;
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_UP) {
				float y = event.getY() - padding;
				float h = this.getHeight() - 2 * padding;
				y = Math.min(Math.max(y, 0), h);
				// Inverse of the drawing formula; e.g. padding 10 and height 220 with a touch at
				// 110 give y 100 of 200 and hue (int) 179.5 = 179, since the cast truncates.
				hue = (int) (359f - 359f * y / h);
				hue = Math.min(Math.max(hue, 0), 359);
				if (listener != null) {
					try {
						listener.onHueChanged(hue);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				this.postInvalidate();
				handled = true;
			}
			return handled;
		}

		/**
		 * Clamps and redraws only; unlike a touch it does not notify the listener.
		 */
		public void setHue(int hue) {
			this.hue = Math.min(Math.max(hue, 0), 359);
			this.postInvalidate();
		}
	}

	/**
	 * The hue strip gets the hue truncated to whole degrees, e.g. 212.7 becomes 212, while the
	 * square receives the unrounded HSV.
	 */
	@Override
	public void reset() {
		Color.colorToHSV(color, hsv);
		hueBar.setHue((int) hsv[0]);
		svView.setHsv(hsv);
	}

	@Override
	public void setLevel(int level) {
		// Forces full alpha, e.g. level 0x123456 becomes 0xff123456.
		color = 0xff000000 | level;
		reset();
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public Drawable getIcon() {
		return LocaleManager.getDrawable(getContext(), R.drawable.ic_color_picker_basic);
	}

	@Override
	public String getSubtitle() {
		return null;
	}
}
