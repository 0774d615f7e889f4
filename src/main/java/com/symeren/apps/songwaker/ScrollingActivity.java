/*
 * Shows the playlist names from MySqliteDb and routes the user from them to playback, song
 * selection, renaming and creation. onCreate attaches the floating button, tap and long-press
 * listeners to an adapter that starts empty. It then fills that adapter through backDialog, asks
 * ForceUpdateChecker whether a forced update is due, and starts MyServiceIntent with the CHKUPDATE
 * action. Rows hold only names: playback looks the id up from the name, while the other screens
 * receive the name itself. A reported update is shown in a GenMsgFragment, and each options item
 * opens a screen or calls a ClassUtils helper.
 */
package com.symeren.apps.songwaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * The main screen: lists the playlists from "playltb". A tap plays one, a long press adds songs to
 * it or renames it, and the floating button creates one.
 */
public class ScrollingActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {
    /**
     * Both helpers are fetched in onCreate, so they are null until it runs. ClassUtils gets the
     * application context and MySqliteDb gets the activity.
     */
    private ClassUtils cls;
    private MySqliteDb sql;
    /**
     * Holds playlist names only, in the order getPlayList returns them after its first entry is
     * dropped.
     */
    private ArrayAdapter<String> mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        cls = ClassUtils.getInstance(getApplicationContext());
        sql = MySqliteDb.getInstance(this);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown with no arguments, unlike the rename path below, which passes the playlist
                // name and ISPLAYING.
                new CreatePlayListDialogFrag().show(getFragmentManager(), null);
            }
        });
        ListView plyList = findViewById(R.id.plylist);
        // Starts with an empty list. backDialog("") at the end of onCreate loads the names, after
        // the listeners are attached.
        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        plyList.setAdapter(mListAdapter);
        plyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(ScrollingActivity.this, MusicPlayerActivity.class);
                // The adapter keeps no ids, so the tapped row's name is turned back into a
                // playlist id through the database.
                intent.putExtra(ClassUtils.PL_ID, sql.getPlayListId(mListAdapter.getItem(i)));
                startActivity(intent);
            }
        });
        plyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String plnm = mListAdapter.getItem(i);
                // The dialog's choices are matched by index, so the order here matters: 0 adds
                // songs and any other index renames.
                new AlertDialog.Builder(ScrollingActivity.this).setTitle(plnm)
                        .setItems(new String[]{getString(R.string.addsongs), getString(R.string.rename)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    selectSongs(plnm);
                                } else {
                                    // The rename dialog gets the current name and ISPLAYING set to
                                    // true, which is what sets it apart from the floating button's
                                    // bare dialog.
                                    Bundle args = new Bundle();
                                    args.putString(ClassUtils.PL_NM, plnm);
                                    args.putBoolean(ClassUtils.ISPLAYING, true);
                                    CreatePlayListDialogFrag dialogFrag = new CreatePlayListDialogFrag();
                                    dialogFrag.setArguments(args);
                                    dialogFrag.show(getFragmentManager(), null);
                                }
                            }
                        }).show();
                // Returning true consumes the long press, so the tap listener does not also start
                // playback for the same row.
                return true;
            }
        });
        // An empty name only loads the list and does not open song selection.
        backDialog("");
        // This activity is the listener, so onUpdateNeeded below runs when the checker reports an
        // update.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
        startService(new Intent(this, MyServiceIntent.class).setAction(ClassUtils.CHKUPDATE));
    }

    /**
     * Reloads the list. Given the name of a playlist just made, goes on to pick its songs.
     */
    public void backDialog(String plnm) {
        // The list is read again on each call, and clear followed by addAll replaces the adapter's
        // whole contents, so repeated calls never duplicate rows.
        ArrayList<String> names = sql.getPlayList();
        // Index 0 is the spinner's "Select " placeholder, not a playlist.
        names.remove(0);
        mListAdapter.clear();
        mListAdapter.addAll(names);
        // For example, backDialog("Gym") reloads the list and then opens SelectSongsActivity for
        // "Gym", while backDialog("") stops after the reload.
        if (!plnm.isEmpty()) {
            selectSongs(plnm);
        }
    }

    private void selectSongs(String plnm) {
        startActivity(new Intent(this, SelectSongsActivity.class).putExtra(ClassUtils.PL_NM, plnm));
    }

    @Override
    public void onUpdateNeeded(String updateUrl, String updateMsg) {
        // The message fragment is driven entirely by these keys: a title, the action "upd", the
        // button text and the message from the checker. It is shown under the tag "upd".
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.updttl));
        args.putString("actn", "upd");
        args.putString("bTxt", getString(R.string.upd));
        args.putString("msg", updateMsg);
        GenMsgFragment msgFrag = new GenMsgFragment();
        msgFrag.setArguments(args);
        msgFrag.show(getSupportFragmentManager(), "upd");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scrolling, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to mark the selection as consumed; unknown ids fall
        // through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_alarms:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_share:
                cls.shareDialog(this, "");
                return true;
            case R.id.action_rate:
                cls.RateDialog(this);
                return true;
            case R.id.action_feedback:
                cls.sendEmail(this);
                return true;
            case R.id.action_more:
                cls.getMoreApps(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
