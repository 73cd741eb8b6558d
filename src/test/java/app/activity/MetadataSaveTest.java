/*
 * Checks that the save dialog's metadata editor changes only what is written to the saved copy. A
 * JPEG is given an artist and a caption, then opened. Its artist is edited and its location
 * cleared, and it is saved through a create-document request. Both files are then parsed back with
 * ImageMetadata: the copy must carry the new artist and no location, while the source keeps its
 * location.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lib.image.exif.ImageMetadata;
import lib.image.exif.XmpTagSet;

@RunWith(RobolectricTestRunner.class)
public class MetadataSaveTest extends EditorTestBase {

	@Test
	public void saveDialogModifiesTheArtistAndDropsTheLocation() throws Exception {
		File plain = writeImage(64, 48), in = new File(plain.getParent(), "exif.jpg");
		// The plain image's metadata is read, its Artist entry set to "Ann", and the result
		// written beside it as exif.jpg; the last assertion needs that file to report a GPS
		// location.
		ImageMetadata source = read(plain);
		for (XmpTagSet.MetadataEntry e : source.getFields().getEntries()) {
			if (e.getName().equals("Artist")) e.setEditedValue("Ann");
		}
		source.getFields().setCaption("12 30 36N,45 15 0W");
		source.saveImage(plain.getPath(), in.getPath(), 0, 0);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(in), "image/jpeg");
		// The activity is built by hand on exif.jpg, since open would write and load a fresh plain
		// image instead.
		activity = Robolectric.buildActivity(MainActivity.class, view.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		waitFor(() -> photoView().getBitmap() != null);

		actionButton().performClick();
		settle();
		Dialog save = ShadowDialog.getLatestDialog();
		textStarting(save.getWindow().getDecorView(), "#77").performClick(); // the metadata mode
		findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "#363").performClick();
		settle();
		View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ViewGroup artist = (ViewGroup) textStarting(editor, "#368").getParent();
		// The editor must show the artist read from the file before the test replaces it.
		assertEquals("Ann", find(artist, EditText.class).getText().toString());
		find(artist, EditText.class).setText("Bob");
		ViewGroup location = (ViewGroup) textStarting(editor, "#380").getParent();
		((ViewGroup) location.getChildAt(2)).getChildAt(0).performClick(); // its clear button
		findText(editor, "#43").performClick();
		settle();

		File out = new File(in.getParent(), "out.jpg");
		((View) findText(save.getWindow().getDecorView(), "#334").getParent()).performClick();
		settle();
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#55").performClick();
		settle();
		Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		waitFor(() -> out.length() > 0);
		ImageMetadata saved = read(out);
		assertEquals("Bob", saved.getArtist());
		assertNull(saved.getGpsLocation());
		assertNotNull(read(in).getGpsLocation());
	}

	private static ImageMetadata read(File f) throws Exception {
		ImageMetadata m = new ImageMetadata();
		try (InputStream s = new FileInputStream(f)) {
			// try-with-resources closes the stream even when parsing throws.
			m.parse2(s);
		}
		return m;
	}

	/** A view whose text starts with the prefix, shown or not (narrow screens hide the row labels). */
	private static View textStarting(View v, String prefix) {
		// Searches depth first in child order and returns the first match; unlike findText it
		// ignores whether the view is shown.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View t = textStarting(((ViewGroup) v).getChildAt(i), prefix);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
