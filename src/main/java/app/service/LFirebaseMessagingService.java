/*
 * Turns incoming push messages that carry a notification payload into a local notification that
 * opens MainActivity when tapped; messages without such a payload are ignored. onMessageReceived
 * fills in a missing title with the app name and resolves the sound setting, then showNotification
 * builds and posts the notification.
 */
package app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import app.activity.MainActivity;

import app.locale.LocaleManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.iuarshi.android.photo.editor.R;

public class LFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remote_message) {
        RemoteMessage.Notification notification = remote_message.getNotification();
        if (notification != null) {
            String title = notification.a();
            String body = notification.b();
            String sound = notification.c();
            String clickAction = notification.d();
            Uri soundUri = null;

            if (title == null) {
                title = getApplicationContext().getString(R.string.app_name);
            }

            // Only the value "default" selects a sound, the system's default notification tone;
            // any other value, or null, adds no sound.
            if ("default".equals(sound)) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            showNotification(title, body, soundUri, clickAction);
        }
    }

    private void showNotification(String title, String text, Uri soundUri, String action) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward by finishing the activities above it,
        // rather than stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) {
            intent.setAction(action);
        }
        // Request code 0 with FLAG_ONE_SHOT means this pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_launcher_mask);
        builder.setColor(LocaleManager.getColor(getApplicationContext(), R.color.accent));
        if (soundUri != null) {
            builder.setSound(soundUri);
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0 means each new notification replaces the one this service last posted, if it
        // is still shown.
        notificationManager.notify(0, builder.build());
    }
}
