package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends EditorTestBase {

	@Test
	public void opensTheImageItIsHandedAndEachToolOpensItsPage() throws Exception {
		open(64, 48);
		assertEquals(64, photoView().getBitmapWidth());
		assertTrue(Color.red(photoView().getBitmap().getPixel(2, 2)) > 200);
		assertTrue(Color.blue(photoView().getBitmap().getPixel(60, 2)) > 200);
		String[] keys = {"Color", "Filter.Color.Curve", "Filter.Color.Level", "Filter.Effect", "Filter.Effect2",
				"Filter.Frame", "Filter.Correction", "Denoise", "Drawing", "Pixel", "Clone", "Object", "Rotation",
				"Straighten", "Crop", "Crop.Free", "Resize", "Fit"};
		int[] labels = {403, 411, 412, 424, 425, 426, 499, 509, 514, 515, 517, 522, 596, 597, 591, 595, 598, 599};
		for (int i = 0; i < keys.length; i++) {
			click("#" + labels[i]);
			assertEquals(keys[i], currentPage());
			activity.onBackPressed();
			settle();
			assertEquals("Home", currentPage());
		}
	}
}
