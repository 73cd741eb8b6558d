package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (see README), not a test: starts the app's launcher activity under
 * Robolectric, opening the image named by -Dimage if given, and writes a picture of the screen to
 * -Dscreen (screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The device's shared storage is mounted, as on a phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// The first launcher activity in the manifest; having none fails here.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Intent intent = launcher;
		String image = System.getProperty("image");
		if (image != null) {
			// A relative -Dimage is made absolute against the working folder before it becomes a
			// file Uri.
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(image).getAbsoluteFile()), "image/*");
		}
		// The class name sends either intent to the launcher activity.
		intent.setClassName(context, info.activityInfo.name);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// The image opens on a worker thread that posts back to the main thread.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Work posted while the first frame is drawn (such as the zoom readout) shows in the next one.
		root.draw(new Canvas(screen));
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared to transparent so nothing of the first frame shows through the second.
		screen.eraseColor(0);
		root.draw(new Canvas(screen));
		// Relative to the working folder when -Dscreen is not given.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "screen.png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
