/*
 * Plays songs with one static MediaPlayer, driven by bound clients through ServiceBinder and
 * reporting back through a ResultReceiver passed in the bind or start intent. getService creates
 * the player and the Handler. play prepares a song, and onPrepared then starts it, begins a 100 ms
 * progress loop that sends UPDATE_SEEKBAR bundles, and listens for calls, which pause playback.
 * While a client is bound, onCompletion only reports back to that client. Once unbound, the
 * service plays on through songsList, which is reloaded from the songstb table at unbind, and it
 * tracks its place in the "_lsindex_" preference. Every field except the binder is static, so
 * player, receiver and call state are shared between service instances.
 */
package com.symeren.apps.songwaker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyCallService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    String classStr = getClass().getSimpleName();


    private final IBinder mBinder = new ServiceBinder();

    private static ClassUtils cls;
    /**
     * Created once in initPlayer and reused by every play and prep call; nothing in this class
     * sets it back to null.
     */
    private static MediaPlayer mMediaPlayer;
    private static ResultReceiver mReceiver;
    private static Handler mHandler;
    /**
     * True while a ResultReceiver is known; onBind and the progress loop set it, and onUnbind
     * clears it. It decides whether onCompletion hands control to the client or advances by
     * itself.
     */
    private static boolean isBound;
    /**
     * Filled only in onUnbind, so it is empty until the first unbind.
     */
    private static ArrayList<SongModel> songsList = new ArrayList<>();
    /**
     * -1 makes loadSongList return songs from every playlist.
     */
    private static int playListId = -1;
    private static PhoneStateListener phoStateListener;
    private static TelephonyManager telMgr;




    public class ServiceBinder extends Binder {
        /**
         * Each call makes a new Handler on the calling thread's Looper, replacing the one the
         * progress loop posts to; callbacks already posted on the old Handler are not removed.
         */
        MyCallService getService() {
            initPlayer();
            mHandler = new Handler();
            // Return this instance so clients can call public methods
            return MyCallService.this;
        }
    }
    /**
     * Each run reads duration and position, formats both through cls, and sends them with the
     * progress value to the receiver. It then posts itself again after 100 ms. Any exception ends
     * the loop, because nothing posts it again.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (mMediaPlayer != null) {
                    Bundle b = new Bundle();
                    long totalDuration = mMediaPlayer.getDuration();
                    long currentDuration = mMediaPlayer.getCurrentPosition();
                    // Displaying Total Duration time
                    b.putString("_dur_tot_", cls.milliSecondsToTimer(totalDuration));
                    // Displaying time completed playing
                    b.putString("_dur_cur_", cls.milliSecondsToTimer(currentDuration));

                    // Updating progress bar
                    int progress = cls.getProgressPercentage(currentDuration, totalDuration);
                    b.putInt("_progress_", progress);

                    if (mReceiver != null) {
                        mReceiver.send(ClassUtils.UPDATE_SEEKBAR, b);
                        // isBound follows the receiver on every tick, so a dropped receiver turns
                        // auto-advance on within 100 ms.
                        isBound = true;
                    }
                    else {
                        isBound = false;
                    }

                    // The position normally stays within the duration, so the loop keeps running
                    // until removeCallbacks. Only a position past the end resets the saved
                    // progress preferences.
                    if (currentDuration <= totalDuration) {
                        //  Running this thread again after 100 milliseconds
                        mHandler.postDelayed(this, 100);
                    }
                    else {
                        cls.saveIntSharedPref("_lsdurpnt_", 0);
                        cls.saveStrSharedPref("_lsdurcurlabel_", "0:00");
                        cls.saveStrSharedPref("_lsdurlabel_", "0:00");
                    }


                }
            } catch (Exception e) {
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Under START_STICKY, the system can recreate the service with a null intent; the
            // resulting exception is logged and the previous receiver is kept.
            mReceiver = intent.getParcelableExtra("com.sngwaker.action.RECEIVER");
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }


        return START_STICKY;
    }

    /**
     * Runs only while no player exists. It raises the music stream to its maximum volume, and the
     * partial wake lock keeps the CPU running during playback with the screen off. The call
     * listener is only created here; onPrepared and resume register it.
     */
    private void initPlayer() {
        if (mMediaPlayer == null) {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setWakeMode(getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);

                phoStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                // A call returning to idle restarts playback. pause unregisters
                                // the listener, so a song paused by the user is not restarted this
                                // way.
                                mMediaPlayer.start();
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                mMediaPlayer.pause();
                                break;
                            case TelephonyManager.CALL_STATE_RINGING:
                                mMediaPlayer.pause();
                                break;
                            default:
                                break;
                        }
                        super.onCallStateChanged(state, incomingNumber);
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * play installs this listener, so preparing a song is what starts it, marks "_isplaying_" true
     * and begins the progress loop.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            try {
                mMediaPlayer.start();
                if (mReceiver != null) mReceiver.send(ClassUtils.PLAY, null);
                cls.saveBoolSharedPref("_isplaying_", true);
                updateProgressBar();
                // telMgr is only obtained in onBind, so calls are only watched after a client has
                // bound at least once.
                if (telMgr!=null) telMgr.listen(phoStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            catch (IllegalStateException e) {
                ClassUtils.showLogger(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (telMgr!=null) telMgr.listen(phoStateListener, PhoneStateListener.LISTEN_NONE);
        // startTk removes the pending progress callbacks, so the loop stops posting once the
        // service is destroyed.
        startTk();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        if (telMgr==null) telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The same extra key as onStartCommand, so either path can supply the receiver.
        mReceiver = arg0.getParcelableExtra("com.sngwaker.action.RECEIVER");
        isBound = true;
        ClassUtils.showLogger("isBound:   " + isBound);

        return mBinder;
    }

    /**
     * songsList is reloaded with the current playlist, and the receiver dropped so that the progress
     * loop keeps isBound false until a client hands one in again. Returning false means onRebind is
     * never called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        mReceiver = null;
        songsList.clear();
        // Reloads from the table using the last id set by setPlayId; with -1 it loads every song.
        songsList.addAll(loadSongList(playListId));
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        ClassUtils.showLogger("isBound:   " + isBound);
        // A bound client receives ONCOMPLETE and picks the next song. Unbound, the service
        // advances on its own; for example, with 5 songs and "_lsindex_" at 2, it plays index 3
        // and saves 3, and at index 4 it stops itself.
        if (isBound) {
            mReceiver.send(ClassUtils.ONCOMPLETE, null);

        }
        else {
            int idx = cls.getSharedPref().getInt("_lsindex_", 0);
            if (idx < (songsList.size() - 1)) {
                play(songsList.get(++idx).getSongUri());
                cls.saveIntSharedPref("_lsindex_", idx);
            }
            else {
                stopSelf();
            }


        }


    }

    public void updateProgressBar() {
        try {
            // Does nothing until getService has created the Handler.
            if (mHandler != null) {
                mHandler.postDelayed(mUpdateTimeTask, 100);
                ClassUtils.showLogger("updateProgBar:  " + "Got Here ");
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    public boolean isPlaying() {
        try {
            // Returns false when the player is missing or in a state where isPlaying throws.
            return mMediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isCurPlyID(int playListID1) {
        boolean ret=false;
        try {
            if (playListId == playListID1) ret=true;
            else ret=false;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Sets cls because the callbacks and the progress loop use it. prepare() runs synchronously on
     * the calling thread; the start itself happens in onPrepared.
     */
    public void play(String songURI) {
        ClassUtils.showLogger("play()  method entered");
        cls = ClassUtils.getInstance(getApplicationContext());
        initPlayer();
        if (songURI != null) {
            try {
                cls.showLog("onPlay : " + songURI);
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(songURI);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                ClassUtils.showLogger(e);
            }
        }
    }

    /**
     * Plays at once and seeks to the saved percentage "_lsdurpntmp_", converted through
     * progressToTimer. It skips initPlayer, so it depends on a player already existing, and it
     * neither starts the progress loop nor registers the call listener.
     */
    public void prep(String songURI) {
        ClassUtils.showLogger("prep()  method entered");
        cls = ClassUtils.getInstance(getApplicationContext());
        if (songURI != null) {
            try {
                cls.showLog("onPrep() : " + songURI);
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(songURI);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                int totalDur = mMediaPlayer.getDuration();
                int perc = cls.getSharedPref().getInt("_lsdurpntmp_",0);
                int currentDur=cls.progressToTimer(perc,totalDur);
                mMediaPlayer.seekTo(currentDur);
            } catch (IOException e) {
                ClassUtils.showLogger(e);
            }
        }
    }
    /**
     * Also unregisters the call listener and stops the progress loop, so a call ending later does
     * not restart a song the user paused.
     */
    public void pause() {
        if (mMediaPlayer !=null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mReceiver.send(ClassUtils.PAUSE, null);
            if (telMgr!=null) telMgr.listen(phoStateListener, PhoneStateListener.LISTEN_NONE);
            mHandler.removeCallbacks(mUpdateTimeTask);

        }
    }

    /**
     * Skips ahead by ClassUtils.seekForwardTime, but never past the song's duration.
     */
    public void forw() {
        try {
            if (mMediaPlayer != null) {
                // get current song position
                int currentPosition = mMediaPlayer.getCurrentPosition();
                // check if seekForward time is lesser than song duration
                if (currentPosition + ClassUtils.seekForwardTime <= mMediaPlayer.getDuration()) {
                    // forward song
                    mMediaPlayer.seekTo(currentPosition + ClassUtils.seekForwardTime);
                } else {
                    // forward to end position
                    mMediaPlayer.seekTo(mMediaPlayer.getDuration());
                }
            }
        } catch (IllegalStateException e) {
            ClassUtils.showLogger(e);
        }


    }

    /**
     * Skips back by ClassUtils.seekBackwardTime, but never before position 0.
     */
    public void rew() {
        try {
            if (mMediaPlayer != null) {
                // get current song position
                int currentPosition = mMediaPlayer.getCurrentPosition();
                // check if seekBackward time is greater than 0 sec
                if (currentPosition - ClassUtils.seekBackwardTime >= 0) {
                    // backward song
                    mMediaPlayer.seekTo(currentPosition - ClassUtils.seekBackwardTime);
                } else {
                    // backward to starting position
                    mMediaPlayer.seekTo(0);
                }
            }
        } catch (IllegalStateException e) {
            ClassUtils.showLogger(e);
        }

    }

    /**
     * Restarts the player and posts the progress loop again, then re-registers the call listener
     * that pause removed.
     */
    public void resume() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            mReceiver.send(ClassUtils.RESUME, null);
            updateProgressBar();
            if (telMgr!=null) telMgr.listen(phoStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }
    }

    public void setPlayId(int playListID) {
        // Only stored; onUnbind uses it to reload songsList and isCurPlyID compares against it.
        playListId = playListID;
    }

    /**
     * Stops progress updates by removing the pending runnable, for example while the user drags
     * the seek bar.
     */
    public void startTk() {
        try {
            mHandler.removeCallbacks(mUpdateTimeTask);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Pauses progress updates, converts the seek bar value to a position through progressToTimer,
     * seeks there and restarts the loop.
     */
    public void stopTk(int progress) {
        try {
            if (mMediaPlayer != null) {
                // remove message Handler from updating progress bar
                mHandler.removeCallbacks(mUpdateTimeTask);
                int totalDuration = mMediaPlayer.getDuration();
                int currentPosition = cls.progressToTimer(progress, totalDuration);

                // forward or backward to certain seconds
                mMediaPlayer.seekTo(currentPosition);
                // update timer progress again
                updateProgressBar();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Returns the songs of one playlist, or of all playlists for -1, sorted by display name.
     * "_lsplyid_" is saved only when at least one row was read. On error or when no rows match, an
     * empty list is returned.
     */
    private List<SongModel> loadSongList(int plyID) {
        ArrayList<SongModel> songList = new ArrayList<SongModel>();
        try {
            MySqliteDb dbHelper = MySqliteDb.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor;
            if (plyID != -1) {
                String[] selectionArgs = {plyID + ""};
                cursor = db.rawQuery("SELECT * FROM songstb WHERE _plid_=?  ORDER BY _sdisn_ ASC", selectionArgs);
            } else {
                cursor = db.rawQuery("SELECT * FROM songstb  ORDER BY _sdisn_ ASC", null);
            }
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        SongModel songsMod = new SongModel();
                        songsMod.setSongDispName(cursor.getString(cursor.getColumnIndex("_sdisn_")));
                        songsMod.setSongName(cursor.getString(cursor.getColumnIndex("_sname_")));
                        songsMod.setSongDur(cursor.getString(cursor.getColumnIndex("_sdur_")));
                        songsMod.setSongUri(cursor.getString(cursor.getColumnIndex("_suri_")));
                        songsMod.setSongArtist(cursor.getString(cursor.getColumnIndex("_sarts_")));
                        songsMod.setSongSel(cursor.getString(cursor.getColumnIndex("_ssel_")));
                        songsMod.setSongAlbumId(cursor.getString(cursor.getColumnIndex("_salbmid_")));
                        songsMod.setSongPlayListId(cursor.getInt(cursor.getColumnIndex("_plid_")) + "");
                        songList.add(songsMod);

                    } while (cursor.moveToNext());
                    cls.saveIntSharedPref("_lsplyid_", plyID);
                }
            }
            cursor.close();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return songList;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Returning false makes MediaPlayer call onCompletion next, so a failed song goes through
        // the same advance-or-report path as a finished one.
        return false;
    }
}
