/*
 * Posts one notification per chat, creating the channel on Android O and later only when it is
 * missing. The chat id's hash code is both the pending intent's request code and the notification
 * id, so a new message of the same chat replaces its notification and refreshes the intent; two
 * chats whose ids hash alike share one.
 */
package com.zoho.livechat.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zoho.livechat.android.ui.activities.ChatActivity;

/**
 * The status-bar notifications of the chat.
 */
public final class ChatNotification {

    private static final String CHANNEL = "chat_messages";

    private ChatNotification() {
    }

    /** Notifies of a message of the chat; tapping opens the chat. One notification per chat. */
    public static void show(Context context, String chatId, String acknowledgementKey, String title, String message, String badgeCount) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT puts the newest intent in place of the one held under this chat's
        // request code.
        PendingIntent open = PendingIntent.getActivity(context, chatId.hashCode(), ChatActivity.Companion.intent(context, chatId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // badgeCount has to be a decimal integer string; parseInt throws NumberFormatException on
        // anything else, null included.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.launcher_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setNumber(Integer.parseInt(badgeCount))
                .setContentIntent(open)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context).notify(chatId.hashCode(), notification.build());
        } catch (SecurityException e) {
            // Without the notification permission the message stays in the chat only.
        }
    }
}
