/*
 * Drives the editor through Robolectric to check the recent-images list. Each test opens an image,
 * replaces it with a 64x48 pick, edits it through two labelled controls, applies the edit, and
 * then displaces it with another pick, which leaves the edited result in the list. The list is
 * read from the popup that openMenu returns, and an entry reopens when its thumbnail is clicked.
 * pick and openMenu build on the inherited EditorTestBase helpers and on its activity field, which
 * the restart test replaces with a new MainActivity.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.editor.RecentImages;

@RunWith(RobolectricTestRunner.class)
public class RecentImagesTest extends EditorTestBase {

	/** Images left for others are listed by thumbnail in the open menu, as many as the setting keeps; one reopens as edited. */
	@Test
	public void anEditedImageLeftForAnotherReopensFromTheMenu() throws Exception {
		// With the limit at one, the menu must show exactly one thumbnail, however many images
		// were replaced before it.
		AppSettings.setRecentMax(1);
		open(40, 30);
		pick(64, 48);
		click("#598");
		click("32");
		apply();
		// This pick replaces the edited image, so that image now sits in the recent list while a
		// new 40x30 image is shown.
		pick(40, 30);

		ViewGroup menu = openMenu();
		// Only ImageView children are counted, so the text entries of the same popup do not change
		// the total.
		int n = 0;
		for (int i = 0; i < menu.getChildCount(); i++) {
			n += menu.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		assertEquals(1, n);
		ImageView recent = find(menu, ImageView.class);
		// The thumbnail is decoded asynchronously, and until then the drawable is no
		// BitmapDrawable, so the cast below would throw.
		waitFor(() -> recent.getDrawable() instanceof BitmapDrawable);
		assertTrue(Color.red(((BitmapDrawable) recent.getDrawable()).getBitmap().getPixel(1, 1)) > 200);
		recent.performClick();
		// The reopened bitmap has the edited size, 32x24, which is the 64x48 pick at half size.
		// Waiting on the width shows that the load has finished.
		waitFor(() -> photoView().getBitmapWidth() == 32);
		assertEquals(24, photoView().getBitmapHeight());
		assertTrue(Color.red(photoView().getBitmap().getPixel(2, 2)) > 200);
	}

	/** The grid background, undo off and full brightness, set through their controls, and the recent list hold when a new process starts the editor. */
	@Test
	public void savedViewUndoBrightnessAndRecentsHoldAfterARestart() throws Exception {
		// Same set-up as the first test, so that the edited 32x24 image is in the recent list
		// before the view settings change.
		open(40, 30);
		pick(64, 48);
		click("#598");
		click("32");
		apply();
		pick(40, 30);

		((View) ReflectionHelpers.getField(find(activity.getWindow().getDecorView(), ZoomBar.class), "zoomLayout")).performClick(); // the zoom readout
		List<ImageButton> buttons = new ArrayList<>();
		// collect walks the popup depth first, so positions counted from the end follow the
		// buttons' layout order.
		collect(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), buttons);
		buttons.get(buttons.size() - 2).performClick(); // the grid background
		settle();
		((View) ReflectionHelpers.getField(find(activity.getWindow().getDecorView(), ZoomBar.class), "zoomLayout")).performClick();
		buttons.clear();
		collect(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), buttons);
		buttons.get(buttons.size() - 1).performClick(); // its options
		View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) options.findViewById(R.id.width)).setText("40");
		((EditText) options.findViewById(R.id.height)).setText("50");
		findText(options, "#48").performClick();

		// Settings change on a separate SettingsActivity, whose private undoButton and
		// brightnessSwitch are reached by reflection.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((View) ReflectionHelpers.getField(settings, "undoButton")).performClick();
		// List position 0 turns undo off, which is why the rotation after the restart leaves the
		// undo count at 0.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0); // off
		((View) ReflectionHelpers.getField(settings, "brightnessSwitch")).performClick();
		settle();

		// A new process: the singletons start again from what is stored.
		mountStorage();
		// With the static instance cleared, RecentImages has to build its list again from storage
		// instead of answering from memory.
		ReflectionHelpers.setStaticField(RecentImages.class, "instance", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The background chosen from the popup reads back as mode 3, and the brightness switch
		// reads back as screenBrightness 1.
		assertEquals(3, photoView().getBackgroundMode());
		assertEquals("40,50", photoView().getBackgroundGridSize());
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		ImageView recent = find(openMenu(), ImageView.class);
		recent.performClick();
		waitFor(() -> photoView().getBitmapWidth() == 32);
		assertEquals(24, photoView().getBitmapHeight());
		// The +90 control swaps the sides of the reopened 32x24 image, so the width reads 24, and
		// with undo off no step is recorded.
		click("#596");
		click("+90");
		frame();
		apply();
		assertEquals(24, photoView().getBitmapWidth());
		assertEquals(0, photoView().getUndoCount());
	}

	/**
	 * Adds every ImageButton under v in depth-first order. Views that are neither an ImageButton
	 * nor a ViewGroup add nothing.
	 */
	private static void collect(View v, List<ImageButton> buttons) {
		if (v instanceof ImageButton) {
			buttons.add((ImageButton) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), buttons);
			}
		}
	}

	/** Picks a w x h image through the menu's Photos entry, discarding edits when asked. */
	private void pick(int w, int h) throws Exception {
		// The flag is read before the menu opens, because only a modified image brings up the
		// discard dialog that must be answered with "#310" first.
		boolean modified = photoView().isModified();
		findText(openMenu(), "#169").performClick();
		if (modified) {
			findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#310").performClick();
		}
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker was started for a result, and answering it with RESULT_OK and the file Uri of
		// a new w x h image hands that image to the activity.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeImage(w, h))));
		// The wait ends once the width equals w, so callers pick a width that differs from the
		// image already shown.
		waitFor(() -> photoView().getBitmapWidth() == w);
	}

	/**
	 * The first ImageButton of the photo bottom layout opens the menu, and settle lets the popup
	 * appear before getLatestPopupWindow reads it.
	 */
	private ViewGroup openMenu() throws InterruptedException {
		find(find(activity.getWindow().getDecorView(), EditorLayout.class).getPhotoBottomLayout(), ImageButton.class).performClick();
		settle();
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
