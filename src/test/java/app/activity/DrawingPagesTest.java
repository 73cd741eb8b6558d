package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.editor.CropView;

@RunWith(RobolectricTestRunner.class)
public class DrawingPagesTest extends EditorTestBase {

	/** The open page's control held in the given field (icon-only buttons carry no text). */
	private Object control(String field) throws Exception {
		Field p = EditorLayout.class.getDeclaredField("currentPage");
		p.setAccessible(true);
		Object page = p.get(find(activity.getWindow().getDecorView(), EditorLayout.class));
		Field f = page.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(page);
	}

	private void tap(String field) throws Exception {
		((View) control(field)).performClick();
		settle();
	}

	/** A finger drawn over the photo view between two image points (the view shows the image centred). */
	private void drag(float x0, float y0, float x1, float y1) throws Exception {
		CropView v = photoView();
		assertTrue(v.getWidth() > 0);
		// The view fits the image to itself when it draws a frame.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		float s = v.getScale(), cx = v.getWidth() / 2f - v.getBitmapWidth() * s / 2, cy = v.getHeight() / 2f - v.getBitmapHeight() * s / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + x0 * s, cy + y0 * s, 0));
		for (int i = 1; i <= 8; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					cx + (x0 + (x1 - x0) * i / 8) * s, cy + (y0 + (y1 - y0) * i / 8) * s, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cx + x1 * s, cy + y1 * s, 0));
		settle();
	}

	/** Clicks the title bar's apply button and waits until the editor is back home. */
	private void apply() throws Exception {
		ViewGroup bar = find(activity.getWindow().getDecorView(), ZoomBar.class);
		View button = bar.getChildAt(bar.getChildCount() - 1);
		assertTrue(button.isEnabled());
		button.performClick();
		waitFor(() -> photoView().getBitmap() != null && isHome());
		assertTrue(isHome());
	}

	private boolean isHome() {
		try {
			return "Home".equals(currentPage());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private int pixel(int x, int y) {
		return photoView().getBitmap().getPixel(x, y);
	}

	@Test
	public void drawingStrokeEraserUndoRedoAndApply() throws Exception {
		open(64, 48);
		click("#514");
		assertEquals("Drawing", currentPage());
		drag(2, 24, 62, 24);
		tap("redoButton");
		assertEquals(1, photoView().getDrawingUndoCount());
		((View[]) control("modeButtons"))[3].performClick();
		drag(2, 24, 20, 24);
		assertEquals(2, photoView().getDrawingUndoCount());
		tap("undoButton");
		waitFor(() -> photoView().getDrawingUndoCount() == 1);
		assertEquals(1, photoView().getDrawingRedoCount());
		tap("redoButton");
		waitFor(() -> photoView().getDrawingUndoCount() == 2);
		apply();
		assertEquals(Color.WHITE, pixel(50, 24));
		assertTrue(Color.red(pixel(8, 24)) > 200 && Color.green(pixel(8, 24)) < 60);
		assertTrue(Color.blue(pixel(50, 4)) > 200);
		assertEquals(64, photoView().getBitmapWidth());
	}
}
