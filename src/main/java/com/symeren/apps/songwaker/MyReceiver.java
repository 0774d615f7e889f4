/*
 * Reacts to three kinds of broadcast: a fired song alarm, a boot or re-arm request, and any other
 * action. For a fired alarm it marks a one-time alarm row inactive and starts MusicPlayerActivity
 * with the alarm's playlist settings. It then posts a notification that reopens the same screen
 * and asks MySqliteDb.setAlarm() to arm every alarm that is still active. Boot and re-arm
 * broadcasts do only that last step, and any other action only refreshes the isConnected flag by
 * scanning network states.
 */
package com.symeren.apps.songwaker;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Set by isNetworkAvailable: true once a scan finds a CONNECTED network, false after a scan
     * finds none.
     */
    private boolean isConnected;
    ClassUtils cls;
    MySqliteDb sql;


    @Override
    public void onReceive(Context context, Intent intent) {


        try{

            // Both helpers are fetched on every broadcast. A broadcast with no action makes
            // getAction().equalsIgnoreCase throw, and the catch at the end logs it.
            sql = MySqliteDb.getInstance(context);
            cls = ClassUtils.getInstance(context);


            if (intent != null) {

                if (intent.getAction().equalsIgnoreCase("com.symeren.apps.songwaker.intent.action.SND.ALARM")) {

                    cls.showLogger("Sound Alarm");
                    // Only one-time alarms are switched off. The row is found by its time text,
                    // which almstb keeps unique, so at most one row changes. This must happen
                    // before sql.setAlarm() below, because that call re-arms only rows whose
                    // _alact_ is "1".
                    if (!intent.getBooleanExtra("isAlarmRepeat",false)){
                        SQLiteDatabase db_write = sql.getWritableDatabase();
                        ContentValues cv_up = new ContentValues();
                        cv_up.put("_alact_", "0");
                        db_write.update("almstb", cv_up, "_altime_=?", new String[]{intent.getStringExtra("_altime_")});
                    }


                    // The extras are copied across, and a missing playlist id becomes -1. NEW_TASK
                    // is required to start an activity from a receiver's context, and CLEAR_TOP
                    // brings an open player to the top instead of stacking another.
                    Intent startIntent = new Intent(context, MusicPlayerActivity.class);
                    startIntent.putExtra("_allab_",intent.getStringExtra("_allab_"));
                    startIntent.putExtra("isShuffled",intent.getBooleanExtra("isShuffled",false));
                    startIntent.putExtra("isSongRepeat",intent.getBooleanExtra("isSongRepeat",false));
                    startIntent.putExtra("_plid_",intent.getIntExtra("_plid_",-1));
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    context.startActivity(startIntent);

                    notifyUser(context,intent.getStringExtra("_allab_"),startIntent,intent.getStringExtra("_altime_"));
                    // Re-arms every active alarm, including this one when it repeats. Its next
                    // time falls on the following day because its minute, with seconds zeroed, is
                    // already past: an alarm for 07:30 handled at 07:30:01 is set for 07:30
                    // tomorrow.
                    sql.setAlarm();

                } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) | intent.getAction().equalsIgnoreCase("com.symeren.apps.songwaker.intent.action.SET.ALARMS")){
                    sql.setAlarm();
                } else {
                    // The returned flag is not read here; only the isConnected field changes.
                    isNetworkAvailable(context);
                }
            }



        }catch (Exception ex){
            cls.showLog(ex);
        }



    }

    /**
     * Walks every network the ConnectivityManager reports and stops at the first one in state
     * CONNECTED. With no manager, no network array or no connected entry, it clears isConnected
     * and returns false.
     */
    private boolean isNetworkAvailable(final Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // Check all connections
            NetworkInfo[] allNi = connectivityManager.getAllNetworkInfo();

            if(allNi != null){
                for (int i = 0; i < allNi.length; i++) {
                    if (allNi[i].getState() == android.net.NetworkInfo.State.CONNECTED) {
                        if (!isConnected) {
                            isConnected = true;
                        }
                        return true;
                    }
                }
            }
        }

        isConnected = false;
        return false;
    }


    /**
     * Posts the alarm notification, and an empty label falls back to R.string.txt. Tapping it
     * opens the given player intent, with a back stack built from the parent chains declared for
     * ScrollingActivity and the player. The PendingIntent request code and the notification id are
     * both 0, so each alarm replaces the previous notification and refreshes the extras of the
     * same PendingIntent.
     */
    void notifyUser(Context context, String note, Intent intent, String time){

        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        if (note.isEmpty()){

            note =  context.getString(R.string.txt);

        }

        // Create a TaskStack, so the app navigates correctly backwards
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ScrollingActivity.class);
        stackBuilder.addNextIntentWithParentStack(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();

        // Overrides ContentTitle in the big form of the template.
        bs.setBigContentTitle(time);
        // Overrides ContentText in the big form of the template.
        bs.bigText(note);
        // Provides the first line of text after the detail section in the big form of the template.
        bs.setSummaryText(context.getString(R.string.app_name));

        // The alarm notifications' channel; from Android 8 a notification without one is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("channel-sgwr", "SongWaker Channel", NotificationManager.IMPORTANCE_HIGH));
        }
        // Uses the channel id created just above. On versions before Android 8, NotificationCompat
        // ignores the id and applies the vibrate, light and sound settings directly.
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "channel-sgwr")
                .setAutoCancel(true)
                .setSmallIcon(cls.getNoteSmalIcon())
                .setLargeIcon(cls.getNoteLargIcon())
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(bs).setContentText(note)
                .setColor(0x3f51b5)
                .setContentIntent(resultPendingIntent)
                .setVibrate(new long[]{0L, 50L})
                .setLights(Color.RED, 3000, 3000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setWhen(when);

        notificationManager.notify(0,notiBuilder.build());

    }
}
