/*
 * Shows the saved alarms from the almstb table in a list and lets the user turn each one on or
 * off, edit it or delete it from a per-row context menu. LoadAlarmListTask clears the adapter,
 * reads every row ordered by _altime_ on a background thread, and hands the models to the adapter
 * on the UI thread. A toggle reruns that task, while a delete removes the row from the adapter
 * directly. Toggles and deletes also call setAlarm or cancelAlm on the MySqliteDb helper, and
 * every database change matches rows by their _altime_ value.
 */
package com.symeren.apps.songwaker;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {
    private ListView mAlarmListView;
    private TextView noTxt;
    private ClassUtils cls;
    /**
     * Database helper: the activity opens readable and writable handles from it and also schedules
     * and cancels alarms through it.
     */
    private MySqliteDb sql;
    private ListAdapter mListAdapter;
    /**
     * clkPos and isOn are written when a row's context menu is created, by a tap or a long press.
     * The menu handlers read them, so they always describe the row the menu was opened on.
     */
    private int clkPos = 0;
    private boolean isOn = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        cls = ClassUtils.getInstance(getApplicationContext());
        sql = new MySqliteDb(getApplicationContext());
        noTxt = findViewById(R.id.noTxt);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The add dialog opens only when the playltb table has rows; otherwise an alert
                // built from the noplylfnd string is shown instead.
                if (!sql.isTableEmpty("playltb")) {
                    SetAlarmDialogFrag dialogFrag = new SetAlarmDialogFrag();
                    dialogFrag.show(getSupportFragmentManager(), dialogFrag.getTag());
                } else {
                    cls.alertMsg(SettingsActivity.this, getString(R.string.noplylfnd));
                }
            }
        });

        mAlarmListView = findViewById(R.id.alarmlist);
        mListAdapter = new ListAdapter();
        mAlarmListView.setAdapter(mListAdapter);
        // The adapter is attached while empty; the task fills it later, so the list starts blank.
        new LoadAlarmListTask().execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.almenu, menu);
        menu.setHeaderTitle("Alarm Options");
        // Recycled row views carry no fixed index, so the tapped or long-pressed view is mapped
        // back to its current adapter position here.
        clkPos = mAlarmListView.getPositionForView(v);
        // A row counts as on only when its active value equals "1", ignoring case; any other
        // value, for example "0", gives the Turn On title.
        isOn = ((AlarmModel) mListAdapter.getItem(clkPos)).getActive().equalsIgnoreCase("1");
        MenuItem onms = menu.findItem(R.id.alswt);
        // The title follows the row's saved state, not the switch widget's current state.
        if (isOn) {
            onms.setTitle("Turn Off");
        } else {
            onms.setTitle("Turn On");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The alarm is looked up by the position saved when the menu was built, not from the
        // item's menu info.
        final AlarmModel alarm = (AlarmModel) mListAdapter.getItem(clkPos);
        switch (item.getItemId()) {
            case R.id.alswt:
                SQLiteDatabase ldb = sql.getWritableDatabase();
                ContentValues cv = new ContentValues();
                if (isOn) {
                    cv.put("_alact_", "0");
                    // The where clause matches the stored time text, so every row sharing that
                    // time is updated; the scheduler is touched only when at least one row
                    // changed.
                    int upd = ldb.update("almstb", cv,
                            "_altime_=?", new String[]{alarm.getTime()});
                    if (upd > 0) {
                        sql.cancelAlm(alarm);
                        cls.showLog("Update Successful. Turned Off");
                        // Reloading refreshes the row's switch and the next menu title from the
                        // stored value.
                        new LoadAlarmListTask().execute();
                    }
                } else {
                    cv.put("_alact_", "1");
                    int upd = ldb.update("almstb", cv,
                            "_altime_=?", new String[]{alarm.getTime()});
                    if (upd > 0) {
                        cls.showLog("Update Succesful. Turned On");
                        // setAlarm arms only an active model, and this row's was read while off.
                        alarm.setActive("1");
                        sql.setAlarm(alarm);
                        new LoadAlarmListTask().execute();
                    }
                }
                break;
            case R.id.aledt:
                // Unlike the add button's empty constructor, this passes the selected alarm to the
                // dialog.
                SetAlarmDialogFrag dialogFrag = new SetAlarmDialogFrag(alarm);
                dialogFrag.show(getSupportFragmentManager(), dialogFrag.getTag());
                break;
            case R.id.aldel:
                // Deletion waits for a confirmation; the no button has a null listener, so it only
                // closes the dialog.
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Delete Alarm")
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SQLiteDatabase dbase = sql.getWritableDatabase();
                                        int d = dbase.delete("almstb",
                                                "_altime_=?", new String[]{alarm.getTime()});
                                        if (d > 0) {
                                            sql.cancelAlm(alarm);
                                            cls.showToast("Alarm Deleted");
                                            // The row is dropped from the adapter at the saved
                                            // position instead of rerunning the load task; later
                                            // rows shift down by one.
                                            mListAdapter.del(clkPos);
                                        } else {
                                            cls.showToast("Deletion Failed");
                                        }
                                    }
                                }).setNeutralButton(android.R.string.no, null).create().show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the toggle, edit and delete items as handled.
        return true;
    }

    /**
     * Reruns the load task, which clears the adapter and refills it from the table.
     */
    public void reLoadList() {
        new LoadAlarmListTask().execute();
    }

    /**
     * Caches a row's three child views in the view's tag, so a recycled row skips findViewById.
     */
    static class ViewHolderItems {
        private TextView almTime, almRept;
        private Switch almSwt;
    }


    /**
     * Holds the alarms in memory in display order; each change calls notifyDataSetChanged so the
     * ListView redraws.
     */
    private class ListAdapter extends BaseAdapter {

        private ArrayList<AlarmModel> alarmList = new ArrayList<>();

        public void insList(final AlarmModel lsl) {
            alarmList.add(lsl);
            notifyDataSetChanged();
        }

        /**
         * addAll copies the element references into alarmList, so the caller can clear its own
         * list right after this call.
         */
        public void insList(final ArrayList<AlarmModel> lsl) {
            alarmList.addAll(lsl);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return alarmList.size();
        }

        @Override
        public Object getItem(final int position) {
            return alarmList.get(position);
        }

        /**
         * The id is the position itself, or -1 for a null entry, so ids are not stable across
         * reloads or deletes.
         */
        @Override
        public long getItemId(final int position) {
            if (alarmList.get(position) != null) {
                return position;
            }
            return -1L;
        }

        @Override
        public View getView(final int position, View cView, final ViewGroup parent) {

            ViewHolderItems holder;
            final AlarmModel alarm = (AlarmModel) getItem(position);
            // A row is inflated and registered for the context menu only when no recycled view is
            // offered, so each view is registered once.
            if (cView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cView = inflater.inflate(R.layout.alm_view, parent, false);
                holder = new ViewHolderItems();
                holder.almTime = cView.findViewById(R.id.almTt);
                holder.almRept = cView.findViewById(R.id.almRept);
                holder.almSwt = cView.findViewById(R.id.alSwt);
                registerForContextMenu(cView);
                cView.setTag(holder);
            } else {
                holder = (ViewHolderItems) cView.getTag();
            }
            try {
                holder.almTime.setText(alarm.getTime());
                // A repeat value of "1", ignoring case, shows "Repeat Everyday"; any other value
                // shows "Repeat Once".
                holder.almRept.setText("Repeat " + ((alarm.getAlarmRepeat().equalsIgnoreCase("1")) ? "Everyday" : "Once"));
                // The switch only displays the stored active value; state changes go through the
                // menu.
                holder.almSwt.setChecked(alarm.getActive().equalsIgnoreCase("1"));
                // A tap opens the row's context menu, which finds the row from the view.
                cView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

            } catch (Exception e) {
                // Any exception while binding, such as from a null field, is logged and the row is
                // returned partly filled.
                cls.showLog(e);
            }
            return cView;
        }

        public void clearList() {
            alarmList.clear();
            notifyDataSetChanged();
        }

        /**
         * Removal by index shifts every later alarm down one position.
         */
        public void del(int pos) {
            alarmList.remove(pos);
            notifyDataSetChanged();
        }
    }

    /**
     * Loads the alarm table off the UI thread. tempAlarmHolder is a buffer shared between the
     * worker thread and the UI-thread callbacks, so every access in those callbacks is
     * synchronized on it.
     */
    private class LoadAlarmListTask extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog dialog;
        private ArrayList<AlarmModel> tempAlarmHolder;

        {
            // The instance initializer gives each task run its own buffer.
            tempAlarmHolder = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing on the UI thread before the query stops a reload from duplicating rows.
            mListAdapter.clearList();
        }

        // Pushes loaded alarms to the list in batches of five
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            synchronized (tempAlarmHolder) {
                // Example: with 12 rows and callbacks keeping pace, the buffer is flushed at 5 and
                // at 10, and onPostExecute adds the last 2.
                if (tempAlarmHolder.size() >= 5) {
                    mListAdapter.insList(tempAlarmHolder);
                    tempAlarmHolder.clear();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... p) {
            try {
                SQLiteDatabase db = sql.getReadableDatabase();
                // The rows are sorted by the stored time text, so the order is by string
                // comparison.
                Cursor cr = db.rawQuery("SELECT * FROM almstb  ORDER BY _altime_ ASC", null);
                // An empty table skips the loop, leaving the buffer empty and the list blank.
                if (cr.getCount() > 0) {
                    if (cr.moveToFirst()) {
                        do {
                            AlarmModel el = new AlarmModel();
                            el.setTime(cr.getString(cr.getColumnIndex("_altime_")));
                            el.setActive(cr.getString(cr.getColumnIndex("_alact_")));
                            el.setAlarmRepeat(cr.getString(cr.getColumnIndex("_alrept_")));
                            el.setSongRepeat(cr.getString(cr.getColumnIndex("_alsrept_")));
                            el.setAlid(cr.getString(cr.getColumnIndex("_alid_")));
                            el.setShuffled(cr.getString(cr.getColumnIndex("_alssh_")));
                            el.setSongPlayListId("" + cr.getInt(cr.getColumnIndex("_plid_")));
                            el.setAlarmText(cr.getString(cr.getColumnIndex("_allab_")));
                            synchronized (tempAlarmHolder) {
                                tempAlarmHolder.add(el);
                            }
                            // Each row queues a UI-thread call to onProgressUpdate, which decides
                            // whether to flush.
                            publishProgress();
                        } while (cr.moveToNext());
                    }
                }
                cr.close();
            } catch (Exception e) {
                // On failure the error is logged, and any rows already buffered are still flushed
                // in onPostExecute.
                ClassUtils.showLogger(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Flushes the remainder, which is fewer than five rows when the progress callbacks
            // kept pace.
            if (!tempAlarmHolder.isEmpty()) {
                mListAdapter.insList(tempAlarmHolder);
                tempAlarmHolder.clear();
            }
            // The empty-state text is shown only when no alarm was loaded.
            if (mListAdapter.getCount() <= 0) {
                noTxt.setVisibility(View.VISIBLE);
            } else {
                noTxt.setVisibility(View.GONE);
                // The scroll back to the top runs 100 ms later.
                timerDelayRunForScroll(100);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * new Handler() binds to the calling thread's looper; here it is called from onPostExecute on
     * the UI thread. Any exception from scrolling is ignored.
     */
    public void timerDelayRunForScroll(long time) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mAlarmListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                }
            }
        }, time);
    }

}
