package app.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.application.ActivityTracker;
import app.database.AppDatabase;
import app.editor.CropView;

/**
 * Starts MainActivity on a picture as Android does (a VIEW intent) and finds the editor's parts
 * the way a user sees them: by the text on a control (strings show as "#id").
 */
public abstract class EditorTestBase {
	protected MainActivity activity;

	/**
	 * Runs before every test; RecentImagesTest calls it again mid-test to start the editor as a
	 * new process would.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The database and the activity tracker are singletons that outlive a test; each test's app is new.
		ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
		AppDatabase.clearCache(true);
		ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);
	}

	/** A w x h JPEG: red left half, blue right half. */
	protected static File writeImage(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Integer half: for w = 64, columns 0-31 are red and 32-63 blue. For an odd width
				// the middle column is blue.
				b.setPixel(x, y, x < w / 2 ? Color.RED : Color.BLUE);
			}
		}
		// Every call writes the same name, so a later call overwrites the file an earlier call
		// returned.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// JPEG is lossy, so tests judge colours by thresholds, not by exact values.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	protected MainActivity open(int w, int h) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writeImage(w, h)), "image/jpeg");
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The bitmap loads off the main thread, so right after setup it can still be null.
		waitFor(() -> photoView().getBitmap() != null);
		return activity;
	}

	protected CropView photoView() {
		return find(activity.getWindow().getDecorView(), CropView.class);
	}

	/** Runs the main looper until the condition holds (work runs on threads that post back). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 750 rounds of 20 ms, about 15 s. A condition still false then falls through
		// without failing, and the caller's assert reports it.
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle so work posted by whatever made the condition true also runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first, first match in child order; null when none matches.
	 */
	protected static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The shown view whose text is the given string id, e.g. "#591". */
	protected static View findText(View v, String text) {
		// Hidden views never match, so a control on a page not shown is skipped. The whole text
		// must be equal, not just a prefix.
		if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Draws the photo view as the screen would, which lays it out (and posts its zoom). */
	protected void frame() throws Exception {
		// createBitmap throws on a width or height of 0, so this needs a photo view that has been
		// laid out.
		photoView().draw(new Canvas(Bitmap.createBitmap(photoView().getWidth(), photoView().getHeight(), Bitmap.Config.ARGB_8888)));
		settle();
	}

	/** Lets posted work and short background tasks run for about half a second. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected void click(String text) throws InterruptedException {
		// Throws NullPointerException when no shown view has the text, failing the test at this
		// click.
		findText(activity.getWindow().getDecorView(), text).performClick();
		settle();
	}

	/** The title bar's action: the page's apply, or Home's save. */
	protected View actionButton() {
		ViewGroup bar = find(activity.getWindow().getDecorView(), ZoomBar.class);
		// Relies on the action being the bar's last child.
		return bar.getChildAt(bar.getChildCount() - 1);
	}

	/** Clicks the page's apply button and waits until the editor is back home with the result. */
	protected void apply() throws Exception {
		assertTrue(actionButton().isEnabled());
		actionButton().performClick();
		// Both must hold: an editor back on Home and a loaded bitmap.
		waitFor(() -> photoView().getBitmap() != null && isHome());
		assertTrue(isHome());
	}

	protected boolean isHome() {
		try {
			return "Home".equals(currentPage());
		} catch (Exception e) {
			// Unchecked so the method can be called inside a BooleanSupplier lambda.
			throw new RuntimeException(e);
		}
	}

	/** The title of the page the editor shows. */
	protected String currentPage() throws Exception {
		// Reads a private field by name, so renaming it in EditorLayout fails only at run time.
		Field f = EditorLayout.class.getDeclaredField("currentPage");
		f.setAccessible(true);
		return ((EditorModule) f.get(find(activity.getWindow().getDecorView(), EditorLayout.class))).getPageTitle();
	}
}
