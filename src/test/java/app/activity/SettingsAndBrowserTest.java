/*
 * Checks three flows across activities started with a given Intent: the theme choice in settings,
 * the file browser's long-press share and delete, and the map button of the info dialog. start
 * builds an activity and confirm presses the OK button of the top dialog, and both then idle the
 * main looper, so posted work has run before each assertion. Menus and dialogs are reached through
 * Robolectric's latest popup and latest dialog, so each step reads the window that the step before
 * it opened. Image files come from the inherited writeImage and a per-test temporary folder.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.iuarshi.android.photo.editor.R;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import app.provider.LShareProvider;
import lib.io.LIoUtilTest;

/** Settings' theme switch, the file browser's long-press menu and the info dialog's map button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LIoUtilTest.PosixShadow.class)
public class SettingsAndBrowserTest extends EditorTestBase {
	/**
	 * A fresh folder for each test, holding the only file the browser lists and deletes.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Runs before each test, so every activity started here has read access to images.
	 */
	@Before
	public void freshApp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
	}

	@Test
	public void lightThemeClosesEveryScreenAndRestartsMainInIt() throws Exception {
		// An unrelated AboutActivity is started first, so the test can check that the theme change
		// also finishes screens other than settings.
		AboutActivity other = start(AboutActivity.class, new Intent());
		SettingsActivity s = start(SettingsActivity.class, new Intent());
		// The starting theme is not light, so the choice below is a real change.
		assertFalse(LocaleManager.isLightTheme(s));
		((View) ReflectionHelpers.getField(s, "themeButton")).performClick();
		// Picks list position 1 in the theme dialog, the light entry, as the check on the
		// restarted MainActivity confirms.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
		// Runs the posted work that shows the restart confirmation before confirm presses its OK
		// button.
		shadowOf(Looper.getMainLooper()).idle();
		confirm(); // the restart confirmation
		assertTrue(other.isFinishing() && s.isFinishing());
		// The restart is the next intent started from settings, and MainActivity started with it
		// must come up light.
		Intent restart = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(LocaleManager.isLightTheme(start(MainActivity.class, restart)));
	}

	@Test
	public void fileBrowserLongPressSharesThroughTheProviderAndDeletes() throws Exception {
		File f = new File(dir.getRoot(), "a.jpg");
		// Renaming the written image into the temporary folder as a.jpg leaves exactly one entry
		// there.
		assertTrue(writeImage(40, 30).renameTo(f));
		// Stored as the browser's last directory, so the activity opens on the temporary folder.
		AppDatabase.getInstance().setConfig("FileBrowser.LastDir", dir.getRoot().getPath());
		FileBrowserActivity a = start(FileBrowserActivity.class, new Intent());
		AbsListView grid = find(a.getWindow().getDecorView(), AbsListView.class);
		waitFor(() -> grid.getAdapter().getCount() == 1);

		menu(a, grid, 67).performClick(); // Share
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is a content Uri of LShareProvider, and the provider must report the same
		// MIME type that the send intent carries.
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(LShareProvider.AUTHORITY, uri.getAuthority());
		assertEquals(send.getType(), a.getContentResolver().getType(uri));

		menu(a, grid, 62).performClick(); // Delete
		confirm(); // the confirmation
		// Deletion is asynchronous, so the wait covers both the file and its list entry.
		waitFor(() -> !f.exists() && grid.getAdapter().getCount() == 0);
		assertFalse(f.exists());
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void infoMapButtonSendsAGeoIntentOrShowsTheMapPage() throws Exception {
		File src = writeImage(40, 30), gps = new File(src.getParent(), "gps.jpg");
		TiffOutputSet exif = new TiffOutputSet();
		// commons-imaging takes longitude first, so the latitude written here is 37.42.
		exif.setGPSInDegrees(-122.08, 37.42);
		try (OutputStream out = new FileOutputStream(gps)) {
			new ExifRewriter().updateExifMetadataLossless(src, out, exif);
		}
		activity = start(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gps), "image/jpeg"));
		waitFor(() -> photoView().getBitmap() != null);
		// currentPage, read by reflection, is the editor's current page object that holds
		// infoButton.
		Object home = ReflectionHelpers.getField(find(activity.getWindow().getDecorView(), EditorLayout.class), "currentPage");

		((View) ReflectionHelpers.getField(home, "infoButton")).performClick();
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#328").performClick();
		Uri geo = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("geo", geo.getScheme());
		// A geo Uri puts latitude first, so the first comma field must be 37.42 to within 1e-4.
		assertEquals(37.42, Double.parseDouble(geo.getSchemeSpecificPart().split(",")[0]), 1e-4);

		// With no map app the map page opens in a WebView.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#328").performClick();
		WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		assertEquals("file:///android_asset/map.html", shadowOf(web).getLastLoadedUrl());
	}

	/** Long-presses the first entry of the browser and gives the menu item with that string id. */
	private static View menu(FileBrowserActivity a, AbsListView grid, int id) {
		// Calls the long-click handler directly, with position 0 and a row view built by the
		// adapter, so no touch handling takes part.
		a.onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The item is matched by its localized text, so it is found whatever language the strings
		// resolve to.
		return findText(menu, LocaleManager.getString2(a, id));
	}

	private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		// setClass makes the intent explicit for type, which also holds for the restart intent
		// passed in from the theme test.
		intent.setClass(RuntimeEnvironment.getApplication(), type);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs the work the activity posted during setup before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Presses the OK button of the dialog on top. */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// Lets the dialog's handlers finish, such as closing screens or starting work, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
