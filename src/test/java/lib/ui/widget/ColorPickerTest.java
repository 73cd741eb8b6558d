/*
 * Robolectric test of ColorPicker's eyedropper path. The dialog is shown on a BaseActivity and
 * hidden, then setPickerColor must bring it back. Pressing button1 must hand the colour to
 * onDismissed and record it under the ColorPicker presets in AppDatabase.
 */
package lib.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.iuarshi.android.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.activity.BaseActivity;
import app.database.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	@Test
	public void eyedropperColourIsReportedAndKeptAsRecent() {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// A one-element array, so the anonymous subclass can store the reported colour.
		final int[] result = { 0 };
		ColorPicker picker = new ColorPicker() {
			@Override
			public int getDefaultColor() {
				return 0x80112233;
			}

			@Override
			public void onDismissed(int color) {
				result[0] = color;
			}
		};
		// With the alpha channel off, the reported colour is expected to be fully opaque.
		picker.setAlphaChannel(false);
		picker.setEyedropperVisible(true);
		picker.show(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		picker.hideDialog();
		assertFalse(dialog.isShowing());
		// The sampled colour comes back without alpha and brings the dialog back.
		picker.setPickerColor(0x4000ff00);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.button1).performClick();
		// 0x4000ff00 with its alpha replaced by 0xff.
		assertEquals(0xff00ff00, result[0]);
		// Runs the main looper's queued work before the presets are read.
		shadowOf(Looper.getMainLooper()).idle();
		// 0xff00ff00 read as a signed int is -16711936. The stored colors string is that value
		// followed by a comma.
		assertEquals("-16711936,", AppDatabase.getInstance().getPresets("ColorPicker").get(0).getString("colors", null));
	}
}
