/*
 * Holds the app's shared constants (preference keys, intent action strings, table and column names
 * and the SQL that creates the songs, playlists and alarms tables) and one process-wide helper
 * instance for everyday chores. getInstance builds that instance once, loads the private
 * preferences file into a static field and records an app id, so the instance save methods need
 * the preferences loaded first, by getInstance or by getSharedPref(Context). The other methods
 * convert player durations and progress values, save preferences, check storage and network state,
 * and open dialogs, share, email and store screens from a given Activity.
 */
package com.symeren.apps.songwaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ClassUtils {
    private static final String mAppName="SongWaker";
    /**
     * Preference key under which setAppId stores the device id once, on the first getInstance
     * call.
     */
    public static final String APPID = "_APP_ID_";

    // audio formats TABLE Names
    public static final String SONGS_TB="songstb";
    public static final String PLAYL_TB="playltb";
    public static final String ALARMS_TB="almstb";

    // alarm broadCast
    public static final String SND_ALARM="com.symeren.apps.songwaker.intent.action.SND.ALARM";
    public static final String MYRECEIVER="com.sngwaker.action.RECEIVER";
    public static final String SET_ALARMS="com.symeren.apps.songwaker.intent.action.SET.ALARMS";

    public static final String ACTION_PLAY = "com.sngwaker.action.PLAY";
    public static final String ACTION_PAUSE = "com.sngwaker.action.PAUSE";
    public static final String ACTION_NEXT = "com.sngwaker.action.NEXT";
    public static final String ACTION_PREV = "com.sngwaker.action.PREV";
    public static final String ACTION_RESUME = "com.sngwaker.action.RESUME";
    public static final String ACTION_STARTTK = "com.sngwaker.action.STARTTK";
    public static final String ACTION_STOPTK = "com.sngwaker.action.STOPTK";
    public static final String ACTION_FORW = "com.sngwaker.action.FORWARD";
    public static final String ACTION_REW = "com.sngwaker.action.REWIND";

    /**
     * These names serve as columns of the songs table and are built into CREATE_SONGS_TB below.
     */
    public static final String SNG_ID = "_sid_";
    public static final String SNG_DUR = "_sdur_";
    public static final String SNG_ALB_ID = "_salbmid_";
    public static final String SNG_ARTS = "_sarts_";
    public static final String SNG_DISP_NAME = "_sdisn_";
    public static final String SNG_TITLE = "_sname_";
    public static final String SNG_URI = "_suri_";
    public static final String SNG_SEL = "_ssel_";

    public static final String LSONGINDEX = "_lsindex_";
    public static final String LSONGPLYURI = "_lsplyURI_";
    public static final String LSONGPLYID = "_lsplyid_";
    public static final String LSONGDURLABEL = "_lsdurlabel_";
    public static final String LSONGCURDURLABEL = "_lsdurcurlabel_";
    public static final String LSONGDURPNT = "_lsdurpnt_";
    public static final String LSONGDURPNTMP = "_lsdurpntmp_";
    public static final String ISSHF = "isShuffled";
    public static final String ISSNGREP = "isSongRepeat";
    public static final String ISSNGREPSTATE = "isSongRepeatState";
    public static final String CHKUPDATE = "isChkUpdateWidget";
    // The update server's address, a setting so that a run can point it at another server
    public static final String UPDURL = "_UPDURL_";
    public static final String UPDURL_DEF = "https://www.songvendor.example/updates/proc.php";

    /**
     * Computed once, when the single instance is created, so it keeps the day of the first
     * getInstance call for the rest of the process.
     */
    final String tStamp = new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date());

    /**
     * Static and shared by every caller; it stays null until getSharedPref(Context) runs for the
     * first time.
     */
    private static SharedPreferences sharedPref;
    private static ClassUtils clsInstance;
    private Context mContext;

    /**
     * The value 1 is also reused as the message code that snapShareScreen posts to its handler.
     */
    public static final int UPDATE_SEEKBAR = 1;
    public static final String PROGRESS = "_progress_";
    public static final String MSEC = "_msec_";
    /**
     * Player state codes; their values 0, 2, 3 and 4 do not clash with UPDATE_SEEKBAR's 1.
     */
    public static final int PAUSE = 0;
    public static final int PLAY = 2;
    public static final int ONCOMPLETE = 3;
    public static final int RESUME = 4;
    public static final int PLAY_AUDIO = 1002;

    // audio formats TABLE Column Names
    public static final String PL_ID = "_plid_";
    public static final String PL_NM = "_plnm_";
    public static final String DUR_TOT = "_dur_tot_";
    public static final String DUR_CUR = "_dur_cur_";
    public static final String ISPLAYING = "_isplaying_";

    // ALARM TABLE Column Names
    public static final String AL_ID = "_alid_";
    public static final String AL_TM = "_altime_";
    public static final String TMHR = "_hr_";
    public static final String TMMIN = "_min_";
    public static final String AL_LB = "_allab_";
    public static final String AL_ACTV = "_alact_";
    public static final String AL_SSH = "_alssh_";
    public static final String AL_REPT = "_alrept_";
    public static final String AL_SREPT = "_alsrept_";
    public static final String ALM_REP = "isAlarmRepeat";

    // Artwork Uri
    public static final Uri artsUri = Uri.parse("content://media/external/audio/albumart");

    // DATABASE VARIABLES & QUERIES
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "_SONGS_DB";
    /**
     * Songs link to a playlist through PL_ID, and SNG_SEL defaults to 1; a row whose title and URI
     * pair already exists is skipped without raising an error, because of ON CONFLICT IGNORE.
     */
    public static final String CREATE_SONGS_TB = "CREATE TABLE IF NOT EXISTS " + SONGS_TB + "(" + SNG_ID + " INTEGER PRIMARY KEY, " + SNG_DUR + " VARCHAR, " + PL_ID + " INTEGER, " + SNG_ALB_ID + " VARCHAR, " + SNG_ARTS + " VARCHAR, " + SNG_DISP_NAME + " VARCHAR, " + SNG_TITLE + " VARCHAR, " + SNG_URI + " VARCHAR," + SNG_SEL + " VARCHAR(1) default 1,  UNIQUE(" + SNG_TITLE + "," + SNG_URI + ") ON CONFLICT IGNORE )";
    /**
     * Playlist names are unique, so inserting a name that already exists is ignored, not
     * duplicated.
     */
    public static final String CREATE_PLAYLIST_TB = "CREATE TABLE IF NOT EXISTS " + PLAYL_TB + "(" + PL_ID + " INTEGER PRIMARY KEY, " + PL_NM + " VARCHAR, UNIQUE(" + PL_NM + ") ON CONFLICT IGNORE )";
    /**
     * Alarms are unique on their time string, so a second alarm at the same time is ignored; new
     * alarms start active (1), with both repeat columns defaulting as written.
     */
    public static final String CREATE_ALMS_TB = "CREATE TABLE IF NOT EXISTS " + ALARMS_TB + "(" + AL_ID + " INTEGER PRIMARY KEY, " + AL_TM + " VARCHAR, " + AL_LB + " VARCHAR, " + AL_ACTV + " VARCHAR DEFAULT 1, " + AL_SSH + " VARCHAR  DEFAULT 0, " + AL_REPT + " VARCHAR DEFAULT 1, " + PL_ID + " INTEGER, " + AL_SREPT + " VARCHAR DEFAULT 0,  UNIQUE(" + AL_TM + ") ON CONFLICT IGNORE )";

    // seek step for forward and backward
    public static int seekForwardTime = 5000; // 5000 milliseconds
    /**
     * Both seek steps are mutable statics, so a change made anywhere applies to every user of the
     * class.
     */
    public static int seekBackwardTime = 5000; // 5000 milliseconds

    /**
     * Private, so the only way to get an instance is getInstance, which keeps the first one
     * created.
     */
    private ClassUtils(Context context) {
        mContext = context;
    }

    /**
     * Not synchronized. The first Context passed is kept for the life of the process and later
     * ones are ignored, so passing an Activity keeps that Activity referenced. The first call also
     * loads the preferences that the instance getSharedPref() returns, and stores the app id.
     */
    public static ClassUtils getInstance(Context context) {
        if (clsInstance == null) {
            clsInstance = new ClassUtils(context);
            // This must run before setAppId, because setAppId reads through the instance
            // getSharedPref(), which only returns the static field and would be null otherwise.
            getSharedPref(context);
            clsInstance.setAppId();
        }
        return clsInstance;
    }

    /**
     * Synchronized, so the preferences file is opened once even under concurrent calls; the first
     * Context to arrive loads it, and later calls return the same object.
     */
    public static synchronized SharedPreferences getSharedPref(Context context){
        if(sharedPref==null){
            sharedPref=context.getSharedPreferences(mAppName,Context.MODE_PRIVATE);
        }
        return sharedPref;
    }

    private void setAppId(){
        // Only writes when no id is stored yet, so the id chosen on the first run is kept
        // afterwards.
        if(getSharedPref().getString(APPID,null)==null){
            String aId=Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(aId==null){
                // Fallback when the system returns no ANDROID_ID: a prefix plus the current time
                // down to the second.
                aId="_APPID_"+ new SimpleDateFormat("yy-MM-dd_HHmmss", Locale.UK).format(new Date());
            }
            // Uses saveStrSharedPref, which commits synchronously, so the id is on disk before
            // getInstance returns.
            saveStrSharedPref(APPID,aId);
        }
    }

    /**
     * Keeps the screen lit only while this activity's window is showing; screenOff clears the same
     * flag.
     */
    public void screenOn(Activity activity){
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void screenOff(Activity activity){
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Function to convert milliseconds time to Timer Format hh:mm:ss or mm:ss
     */
    public String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";
        String minuteString = "";
        String hourString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        // Hours are removed first; for 3723000 ms this gives 1 hour, 2 minutes and 3 seconds.
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Add hour or skip
        if (hours > 0){
            // Hours appear only when non-zero and are never zero-padded, so 65000 ms becomes
            // "01:05" and 3723000 ms becomes "1:02:03".
            hourString = hours + ":";
        }
        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        // Prepending 0 to minute if it is one digit
        if (minutes < 10) {
            minuteString = "0" + minutes;
        } else {
            minuteString = "" + minutes;
        }
        // Minutes and seconds are always two digits, since each was padded above.
        finalTimerString = hourString + minuteString + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     *
     * @param currentDuration
     * @param totalDuration
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;
        // Both durations are cut to whole seconds before dividing; for example 30500 ms of 120900
        // ms becomes 30 of 120, giving 25.
        long currentSeconds = (int) (currentDuration / 1000);
        // The division is done in double, so a zero total gives no exception: NaN (returned as 0)
        // when current is also 0, and Integer.MAX_VALUE otherwise.
        long totalSeconds = (int) (totalDuration / 1000);
        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;
        // return percentage
        return percentage.intValue();
    }

    /**
     * Reverses getProgressPercentage for a seek position: progress 50 of 245600 ms becomes 245 s,
     * then 122.5 truncated to 122, returned as 122000 ms.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = (totalDuration / 1000);
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Returns the static field as is, so it is null if neither getInstance nor
     * getSharedPref(Context) has run yet.
     */
    public SharedPreferences getSharedPref() {
        return sharedPref;
    }

    /**
     * apply() writes in the background and reports nothing, unlike saveStrSharedPref.
     */
    public void saveIntSharedPref(String strKey,int intVal){
        SharedPreferences.Editor spe=getSharedPref().edit();
        spe.putInt(strKey, intVal);
        spe.apply();
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded.
     */
    public boolean saveStrSharedPref(String strKey,String strVal){
        SharedPreferences.Editor spe=getSharedPref().edit();
        spe.putString(strKey, strVal);
        return spe.commit();
    }

    public void saveBoolSharedPref(String strKey,boolean blnVal){
        SharedPreferences.Editor spe=getSharedPref().edit();
        spe.putBoolean(strKey, blnVal);
        spe.apply();
    }

    /**
     * Groups digits by US rules, so 1234567 becomes "1,234,567" whatever the device locale.
     */
    public String numThou(long dbl){
        return NumberFormat.getInstance(Locale.US).format(dbl);
    }

    /**
     * Returns a path ending in a slash, so callers can append a file name directly.
     */
    public String getRootDir(){
        return Environment.getExternalStorageDirectory()+"/"+mAppName+"/";
    }

    /**
     * Check for active network connectivity.
     * @return true if any network is connected
     */

    public boolean isNetworkAvailable() {
        // Returns false when the service or its network list is absent; otherwise true as soon as
        // any listed network reports CONNECTED.
        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo[] info = conMgr.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the device and build details that sendEmail puts below a marker line in the email
     * body; it returns an empty string if the package lookup fails.
     */
    private String getAppPhoneInfo() {
        StringBuilder sbInfo = new StringBuilder();
        PackageInfo pInfo;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            sbInfo.append("\n\n\n\n====   TYPE ABOVE THIS LINE   ====\n");
            sbInfo.append("VersionName: " + pInfo.versionName + "\n");
            sbInfo.append("VersionCode: " + pInfo.versionCode + "\n");
            sbInfo.append("Model: " + Build.MODEL + "\n");
            sbInfo.append("Manufacturer: " + Build.MANUFACTURER + "\n");
            sbInfo.append("Api Level: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
        } catch (PackageManager.NameNotFoundException e1) {
            showLog(e1.toString());
            return "";
        }
        return sbInfo.toString();
    }

    /**
     * Shows a feedback dialog whose rate button opens this package's store page in a viewer; the
     * "Later" button just closes it.
     */
    public void RateDialog(final Activity activity) {
            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("Send Feedback");
                alertDialog.setMessage("Feel free to send us your comments and observations." +
                        "We will be glad to hear from you and Please give us a good rating. Thank you");
                alertDialog.setPositiveButton(activity.getString(R.string.rateus), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = activity.getPackageName();
                        Intent intt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        activity.startActivity(intt);
                    }
                });
                alertDialog.setNeutralButton("Later", null);
                alertDialog.create();
                alertDialog.show();
            } catch (Exception e) {
                // A NullPointerException is dropped silently; any other failure goes to showLog.
                if (!(e instanceof NullPointerException)) {
                    showLog(e.toString());
                }
            }

    }

    public Boolean isSdAvailable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the system share chooser with the subject and a store link for this package; an empty
     * subject is replaced by a default line.
     */
    public void shareDialog(Activity activity, String localSubject) {
        try {
            // A null subject throws here and ends in the NullPointerException branch below, so
            // nothing is shared.
            if (localSubject.equals("")) {
                localSubject = "Let your favourite songs be your notifier";
            }
            final String appPackageName = activity.getPackageName();
            String app_name = activity.getString(R.string.app_name);
            Intent intt = new Intent(Intent.ACTION_SEND);
            intt.setType("text/plain");

            intt.putExtra(Intent.EXTRA_SUBJECT, localSubject);

            intt.putExtra(Intent.EXTRA_TEXT, localSubject + "\n\nDownload " + app_name + " @ https://play.google.com/store/apps/details?id=" + appPackageName);
            intt.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.shr));
            activity.startActivity(Intent.createChooser(intt, activity.getString(R.string.shr) + " " + app_name));
        } catch (Exception e) {
            if (!(e instanceof NullPointerException)) {
                showLog(e.toString());
            }
        }
    }

    /**
     * Unlike the other dialog helpers this has no try block, and it takes its strings from the
     * stored context while starting the chooser from the given activity.
     */
    public void sendEmail(Activity activity) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name) + " " + "App: Feedback");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_TEXT, "***  Please feel free to share your experience, observations, comments with me.  *****" + "\n\n\n\n\n\n\n\n\n" + getAppPhoneInfo());
            emailIntent.putExtra(Intent.EXTRA_TITLE, mContext.getString(R.string.app_name) + " : " + "Contact Us by Email");
            activity.startActivity(Intent.createChooser(emailIntent, "Contact Us By Email"));
    }

    public void getMoreApps(Activity activity) {
            try {
                // Opens the store search only when some network is connected; otherwise it shows a
                // short toast instead.
                if (isNetworkAvailable()) {
                    Intent intt = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Demo Studio"));
                    activity.startActivity(intt);
                } else {
                    showToast("No Internet Connection Found");
                }
            } catch (Exception e) {
                if (!(e instanceof NullPointerException)) {
                    showLog(e.toString());
                }
            }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public int getAppVersionCode() {
        int vrsCode=0;
        try {
            vrsCode=mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vrsCode;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getAppVersionName() {
        String vrsName="";
        try {
            vrsName=mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            showLog(e);
        }
        return vrsName;
    }

    public String getAppPackageName() {
        return mContext.getPackageName();
    }

    public void alertMsg(Activity activity, String localMessage) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.info));
        alertDialog.setMessage(localMessage);
        alertDialog.setNeutralButton(activity.getString(R.string.ok), null);
        alertDialog.create();
        alertDialog.show();
    }

    public int getNoteSmalIcon() {
        // From API 21 on it returns the shield drawable, and below that the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.shield : R.mipmap.ic_launcher;
    }

    public Bitmap getNoteLargIcon() {
        return BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
    }

    public Spannable makeBold(String strBld) {
        SpannableStringBuilder sb = new SpannableStringBuilder(strBld);
        // The span covers the whole text; EXCLUSIVE_EXCLUSIVE means text inserted later at either
        // edge is not bold.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public Spannable makeItalic(String strItl) {
        SpannableStringBuilder sb = new SpannableStringBuilder(strItl);
        sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Shows a long toast on the given activity, while showToast(String) shows a short one on the
     * stored context.
     */
    protected void showToast(Activity activity, String localMessage) {
        Toast.makeText(activity, localMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Captures the activity's whole window two seconds after the call, saves it as a PNG in a
     * fixed folder on external storage and adds it to the media gallery.
     */
    public void snapShareScreen(final Activity activity) {
        // The file name comes from the time of this call, not from the moment the capture runs.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date())+"_.png";
        Timer timer = new Timer();

        // A Handler built with no Looper binds to the calling thread's Looper, so the capture runs
        // on the thread that called this method, which must have a Looper, while the Timer thread
        // only posts.
        final Handler sHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // When external storage is not mounted the capture is skipped with no message.
                if (isSdAvailable()) {
                    Bitmap bm;
                    try {
                        View v1 = activity.findViewById(android.R.id.content).getRootView();
                        v1.setDrawingCacheEnabled(true);
                        bm = v1.getDrawingCache();
                        File myDir = new File(Environment.getExternalStorageDirectory() + "/SweetWords/");
                        if (!myDir.exists()) {
                            // mkdir creates only this one directory level.
                            myDir.mkdir();
                        }
                        File file = new File(myDir, timeStamp);
                        file.createNewFile();

                        FileOutputStream fostr = new FileOutputStream(file);

                        // PNG is lossless, so the quality value 80 has no effect on the output.
                        bm.compress(Bitmap.CompressFormat.PNG, 80, fostr);

                        fostr.flush();

                        fostr.close();
                        // The toast appears before the image is added to the gallery, so it is
                        // shown even if that insert fails.
                        Toast.makeText(activity, "Screen Snapped. Check Photo Gallery", Toast.LENGTH_SHORT).show();
                        MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), "SpellingBeer ScreenShot");
                    } catch (NullPointerException nulEx) {
                    } catch (IOException e) {
                    } catch (Throwable t) {
                        throw t;
                    }
                }
            }
        };

        // The timer posts once, after 2000 ms; the handler ignores the message code it receives.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg=sHandler.obtainMessage(UPDATE_SEEKBAR);
                msg.sendToTarget();
            }
        }, 2000);
    }

    /**
     * Follows the java.util.Calendar day numbering, where Sunday is 1 and Saturday is 7; any other
     * value returns null.
     */
    public String getDays(int day) {
        String s=null;
        switch(day){
            case 1:
                s="Sun";
                break;
            case 2:
                s="Mon";
                break;
            case 3:
                s="Tue";
                break;
            case 4:
                s="Wed";
                break;
            case 5:
                s="Thu";
                break;
            case 6:
                s="Fri";
                break;
            case 7:
                s="Sat";
                break;
        }
        return s;
    }

    public String procDur(final String durS){
        try{
            // Integer.parseInt allows only values up to about 24.8 days in milliseconds; anything
            // larger, or non-numeric text, is caught below and the input is returned unchanged.
            long dur= Integer.parseInt(durS);
            int hours   = (int) (dur / (1000*60*60));
            int minutes = (int) ((dur % (1000*60*60)) / (1000*60));
            int seconds = (int) (((dur % (1000*60*60)) % (1000*60)) / 1000);
            // Every field is padded to two digits, so "3723000" becomes "01:02:03", unlike
            // milliSecondsToTimer, which drops a zero hour.
            return String.format("%02d:%02d:%02d", hours, minutes,seconds);

        }catch(Exception e){
            showLog(e);
        }
        return durS;
    }

    /**
     * Uses the context stored by getInstance, so it works without an Activity.
     */
    public void showToast(String txt){
        Toast.makeText(mContext, txt, Toast.LENGTH_SHORT).show();
    }

    public void showLog(Exception e){
    }

    public void showLog(String txt){
    }

    public static void showLogger(String txt){
    }

    public static void showLogger(Exception e){
    }

    public String getIntAdUnitId(){
        return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }
}
