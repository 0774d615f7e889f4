/*
 * Receives this app's alarm broadcasts and schedules the daily SET.ALARMS broadcast. On boot or
 * SET.ALARMS it calls the database helper's setAlarm and enqueues SET.ALARMS work on
 * AlarmJobIntentService. On SND.ALARM it deactivates a non-repeating alarm row, opens
 * MusicPlayerActivity with the alarm's playlist options, posts a notification that cannot be
 * swiped away, and enqueues the same work. The static setAlarm and cancelAlarm both get their
 * PendingIntent from getPendingIntent, so a later cancel matches an earlier set. notifyUser reads
 * the cls field, so it depends on onReceive having assigned it first.
 */
package com.symeren.apps.songwaker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;

public class MyAlarmReceiver extends BroadcastReceiver {



    /**
     * Assigned on every onReceive; notifyUser reads cls for its icons, so it can only run after
     * onReceive has set it.
     */
    ClassUtils cls;
    MySqliteDb sql;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        ClassUtils.showLogger("MyAlarmReceiver onReceive() Entered " + intent.getAction());
         try {
             // Both helpers are fetched again on each broadcast, because a receiver instance only
             // lives for one onReceive call.
             sql = MySqliteDb.getInstance(context);
             cls = ClassUtils.getInstance(context);
            if (intent != null) {
                final String action = intent.getAction();
                // Actions are matched ignoring case.
                // A restart drops every alarm, so boot arms the active ones again at once, as
                // the daily SET.ALARMS does.
                if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(action)
                        || "com.symeren.apps.songwaker.intent.action.SET.ALARMS".equalsIgnoreCase(action)) {
                    ClassUtils.showLogger("MyAlarmReceiver SET_ALARMS called! ");

                    // The database helper does the per-alarm scheduling; the receiver itself only
                    // adds the queued service work after it.
                    sql.setAlarm();

                    Intent serviceIntent = new Intent(context, AlarmJobIntentService.class);
                    serviceIntent.setAction("com.symeren.apps.songwaker.intent.action.SET.ALARMS");
                    AlarmJobIntentService.enqueueWork(context, serviceIntent);


                } else if ("com.symeren.apps.songwaker.intent.action.SND.ALARM".equalsIgnoreCase(action)) {

                    ClassUtils.showLogger("MyAlarmReceiver  SND_ALARM called! ");

                    // A repeating alarm stays active. A one-shot alarm is turned off once it
                    // fires, by writing "0" to its _alact_ column.
                    if (!intent.getBooleanExtra("isAlarmRepeat", false)) {

                        SQLiteDatabase db = sql.getWritableDatabase();
                        ContentValues vals = new ContentValues();
                        vals.put("_alact_", "0");
                        // Rows are matched by their time string, so every row in almstb with the
                        // same _altime_ is deactivated together.
                        db.update("almstb", vals, "_altime_=?", new String[]{intent.getStringExtra("_altime_")});
                    }

                    // Copies the label, shuffle flag, repeat flag and playlist id from the alarm
                    // broadcast; the playlist id falls back to -1 when the extra is missing.
                    Intent activityIntent = new Intent(context, MusicPlayerActivity.class);
                    activityIntent.putExtra("_allab_", intent.getStringExtra("_allab_"));
                    activityIntent.putExtra("isShuffled", intent.getBooleanExtra("isShuffled", false));
                    activityIntent.putExtra("isSongRepeat", intent.getBooleanExtra("isSongRepeat", false));
                    activityIntent.putExtra("_plid_", intent.getIntExtra("_plid_", -1));

                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                    // non-activity Context; CLEAR_TOP brings an existing player instance forward
                    // instead of stacking a new one.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    );

                    context.startActivity(activityIntent);
                    // The alarm label becomes the notification text and the alarm time becomes the
                    // expanded title.
                    notifyUser(context, intent.getStringExtra("_allab_"), activityIntent, intent.getStringExtra("_altime_"));

                    Intent serviceIntent = new Intent(context, AlarmJobIntentService.class);
                    serviceIntent.setAction("com.symeren.apps.songwaker.intent.action.SET.ALARMS");

                    // The same SET.ALARMS work is queued after every fired alarm, just as it is
                    // after boot.
                    AlarmJobIntentService.enqueueWork(context, serviceIntent);

                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing extra or a refused activity start, is only logged, so
            // the broadcast still completes normally.
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Removes the pending SET.ALARMS alarm. AlarmManager.cancel matches an alarm by the
     * PendingIntent's action, target class and request code, which getPendingIntent always builds
     * the same way.
     */
    public static void cancelAlarm(final String action, final Context context) {
        try {
            final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(getPendingIntent(context, action));
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    public static void setAlarm(final String action, final Context context) {
        // Cancelling first leaves at most one scheduled alarm per action. Actions other than
        // SET.ALARMS keep when at 0.
        cancelAlarm(action, context);
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = 0;
        if ("com.symeren.apps.songwaker.intent.action.SET.ALARMS".equalsIgnoreCase(action)) {

            // The start time is read from the shared preference "bstartm" as "HH:mm", with "00:00"
            // as the default.
            String dtime = ClassUtils.getSharedPref(context).getString("bstartm", "00:00");
            ClassUtils.showLogger("MyAlarmReceiver setLaunchAlarm() Entered 2\tdtime: " + dtime);
            String[] split = dtime.split(":");

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // calNow keeps the current instant before cal's fields are overwritten; for example,
            // at 08:30 with bstartm "07:00", cal becomes today at 07:00, which is earlier than
            // calNow, so it moves to 07:00 tomorrow.
            Calendar calNow = (Calendar) cal.clone();
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(split[1]));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // A start time already passed today moves to tomorrow
            if (cal.compareTo(calNow) < 0) {
                cal.add(Calendar.DATE, 1);
            }

            when = cal.getTimeInMillis();
            ClassUtils.showLogger("MyAlarmReceiver \t" + action + "\tcal: " + cal.getTime().toString());
        }

        ClassUtils.showLogger("MyAlarmReceiver \t" + action + "\twhen: " + when);

        // Before KitKat, set() fires at the exact time. From KitKat to Lollipop, setExact is
        // needed for the same result. From M on, setExactAndAllowWhileIdle also fires while the
        // device is in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, when, MyAlarmReceiver.getPendingIntent(context, action));
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, when, MyAlarmReceiver.getPendingIntent(context, action));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, MyAlarmReceiver.getPendingIntent(context, action));
        }
    }

    private static PendingIntent getPendingIntent(Context context, final String action) {
        ClassUtils.getInstance(context);
        Intent intent = null;
        int bid = 0;

        if ("com.symeren.apps.songwaker.intent.action.SET.ALARMS".equalsIgnoreCase(action)) {
            intent = new Intent("com.symeren.apps.songwaker.intent.action.SET.ALARMS");
            // Fixed request code 101 for the SET.ALARMS broadcast.
            bid = 101;
        }

        intent.setClass(context, MyAlarmReceiver.class);
        ClassUtils.showLogger("MyAlarmReceiver getPendingIntent() \tbid: " + bid);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same identity and
        // returns a fresh one, so the newest extras always apply.
        return PendingIntent.getBroadcast(context, bid,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }



    void notifyUser(Context context, String message, Intent activityIntent, String atime) {
        long when = System.currentTimeMillis();
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty alarm label is replaced by a string resource so the notification always has
        // body text.
        if (message.isEmpty()) {
            message = context.getString(R.string.txt);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The back stack is ScrollingActivity's declared parent chain followed by the player
        // intent, so tapping the notification opens the player with ScrollingActivity behind it.
        stackBuilder.addParentStack(ScrollingActivity.class);
        stackBuilder.addNextIntentWithParentStack(activityIntent);
        // FLAG_UPDATE_CURRENT replaces the extras in an existing PendingIntent with request code
        // 0, so the newest alarm's label and playlist id are used.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // MyFireBaseService uses the same channel id. On Android O and later a notification is
        // only shown on an existing channel, so the channel is created here before notify.
        String NOTIFICATION_CHANNEL_ID = "channel-sgwr";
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



        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        bigTextStyle.setBigContentTitle(atime);
        bigTextStyle.bigText(message);
        bigTextStyle.setSummaryText(context.getString(R.string.app_name));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(cls.getNoteSmalIcon())
                .setLargeIcon(cls.getNoteLargIcon())
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(bigTextStyle)
                .setContentText(message)
                .setColor(0x3f51b5)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 50})
                .setLights(Color.RED, 3000, 3000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setWhen(when);

        notification = builder.build();

        // These flags are set after build() and keep the notification from being swiped or
        // cleared; setAutoCancel still removes it when it is tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // The id is fixed, so each fired alarm replaces the notification left by the previous one.
        notificationManager.notify(101, notification);

    }

}
