package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
	/** Draws the photo view once, as the screen does after a change (Rotation fits its crop frame there). */
	private static boolean red(int c) {
		// Pixels near the red/blue border can fail both checks, so tests sample well inside each
		// half.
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
		return field(page, field);
	}

	private static View field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (View) f.get(o);
	}

	/** The window of the dialog shown last. */
	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Presses the key that moves a slider one step to the right, as a user does. */
	private static void step(View slider, int times) throws Exception {
		SeekBar s = find(slider, SeekBar.class);
		for (int i = 0; i < times; i++) {
			// Goes through the key handler, so the page sees a change made by the user.
			s.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		settle();
	}

	/** Presets add to the angle the view reports back: three quarter turns make -90 (red ends at the bottom). */
	@Test
	public void rotationTurnsByPresetsAndFlips() throws Exception {
		open(64, 48);
		click("#596");
		click("+90");
		click("+90");
		click("+90");
		// Drawn before applying so the view has a size and settles its frame for the turned image.
		frame();
		apply();
		Bitmap b = photoView().getBitmap();
		// Three quarter turns swap the sides: 64 x 48 becomes 48 x 64.
		assertEquals(48, b.getWidth());
		assertEquals(64, b.getHeight());
		// x = 24 is mid-width of 48; y = 2 and 61 sit just inside the top and bottom edges.
		assertTrue(blue(b.getPixel(24, 2)) && red(b.getPixel(24, 61)));
		click("#596");
		control("flipVerticalButton").performClick();
		settle();
		apply();
		b = photoView().getBitmap();
		// A vertical flip swaps top and bottom, so the colours trade places.
		assertTrue(red(b.getPixel(24, 2)) && blue(b.getPixel(24, 61)));
	}

	@Test
	public void straightenTurnsBySliderAndTrimsTheCorners() throws Exception {
		open(64, 48);
		click("#597");
		step(control("angleSlider"), 1);
		apply();
		Bitmap b = photoView().getBitmap();
		// One slider step turns the image slightly; trimming the corners leaves 62 x 47 of 64 x
		// 48.
		assertEquals(62, b.getWidth());
		assertEquals(47, b.getHeight());
		assertTrue(red(b.getPixel(2, 23)) && blue(b.getPixel(59, 23)));
	}

	/** A second tap on a ratio button takes the turned ratio; a typed size beyond the image keeps the dialog open. */
	@Test
	public void cropToARatioAndToATypedSize() throws Exception {
		open(64, 48);
		click("#591");
		click("4 : 3");
		click("3 : 4");
		apply();
		Bitmap b = photoView().getBitmap();
		// Width * 4 == height * 3 is a 3:4 portrait; with height 48 the width is 36.
		assertEquals(b.getWidth() * 4, b.getHeight() * 3);
		assertEquals(48, b.getHeight());
		assertTrue(red(b.getPixel(2, 24)) && blue(b.getPixel(33, 24)));
		click("#591");
		control("editButton").performClick();
		settle();
		View d = dialog();
		find(d, LTabBar.class).getChildAt(1).performClick();
		EditText width = d.findViewById(R.id.width);
		width.setText("99");
		((EditText) d.findViewById(R.id.height)).setText("10");
		findText(d, "#43").performClick();
		// 99 is wider than the 64-pixel image, so the dialog stays open and is used again below.
		assertTrue(d.findViewById(R.id.crop_error).isShown());
		width.setText("20");
		findText(d, "#43").performClick();
		settle();
		apply();
		// 20 x 10 fits inside 64 x 48, so it is taken as typed.
		assertEquals(20, photoView().getBitmapWidth());
		assertEquals(10, photoView().getBitmapHeight());
	}

	/** The triangle picked from the shape list stays; AlphaOverlayFilter clears the rest, which is then cut away. */
	@Test
	public void freeCropKeepsTheShapeAndCutsTheRest() throws Exception {
		open(64, 48);
		click("#595");
		// The page shows a dialog on entry; later clicks must wait until it has closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		field(control("filterButton"), "shapeButton").performClick();
		settle();
		ViewGroup shapes = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), LinearLayout.class);
		((ViewGroup) shapes.getChildAt(2)).getChildAt(1).performClick();
		settle();
		apply();
		Bitmap b = photoView().getBitmap();
		int w = b.getWidth(), h = b.getHeight();
		assertTrue(w < 64 && h < 48);
		// The corner lies outside the shape and comes out transparent.
		assertEquals(0, Color.alpha(b.getPixel(0, 0)));
		// Near the bottom-left, inside the shape and in the red half.
		assertTrue(red(b.getPixel(1, h - 2)));
	}

	/** A size saved in the preset list is picked later; the applied size goes to the recent list. */
	@Test
	public void resizeByPresetAndBySavedSize() throws Exception {
		open(64, 48);
		click("#598");
		// Disabled with nothing applied yet; after one apply the recent list has an entry and it
		// is enabled.
		assertFalse(control("moreButton").isEnabled());
		click("32");
		apply();
		assertEquals(32, photoView().getBitmapWidth());
		// 32 keeps 4:3: 64 x 48 becomes 32 x 24.
		assertEquals(24, photoView().getBitmapHeight());
		click("#598");
		assertTrue(control("moreButton").isEnabled());
		control("editButton").performClick();
		settle();
		View d = dialog();
		EditText width = d.findViewById(R.id.width);
		width.setText("20");
		d.findViewById(R.id.size_preset).performClick();
		settle();
		// Width 20 at 4:3 gives height 15 (20 * 48 / 64).
		findText(dialog(), "+ 20x15").performClick();
		findText(dialog(), "#46").performClick();
		// Typed after saving, so the final 20 x 15 shows the list pick, item 0, overrides the
		// typed width.
		width.setText("30");
		d.findViewById(R.id.size_preset).performClick();
		settle();
		find(dialog(), AdapterView.class).performItemClick(null, 0, 0);
		settle();
		findText(d, "#43").performClick();
		settle();
		apply();
		assertEquals(20, photoView().getBitmapWidth());
		assertEquals(15, photoView().getBitmapHeight());
	}

	/** Without scale-up the image keeps its size, centred on a canvas of the colour set in the picker. */
	@Test
	public void fitPutsTheImageOnACanvasOfTheChosenColour() throws Exception {
		open(64, 48);
		click("#599");
		click("160 x 160");
		control("colorView").performClick();
		settle();
		View d = dialog();
		LTabBar tabs = find(d, LTabBar.class);
		tabs.getChildAt(3).performClick();
		View rgb = ((ViewGroup) ((ViewGroup) tabs.getParent()).getChildAt(1)).getChildAt(3);
		// Twenty steps on a slider found by position; the assert below expects the canvas to be
		// pure green.
		step(((ViewGroup) rgb).getChildAt(1), 20);
		findText(d, "#48").performClick();
		settle();
		apply();
		Bitmap b = photoView().getBitmap();
		assertEquals(160, b.getWidth());
		assertEquals(160, b.getHeight());
		assertEquals(Color.GREEN, b.getPixel(2, 80));
		// 64 x 48 centred in 160 x 160 starts at x = 48: x = 2 is canvas, x = 50 is image column 2
		// (red), x = 109 is column 61 (blue).
		assertTrue(red(b.getPixel(50, 80)) && blue(b.getPixel(109, 80)));
	}
}
