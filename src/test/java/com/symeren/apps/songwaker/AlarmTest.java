/*
 * Robolectric tests covering alarms from setting to firing. They cover the SettingsActivity list,
 * SetAlarmDialogFrag's checks and saving, and the context-menu toggle, edit and delete. They also
 * cover what MyAlarmReceiver does when an alarm fires, MyReceiver's notification, and
 * AlarmJobIntentService's daily rescheduling. Results are read straight from the shadow
 * AlarmManager, filtered by broadcast action, and from almstb rows by _alid_. Most helpers run the
 * main looper after an action, because the app posts work there. Inserting through insAlms already
 * schedules an alarm, so tests can fire alarms without ever opening a screen.
 */
package com.symeren.apps.songwaker;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTest {

    private static void idle() {
        // Runs every task posted to the main looper, including the results of AsyncTasks, which
        // AppTest runs in place but whose delivery still waits here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Now moved by the given hours, to the minute: the next time its "HH:MM" comes round. */
    private static Calendar fromNow(int hours) {
        // Adding hours may roll over into another day. For example, 22:40:17 moved by 2 becomes
        // 00:40:00 the next day once the seconds and milliseconds are zeroed. That is exactly the
        // trigger time the app computes from "00:40".
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String hhmm(Calendar c) {
        // Zero-padded to match the stored time format, e.g. 6:05 becomes "06:05".
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private static AlarmModel alarm(String time, String repeat, String plid, String label) {
        // Every field is stored as a string. The alarm is active with shuffle and song repeat on,
        // and repeat "1" or "0" is shown as "Repeat Everyday" or "Repeat Once".
        AlarmModel am = new AlarmModel();
        am.setTime(time);
        am.setActive("1");
        am.setAlarmRepeat(repeat);
        am.setShuffled("1");
        am.setSongRepeat("1");
        am.setSongPlayListId(plid);
        am.setAlarmText(label);
        return am;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarms whose broadcast carries the given action. */
    private List<ScheduledAlarm> scheduled(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        // SET_ALARMS reschedule alarms share the AlarmManager with SND_ALARM ones, hence the
        // filter by action. Each match must also target MyAlarmReceiver.
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction())) {
                assertEquals(MyAlarmReceiver.class.getName(), i.getComponent().getClassName());
                found.add(a);
            }
        }
        return found;
    }

    private String field(String column, long alid) {
        // Returns null when no row has that id, which lets a test prove a deletion.
        Cursor c = db().getReadableDatabase().rawQuery("SELECT " + column + " FROM almstb WHERE _alid_=?", new String[]{"" + alid});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private SettingsActivity settings() {
        // setup runs the activity through create, start and resume, and idle then lets its posted
        // list loading finish.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return s;
    }

    private static <T extends Fragment> T shown(SettingsActivity s, Class<T> type) {
        // Runs pending transactions first so a dialog just shown is found. Returns null when none
        // of that type is attached, which is how a dismissed dialog is detected.
        s.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : s.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static View row(SettingsActivity s, int position) {
        ListView list = s.findViewById(R.id.alarmlist);
        // Forces the ListView to create its child views, without which getChildAt would return
        // null. The position is a child index.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmListShowsTimeRepeatAndSwitch() {
        // The second alarm is stored inactive, so its row shows the switch off and "Repeat Once".
        String plid = "" + addPlaylist("Morning");
        db().insAlms(alarm("06:15", "1", plid, ""));
        AlarmModel once = alarm("07:30", "0", plid, "");
        once.setActive("0");
        db().insAlms(once);
        SettingsActivity s = settings();

        assertEquals(View.GONE, s.findViewById(R.id.noTxt).getVisibility());
        assertEquals("06:15", text(row(s, 0), R.id.almTt));
        assertEquals("Repeat Everyday", text(row(s, 0), R.id.almRept));
        assertTrue(((Switch) row(s, 0).findViewById(R.id.alSwt)).isChecked());
        assertEquals("Repeat Once", text(row(s, 1), R.id.almRept));
        assertFalse(((Switch) row(s, 1).findViewById(R.id.alSwt)).isChecked());
    }

    @Test
    public void noAlarmsShowsNoTxt() {
        // With almstb empty, the empty-list text stays visible.
        assertEquals(View.VISIBLE, settings().findViewById(R.id.noTxt).getVisibility());
    }

    @Test
    public void setAnAlarmFromTheFloatingButton() {
        // Two hours ahead, so the app schedules that time today or, after midnight, tomorrow.
        // Either way it equals when.
        Calendar when = fromNow(2);
        long plid = addPlaylist("Morning");
        SettingsActivity s = settings();
        s.findViewById(R.id.fab).performClick();
        SetAlarmDialogFrag dialog = shown(s, SetAlarmDialogFrag.class);
        View v = dialog.getView();
        v.findViewById(R.id.almTxt).performClick();
        // The picker's result is delivered by calling onTimeSet directly, with no TimePicker view.
        shown(s, SetAlarmDialogFrag.TimePickerFragment.class)
                .onTimeSet(null, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        assertEquals(hhmm(when), text(v, R.id.almTxt));
        ((EditText) v.findViewById(R.id.almLab)).setText("Wake up");
        ((Spinner) v.findViewById(R.id.plSpn)).setSelection(1);
        // Turns shuffle on. With radButo checked, the saved row must show _alssh_ "1" and _alrept_
        // "0". Spinner position 1 is the first real playlist, since 0 is the placeholder.
        v.findViewById(R.id.almShf).performClick();
        ((RadioButton) v.findViewById(R.id.radButo)).setChecked(true);
        idle();
        v.findViewById(R.id.addBut).performClick();
        idle();

        // simpleQueryForLong reads the first row, which works because exactly one alarm exists.
        long alid = db().getReadableDatabase().compileStatement("SELECT _alid_ FROM almstb").simpleQueryForLong();
        assertEquals("" + plid, field("_plid_", alid));
        assertEquals("Wake up", field("_allab_", alid));
        assertEquals("1", field("_alssh_", alid));
        assertEquals("0", field("_alrept_", alid));
        List<ScheduledAlarm> held = scheduled(ClassUtils.SND_ALARM);
        assertEquals(1, held.size());
        assertEquals(when.getTimeInMillis(), held.get(0).triggerAtTime);
        assertEquals(hhmm(when), text(row(s, 0), R.id.almTt));
        assertNull(shown(s, SetAlarmDialogFrag.class));
    }

    @Test
    public void setAlarmRefusesWhatIsMissingAndPromptsWhenInactive() {
        SettingsActivity s = settings();
        s.findViewById(R.id.fab).performClick();
        // With no playlists, the floating button gives the noplylfnd alert instead of the dialog.
        assertEquals(app.getString(R.string.noplylfnd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        addPlaylist("Morning");
        s.findViewById(R.id.fab).performClick();
        SetAlarmDialogFrag dialog = shown(s, SetAlarmDialogFrag.class);
        View v = dialog.getView();
        // Saving is refused in order: first for a missing time (itset), then, once a time is
        // given, for a missing playlist (sply).
        v.findViewById(R.id.addBut).performClick();
        assertEquals(app.getString(R.string.itset), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Sets 08:00 through the same bundle the time picker's result uses, without opening the
        // picker.
        dialog.getResult(timeBundle(8, 0));
        v.findViewById(R.id.addBut).performClick();
        assertEquals(app.getString(R.string.sply), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((Spinner) v.findViewById(R.id.plSpn)).setSelection(1);
        idle();
        // Turns the alarm inactive, so saving shows a prompt first. The row count of 0 proves
        // nothing is written while the prompt is open.
        v.findViewById(R.id.almAct).performClick();
        v.findViewById(R.id.addBut).performClick();
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(0, db().getFieldCount("almstb", "_altime_", "08:00"));
        // The positive answer saves the alarm as active after all, so it gets scheduled.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long alid = db().getReadableDatabase().compileStatement("SELECT _alid_ FROM almstb").simpleQueryForLong();
        assertEquals("1", field("_alact_", alid));
        assertEquals(1, scheduled(ClassUtils.SND_ALARM).size());
    }

    private static android.os.Bundle timeBundle(int hr, int min) {
        // Carries the hour and minute under the keys that getResult reads.
        android.os.Bundle b = new android.os.Bundle();
        b.putInt(ClassUtils.TMHR, hr);
        b.putInt(ClassUtils.TMMIN, min);
        return b;
    }

    @Test
    public void switchEditAndDeleteFromTheContextMenu() {
        String plid = "" + addPlaylist("Morning");
        db().insAlms(alarm("06:00", "1", plid, "One"));
        db().insAlms(alarm("07:00", "1", plid, "Two"));
        // Each alarm has a PendingIntent of its own, so both are held.
        assertEquals(2, scheduled(ClassUtils.SND_ALARM).size());
        SettingsActivity s = settings();

        // A long press opens the menu on its own row, even after a tap on another.
        row(s, 1).performClick();
        // The toggle acts on row 0, which is the 06:00 alarm with _alid_ 1. It goes inactive and
        // only 07:00 stays scheduled.
        row(s, 0).performLongClick();
        s.onContextItemSelected(new RoboMenuItem(R.id.alswt));
        idle();
        assertEquals("0", field("_alact_", 1));
        List<ScheduledAlarm> held = scheduled(ClassUtils.SND_ALARM);
        assertEquals(1, held.size());
        // The broadcast carries the alarm's time as an extra, which tells the two alarms apart.
        assertEquals("07:00", shadowOf(held.get(0).operation).getSavedIntent().getStringExtra("_altime_"));
        row(s, 0).performClick();
        // Toggling again reactivates the alarm and schedules it again, back to two held alarms.
        s.onContextItemSelected(new RoboMenuItem(R.id.alswt));
        idle();
        assertEquals("1", field("_alact_", 1));
        assertEquals(2, scheduled(ClassUtils.SND_ALARM).size());

        row(s, 0).performClick();
        // Edit opens the set-alarm dialog filled with the row's current time and label.
        s.onContextItemSelected(new RoboMenuItem(R.id.aledt));
        View v = shown(s, SetAlarmDialogFrag.class).getView();
        assertEquals("06:00", text(v, R.id.almTxt));
        assertEquals("One", text(v, R.id.almLab));
        ((EditText) v.findViewById(R.id.almLab)).setText("First");
        // Edited to inactive and kept so at the prompt: its alarm is cancelled.
        v.findViewById(R.id.almAct).performClick();
        // Because the alarm is now inactive the prompt appears, and the neutral answer keeps it
        // so. The new label is saved and its alarm cancelled, leaving one held alarm.
        v.findViewById(R.id.addBut).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("First", field("_allab_", 1));
        assertEquals("0", field("_alact_", 1));
        assertEquals(1, scheduled(ClassUtils.SND_ALARM).size());

        row(s, 1).performClick();
        s.onContextItemSelected(new RoboMenuItem(R.id.aldel));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting row 1, the 07:00 alarm, after confirming removes its row and its schedule. The
        // 06:00 alarm stays in the list but is inactive, so no alarm is left held.
        idle();
        assertNull(field("_alid_", 2));
        assertEquals(1, ((ListView) s.findViewById(R.id.alarmlist)).getCount());
        assertEquals(0, scheduled(ClassUtils.SND_ALARM).size());
    }

    private void fire(ScheduledAlarm alarm) {
        // Delivers the alarm's PendingIntent and then runs what the receiver posts to the main
        // looper.
        shadowOf(alarmManager()).fireAlarm(alarm);
        idle();
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void oneShotAlarmGoingOffOpensThePlayerAndNotifies() {
        // Kept as an int, because the player's intent carries PL_ID as an int extra.
        int plid = (int) addPlaylist("Morning");
        Calendar when = fromNow(-2);
        db().insAlms(alarm(hhmm(when), "0", "" + plid, "Wake up"));
        ScheduledAlarm alarm = scheduled(ClassUtils.SND_ALARM).get(0);
        // Its time has passed today, so it goes off tomorrow.
        when.add(Calendar.DATE, 1);
        assertEquals(when.getTimeInMillis(), alarm.triggerAtTime);
        fire(alarm);

        // A one-shot alarm is switched off once it fires. Its "1" shuffle and song-repeat strings
        // reach the player as boolean extras set to true.
        assertEquals("0", field("_alact_", 1));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(plid, player.getIntExtra(ClassUtils.PL_ID, -1));
        assertTrue(player.getBooleanExtra(ClassUtils.ISSHF, false));
        assertTrue(player.getBooleanExtra(ClassUtils.ISSNGREP, false));
        // The notification with id 101 carries the alarm's label, and job 1022 is left pending
        // after firing.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("channel-sgwr", n.getChannelId());
        assertEquals("Wake up", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(jobs().getPendingJob(1022));
    }

    @Test
    public void soundAlarmReceiverNotifiesOnTheAlarmChannel() {
        // The receiver is called directly, without AlarmManager, and must create the channel
        // itself before posting with id 0.
        new MyReceiver().onReceive(app, new Intent(ClassUtils.SND_ALARM).putExtra("_allab_", "Wake up").putExtra("isAlarmRepeat", true));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("channel-sgwr", shadowOf(nm).getNotification(0).getChannelId());
        assertNotNull(nm.getNotificationChannel("channel-sgwr"));
    }

    @Test
    public void repeatingAlarmStaysActiveAndAnEmptyLabelSaysTheDefault() {
        // Repeat "1" keeps the alarm active after firing, and the empty label is replaced by the
        // txt string.
        db().insAlms(alarm("06:00", "1", "" + addPlaylist("Morning"), ""));
        fire(scheduled(ClassUtils.SND_ALARM).get(0));
        assertEquals("1", field("_alact_", 1));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals(app.getString(R.string.txt), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void insertAlarm(String time, String active) {
        // Writes the row directly rather than through insAlms, so nothing is scheduled at insert.
        // Only the later boot and reschedule paths arm these alarms.
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("_altime_", time);
        cv.put("_allab_", "");
        cv.put("_alact_", active);
        cv.put("_plid_", 1);
        db().getWritableDatabase().insert("almstb", null, cv);
    }

    @Test
    public void backgroundAndBootArmTheDailyRescheduleThatArmsEveryActiveAlarm() {
        insertAlarm("06:00", "1");
        insertAlarm("07:00", "1");
        insertAlarm("08:00", "0");
        Calendar daily = fromNow(-2);
        // The daily reschedule time is stored as two hours ago, so it must fall on tomorrow.
        ClassUtils.getSharedPref(app).edit().putString("bstartm", hhmm(daily)).commit();

        // Pausing and stopping SettingsActivity schedules job 1022. The boot broadcast schedules
        // it again once cancelled and arms just the two active alarms, skipping 08:00.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();
        assertNotNull(jobs().getPendingJob(1022));
        jobs().cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(jobs().getPendingJob(1022));
        assertEquals(2, scheduled(ClassUtils.SND_ALARM).size());

        Robolectric.setupService(AlarmJobIntentService.class).onHandleWork(new Intent(ClassUtils.SET_ALARMS));
        List<ScheduledAlarm> reschedule = scheduled(ClassUtils.SET_ALARMS);
        assertEquals(1, reschedule.size());
        // Its time has passed today, so it comes tomorrow.
        daily.add(Calendar.DATE, 1);
        assertEquals(daily.getTimeInMillis(), reschedule.get(0).triggerAtTime);

        // Firing the reschedule arms the active alarms again. The count stays two, not four, since
        // setting the same PendingIntent replaces its alarm.
        fire(reschedule.get(0));
        assertEquals(2, scheduled(ClassUtils.SND_ALARM).size());
    }

    @Test
    public void bstartOffCancelsTheDailyReschedule() {
        AlarmJobIntentService service = Robolectric.setupService(AlarmJobIntentService.class);
        service.onHandleWork(new Intent(ClassUtils.SET_ALARMS));
        assertEquals(1, scheduled(ClassUtils.SET_ALARMS).size());
        // With bstart false, the same work cancels the SET_ALARMS alarm it set on the first run.
        ClassUtils.getSharedPref(app).edit().putBoolean("bstart", false).commit();
        service.onHandleWork(new Intent(ClassUtils.SET_ALARMS));
        assertEquals(0, scheduled(ClassUtils.SET_ALARMS).size());
    }
}
