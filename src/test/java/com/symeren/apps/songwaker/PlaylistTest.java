/*
 * Covers creating and renaming playlists from ScrollingActivity and picking a playlist's songs in
 * SelectSongsActivity. The checks look at the database tables, the shown lists, started activities
 * and toasts. Dialogs are found on the platform fragment manager and driven through their text
 * field and their single action button. Song picking reads device music from the Media provider
 * registered under the "media" authority, whose rows selectSongs() sets in a static field before
 * the activity starts.
 */
package com.symeren.apps.songwaker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTest {
    private ScrollingActivity main() {
        // Builds the main screen through its full lifecycle up to visible.
        return Robolectric.buildActivity(ScrollingActivity.class).setup().get();
    }

    private static DialogFragment shownDialog(Activity activity) {
        // The click only queues the dialog's transaction, and executing it makes the fragment
        // findable. Returns the first CreatePlayListDialogFrag, or null when none is attached.
        activity.getFragmentManager().executePendingTransactions();
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof CreatePlayListDialogFrag) return (DialogFragment) f;
        }
        return null;
    }

    private static void enter(DialogFragment frag, String name) {
        ((TextView) frag.getView().findViewById(R.id.plyText)).setText(name);
        frag.getView().findViewById(R.id.nxtBut).performClick();
    }

    private int count(String table) {
        // Counts rows by reading them all; the cursor is closed before returning.
        Cursor c = db().getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void createPlaylistFromTheFloatingButton() {
        ScrollingActivity main = main();
        // Saving "Morning" from the floating button adds a playlist row with a positive id and
        // shows it first in the list. It then goes on to SelectSongsActivity with the name in the
        // PL_NM extra.
        main.findViewById(R.id.fab).performClick();
        DialogFragment frag = shownDialog(main);
        enter(frag, "Morning");

        assertTrue(db().getPlayListId("Morning") > 0);
        assertEquals("Morning", ((ListView) main.findViewById(R.id.plylist)).getItemAtPosition(0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectSongsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Morning", next.getStringExtra(ClassUtils.PL_NM));
    }

    @Test
    public void emptyOrExistingNameWritesNothingAndTheDialogStays() {
        addPlaylist("Morning");
        ScrollingActivity main = main();
        main.findViewById(R.id.fab).performClick();
        DialogFragment frag = shownDialog(main);
        // Both an empty name and one already in use are refused: the table still holds only the
        // playlist added first, the dialog stays open and no activity starts.
        enter(frag, "");
        enter(frag, "Morning");

        assertEquals(1, count(ClassUtils.PLAYL_TB));
        assertTrue(frag.getDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void renamePlaylistFromItsLongPress() {
        long id = addPlaylist("Morning");
        ScrollingActivity main = main();
        ListView list = main.findViewById(R.id.plylist);
        // Long-pressing the first row opens an options dialog. Its item at position 1 opens the
        // playlist dialog in rename mode, filled with the current name.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);
        DialogFragment frag = shownDialog(main);
        assertEquals("Save", ((Button) frag.getView().findViewById(R.id.nxtBut)).getText().toString());
        assertEquals("Morning", ((TextView) frag.getView().findViewById(R.id.plyText)).getText().toString());
        enter(frag, "Evening");

        // Renaming keeps the row's id and the row count, and the list shows the new name.
        assertEquals(id, db().getPlayListId("Evening"));
        assertEquals(1, count(ClassUtils.PLAYL_TB));
        assertEquals("Evening", list.getItemAtPosition(0));
    }

    /** The device's music, as MediaStore would answer SelectSongsActivity's query. */
    public static class Media extends ContentProvider {
        /**
         * Rows that every query answers with. Each row must have one value per column of the
         * caller's projection, since MatrixCursor rejects a row of any other length. The field is
         * shared by all tests, so selectSongs sets it afresh each time.
         */
        static Object[][] songs = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri, selection, arguments and sort order are ignored: every query gets all of
            // songs, under the column names the caller asked for.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] song : songs) {
                c.addRow(song);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private SelectSongsActivity selectSongs(Object[]... songs) {
        // Set before the provider is registered and the activity created, since the activity's
        // query may run during setup.
        Media.songs = songs;
        Robolectric.setupContentProvider(Media.class, "media");
        Intent intent = new Intent(app, SelectSongsActivity.class).putExtra(ClassUtils.PL_NM, "Morning");
        SelectSongsActivity activity = Robolectric.buildActivity(SelectSongsActivity.class, intent).setup().get();
        // Runs work the activity posted to the main looper, so the list and any toast are ready.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pickSongsForAPlaylist() throws Exception {
        long plid = addPlaylist("Morning");
        // title, display name, duration, path, artist, album id, id
        SelectSongsActivity activity = selectSongs(
                new Object[]{"Aurora", "aurora.mp3", "3725000", "/music/aurora.mp3", "Band", "5", 11},
                new Object[]{"Sunrise", "sunrise.mp3", "61000", "/music/sunrise.mp3", "Solo", "6", 12});
        ListView list = activity.findViewById(R.id.snglist);
        assertEquals(2, list.getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Aurora", ((TextView) row.findViewById(R.id.sngTt)).getText().toString());
        // The duration 3725000 shows through procDur as "01:02:05", joined to the artist by two
        // spaces, a bar and two spaces.
        assertEquals("01:02:05  |  Band", ((TextView) row.findViewById(R.id.sngDur)).getText().toString());

        // The checkbox is the first child of the row's mdel group.
        CheckBox tick = (CheckBox) ((android.view.ViewGroup) row.findViewById(R.id.mdel)).getChildAt(0);
        tick.performClick();
        assertEquals("Music Added Successfully", ShadowToast.getTextOfLatestToast());
        // Ticking adds a song row under the existing playlist id with the track's path, and leaves
        // the playlist itself as it was.
        assertEquals(plid, db().getPlayListId("Morning"));
        Cursor c = db().getReadableDatabase().rawQuery("SELECT _plid_, _suri_ FROM songstb", null);
        assertTrue(c.moveToFirst());
        assertEquals(plid, c.getLong(0));
        assertEquals("/music/aurora.mp3", c.getString(1));
        c.close();

        row.findViewById(R.id.mlay).performClick();
        // With no activity able to view audio, the tap only shows an error toast.
        assertEquals("Error Playing File", ShadowToast.getTextOfLatestToast());
        // With a player on the device the tap previews the track through its MediaStore address.
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addDataType("audio/*");
        audio.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("org.example.player", "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, audio);
        row.findViewById(R.id.mlay).performClick();
        // The previewed address ends in the row's last column, 11.
        assertEquals("content://media/external/audio/media/11", shadowOf(activity).getNextStartedActivity().getDataString());

        // OK returns RESULT_OK and finishes the activity.
        activity.findViewById(R.id.okBut).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void songAddedTwiceIsRefusedAndUntickingDeletesByPath() {
        addPlaylist("Morning");
        SelectSongsActivity activity = selectSongs(
                new Object[]{"Aurora", "aurora.mp3", "3725000", "/music/aurora.mp3", "Band", "5", 11});
        ListView list = activity.findViewById(R.id.snglist);
        CheckBox tick = tick(list, 0);
        tick.performClick();
        // performClick toggles a CheckBox, so unchecking first makes this click tick the song a
        // second time; the add is refused and one row remains.
        tick.setChecked(false);
        tick.performClick();
        assertEquals("Error!!! Music Already Added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(ClassUtils.SONGS_TB));

        // This click unticks, which removes the row.
        tick.performClick();
        assertEquals(0, count(ClassUtils.SONGS_TB));
    }

    @Test
    public void songsAlreadyInThePlaylistStartTicked() {
        // A song row holding only a path and the playlist id, as if added earlier.
        ContentValues cv = new ContentValues();
        cv.put("_suri_", "/music/aurora.mp3");
        cv.put("_plid_", addPlaylist("Morning"));
        db().getWritableDatabase().insert(ClassUtils.SONGS_TB, null, cv);
        SelectSongsActivity activity = selectSongs(
                new Object[]{"Aurora", "aurora.mp3", "3725000", "/music/aurora.mp3", "Band", "5", 11},
                new Object[]{"Sunrise", "sunrise.mp3", "61000", "/music/sunrise.mp3", "Solo", "6", 12});
        ListView list = activity.findViewById(R.id.snglist);
        // Only the device track whose path matches an existing row starts ticked.
        assertTrue(tick(list, 0).isChecked());
        assertFalse(tick(list, 1).isChecked());
    }

    private static CheckBox tick(ListView list, int position) {
        return (CheckBox) ((android.view.ViewGroup) list.getAdapter().getView(position, null, list).findViewById(R.id.mdel)).getChildAt(0);
    }

    @Test
    public void noMusicOnTheDeviceSaysSo() {
        addPlaylist("Morning");
        // An empty song list leads to the no-music toast.
        selectSongs();
        assertEquals("No Music File Found!!!", ShadowToast.getTextOfLatestToast());
    }
}
