/*
 * Drives MainActivity end to end through EditorTestBase. Each test starts the activity on an
 * intent, works controls found by their shown text or position, and checks the photo view's
 * bitmap, the page title, dialogs, popups and the intents the activity starts. When the activity
 * asks another activity for a result, the test takes that intent from the Robolectric shadow and
 * answers it with receiveResult. Images come from writeImage, whose left half is red and right
 * half blue.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.iuarshi.android.photo.editor.R;

import lib.ui.widget.TitleBar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends EditorTestBase {

	@Test
	public void opensTheImageItIsHandedAndEachToolOpensItsPage() throws Exception {
		open(64, 48);
		assertEquals(64, photoView().getBitmapWidth());
		assertTrue(Color.red(photoView().getBitmap().getPixel(2, 2)) > 200);
		assertTrue(Color.blue(photoView().getBitmap().getPixel(60, 2)) > 200);
		// keys and labels are parallel arrays of 18 entries: label i is clicked as "#" + label,
		// and the page it opens must report keys[i] as its title, so "#403" must open "Color".
		String[] keys = {"Color", "Filter.Color.Curve", "Filter.Color.Level", "Filter.Effect", "Filter.Effect2",
				"Filter.Frame", "Filter.Correction", "Denoise", "Drawing", "Pixel", "Clone", "Object", "Rotation",
				"Straighten", "Crop", "Crop.Free", "Resize", "Fit"};
		int[] labels = {403, 411, 412, 424, 425, 426, 499, 509, 514, 515, 517, 522, 596, 597, 591, 595, 598, 599};
		for (int i = 0; i < keys.length; i++) {
			click("#" + labels[i]);
			assertEquals(keys[i], currentPage());
			activity.onBackPressed();
			settle();
			if (keys[i].equals("Crop.Free")) {
				dialogClick("#309"); // its shape is a crop ready to apply, so leaving asks first
			}
			assertEquals("Home", currentPage());
		}
		activity.onBackPressed(); // nothing changed: the editor closes
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensWhatIsSentOneOrSeveral() throws Exception {
		// writeImage always writes in.jpg in the cache folder, so the first image is renamed to
		// b.jpg before the second call would overwrite it.
		File a = writeImage(64, 48), b = new File(a.getParent(), "b.jpg");
		assertTrue(a.renameTo(b));
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(b)));
		assertEquals(64, photoView().getBitmapWidth());

		a = writeImage(32, 40);
		start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(
				Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(b), Uri.fromFile(a)))));
		assertEquals(64, photoView().getBitmapWidth());
		assertNull(findText(activity.getWindow().getDecorView(), "0/2"));
		// Switching loads the other file in the background, so each check waits for the new width
		// instead of reading it at once.
		click("2/2");
		waitFor(() -> photoView().getBitmapWidth() == 32);
		assertEquals(40, photoView().getBitmapHeight());
		click("1/2");
		waitFor(() -> photoView().getBitmapWidth() == 64);
		assertEquals(48, photoView().getBitmapHeight());
	}

	@Test
	public void plainLaunchOpensFromItsMenuMakesNewImagesAndHasTheDrawer() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals("Home", currentPage());
		assertNull(photoView().getBitmap());

		homeBar().getChildAt(0).performClick(); // the open menu
		for (String entry : new String[] {"#169", "#171", "#172"}) {
			assertNotNull(entry, findText(popup(), entry));
		}
		findText(popup(), "#169").performClick(); // Photos: the system picker
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picker is answered as if the user chose a 40 x 30 image, which the activity then
		// loads.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeImage(40, 30))));
		waitFor(() -> photoView().getBitmap() != null);
		assertEquals(40, photoView().getBitmapWidth());

		homeBar().getChildAt(0).performClick();
		findText(popup(), "#172").performClick(); // New
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.width)).setText("30");
		((EditText) dialog.findViewById(R.id.height)).setText("20");
		dialogClick("#43");
		waitFor(() -> photoView().getBitmapWidth() == 30);
		assertEquals(20, photoView().getBitmapHeight());
		assertEquals(Color.WHITE, photoView().getBitmap().getPixel(15, 10));

		// The settings entry sits in the popup of the title bar's action button, and choosing it
		// must start SettingsActivity.
		find(activity.getWindow().getDecorView(), TitleBar.class).getActionButton().performClick();
		findText(popup(), "#610").performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void infoThenUndoRedoOfAPageCommitAndBackAsksFirst() throws Exception {
		open(64, 48);
		homeBar().getChildAt(1).performClick(); // info
		// 64 x 48 is 3072 pixels, far below one megapixel, so the info dialog reports 0 MP.
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "64 x 48 - 0 MP"));
		ShadowDialog.getLatestDialog().dismiss();

		click("#403");
		View brightness = findText(activity.getWindow().getDecorView(), "#408");
		// The slider is the second child of the row labelled "#408"; one right-arrow key press
		// moves it a single step.
		SeekBar bar = find(((ViewGroup) brightness.getParent()).getChildAt(1), SeekBar.class);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		apply();
		// The change is committed to the history in the background, so the test waits for one undo
		// entry.
		waitFor(() -> photoView().getUndoCount() == 1);
		assertTrue(green() > 8); // red got brighter

		homeBar().getChildAt(3).performClick(); // undo
		waitFor(() -> photoView().getRedoCount() == 1);
		// Pixel (2, 2) is pure red with green near 0; the thresholds leave a gap, expecting green
		// above 8 after the commit and below 4 after undo.
		assertTrue(green() < 4);
		homeBar().getChildAt(4).performClick(); // redo (the history keeps JPEGs, so near, not equal)
		waitFor(() -> photoView().getUndoCount() == 1);
		assertTrue(green() > 8);

		activity.onBackPressed(); // unsaved: asks instead of finishing
		assertFalse(activity.isFinishing());
		dialogClick("#310"); // discard
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savesToStorageSharesAndOverwritesTheJpeg() throws Exception {
		open(64, 48);
		// Saving to storage is answered with a create-document request that the test points at
		// out.jpg; the decoded width shows the whole image was written.
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
		saveWith("#334");
		dialogClick("#55");
		Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		waitFor(() -> out.length() > 0);
		assertEquals(64, BitmapFactory.decodeFile(out.getPath()).getWidth());
		// Cleared so the share check below sees only the intent the share starts.
		shadowOf(activity).clearNextStartedActivities();

		ComponentName target = new ComponentName("other.app", "other.app.Share");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
		// An implicit intent resolves only to activities whose filter has the default category, so
		// the fake share target needs it to be offered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
		saveWith("#331");
		AdapterView<?> targets = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class);
		targets.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(target, share.getComponent());
		Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is handed over as a content URI that the test can still open through the
		// content resolver.
		assertEquals("content", shared.getScheme());
		assertEquals(48, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(shared)).getHeight());

		File in = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg");
		// in.jpg is the file open wrote and the activity loaded; cutting it to one byte makes its
		// later growth and full width prove it was rewritten.
		try (FileOutputStream spoil = new FileOutputStream(in)) {
			spoil.write(1);
		}
		saveWith("#335");
		dialogClick("#335");
		waitFor(() -> in.length() > 1);
		assertEquals(64, BitmapFactory.decodeFile(in.getPath()).getWidth());
	}

	private void start(Intent intent) throws Exception {
		// The intent is pointed at MainActivity; only ACTION_MAIN brings no image, so only then is
		// there no bitmap to wait for.
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
			waitFor(() -> photoView().getBitmap() != null);
		}
	}

	private int green() {
		return Color.green(photoView().getBitmap().getPixel(2, 2));
	}

	/** HomePage's bar under the photo: menu, info, a space, undo, redo. */
	private ViewGroup homeBar() {
		EditorLayout layout = find(activity.getWindow().getDecorView(), EditorLayout.class);
		// The bar is reached as the parent of the first ImageButton under the photo, so its child
		// indexes follow the bar's own order.
		return (ViewGroup) find(layout.getPhotoBottomLayout(), ImageButton.class).getParent();
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void dialogClick(String text) throws InterruptedException {
		// Clicks the control with that text in the latest dialog, then lets the result run.
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
		settle();
	}

	/** Opens the save dialog from Home's action and picks a target in its JPEG page. */
	private void saveWith(String target) throws InterruptedException {
		// On Home the title bar's action opens the save dialog; the click goes to the parent of
		// the target's label, not the label itself.
		actionButton().performClick();
		settle();
		((View) findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), target).getParent()).performClick();
		settle();
	}
}
