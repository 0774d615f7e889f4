/*
 * Handles Firebase Cloud Messaging messages delivered to this app's handler. A data payload is
 * only logged. A notification payload is shown through sendNotification, as a notification that
 * opens ScrollingActivity on the channel shared with the alarm notifications.
 */
package com.symeren.apps.songwaker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFireBaseService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    ClassUtils cls;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        cls = ClassUtils.getInstance(getApplicationContext());
        ClassUtils.showLogger("From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            ClassUtils.showLogger("Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            ClassUtils.showLogger("Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Title and body come from the message's notification payload.
            sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title,String messageBody) {
        Intent intent = new Intent(this, ScrollingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be used once, so only the first tap opens
        // ScrollingActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The same channel id as MyAlarmReceiver. The channel is also created below, so a message
        // arriving before any alarm still has a channel on Android O and later.
        String NOTIFICATION_CHANNEL_ID = "channel-sgwr";
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(messageBody);
        bigTextStyle.setSummaryText(getApplicationContext().getString(R.string.app_name));

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setStyle(bigTextStyle)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creating a notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "SongWaker Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            try {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The fixed id 0 makes each message replace the previous one, and it does not collide with
        // the alarm notification's id 101.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
