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
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecentImagesTest extends EditorTestBase {

	/** Images left for others are listed by thumbnail in the open menu, as many as the setting keeps; one reopens as edited. */
	@Test
	public void anEditedImageLeftForAnotherReopensFromTheMenu() throws Exception {
		AppSettings.setRecentMax(1);
		open(40, 30);
		pick(64, 48);
		click("#598");
		click("32");
		apply();
		pick(40, 30);

		ViewGroup menu = openMenu();
		int n = 0;
		for (int i = 0; i < menu.getChildCount(); i++) {
			n += menu.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		assertEquals(1, n);
		ImageView recent = find(menu, ImageView.class);
		waitFor(() -> recent.getDrawable() instanceof BitmapDrawable);
		assertTrue(Color.red(((BitmapDrawable) recent.getDrawable()).getBitmap().getPixel(1, 1)) > 200);
		recent.performClick();
		waitFor(() -> photoView().getBitmapWidth() == 32);
		assertEquals(24, photoView().getBitmapHeight());
		assertTrue(Color.red(photoView().getBitmap().getPixel(2, 2)) > 200);
	}

	/** Picks a w x h image through the menu's Photos entry, discarding edits when asked. */
	private void pick(int w, int h) throws Exception {
		boolean modified = photoView().isModified();
		findText(openMenu(), "#169").performClick();
		if (modified) {
			findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#310").performClick();
		}
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeImage(w, h))));
		waitFor(() -> photoView().getBitmapWidth() == w);
	}

	private ViewGroup openMenu() throws InterruptedException {
		find(find(activity.getWindow().getDecorView(), EditorLayout.class).getPhotoBottomLayout(), ImageButton.class).performClick();
		settle();
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
