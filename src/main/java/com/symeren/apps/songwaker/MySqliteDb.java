/*
 * Stores the app's songs, alarms and playlists in SQLite and turns alarm rows into AlarmManager
 * broadcasts to MyAlarmReceiver. getInstance hands out one shared object holding the application
 * context, which is used to reach AlarmManager. insAlms writes an alarm row and then arms that one
 * alarm, while setAlarm() re-arms every active row at once. Each alarm's PendingIntent uses its
 * _alid_ as request code, so arming an alarm again replaces the earlier one. The remaining methods
 * are lookups over playltb and row counts for a given table.
 */
package com.symeren.apps.songwaker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;

public class MySqliteDb extends SQLiteOpenHelper {


    /**
     * Created lazily under the class lock, so callers that arrive together on first use get the
     * same object.
     */
    private static MySqliteDb sInstance;
    Context mContext;

    ClassUtils cls;

    public static synchronized MySqliteDb getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new MySqliteDb(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Leaves mContext and cls unset, so the alarm methods and logging here need an object made by
     * the one-argument constructor, as getInstance makes.
     */
    public MySqliteDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * getInstance passes the application context, so holding it here does not keep an activity
     * alive.
     */
    public MySqliteDb(Context context) {
        super(context, ClassUtils.DATABASE_NAME, null, ClassUtils.DATABASE_VERSION);
        mContext = context;
        cls = ClassUtils.getInstance(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sqlCreateTable;

        // The pair (_sname_, _suri_) is unique with ON CONFLICT IGNORE. Inserting the same song
        // twice keeps the first row, and the second insert reports -1. _ssel_ starts as 1.
        sqlCreateTable = "CREATE TABLE IF NOT EXISTS songstb(_sid_ INTEGER PRIMARY KEY, _sdur_ VARCHAR, _plid_ INTEGER, _salbmid_ VARCHAR, _sarts_ VARCHAR, _sdisn_ VARCHAR, _sname_ VARCHAR, _suri_ VARCHAR,_ssel_ VARCHAR(1) default 1,  UNIQUE(_sname_,_suri_) ON CONFLICT IGNORE )";

        db.execSQL(sqlCreateTable);

        // Flags are stored as "1" or "0" text and compared as strings. A new alarm defaults to
        // active and daily-repeating, unshuffled and without song repeat. Times are unique, so a
        // second alarm with the same time text is dropped.
        sqlCreateTable = "CREATE TABLE IF NOT EXISTS almstb(_alid_ INTEGER PRIMARY KEY, _altime_ VARCHAR, _allab_ VARCHAR, _alact_ VARCHAR DEFAULT 1, _alssh_ VARCHAR  DEFAULT 0, _alrept_ VARCHAR DEFAULT 1, _plid_ INTEGER, _alsrept_ VARCHAR DEFAULT 0,  UNIQUE(_altime_) ON CONFLICT IGNORE )";

        db.execSQL(sqlCreateTable);

        // Playlist names are unique, which lets getPlayListId find at most one id per name.
        sqlCreateTable = "CREATE TABLE IF NOT EXISTS playltb(_plid_ INTEGER PRIMARY KEY, _plnm_ VARCHAR, UNIQUE(_plnm_) ON CONFLICT IGNORE )";

        db.execSQL(sqlCreateTable);



    }

    /**
     * Upgrading only creates missing tables; existing tables keep their columns and rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        onCreate(db);
    }

    /**
     * Runs the CREATE TABLE IF NOT EXISTS statements on every open, so a missing table is
     * recreated empty the next time the database opens.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

        onCreate(db);
        super.onOpen(db);

    }

    /**
     * Returns true only when a new row is written. A duplicate name and URI, or any exception,
     * gives false.
     */
    public boolean insSong(SongModel songMdl) {

        SQLiteDatabase db_write;
        ContentValues cv;
        long res=0;


        try{

            db_write = this.getWritableDatabase();
            cv = new ContentValues();

            cv.put("_sdur_",songMdl.getSongDur()); //These Fields should be your String values of actual column names
            cv.put("_sname_",songMdl.getSongName()); //These Fields should be your String values of actual column names
            cv.put("_suri_",songMdl.getSongUri());
            cv.put("_sdisn_",songMdl.getSongDispName()); //These Fields should be your String values of actual column names
            cv.put("_sarts_",songMdl.getSongArtist());
            cv.put("_salbmid_",songMdl.getSongAlbumId());
            cv.put("_plid_",songMdl.getSongPlayListId());

            res = db_write.insert("songstb", null, cv);

        } catch (Exception ex){

            cls.showLog(ex);

        }

        return res > 0;

    }


    /**
     * An empty alarm id means a new alarm, which is inserted; otherwise the row with that _alid_
     * is updated. A null id returns false. So does an update that changes no row, either because
     * the id is unknown or because the new time clashes with another alarm's.
     */
    public boolean insAlms(AlarmModel ams) {

        SQLiteDatabase db_write;
        ContentValues cv;
        long res;

        try{


            db_write = this.getWritableDatabase();
            cv = new ContentValues();



            cv.put("_alact_",ams.getActive()); //These Fields should be your String values of actual column names
            cv.put("_alrept_",ams.getAlarmRepeat()); //These Fields should be your String values of actual column names
            cv.put("_alsrept_",ams.getSongRepeat());
            cv.put("_alssh_", ams.getShuffled()); //These Fields should be your String values of actual column names
            cv.put("_altime_",ams.getTime());
            cv.put("_allab_",ams.getAlarmText());
            cv.put("_plid_",ams.getSongPlayListId());
            cls.showLog(ams.toString());


            if (!ams.getAlid().isEmpty()) {

                res = db_write.update("almstb", cv, "_alid_=?", new String[]{ams.getAlid()});
                if (res>0){
                    // An alarm edited to inactive is not armed again, so its old one is cancelled.
                    cancelAlm(ams);
                    // setAlarm arms the edited alarm only if it is still active.
                    setAlarm(ams);
                    return true;
                } else {
                    return false;
                }


            } else {

                res = db_write.insert("almstb", null, cv);
                if (res > 0){
                    // The new row id is the alarm's identity, and its PendingIntent's request code.
                    ams.setAlid("" + res);
                    setAlarm(ams);
                    return true;
                }

            }

        } catch (Exception ex){

            cls.showLog(ex);


        }
        return false;
    }

    /**
     * Alarm PendingIntents are matched by action, target class and request code, the alarm's
     * _alid_; their extras are not compared. Integer.parseInt throws here when the playlist id is
     * not numeric, and nothing in this method catches it.
     */
    public void cancelAlm(AlarmModel ams) {
        Intent iaSnd;
        AlarmManager alarmSnd;
        PendingIntent alrmIntentSnd;


        iaSnd = new Intent("com.symeren.apps.songwaker.intent.action.SND.ALARM");
        iaSnd.setClass(mContext, MyAlarmReceiver.class);
        iaSnd.putExtra("_altime_",ams.getTime());
        iaSnd.putExtra("_allab_",ams.getAlarmText());
        iaSnd.putExtra("_plid_",Integer.parseInt(ams.getSongPlayListId()));
        iaSnd.putExtra("isShuffled",ams.getShuffled().equalsIgnoreCase("1"));
        iaSnd.putExtra("isAlarmRepeat",ams.getAlarmRepeat().equalsIgnoreCase("1"));
        iaSnd.putExtra("isSongRepeat",ams.getSongRepeat().equalsIgnoreCase("1"));

        alrmIntentSnd = PendingIntent.getBroadcast(mContext, Integer.parseInt(ams.getAlid()), iaSnd,  PendingIntent.FLAG_UPDATE_CURRENT);
        alarmSnd = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmSnd.cancel(alrmIntentSnd);


    }

    /**
     * Arms one alarm from its model fields, only when it is active ("1"). The time text is split
     * at ':' into hour and minute for today, with seconds zeroed, and moved one day ahead if that
     * moment has passed. At 22:10, "06:45" goes to 06:45 tomorrow while "23:00" stays today. Bad
     * time text or a non-numeric id throws, is logged, and leaves nothing armed.
     */
    public void setAlarm(AlarmModel ams) {
        Intent iaSnd;
        PendingIntent alrmIntentSnd;


        try{

            if (ams.getActive().equalsIgnoreCase("1")) {

                        String [] sdtim = ams.getTime().split(":");

                                  /*  get calendar instance to be able to select what modifications
                                  we want to our Calendar object. In this case,
                                  we want to modify the time*/

                        Calendar cal = Calendar.getInstance();

                                /* get current date into timeOnly object */
                        Calendar timeOnly = (Calendar) cal.clone();

                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sdtim[0]));
                        cal.set(Calendar.MINUTE, Integer.parseInt(sdtim[1]));
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        cls.showLog("cal before:  " + cal.getTime() + "");


                        if (cal.compareTo(timeOnly) < 0) {

                            cal.add(Calendar.DATE, 1);

                        }

                        cls.showLog("cal after:  " + cal.getTime() + "");


                        iaSnd = new Intent("com.symeren.apps.songwaker.intent.action.SND.ALARM");

                        iaSnd.setClass(mContext, MyAlarmReceiver.class);
                        iaSnd.putExtra("_altime_",ams.getTime());
                        iaSnd.putExtra("_plid_",Integer.parseInt(ams.getSongPlayListId()));
                        iaSnd.putExtra("_allab_",ams.getAlarmText());
                        iaSnd.putExtra("isShuffled",ams.getShuffled().equals("1"));
                        iaSnd.putExtra("isAlarmRepeat",ams.getAlarmRepeat().equals("1"));
                        iaSnd.putExtra("isSongRepeat",ams.getSongRepeat().equals("1"));

                        // FLAG_UPDATE_CURRENT and the _alid_ request code make this PendingIntent
                        // match one built earlier for the same alarm. Its extras are refreshed,
                        // and AlarmManager replaces the earlier alarm instead of adding another.
                        alrmIntentSnd = PendingIntent.getBroadcast(mContext, Integer.parseInt(ams.getAlid()), iaSnd, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // Repeating alarms get a daily interval, and since Android 4.4
                        // setRepeating delivers inexactly. One-time alarms use setExact where it
                        // exists.
                        if (ams.getAlarmRepeat().equalsIgnoreCase("1")) {
                            am.setRepeating(AlarmManager.RTC_WAKEUP,   cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alrmIntentSnd);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alrmIntentSnd);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alrmIntentSnd);
                        }


            }

        } catch (Exception ex){

            cls.showLog(ex);

        }


    }


    /**
     * Re-arms every active alarm in almstb and works out each next time the same way
     * setAlarm(AlarmModel) does. Each row has its own try, so a row with bad time text is logged
     * and skipped while the others are still armed.
     */
    public void setAlarm() {

        SQLiteDatabase db_read;
        Cursor crSnd;
        Intent iaSnd;
        PendingIntent alrmIntentSnd;


        db_read = this.getReadableDatabase();

        crSnd = db_read.rawQuery("SELECT * FROM almstb WHERE _alact_= ?", new String[]{"1"});
        // With no active rows the loop is skipped and the cursor is only closed.
        if (crSnd.getCount() > 0 && crSnd.moveToFirst()) {

            do {

                try {

                    String [] sdtim = crSnd.getString(crSnd.getColumnIndex("_altime_")).split(":");


                    /*  get calendar instance to be able to select what modifications
                              we want to our Calendar object. In this case,
                              we want to modify the time*/

                    Calendar cal = Calendar.getInstance();

                            /* get current date into timeOnly object */
                    Calendar timeOnly = (Calendar) cal.clone();

                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sdtim[0]));
                    cal.set(Calendar.MINUTE, Integer.parseInt(sdtim[1]));
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    if (cal.compareTo(timeOnly) < 0) {

                        cal.add(Calendar.DATE, 1);

                    }



                    iaSnd = new Intent("com.symeren.apps.songwaker.intent.action.SND.ALARM");

                    iaSnd.setClass(mContext, MyAlarmReceiver.class);
                    iaSnd.putExtra("_altime_",crSnd.getString(crSnd.getColumnIndex("_altime_")));
                    iaSnd.putExtra("_allab_",crSnd.getString(crSnd.getColumnIndex("_allab_")));
                    iaSnd.putExtra("isShuffled",crSnd.getString(crSnd.getColumnIndex("_alssh_")).equals("1"));
                    iaSnd.putExtra("_plid_",crSnd.getInt(crSnd.getColumnIndex("_plid_")));
                    iaSnd.putExtra("isAlarmRepeat",crSnd.getString(crSnd.getColumnIndex("_alrept_")).equals("1"));
                    iaSnd.putExtra("isSongRepeat",crSnd.getString(crSnd.getColumnIndex("_alsrept_")).equals("1"));

                    // The row's _alid_ is the request code, matching the PendingIntent that
                    // insAlms and cancelAlm build for the same alarm, so this replaces any alarm
                    // already set for it.
                    alrmIntentSnd = PendingIntent.getBroadcast(mContext, crSnd.getInt(crSnd.getColumnIndex("_alid_")), iaSnd,  PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    // Every alarm is set as a one-shot; it is rescheduled each time it fires
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alrmIntentSnd);
                    } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alrmIntentSnd);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alrmIntentSnd);
                    }

                } catch (Exception e){
                    cls.showLog(e);

                }

            } while (crSnd.moveToNext());

        }

        crSnd.close();

    }


    /**
     * Returns 1 if any row of tblNm has fldNm equal to val, else 0, because COUNT(DISTINCT) over
     * rows that all hold one value is at most 1. Three songs with _sdur_ "180" still count as 1.
     * The table and field names go into the SQL text unbound, so they must be plain identifiers.
     * Errors, such as an unknown table, give 0.
     */
    public int getFieldCount(String tblNm, String fldNm, String val) {

        SQLiteDatabase db_read;
        Cursor crlkp;
        String sql;
        int res = 0;

        db_read = this.getReadableDatabase();

        try {


            sql = "SELECT COUNT( DISTINCT " + fldNm + ") AS CNTNO FROM " + tblNm + " WHERE " + fldNm + "=?";

            crlkp = db_read.rawQuery(sql, new String[]{val});
            if (crlkp.getCount() > 0) {

                if (crlkp.moveToFirst()) {

                    res = crlkp.getInt(crlkp.getColumnIndex("CNTNO"));

                }

                crlkp.close();
            }


        } catch (Exception ex) {

            ClassUtils.showLogger(ex);

        }

        return res;


    }


    /**
     * Fetches every row only to see whether there is at least one. Returns true for an empty
     * table, and also when the query fails, since res starts as true.
     */
    public boolean isTableEmpty(String tblNm) {

        SQLiteDatabase db_read;
        Cursor crlkp;
        String sql;
        boolean res = true;

        db_read = this.getReadableDatabase();

        try {

            sql = "SELECT * FROM " + tblNm;

            cls.showLog(sql);

            crlkp = db_read.rawQuery(sql, null);
            if (crlkp.getCount() > 0) {

                res = false;

            }
            crlkp.close();


        } catch (Exception ex) {

            ClassUtils.showLogger(ex);

        }

        return res;


    }


    /**
     * The list begins with the placeholder "Select ", so each name sits one place after its row's
     * position: two playlists give ["Select ", first, second]. Rows come in whatever order SQLite
     * returns them, as the query has no ORDER BY.
     */
    public ArrayList<String> getPlayList() {

        SQLiteDatabase db_read;
        Cursor crPlay;

        ArrayList<String> listPlay = new ArrayList<>();

        listPlay.add("Select ");


        db_read = this.getReadableDatabase();

        try {


            crPlay = db_read.rawQuery("SELECT * FROM playltb", null);
            if (crPlay.getCount() > 0) {

                if (crPlay.moveToFirst()) {

                    do {

                        listPlay.add(crPlay.getString(crPlay.getColumnIndex("_plnm_")));

                    } while (crPlay.moveToNext());


                }

            }
            crPlay.close();


        } catch (Exception ex) {

            ClassUtils.showLogger(ex);

        }

        return listPlay;
    }


    /**
     * Looks up a playlist id by exact name, returning -1 when no playlist has that name or the
     * query fails.
     */
    public int getPlayListId(String plyNm) {

        SQLiteDatabase db_read;
        Cursor crPlay;

        int resPlid = -1;

        db_read = this.getReadableDatabase();

        try {


            crPlay = db_read.rawQuery("SELECT * FROM playltb WHERE _plnm_=?", new String[]{plyNm});
            if (crPlay.getCount() > 0) {

                if (crPlay.moveToFirst()) {


                    resPlid = crPlay.getInt(crPlay.getColumnIndex("_plid_"));


                }

            }
            crPlay.close();


        } catch (Exception ex) {

            ClassUtils.showLogger(ex);

        }

        return resPlid;
    }

    /**
     * The reverse of getPlayListId: returns the name for an id given as text, or "" when none
     * matches or the query fails.
     */
    public String getPlayListNm(String plyID) {

        SQLiteDatabase db_read;
        Cursor crPlay;

        String resPlid = "";

        db_read = this.getReadableDatabase();

        try {


            crPlay = db_read.rawQuery("SELECT * FROM playltb WHERE _plid_=?", new String[]{plyID});
            if (crPlay.getCount() > 0) {

                if (crPlay.moveToFirst()) {


                    resPlid = crPlay.getString(crPlay.getColumnIndex("_plnm_"));


                }

            }
            crPlay.close();


        } catch (Exception ex) {

            ClassUtils.showLogger(ex);

        }

        return resPlid;
    }




}
