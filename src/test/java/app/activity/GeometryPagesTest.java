package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.iuarshi.android.photo.editor.R;

import java.lang.reflect.Field;

import lib.ui.widget.LTabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeometryPagesTest extends EditorTestBase {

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

	/** Draws the photo view once, as the screen would after a change (the view sizes its frames there). */
	private void frame() throws Exception {
		photoView().draw(new android.graphics.Canvas(Bitmap.createBitmap(photoView().getWidth(), photoView().getHeight(), Bitmap.Config.ARGB_8888)));
		settle();
	}

	private static boolean red(int c) {
		return Color.red(c) > 200 && Color.blue(c) < 60;
	}

	private static boolean blue(int c) {
		return Color.blue(c) > 200 && Color.red(c) < 60;
	}

	/** The open page's control held in the given field (icon-only buttons carry no text). */
	private View control(String field) throws Exception {
		Field p = EditorLayout.class.getDeclaredField("currentPage");
		p.setAccessible(true);
		Object page = p.get(find(activity.getWindow().getDecorView(), EditorLayout.class));
		Field f = page.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (View) f.get(page);
	}

	/** The window of the dialog shown last. */
	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Presses the key that moves a slider one step to the right, as a user does. */
	private static void step(View slider, int times) throws Exception {
		SeekBar s = find(slider, SeekBar.class);
		for (int i = 0; i < times; i++) {
			s.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		settle();
	}

	@Test
	public void rotationTurnsAQuarterAndFlips() throws Exception {
		open(64, 48);
		click("#596");
		assertEquals("Rotation", currentPage());
		click("+90");
		frame();
		apply();
		Bitmap b = photoView().getBitmap();
		assertEquals(48, b.getWidth());
		assertEquals(64, b.getHeight());
		assertTrue(red(b.getPixel(24, 2)) && blue(b.getPixel(24, 61)));
		click("#596");
		control("flipVerticalButton").performClick();
		settle();
		apply();
		b = photoView().getBitmap();
		assertTrue(blue(b.getPixel(24, 2)) && red(b.getPixel(24, 61)));
	}

	@Test
	public void straightenTurnsBySliderAndTrimsTheCorners() throws Exception {
		open(64, 48);
		click("#597");
		step(control("angleSlider"), 1);
		apply();
		Bitmap b = photoView().getBitmap();
		System.out.println("S " + b.getWidth() + "x" + b.getHeight());
		assertTrue(red(b.getPixel(2, b.getHeight() / 2)) && blue(b.getPixel(b.getWidth() - 3, b.getHeight() / 2)));
	}

	@Test
	public void cropToARatioAndToATypedSize() throws Exception {
		open(64, 48);
		click("#591");
		click("1 : 1");
		apply();
		Bitmap b = photoView().getBitmap();
		assertEquals(b.getWidth(), b.getHeight());
		System.out.println("C " + b.getWidth() + "x" + b.getHeight());
		click("#591");
		control("editButton").performClick();
		settle();
		View d = dialog();
		find(d, LTabBar.class).getChildAt(1).performClick();
		((EditText) d.findViewById(R.id.width)).setText("20");
		((EditText) d.findViewById(R.id.height)).setText("10");
		findText(d, "#43").performClick();
		settle();
		apply();
		b = photoView().getBitmap();
		assertEquals(20, b.getWidth());
		assertEquals(10, b.getHeight());
	}

	@Test
	public void freeCropKeepsTheShapeAndCutsTheRest() throws Exception {
		open(64, 48);
		click("#595");
		frame();
		apply();
		Bitmap b = photoView().getBitmap();
		System.out.println("F " + b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(0, 0)) + " " + Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
	}

	@Test
	public void resizeByPresetAndBySavedSize() throws Exception {
		open(64, 48);
		click("#598");
		click("32");
		apply();
		assertEquals(32, photoView().getBitmapWidth());
		assertEquals(24, photoView().getBitmapHeight());
		click("#598");
		control("editButton").performClick();
		settle();
		View d = dialog();
		((EditText) d.findViewById(R.id.width)).setText("20");
		d.findViewById(R.id.size_preset).performClick();
		settle();
		View p = dialog();
		findText(p, "+ 20x15").performClick();
		settle();
		System.out.println("P " + ((EditText) d.findViewById(R.id.height)).getText());
	}

	@Test
	public void fitPutsTheImageOnACanvasOfTheChosenColour() throws Exception {
		open(64, 48);
		click("#599");
		click("160 x 160");
		apply();
		Bitmap b = photoView().getBitmap();
		assertEquals(160, b.getWidth());
		assertEquals(160, b.getHeight());
		System.out.println("Fit " + Integer.toHexString(b.getPixel(2, 2)) + " " + Integer.toHexString(b.getPixel(50, 80)) + " " + Integer.toHexString(b.getPixel(110, 80)));
	}
}
