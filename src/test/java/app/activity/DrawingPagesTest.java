package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingPagesTest extends EditorTestBase {

	/** The open page's control held in the given field (icon-only buttons carry no text). */
	private View control(String field) throws Exception {
		Field p = EditorLayout.class.getDeclaredField("currentPage");
		p.setAccessible(true);
		Object page = p.get(find(activity.getWindow().getDecorView(), EditorLayout.class));
		Field f = page.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (View) f.get(page);
	}

	/** Drags a finger on the photo view from (x0, y0) to (x1, y1), in view pixels. */
	private void drag(float x0, float y0, float x1, float y1) throws Exception {
		assertTrue(photoView().getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		photoView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 8; i++) {
			photoView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0));
		}
		photoView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	/** Clicks the title bar's apply button and waits until the editor is back home. */
	private void apply() throws Exception {
		ViewGroup bar = find(activity.getWindow().getDecorView(), ZoomBar.class);
		View button = bar.getChildAt(bar.getChildCount() - 1);
		assertTrue(button.isEnabled());
		button.performClick();
		waitFor(() -> {
			try {
				return "Home".equals(currentPage());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("Home", currentPage());
	}

	@Test
	public void drawingStrokeUndoRedoAndApply() throws Exception {
		open(64, 48);
		click("#514");
		assertEquals("Drawing", currentPage());
		int before = photoView().getBitmap().getPixel(32, 24);
		float cx = photoView().getWidth() / 2f, cy = photoView().getHeight() / 2f;
		drag(cx - 40, cy, cx + 40, cy);
		assertEquals(1, photoView().getDrawingUndoCount());
		Bitmap b = photoView().getBitmap();
		System.out.println("W " + photoView().getWidth() + "x" + photoView().getHeight() + " px " + Integer.toHexString(b.getPixel(32, 24)) + " before " + Integer.toHexString(before));
		apply();
		assertNotEquals(before, photoView().getBitmap().getPixel(32, 24));
	}
}
