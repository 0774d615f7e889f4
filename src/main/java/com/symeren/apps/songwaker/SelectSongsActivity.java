/*
 * Lets the user tick songs from the device's music library into a named playlist, saving or
 * deleting each choice the moment the checkbox changes. onCreate reads the playlist name, wires
 * the OK button and starts LoadSongListTask. That task queries MediaStore off the main thread,
 * marks the songs whose paths the playlist already holds, and hands all rows to ListAdapter when
 * loading ends. ListAdapter keeps the song rows plus a list of selected song ids, and its checkbox
 * handlers write through MySqliteDb straight away, so OK only closes the screen. Tapping a row
 * asks another app to play the track.
 */
package com.symeren.apps.songwaker;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectSongsActivity extends AppCompatActivity {

    private ListView mSongListView;
    private Button okBut;
    private ListAdapter mListAdapter;
    MySqliteDb sql ;
    ClassUtils cls;
    /**
     * Static, so it outlives this instance: a launch without extras keeps the name from the
     * previous launch, or null if there was none.
     */
    private static String plnm;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_songs);
        if (getIntent().getExtras() != null) {
            plnm = getIntent().getStringExtra("_plnm_");
        }
        getSupportActionBar().setTitle(getString(R.string.selsong)+" "+plnm);
        cls = ClassUtils.getInstance(getApplicationContext());
        sql = new MySqliteDb(getApplicationContext());
        okBut = findViewById(R.id.okBut);
        // Nothing is saved here because every checkbox tap has already written to the database;
        // this only returns RESULT_OK.
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        mSongListView = findViewById(R.id.snglist);
        mSongListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListAdapter = new ListAdapter();
        mSongListView.setAdapter(mListAdapter);
        // The adapter starts empty, and rows appear only when the task's onPostExecute adds them.
        new LoadSongListTask().execute();
    }

    /**
     * The Handler binds to the calling thread's looper, which is the main thread here because only
     * onPostExecute calls this, with 100 ms. Any exception from the scroll is swallowed.
     */
    public void timerDelayRunForScroll(long milliSeconds) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mSongListView.smoothScrollToPosition(0);
                } catch (Exception er) {
                }
            }
        }, milliSeconds);
    }


    /**
     * The library query runs in doInBackground, and the adapter's row list is only changed in
     * onPostExecute on the main thread; tempSongHolder carries the rows between the two.
     */
    private class LoadSongListTask extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog dialog;
        private ArrayList<SongModel> tempSongHolder = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and stays up until onPostExecute cancels it.
            this.dialog = ProgressDialog.show(SelectSongsActivity.this, "",
                    "Please Wait", true);
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            super.onProgressUpdate(voids);
            if (tempSongHolder.size() >= 5) {
                mListAdapter.insList(tempSongHolder);
                tempSongHolder.clear();
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {

            SongModel songMdl;
            try {
                Uri song_uri= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String[] proj = {
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media._ID,
                };
                MySqliteDb sqlDb = new MySqliteDb(getApplicationContext());
                sqlDb.getReadableDatabase();
                // Only rows MediaStore flags as music are returned, sorted by title ascending;
                // DATA is the file path later matched against the playlist.
                Cursor mc= getContentResolver().query(song_uri,proj,"is_music != 0",null,proj[0]+" "+" ASC");
                // Each SongModel carries this id, so insSong receives the playlist it belongs to.
                int plid = sqlDb.getPlayListId(plnm);
                cls.showLog("SELECTSONGS PLID: "+plid);
                // The paths this playlist already holds, read once, so those songs start ticked.
                HashSet<String> inPlaylist = new HashSet<>();
                Cursor pc = sqlDb.getReadableDatabase().rawQuery("SELECT _suri_ FROM songstb WHERE _plid_=?", new String[]{plid + ""});
                while (pc.moveToNext()) inPlaylist.add(pc.getString(0));
                pc.close();
                // An empty result skips the loop and leaves the adapter empty, so onPostExecute
                // shows the no-music toast.
                if(mc.getCount()>0  && mc.moveToFirst()){
                    do{
                        songMdl = new SongModel();
                        songMdl.setSongDispName(mc.getString(mc.getColumnIndex(proj[1])));
                        songMdl.setSongName(mc.getString(mc.getColumnIndex(proj[0])));
                        songMdl.setSongDur(mc.getString(mc.getColumnIndex(proj[2])));
                        songMdl.setSongUri(mc.getString(mc.getColumnIndex(proj[3])));
                        songMdl.setSongArtist(mc.getString(mc.getColumnIndex(proj[4])));
                        songMdl.setSongAlbumId(mc.getString(mc.getColumnIndex(proj[5])));
                        songMdl.setSongPlayListId(plid+"");
                        // The MediaStore _ID, kept as a string, is the key for selection and for
                        // the playback content URI.
                        songMdl.setSongId(mc.getInt(mc.getColumnIndex(proj[6]))+"");
                        // Pre-selection happens before any row reaches the adapter, so each row's
                        // view type and checkbox match the stored playlist when it is first drawn.
                        // Matching uses the file path because songstb stores _suri_, not ids.
                        if (inPlaylist.contains(songMdl.getSongUri()))
                            mListAdapter.selSngList.add(songMdl.getSongId());
                        tempSongHolder.add(songMdl);
                    }while(mc.moveToNext());
                }
                mc.close();
            }catch(Exception er){
                ClassUtils.showLogger(er);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // All collected rows go in through one insList call, so the list is notified once.
            if (!tempSongHolder.isEmpty()) {
                mListAdapter.insList(tempSongHolder);
                tempSongHolder.clear();
            }
            if(mListAdapter.getCount()<=0) cls.showToast(SelectSongsActivity.this,"No Music File Found!!!");
            else {
                timerDelayRunForScroll(100);
                Snackbar.make(mSongListView, "Tap to Preview Music. Check to Select", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            this.dialog.cancel();
            super.onPostExecute(result);
        }
    }

    /**
     * Left empty, so the back key does nothing and the OK button is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The two view types keep ticked and unticked rows apart, so a recycled view keeps the
     * selected highlight set at inflation only for a row of the same kind.
     */
    private class ListAdapter extends BaseAdapter{

        private ArrayList<SongModel> songList = new ArrayList<>();
        private static final int CHK_SEL =1;
        private static final int CHK_NSEL =0;
        private ArrayList<String> selSngList = new ArrayList<>();
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Returns 1 (CHK_SEL) when the song id is in selSngList and 0 otherwise; the result must
         * stay between 0 and getViewTypeCount() - 1.
         */
        @Override
        public int getItemViewType(int position) {
            if(chkSel(songList.get(position))){
                return CHK_SEL;
            }
            return CHK_NSEL;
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
            // The position doubles as the id, so row 3 gives 3; a null entry gives -1.
            if (songList.get(i) != null) return i;
            return -1;
        }

        public void insList(SongModel song){
            this.songList.add(song);
            notifyDataSetChanged();
        }
        public void insList(ArrayList<SongModel> songs) {
            this.songList.addAll(songs);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolderItems viewHolder ;
            SongModel song = (SongModel) getItem(position);
            // Inflation happens only for a new view. Both types use sng_view and differ only in
            // the selected state set on a ticked row.
            if (view == null) {
                LayoutInflater li = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                int type = getItemViewType(position);
                switch (type){
                    case CHK_NSEL:
                        view= li.inflate(R.layout.sng_view, viewGroup, false);
                        break;
                    case CHK_SEL:
                        view= li.inflate(R.layout.sng_view, viewGroup, false);
                        view.setSelected(true);
                        break;
                }

                viewHolder=new ViewHolderItems();
                viewHolder.songTitle = view.findViewById(R.id.sngTt);
                viewHolder.songDur = view.findViewById(R.id.sngDur);
                viewHolder.sngChk = view.findViewById(R.id.sngchk);
                viewHolder.mlay = view.findViewById(R.id.mlay);
                viewHolder.mdel = view.findViewById(R.id.mdel);
                view.setTag(viewHolder);
            }
            else viewHolder = (SelectSongsActivity.ViewHolderItems) view.getTag();
            try {
                viewHolder.songTitle.setText(song.getSongName());
                viewHolder.songDur.setText(cls.procDur(song.getSongDur())+"  |  "+song.getSongArtist());
                // The checkbox's view id is replaced by the MediaStore id. An id too large for int
                // throws, and the catch below only logs it, leaving the row partly bound.
                viewHolder.sngChk.setId(Integer.parseInt(song.getSongId()));
                viewHolder.sngChk.setChecked(chkSel(song));
                final View finalConvertView = view;
                // The listener is replaced on every bind, so it acts on the song now shown rather
                // than the one a recycled view showed before.
                viewHolder.sngChk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(((CheckBox)view).isChecked()) {
                            // If insSong returns false, the toast reports the song as already
                            // added and selSngList is unchanged.
                            if(sql.insSong(song)) {
                                selSngList.add(song.getSongId());
                                finalConvertView.setSelected(true);
                                cls.showToast("Music Added Successfully");
                            }
                            else cls.showToast("Error!!! Music Already Added");
                        }else {
                            // Unticking deletes every songstb row with this file path, with no
                            // playlist id in the condition, then drops the id from the selection.
                            SQLiteDatabase sqLiteDatabase = sql.getWritableDatabase();
                            sqLiteDatabase.delete("songstb","_suri_=?",new String[]{song.getSongUri()});
                            selSngList.remove(song.getSongId());
                        }
                    }
                });
                viewHolder.mlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The track's MediaStore address: a file:// one may not leave the app from Android 7.
                        intent.setDataAndType(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(song.getSongId())), "audio/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // With no app that handles viewing audio, a toast replaces the launch.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, ClassUtils.PLAY_AUDIO);
                        } else {
                            cls.showToast("Error Playing File");
                        }
                    }
                });
            }catch(Exception er){cls.showLog(er);}
            return view;
        }

        /**
         * Linear search of selSngList by id string, run on every bind and every view-type query.
         */
        private boolean chkSel(SongModel song) {
            if(selSngList.contains(song.getSongId())) return true;
            return false;
        }
    }

    /**
     * Caches a row's child views in its tag so a recycled row skips findViewById.
     */
    static class ViewHolderItems{
        private  TextView songTitle;
        private  TextView songDur;
        private  LinearLayout mlay;
        private  LinearLayout mdel;
        private  TextView songUri;
        private  TextView songDispName;
        private  CheckBox sngChk;
    }
}
