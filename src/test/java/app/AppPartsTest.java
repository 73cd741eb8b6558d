/*
 * Robolectric tests that each drive one app part through the Android API it is reached by: a
 * shared file through the content resolver, the ad flag through SharedPreferences, the crash
 * screen through its Send button, and a push message through the notification it posts.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.PurchaseHelper;
import app.application.CrashReportActivity;
import app.provider.LShareProvider;
import app.provider.ShareDatabase;
import app.service.LFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void sharedFileIsServedByTheProvider() throws Exception {
		File file = new File(app.getCacheDir(), "shared.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {1, 2, 3});
		}
		// insertFile records the path and MIME type, and its result is what getUri turns into the
		// content Uri.
		Uri uri = LShareProvider.getUri(ShareDatabase.getInstance().insertFile(0, file.getPath(), "image/jpeg"));
		assertEquals("image/jpeg", app.getContentResolver().getType(uri));
		try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("shared.jpg", c.getString(0));
		}
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			// The 8-byte buffer receives the file's 3 bytes, so the provider streams the file
			// written above.
			assertEquals(3, in.read(new byte[8]));
		}
	}

	@Test
	public void adsStayUntilThePurchaseIsRecorded() {
		assertTrue(PurchaseHelper.adsAllowed(app));
		assertFalse(PurchaseHelper.canShowPurchase(app));
		// commit writes synchronously, so the next check already sees the purchase flag.
		app.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putBoolean("no.advertisement", true).commit();
		assertFalse(PurchaseHelper.adsAllowed(app));
	}

	@Test
	public void crashReportMailsTheStackTrace() {
		CrashReportActivity a = Robolectric.buildActivity(CrashReportActivity.class,
				new Intent(app, CrashReportActivity.class).putExtra("stacktrace", "boom at X")).setup().get();
		View send = null;
		// The Send button is found by its text among the touchable views; if no button reads Send,
		// send stays null and the click below throws a NullPointerException.
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && "Send".contentEquals(((Button) v).getText())) {
				send = v;
			}
		}
		send.performClick();
		// The click must start a mail intent whose text carries the stack trace and then finish
		// the activity.
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom at X"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void pushNotificationOpensTheEditor() {
		LFirebaseMessagingService service = Robolectric.setupService(LFirebaseMessagingService.class);
		service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification(null, "body", "default", null)));
		// The test expects the service to post its notification under id 0, with a content intent
		// that leads to MainActivity.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("app.activity.MainActivity",
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
