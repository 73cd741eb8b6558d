/*
 * Drives the editor's adjustment pages through Robolectric touch events on an opened image,
 * applies each change and checks the resulting pixels. drag builds down, move and up events; slide
 * and dragKnob turn a fraction into pixel positions for it. Several tests skip the screen and call
 * the filters built by FilterFactory directly on small bitmaps with known colours. Controls are
 * found by the text they show rather than by id.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.iuarshi.android.photo.editor.R;

import app.database.AppDatabase;
import app.editor.LevelCurveUtils;
import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.FilterFactory;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.UriParameter;
import lib.image.filter.color.histogram.HistogramFilter;

@RunWith(RobolectricTestRunner.class)
public class AdjustPagesTest extends EditorTestBase {

	/** The title bar's apply button. */
	/** Drags a finger on a view from (x0, y0) to (x1, y1), in its pixels. */
	private static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
		// All events share the start time t as their down time, and each carries its own event
		// time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Four moves step to the quarter points. For example, dragging x from 0 to 100 passes 25,
		// 50 and 75 and ends at 100.
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		// settle is called so the UI work triggered by the gesture has run before the caller
		// continues.
		settle();
	}

	/** Taps the slider of the row that holds the given label at a fraction of its track. */
	private void slide(String label, float fraction) throws Exception {
		SeekBar bar = null;
		// Climbs from the label through its parents until one contains a SeekBar, so the slider
		// nearest that label is found first.
		for (View v = findText(activity.getWindow().getDecorView(), label); bar == null; v = (View) v.getParent()) {
			bar = find(v, SeekBar.class);
		}
		// The fraction is taken along the track without padding. For example, a 200-pixel bar with
		// 10 pixels of padding on each side gives 10 + 0.25 * 180 = 55 for a quarter.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// Start and end are the same point, so the drag acts as a tap on the track.
		drag(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
	}

	/** Picks the filter whose thumbnail or button carries the given label. */
	private void pick(String label) throws Exception {
		// Waits until the label has appeared, since the thumbnails may be added later.
		waitFor(() -> findText(activity.getWindow().getDecorView(), label) != null);
		View v = findText(activity.getWindow().getDecorView(), label);
		(v.isClickable() ? v : ((ViewGroup) v.getParent()).getChildAt(0)).performClick();
		settle();
	}

	/** Drags the on-photo control's knob at the bottom left (curve/level space) by a fraction. */
	private void dragKnob(float dx, float dy) throws Exception {
		int r = LocaleManager.getDimensionPx(activity, R.dimen.photo_view_knob_radius);
		// w and h are the usable area after 4 pixels and a knob diameter plus 2 are taken from
		// each side.
		int w = photoView().getWidth() - 4 - 2 * (r + 1), h = photoView().getHeight() - 4 - 2 * (r + 1);
		// Starts at the bottom-left knob (r, r + h) and moves right by dx * w and up by dy * h.
		// For example, dy 0.5 drags the knob up half of h.
		drag(photoView(), r, r + h, r + dx * w, r + h - dy * h);
	}

	private static String label(ViewGroup rows, int i) {
		// Each row shows its label in its first child.
		return ((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString();
	}

	private int pixel(int x, int y) {
		return photoView().getBitmap().getPixel(x, y);
	}

	/** Clicks the control with the given text in the dialog on top. */
	private static void dialogClick(String text) throws Exception {
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
		settle();
	}

	@Test
	public void colorBrightnessIsBakedInAndItsPresetDrivesTheBatchTask() throws Exception {
		open(64, 48);
		click("#403");
		slide("#408", 0.75f);
		View label = findText(activity.getWindow().getDecorView(), "#408");
		ViewGroup panel = (ViewGroup) label.getParent().getParent().getParent();
		((ViewGroup) panel.getChildAt(1)).getChildAt(0).performClick();
		settle();
		dialogClick("#580");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.preset_name)).setText("bright");
		dialogClick("#43");
		apply();
		int c = pixel(2, 2);
		// The colour check requires red near full and green lifted into the 40 to 100 band.
		assertTrue(Color.red(c) > 240 && Color.green(c) > 40 && Color.green(c) < 100);

		List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets("Color.Values");
		// The preset saved last is the newest one in the list.
		AppDatabase.Preset preset = presets.get(presets.size() - 1);
		assertEquals("bright", preset.name);
		Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		Bitmap dst = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Replaying the preset through ColorTask on a red pixel must give the editor's green
		// within 3, so the preset alone reproduces the edit.
		new ColorTask(activity, "Color", "Color").applyEffect(src, dst, preset);
		assertEquals(Color.green(c), Color.green(dst.getPixel(0, 0)), 3);
	}

	/** Home, Curves and Levels read out the zoom; Color compares with the original and, left with changes, asks by its name. */
	@Test
	public void pagesReadOutTheZoomAndColorComparesAndAsksByName() throws Exception {
		open(64, 48);
		ZoomBar bar = find(activity.getWindow().getDecorView(), ZoomBar.class);
		TextView zoom = ReflectionHelpers.getField(bar, "zoomText");
		// null checks the page that is already shown, then each listed page is opened after going
		// back.
		for (String page : new String[] {null, "#411", "#412"}) {
			if (page != null) {
				activity.onBackPressed();
				click(page);
			}
			((View) ReflectionHelpers.getField(bar, "fitButton")).performClick();
			frame();
			// After fitting, the text is the rounded scale as a percentage; for example, a scale
			// of 0.5 shows "50%".
			assertEquals(Math.round(photoView().getScale() * 100) + "%", zoom.getText().toString());
			((View) zoom.getParent()).performClick();
			findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "200%").performClick();
			frame();
			assertEquals("200%", zoom.getText().toString());
		}
		activity.onBackPressed();
		click("#403");
		slide("#408", 0.75f);
		View compare = ReflectionHelpers.getField(bar, "compareButton");
		assertTrue(compare.isShown());
		long t = SystemClock.uptimeMillis();
		// Holding compare down shows the original image, and lifting the finger at 696 ends it.
		compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(photoView().getOriginalViewMode());
		compare.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		activity.onBackPressed();
		// Going back with unapplied changes opens a dialog whose text joins the two labels.
		assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#308 #403") != null);
	}

	@Test
	public void colorRowsFollowTheSavedOrderAndTheOrderDialogRestoresIt() throws Exception {
		AppDatabase.getInstance().setConfig("Color.Order", "contrast,hue");
		open(64, 48);
		click("#403");
		ViewGroup rows = (ViewGroup) findText(activity.getWindow().getDecorView(), "#404").getParent().getParent();
		// the saved keys first, then the rest each after its original predecessor
		assertEquals("#409 #404 #405", label(rows, 0) + " " + label(rows, 1) + " " + label(rows, 2));
		((ViewGroup) ((ViewGroup) rows.getParent()).getChildAt(1)).getChildAt(1).performClick();
		settle();
		dialogClick("#50");
		dialogClick("#48");
		assertEquals("#404", label(rows, 0));
		// After the restore, the full original order is written back to the setting.
		assertEquals("hue,saturation,temperature,exposure,brightness,contrast",
				AppDatabase.getInstance().getConfig("Color.Order", ""));
	}

	@Test
	public void curveDraggedAtItsBlackPointLiftsTheShadows() throws Exception {
		open(64, 48);
		click("#411");
		dragKnob(0, 0.5f);
		apply();
		// Lifting the black point halfway raises the dark green channel to about 128, within 8.
		assertEquals(128, Color.green(pixel(2, 2)), 8);
		assertTrue(Color.red(pixel(2, 2)) > 240);
	}

	@Test
	public void levelOutputBlackDraggedToHalfLiftsTheShadows() throws Exception {
		open(64, 48);
		click("#412");
		dragKnob(0.5f, 0);
		apply();
		// Moving the output black to half raises the dark green channel to about 128, within 8,
		// while red stays near full.
		assertEquals(128, Color.green(pixel(2, 2)), 8);
		assertTrue(Color.red(pixel(2, 2)) > 240);
	}

	@Test
	public void effectOpacityAtAQuarter() throws Exception {
		open(64, 48);
		click("#424");
		waitFor(() -> findText(activity.getWindow().getDecorView(), "#471") != null);
		assertFalse(actionButton().isEnabled()); // the identity filter leaves nothing to apply
		pick("#471");
		slide("#133", 0.25f);
		apply();
		// A quarter of the opacity range gives alpha near 0.25 * 255, about 64, within 3.
		assertEquals(64, Color.alpha(pixel(2, 2)), 3);
		assertTrue(Color.red(pixel(2, 2)) > 240);
	}

	@Test
	public void effect2FlipsLeftToRight() throws Exception {
		open(64, 48);
		click("#425");
		pick("#107\n(#108)");
		apply();
		// After the left-to-right flip, the corner pixel reads mostly blue with almost no red.
		assertTrue(Color.blue(pixel(2, 2)) > 240 && Color.red(pixel(2, 2)) < 20);
	}

	@Test
	public void frameVignetteDarkensTheCorners() throws Exception {
		open(64, 48);
		click("#426");
		pick("#493");
		apply();
		// The corner is darkened while a pixel nearer the centre keeps its full red.
		assertTrue(Color.red(pixel(0, 0)) < 160);
		assertTrue(Color.red(pixel(16, 24)) > 240);
	}

	@Test
	public void correctionTemperatureWarmsTheBlue() throws Exception {
		open(64, 48);
		click("#499");
		pick("#406");
		slide("#406", 0f);
		apply();
		// Sliding the temperature to its low end lowers the blue of the right-hand edge.
		assertTrue(Color.blue(pixel(60, 2)) < 200);
		assertTrue(Color.red(pixel(2, 2)) > 240);
	}

	@Test
	public void invertFromTheFactoryNegatesEachChannel() {
		LocaleManager.init(RuntimeEnvironment.getApplication());
		for (BaseFilter f : FilterFactory.createFilterOptions(RuntimeEnvironment.getApplication(), 0)) {
			if (f.getName().equals("InvertFilter")) {
				Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				src.eraseColor(0xFF102030);
				Bitmap dst = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				f.apply(src, dst, false);
				// Each colour channel becomes 255 minus its value: 0x10, 0x20 and 0x30 give 0xEF,
				// 0xDF and 0xCF, while alpha stays 0xFF.
				assertEquals(0xFFEFDFCF, dst.getPixel(0, 0));
				return;
			}
		}
		// Reached only if the factory offers no filter of that name.
		fail();
	}

	/** An overlay moved half its width aside leaves the photo showing where it no longer covers. */
	@Test
	public void overlayMovedAsideShowsThePhotoBesideIt() throws Exception {
		LocaleManager.init(RuntimeEnvironment.getApplication());
		for (BaseFilter f : FilterFactory.createFilterOptions(RuntimeEnvironment.getApplication(), 0)) {
			if (f.getName().equals("OverlayFilter")) {
				((UriParameter) f.getParameter(0)).setValue(Uri.fromFile(writeImage(64, 48)));
				((IntRangeParameter) f.getParameter(1)).setValue(500);
				Bitmap src = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
				src.eraseColor(Color.GREEN);
				Bitmap dst = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
				f.apply(src, dst, false);
				// At x 10 the overlay no longer covers the image, so the green source shows; at x
				// 40 the overlay still covers it.
				assertEquals(Color.GREEN, dst.getPixel(10, 24));
				assertTrue(Color.red(dst.getPixel(40, 24)) > 240);
				return;
			}
		}
		fail();
	}

	/** Auto contrast and auto tone clip 2% at each end; a one-colour image has nothing to stretch and stays as it is. */
	@Test
	public void autoContrastAndAutoToneLeaveAOneColourImageAsItIs() {
		LocaleManager.init(RuntimeEnvironment.getApplication());
		int checked = 0;
		for (BaseFilter f : FilterFactory.createFilterOptions(RuntimeEnvironment.getApplication(), 0)) {
			if (f.getName().equals("HistogramAutoContrastFilter") || f.getName().equals("HistogramAutoToneFilter")) {
				Bitmap src = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
				src.eraseColor(0xFF808080);
				Bitmap dst = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
				f.apply(src, dst, false);
				// The grey is 0x80, which is 128, and must come out within 2.
				assertEquals(128, Color.green(dst.getPixel(5, 5)), 2);
				checked++;
			}
		}
		// Both filters must have been found and checked.
		assertEquals(2, checked);
	}

	/** A curve point dragged onto its neighbour's input leaves black black. */
	@Test
	public void curveWithTwoPointsOnOneInputKeepsBlackBlack() {
		LevelCurveUtils.BezierCurve curve = new LevelCurveUtils.BezierCurve(3);
		curve.setPoints(new PointF[] {new PointF(0, 1), new PointF(1, 0), new PointF(1, 0)});
		// Both ends of the lookup table keep their values: 0 maps to 0 and 255 to 255.
		assertEquals(0, curve.getLut()[0]);
		assertEquals(255, curve.getLut()[255]);
	}

	@Test
	public void histogramFilterPublishesItsHistogramAndMovesItThroughTheMap() {
		LocaleManager.init(RuntimeEnvironment.getApplication());
		HistogramFilter f = new HistogramFilter(RuntimeEnvironment.getApplication(), "H", "H");
		long[][] histogram = (long[][]) f.getValue("histogram");
		// The filter publishes four histograms, one per channel.
		assertEquals(4, histogram.length);
		int[][] map = new int[4][256];
		for (int i = 0; i < 256; i++) {
			// Only map 0 inverts its channel; the other three are identity maps.
			map[0][i] = 255 - i;
			map[1][i] = map[2][i] = map[3][i] = i;
		}
		f.putTempValue("initHistogram", true);
		f.putTempValue("colorMap", map);
		Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		Bitmap dst = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		f.apply(src, dst, false);
		// The red pixel comes out black, so map 0 acted on the red channel.
		assertEquals(Color.BLACK, dst.getPixel(0, 0));
		// The count sits at 0 rather than 255, so the histogram records values after the map.
		assertEquals(1, histogram[0][0]);
		assertEquals(0, histogram[0][255]);
		assertTrue(f.hasChanges());
	}

	@Test
	public void denoiseMedianRemovesASpeck() throws Exception {
		File f = writeImage(64, 48);
		Bitmap b = BitmapFactory.decodeFile(f.getPath()).copy(Bitmap.Config.ARGB_8888, true);
		b.setPixel(10, 10, Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The white speck is saved as lossless PNG so it survives the file exactly.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/png");
		// The image is opened through MainActivity directly, without the base class's open.
		activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		waitFor(() -> photoView().getBitmap() != null);
		assertEquals(Color.WHITE, pixel(10, 10));
		click("#509");
		pick("#510");
		apply();
		// The median filter replaces the speck with the colour around it: full red and almost no
		// green.
		assertTrue(Color.red(pixel(10, 10)) > 240 && Color.green(pixel(10, 10)) < 20);
	}
}
