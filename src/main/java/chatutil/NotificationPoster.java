/*
 * Posts system notifications on one shared channel. Both public overloads end in the private post,
 * which makes sure the channel exists and then notifies. The id comes from a hash: of the uid for
 * messages and of the text for notices.
 */
package chatutil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.R;

/**
 * System notifications: a message from a user, or a notice from the server.
 */
public class NotificationPoster {
    private static final String CHANNEL = "chat";

    /** A message from uid; tapping it opens that chat. */
    public static void post(Context context, String uid, String name, String text) {
        Intent intent = ChatIntentFactory.createChatIntent(context, uid, false, System.currentTimeMillis())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same hash serves as both the notification id and the PendingIntent request code. A
        // new message from the same uid therefore replaces the earlier notification and its
        // intent.
        post(context, uid.hashCode(), name, text,
                PendingIntent.getActivity(context, uid.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /** A notice from the server. */
    public static void post(Context context, String text) {
        // The PendingIntent is null, so tapping a notice only dismisses it, through auto-cancel,
        // and opens nothing.
        post(context, text.hashCode(), context.getString(R.string.app_name), text, null);
    }

    private static void post(Context context, int id, String title, String text, PendingIntent open) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Android keeps an existing channel with the same id as it is, so calling this on every
        // post creates the channel only once. NotificationChannel needs API 26.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
