package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lib.ui.widget.LSlider;

@RunWith(RobolectricTestRunner.class)
public class AdjustPagesTest extends EditorTestBase {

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

	/** Moves a slider as the user does with the arrow keys. */
	private static void slide(SeekBar bar, int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
	}

	/** Taps a slider at the given fraction of its track, as a finger does. */
	private static void touch(SeekBar bar, float fraction) {
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	/** Picks the filter whose thumbnail carries the given label. */
	private void pick(String label) throws Exception {
		waitFor(() -> findText(activity.getWindow().getDecorView(), label) != null);
		((ViewGroup) findText(activity.getWindow().getDecorView(), label).getParent()).getChildAt(0).performClick();
		settle();
	}

	@Test
	public void effectOpacity() throws Exception {
		open(64, 48);
		click("#424");
		pick("#471");
		SeekBar bar = null;
		for (View v = findText(activity.getWindow().getDecorView(), "#133"); bar == null; v = (View) v.getParent()) {
			bar = find(v, SeekBar.class);
		}
		System.out.println("bar " + bar.getWidth() + " " + bar.isShown() + " " + bar.getProgress() + " pv " + photoView().getWidth() + "x" + photoView().getHeight());
		touch(bar, 0.25f);
		settle();
		System.out.println("bar " + bar.getProgress());
		apply();
		int c = photoView().getBitmap().getPixel(2, 2);
		System.out.println(Integer.toHexString(c));
	}

	@Test
	public void colorBrightnessIsBakedIn() throws Exception {
		open(64, 48);
		click("#403");
		assertEquals("Color", currentPage());
		View brightness = findText(activity.getWindow().getDecorView(), "#408");
		SeekBar bar = find(((ViewGroup) brightness.getParent()).getChildAt(1), SeekBar.class);
		slide(bar, KeyEvent.KEYCODE_DPAD_RIGHT, 5);
		settle();
		apply();
		int c = photoView().getBitmap().getPixel(2, 2);
		System.out.println(Integer.toHexString(c));
		assertTrue(Color.green(c) > 40);
	}
}
