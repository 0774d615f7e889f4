/*
 * Drives MusicPlayerActivity together with MyCallService under Robolectric, checking what the
 * player screen shows and whether the service plays. Each test builds a playlist of one-minute
 * songs in the database and registers matching media with ShadowMediaPlayer. It then opens the
 * activity through open(), which hands the activity's start intent and binding to one service
 * instance kept in a field. Time moves only when idle() advances the main looper's clock, so song
 * progress and song ends are reached by idling for set numbers of milliseconds. click() idles
 * after each tap so that posted work has run before the asserts.
 */
package com.symeren.apps.songwaker;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {
    /**
     * Length of every test song in milliseconds, used for the database column, the shadow media
     * info and the idle spans that carry playback past a song's end.
     */
    private static final int SONG_MS = 60000;
    /**
     * Created by the first open() in a test and reused by later ones, so a reopened activity binds
     * to the same service.
     */
    private MyCallService service;
    /**
     * Controller of the most recently opened activity, which tests use to drive pause, stop and
     * restart.
     */
    private ActivityController<MusicPlayerActivity> player;

    /** A playlist of songs titled A, B, C..., each a minute long. */
    private int playlist(String... titles) {
        // Each song row names this playlist's id; the long from addPlaylist is narrowed to int,
        // which open(int) passes as the "_plid_" extra.
        int plid = (int) addPlaylist("Morning");
        for (String title : titles) {
            String path = "/music/" + title + ".mp3";
            ContentValues cv = new ContentValues();
            cv.put("_sname_", title);
            cv.put("_sdisn_", title);
            cv.put("_suri_", path);
            cv.put("_sarts_", title + " Artist");
            // The column gets SONG_MS as a string.
            cv.put("_sdur_", "" + SONG_MS);
            cv.put("_plid_", plid);
            db().getWritableDatabase().insert("songstb", null, cv);
            // Registers the path with the shadow player so that preparing it gives a SONG_MS-long
            // track; the second MediaInfo argument, 0, is the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        }
        return plid;
    }

    /**
     * Opens the player as the system would: the started and bound service gets the activity's
     * intent, and the binding connects once.
     */
    private MusicPlayerActivity open(Intent intent) {
        // JUnit makes a fresh test instance for each test, so service is null exactly at a test's
        // first open().
        if (service == null) {
            service = Robolectric.setupService(MyCallService.class);
            // Registers the service's binder for its component so that the activity's bindService
            // call is answered with it.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MyCallService.class), service.onBind(new Intent()));
        }
        player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).create();
        // The activity asked for the service to be started while being created; Robolectric
        // records that request, so the test delivers the recorded intent itself with start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        service.onStartCommand(started, 0, 1);
        service.onBind(started);
        // Runs tasks posted while binding, such as the connection callback, before the activity
        // becomes visible.
        idle(0);
        player.start().resume().visible();
        idle(0);
        return player.get();
    }

    /**
     * Opens the player on the playlist with this id through the "_plid_" extra.
     */
    private MusicPlayerActivity open(int plid) {
        return open(new Intent(app, MusicPlayerActivity.class).putExtra("_plid_", plid));
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then; idle(0) runs only
     * what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(MusicPlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(MusicPlayerActivity a, int id) {
        // Returns the resource id the button's drawable was made from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(MusicPlayerActivity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void playsThePlaylistThroughItsService() {
        MusicPlayerActivity a = open(playlist("A", "B"));
        assertEquals("A", text(a, R.id.songTitle));
        assertEquals("A Artist", text(a, R.id.songAuthor));
        // Opening starts playback at once: the first song's title and artist show, and the button
        // offers pause.
        assertEquals(R.drawable.btn_pause, image(a, R.id.btnPlay));

        // At 1.5 s into the one-minute song, the label shows whole seconds, "00:01", against the
        // total "01:00".
        idle(1500);
        assertEquals("00:01", text(a, R.id.songCurrentDurationLabel));
        assertEquals("01:00", text(a, R.id.songTotalDurationLabel));
        assertEquals(1, ((SeekBar) a.findViewById(R.id.songProgressBar)).getProgress());

        // Each tap on the play button toggles it: pause stops the service playing and shows the
        // play icon, and a second tap shows pause again.
        click(a, R.id.btnPlay);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.btn_play, image(a, R.id.btnPlay));
        click(a, R.id.btnPlay);
        assertEquals(R.drawable.btn_pause, image(a, R.id.btnPlay));
    }

    @Test
    public void emptyPlaylistPlaysNothing() {
        MusicPlayerActivity a = open(playlist());
        // Next on a playlist with no songs leaves the title empty and starts nothing.
        click(a, R.id.btnNext);
        assertEquals("", text(a, R.id.songTitle));
        assertFalse(service.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAtTheEnds() {
        MusicPlayerActivity a = open(playlist("A", "B", "C"));
        // From A, three taps of Next go to B, C and back to A; Previous from A goes to the last
        // song, C, then to B.
        click(a, R.id.btnNext);
        assertEquals("B", text(a, R.id.songTitle));
        click(a, R.id.btnNext);
        click(a, R.id.btnNext);
        assertEquals("A", text(a, R.id.songTitle));
        click(a, R.id.btnPrevious);
        assertEquals("C", text(a, R.id.songTitle));
        click(a, R.id.btnPrevious);
        assertEquals("B", text(a, R.id.songTitle));
    }

    @Test
    public void forwardRewindAndTheSeekBarMoveThePosition() {
        MusicPlayerActivity a = open(playlist("A"));
        // One second in, Forward moves the position 5 s, to "00:06", and Backward 5 s back, to
        // "00:01"; the short idles let the labels update.
        idle(1000);
        click(a, R.id.btnForward);
        idle(100);
        assertEquals("00:06", text(a, R.id.songCurrentDurationLabel));
        click(a, R.id.btnBackward);
        idle(100);
        assertEquals("00:01", text(a, R.id.songCurrentDurationLabel));
        SeekBar bar = a.findViewById(R.id.songProgressBar);
        // Seeking goes through the activity's own listener methods around the progress change: 50
        // on the bar of a 60 s song lands at "00:30".
        a.onStartTrackingTouch(bar);
        bar.setProgress(50);
        a.onStopTrackingTouch(bar);
        idle(100);
        assertEquals("00:30", text(a, R.id.songCurrentDurationLabel));
    }

    @Test
    public void repeatCyclesAllOneOffAndShuffleToggles() {
        MusicPlayerActivity a = open(playlist("A"));
        // Repeat cycles through three icons (all, one, then off), and shuffle toggles between two.
        click(a, R.id.btnRepeat);
        assertEquals(R.drawable.btn_repeat_focused, image(a, R.id.btnRepeat));
        click(a, R.id.btnRepeat);
        assertEquals(R.drawable.img_btn_repeat_one_pressed, image(a, R.id.btnRepeat));
        click(a, R.id.btnRepeat);
        assertEquals(R.drawable.btn_repeat, image(a, R.id.btnRepeat));
        click(a, R.id.btnShuffle);
        assertEquals(R.drawable.btn_shuffle_focused, image(a, R.id.btnShuffle));
        click(a, R.id.btnShuffle);
        assertEquals(R.drawable.btn_shuffle, image(a, R.id.btnShuffle));
    }

    @Test
    public void songEndPlaysNextRepeatsOrStops() {
        MusicPlayerActivity a = open(playlist("A", "B"));
        // A ends 100 ms after its minute, and B takes over.
        idle(SONG_MS + 100);
        assertEquals("B", text(a, R.id.songTitle));
        // Repeat off: the last song's end stops playing.
        idle(SONG_MS + 100);
        assertEquals("B", text(a, R.id.songTitle));
        // The stopped state shows img_btn_play.
        assertEquals(R.drawable.img_btn_play, image(a, R.id.btnPlay));

        // Repeat all: the last song's end goes back to the first.
        click(a, R.id.btnRepeat);
        // With repeat all set, Next from B wraps to A, so the two idles play A into B and then B
        // back into A.
        click(a, R.id.btnNext);
        idle(SONG_MS + 100);
        assertEquals("B", text(a, R.id.songTitle));
        idle(SONG_MS + 100);
        assertEquals("A", text(a, R.id.songTitle));

        // Repeat one: the same song again at every end, its progress shown.
        click(a, R.id.btnRepeat);
        // A second tap sets repeat one: A ends and restarts, and 1.5 s into its second run shows
        // "00:01"; one more minute brings the same label, with the service still playing.
        idle(SONG_MS + 1500);
        assertEquals("A", text(a, R.id.songTitle));
        assertEquals("00:01", text(a, R.id.songCurrentDurationLabel));
        idle(SONG_MS);
        assertEquals("00:01", text(a, R.id.songCurrentDurationLabel));
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.btn_pause, image(a, R.id.btnPlay));
    }

    @Test
    public void homeAndBackKeepsOneSongList() {
        MusicPlayerActivity a = open(playlist("A", "B"));
        click(a, R.id.btnNext);
        // Leaving and coming back runs the same activity through stop, restart, start and resume
        // without a new open().
        player.pause().stop();
        player.restart().start().resume();
        idle(0);
        // Repeat off: the last song's end stops playing.
        idle(SONG_MS + 100);
        assertEquals("B", text(a, R.id.songTitle));
        assertFalse(service.isPlaying());
    }

    /**
     * Sends the activity to the background and unbinds the service, leaving it started.
     */
    private void home() {
        player.pause().stop();
        service.onUnbind(new Intent());
    }

    @Test
    public void afterHomeTheServicePlaysOnToTheEndOfThePlaylist() {
        open(playlist("A", "B"));
        home();
        player.restart().start().resume();
        // The restart starts the service again; that start is delivered with id 2 before the
        // activity leaves once more.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle(0);
        home();
        // With no activity shown, A's end still moves on to B: the saved "_lsindex_" value becomes
        // 1, and the service keeps playing until B ends.
        idle(SONG_MS + 100);
        assertEquals(1, ClassUtils.getSharedPref(app).getInt("_lsindex_", 0));
        assertTrue(service.isPlaying());
        idle(SONG_MS + 100);
        assertFalse(service.isPlaying());
    }

    @Test
    public void reopeningOnThePlayingPlaylistResumesInsteadOfRestarting() {
        // Next and then a pause tap leave B paused before the activity stops.
        int plid = playlist("A", "B");
        MusicPlayerActivity a = open(plid);
        click(a, R.id.btnNext);
        click(a, R.id.btnPlay);
        player.pause().stop();

        // A second open() with the same playlist id, and then one with no extra, both show B
        // rather than A.
        MusicPlayerActivity again = open(plid);
        assertEquals("B", text(again, R.id.songTitle));
        player.pause().stop();
        again = open(new Intent(app, MusicPlayerActivity.class));
        assertEquals("B", text(again, R.id.songTitle));
    }

    @Test
    public void nowPlayingListMarksThePlayingSongAndPlaysATappedOne() {
        MusicPlayerActivity a = open(playlist("A", "B"));
        // Opens the now-playing list from the menu; executePendingTransactions and the idle attach
        // the dialog fragment and build its view before the lookup.
        shadowOf(a).clickMenuItem(R.id.mPlayList);
        a.getSupportFragmentManager().executePendingTransactions();
        idle(0);
        PlayListDialogFrag frag = null;
        // Keeps the last PlayListDialogFrag among the attached fragments.
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayListDialogFrag) frag = (PlayListDialogFrag) f;
        }
        ListView list = frag.getView().findViewById(R.id.alarmlist);
        assertEquals(2, list.getCount());
        int playing = ContextCompat.getColor(app, R.color.playing);
        // getView with no recycled row builds a fresh one, so its background reflects the playing
        // song: R.color.playing on the first row and none on the second.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(playing, ((ColorDrawable) first.getBackground()).getColor());
        View second = list.getAdapter().getView(1, null, list);
        assertNull(second.getBackground());

        // Tapping the second row plays B and moves the mark to row 1.
        second.performClick();
        idle(0);
        assertEquals("B", text(a, R.id.songTitle));
        assertEquals(playing, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());

        // Without arguments it lists the last playlist, no row marked.
        PlayListDialogFrag bare = new PlayListDialogFrag();
        bare.show(a.getSupportFragmentManager(), null);
        a.getSupportFragmentManager().executePendingTransactions();
        idle(0);
        list = bare.getView().findViewById(R.id.alarmlist);
        assertNull(list.getAdapter().getView(0, null, list).getBackground());
    }

    @Test
    public void timeLabelsAndProgressConversions() {
        ClassUtils cls = ClassUtils.getInstance(app);
        // 65000 ms is 1 min 5 s. 3725000 ms is 1 h 2 min 5 s, where milliSecondsToTimer leaves the
        // hour unpadded, and procDur pads it and passes through text that is not a number. 30000
        // of 60000 is 50 percent. progressToTimer(50, 181999) expecting 90000 rather than 90999
        // shows that the total is counted in whole seconds: 181 s, half of which is 90 s.
        assertEquals("01:05", cls.milliSecondsToTimer(65000));
        assertEquals("1:02:05", cls.milliSecondsToTimer(3725000));
        assertEquals("01:02:05", cls.procDur("3725000"));
        assertEquals("n/a", cls.procDur("n/a"));
        assertEquals(50, cls.getProgressPercentage(30000, 60000));
        assertEquals(90000, cls.progressToTimer(50, 181999));
    }
}
