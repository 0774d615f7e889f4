/*
 * Shows the songs of one playlist, or of every playlist, read from the songstb table, and draws
 * the current song with its own row layout. onCreateView reads the "_plid_" and "_plnm_"
 * arguments, attaches an empty adapter and starts a background task. The task queries the table on
 * a worker thread and passes rows through a shared holder list to the UI thread, where the adapter
 * appends them. Clicking a row asks the host MusicPlayerActivity to play that position, stores the
 * row's name as current and reloads the list so the playing layout moves to it.
 */
package com.symeren.apps.songwaker;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class PlayListDialogFrag extends DialogFragment {
    private ListAdapter mListAdapter;
    private ListView mSongListView;
    private TextView noTxt;
    private ClassUtils cls;
    private MySqliteDb sql;
    /**
     * Static, so the value is shared by every instance and outlives a single dialog. -1 selects
     * all songs and any other value filters by playlist id. Without arguments the previous value
     * stays, which starts as 0.
     */
    private static int plyId;
    /**
     * Name of the row to draw with the playing layout.
     */
    private String curSongStr = "";
    MusicPlayerActivity mpa;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, such as curSongStr, across configuration changes
        // instead of being rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_settings, container, false);
        getDialog().setTitle("Now Playing");
        // The cast throws unless the host is a MusicPlayerActivity, and row clicks depend on this
        // reference.
        mpa=(MusicPlayerActivity)getActivity();
        cls = ClassUtils.getInstance(getActivity());
        sql = MySqliteDb.getInstance(getActivity());
        noTxt = view.findViewById(R.id.noTxt);

        mSongListView = view.findViewById(R.id.alarmlist);

        mListAdapter = new ListAdapter();
        mSongListView.setAdapter(mListAdapter);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is missing, so a bundle without "_plid_"
            // filters on playlist 0.
            plyId = getArguments().getInt("_plid_");
            curSongStr = getArguments().getString("_plnm_", "");
        }

        // Started only after plyId is set, because doInBackground reads it to pick the query.
        new LoadSongListTask().execute();

        return view;
    }

    public void timerDelayRunForScroll(long time) {

        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, time);
    }

    private class LoadSongListTask extends AsyncTask<Void, Void, Void> {

        protected ProgressDialog dialog;
        /**
         * Shared between the worker thread, which adds rows, and the UI thread, which drains them.
         * Both sides lock on the list itself.
         */
        private ArrayList<SongModel> tempHolder = new ArrayList<SongModel>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list view is told at once, so it never asks for rows that are gone.
            mListAdapter.clearData();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. Several publishProgress calls may arrive as one update, so
            // each update moves every queued row at once. Clearing the holder keeps a row from
            // being added twice.
            synchronized (tempHolder) {
                if (tempHolder.size() > 0) {
                    mListAdapter.insList(tempHolder);
                    tempHolder.clear();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SQLiteDatabase db = sql.getReadableDatabase();

                Cursor c;
                // The id is bound as a string argument. Either query sorts rows by display name.
                if (plyId != -1) {
                    c = db.rawQuery("SELECT * FROM songstb WHERE _plid_=?  ORDER BY _sdisn_ ASC", new String[]{plyId + ""});
                } else {
                    c = db.rawQuery("SELECT * FROM songstb  ORDER BY _sdisn_ ASC", null);
                }

                // An empty result adds no rows, so the adapter stays empty.
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            SongModel dataRow = new SongModel();

                            dataRow.setSongDispName(c.getString(c.getColumnIndex("_sdisn_")));
                            dataRow.setSongName(c.getString(c.getColumnIndex("_sname_")));
                            dataRow.setSongDur(c.getString(c.getColumnIndex("_sdur_")));
                            dataRow.setSongUri(c.getString(c.getColumnIndex("_suri_")));
                            dataRow.setSongArtist(c.getString(c.getColumnIndex("_sarts_")));
                            dataRow.setSongSel(c.getString(c.getColumnIndex("_ssel_")));
                            dataRow.setSongAlbumId(c.getString(c.getColumnIndex("_salbmid_")));
                            dataRow.setSongPlayListId(c.getInt(c.getColumnIndex("_plid_")) + "");
                            synchronized (tempHolder) {
                                tempHolder.add(dataRow);
                            }
                            // Called once per row, so rows appear while the query is still being
                            // read.
                            publishProgress();
                        } while (c.moveToNext());
                    }
                }
                c.close();
            } catch (Exception e) {
                // Any exception, including a column missing from the table, ends the read here.
                // Rows already queued are still delivered in onPostExecute.
                ClassUtils.showLogger(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Adds rows queued after the last progress update. The worker has finished by now, so
            // the holder is no longer changing.
            if (tempHolder.size() > 0) {
                mListAdapter.insList(tempHolder);
                tempHolder.clear();
            }

            if (mListAdapter.getCount() > 0) {
                timerDelayRunForScroll(1000);
            }
            super.onPostExecute(result);
        }
    }

    private class ListAdapter extends BaseAdapter {

        /**
         * Changed only on the UI thread, through insList, clearData and del.
         */
        private ArrayList<SongModel> songList = new ArrayList<SongModel>();

        /**
         * View type ids must run from 0 to getViewTypeCount() - 1, which here is 0 and 1.
         */
        private final int AUDIO_PLAYING = 1;
        private final int AUDIO_NTPLAYING = 0;

        private ListAdapter() {
        }

        public void insList(SongModel opts) {
            songList.add(opts);
            notifyDataSetChanged();
        }

        public void insList(ArrayList<SongModel> tempHolder) {
            songList.addAll(tempHolder);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return songList.size();
        }

        @Override
        public Object getItem(int i) {
            return songList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids are not stable across reloads.
            if (songList.get(i) != null) {
                return i;
            }

            return -1;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final SongModel song = (SongModel) getItem(position);
            ViewHolderItems holder;

            // The list only recycles a view into a row of the same type, so a reused view always
            // carries a matching holder.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int listType = getItemViewType(position); // get Item view type id

                switch (listType) {
                    case AUDIO_NTPLAYING:
                        view = vi.inflate(R.layout.sng_view_, viewGroup, false);
                        break;
                    case AUDIO_PLAYING:
                        view = vi.inflate(R.layout.sng_view_isp, viewGroup, false);
                        break;
                }

                holder = new ViewHolderItems();

                holder.songTitle = view.findViewById(R.id.sngTt);
                holder.songDur = view.findViewById(R.id.sngDur);

                view.setTag(holder);
            } else {
                holder = (ViewHolderItems) view.getTag();
            }

            try {
                holder.songTitle.setText(song.getSongName());
                // The second line joins the formatted duration and the artist, for example "3:20
                // |  Artist".
                holder.songDur.setText(cls.procDur(song.getSongDur()) + "  |  " + song.getSongArtist());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is the row's index in this adapter, which follows the
                        // _sdisn_ sort order.
                        mpa.playThis(position);
                        curSongStr = song.getSongName();
                        // Reloading clears and refills the adapter, so getItemViewType picks each
                        // row's layout again using the new current name.
                        new LoadSongListTask().execute();
                    }
                });

            } catch (Exception e) {
                cls.showLog(e);
            }

            return view;
        }

       @Override
        public int getItemViewType(int position) {
            SongModel song = songList.get(position);
            // curSongStr comes from the "_plnm_" argument, "" without one, or from the last clicked
            // row. Names are compared without regard to case, so every row whose name
            // matches the current song gets the playing layout.
            if (curSongStr.equalsIgnoreCase(song.getSongName())) {
                return AUDIO_PLAYING;
            } else {
                return AUDIO_NTPLAYING;
            }
        }

        @Override
        public int getViewTypeCount() {
            // One type for the playing row and one for all others.
            return 2;
        }

        /**
         * Notifies the list at once, so it never asks for positions that no longer exist.
         */
        public void clearData() {
            songList.clear();
            notifyDataSetChanged();
        }

        /**
         * Empties the data without telling the list view. The caller must notify it before the
         * list next draws.
         */
        public void clearDataNotSet() {
            songList.clear();
        }

        /**
         * Throws IndexOutOfBoundsException when the position is out of range.
         */
        public void del(int position) {
            songList.remove(position);
            notifyDataSetChanged();
        }

    }

    /**
     * Caches the row's child views so getView finds them once per inflated row. getView only fills
     * songTitle and songDur.
     */
    static class ViewHolderItems {
        private TextView songTitle;
        private TextView songDur, songDispName, songUri;
        private CheckBox sngChk;
        private LinearLayout mlay;
    }

}
