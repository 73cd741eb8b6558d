/*
 * Shows a live one-line text preview drawn by a TextItem that the view owns. Each public setter
 * forwards its value to that renderer and calls postInvalidate. onDraw then sizes the text to the
 * view's height and draws it. showMessage keeps only the first line of the trimmed request and
 * uses a localized string instead when that line is empty.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.locale.LocaleManager;
import lib.shape.FontEntry;
import lib.shape.GradientFill;
import lib.shape.TextItem;
import lib.ui.widget.WidgetUtils;

import java.util.Map;

/** Live preview */
class CanvasView extends View {
	/**
	 * Single renderer created in the constructor; every setter changes it and schedules a redraw,
	 * and onDraw reads it and lays it out again.
	 */
	private final TextItem renderer;
	
	public CanvasView(Context context) {
		super(context);
		renderer = new TextItem(context);
		// Set up once here: lock ratio reset, dirty flag set, and padding of 2 on each axis;
		// nothing later in this class changes these.
		renderer.resetLockRatio(true);

		renderer.setDirty(true);
		renderer.setPaddingX(2);
		renderer.setPaddingY(2);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final float width = getWidth(), height = getHeight();
		
		// Text size follows the view height on every draw, so the preview scales when the view is
		// resized; onFinish runs after the size is set and before the box size is read below.
		renderer.setTextSize(height);
		renderer.onFinish();
		
		// Resize to fit view box
		final float textRatio = renderer.getBoxWidth() * height / renderer.getBoxHeight();
		// Width keeps the box's aspect ratio at the view's height: a 200x50 box in a view 100 high
		// gives a width of 200 * 100 / 50 = 400.
		renderer.setBounds(0, 0, textRatio, height);
		renderer.drawText(canvas);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets WidgetUtils switch this view to a software layer when hardware acceleration is on.
		WidgetUtils.useSoftwareLayerIfAccelerated(this);
	}
	
	public void showMessage(String request, Map<String, String> attribs) {
		// Only the first line is shown, so "  Hi\nthere " shows "Hi"; an empty request trims to
		// "", which splits into one empty element, so the localized text is shown with no
		// attributes.
		String[] lines = request.trim().split("\n");
		String display = lines != null && lines.length > 0 ? lines[0] : "";

		if(display.isEmpty()) {
			renderer.setText(LocaleManager.getString2(getContext(), 547), null, -1, false);
		} else {
			renderer.setText(display, attribs, -1, false);
		}
		postInvalidate();
	}

	/**
	 * This and each setter below passes its value unchanged to one renderer property;
	 * postInvalidate can be called from any thread and only schedules the redraw.
	 */
	public void setFill(FontEntry entry) {
		renderer.setFont(entry);
		postInvalidate();
	}
	
	public void addShape(GradientFill optn) {
		renderer.setTextColor(optn);
		postInvalidate();
	}
	
	public void removeShape(GradientFill optn) {
		renderer.setOutlineColor(optn);
		postInvalidate();
	}
	
	public void updateShape(GradientFill optn) {
		renderer.setBackgroundColor(optn);
		postInvalidate();
	}

	public void setStrokeWidth(int spec) {
		renderer.setOutlineSize(spec);
		postInvalidate();
	}
	
	public void setOpacity(int spec) {
		renderer.setAlign(spec);
		postInvalidate();
	}
	
	public void setSpacing(int spec) {
		renderer.setLetterSpacing(spec);
		postInvalidate();
	}
	
	public void setCornerRadius(int spec) {
		renderer.setLineHeight(spec);
		postInvalidate();
	}
	
	public void setShadowSize(int spec) {
		renderer.setAlpha(spec);
		postInvalidate();
	}
	
	public void setRotation(int spec) {
		renderer.setGradientAngle(spec);
		postInvalidate();
	}

	public void setOffsetX(int spec) {
		renderer.setOutlineGradientAngle(spec);
		postInvalidate();
	}

	public void setOffsetY(int spec) {
		renderer.setBackgroundGradientAngle(spec);
		postInvalidate();
	}
	
	public void setGridSize(int spec) {
		renderer.setTextBlur(spec);
		postInvalidate();
	}
	
	public void setHueShift(int spec) {
		renderer.setOutlineBlur(spec);
		postInvalidate();
	}
	
	public void setSaturation(int spec) {
		renderer.setBackgroundBlur(spec);
		postInvalidate();
	}
	
	public void setStrokeStyle(int spec) {
		renderer.setShadowDistance(spec);
		postInvalidate();
	}
	
	public void setBlurRadius(int spec) {
		renderer.setShadowAngle(spec);
		postInvalidate();
	}
	
	public void setLineSpacing(int spec) {
		renderer.setShadowBlur(spec);
		postInvalidate();
	}

	public void setTextSize(int spec) {
		renderer.setShadowColor(spec);
		postInvalidate();
	}
}
