/*
 * Runs as an IntentService that checks for an app update when it receives the "isChkUpdateWidget"
 * action. It posts the app's package name, version code and stored app id to an address kept in
 * shared preferences, then saves the version code and feature text the server sends back.
 * urlBeginSet opens the connection and its writer into fields that chk4Update then uses, so it
 * must run first on each check.
 */
package com.symeren.apps.songwaker;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyServiceIntent extends IntentService {


    ClassUtils cls;
    MySqliteDb sql;

    /**
     * Connection state shared between urlBeginSet and chk4Update; each check overwrites it.
     */
    URL url;
    HttpURLConnection conn;
    OutputStream os;
    BufferedWriter writer, bufWriter1, bufWriter2;
    /**
     * Formatted once, when the service object is built, as two-digit year, month and day.
     */
    final String tStamp = new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date());



    public MyServiceIntent(){
        super("MyServiceIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent action dictates the course of action executed by the service

        cls = ClassUtils.getInstance(getApplicationContext());
        sql = MySqliteDb.getInstance(getApplicationContext());


        // Other actions are ignored.
        if (intent.getAction().equalsIgnoreCase("isChkUpdateWidget")){

            chk4Update();

        }

    }

    private void chk4Update() {


        try{


            // urlBeginSet logs its own errors and swallows them. A failed connection therefore
            // shows up below as an exception from writer or conn, and the outer catch logs it.
            urlBeginSet();

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "chkVer")
                    .appendQueryParameter("pkgName", cls.getAppPackageName())
                    .appendQueryParameter("curVer", cls.getAppVersionCode() + "")
                    .appendQueryParameter("swid", cls.getSharedPref().getString("_APP_ID_", ""));
            // getEncodedQuery yields a form body such as opt=chkVer&pkgName=…&curVer=…&swid=…,
            // with each value URL-encoded; a missing app id is sent as an empty swid.
            String query = builder.build().getEncodedQuery();

            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            // Closing the body first completes the request. getResponseCode then waits for the
            // status line, for no longer than the 15-second read timeout.
            int responseCode = conn.getResponseCode();
            cls.showLog("   URL RESP SYNC  ***       " + conn.getResponseMessage() );

            if (responseCode == HttpURLConnection.HTTP_OK) {

                String line = "";
                String response = "";

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));


                // Lines are joined without their line breaks, so a two-line reply arrives as one
                // string.
                while ((line = in.readLine()) != null) {
                    response += line;
                }
                in.close();
                conn.disconnect();
                cls.showLog("SYNCDATA  ***      " + response);
                // An empty body, or one that looks like an HTML page, leaves the stored version
                // values untouched.
                if (!response.equalsIgnoreCase("") && !response.contains("<head>") && !response.contains("<html>")){
                    try {

                        // Expected reply is "code%%features". For example, "15%%New themes" stores
                        // "15" and "New themes". A reply without features stores "" for them.
                        String [] recVer = response.split("%%");
                        cls.saveStrSharedPref("_NVERCODE", recVer[0]);
                        cls.saveStrSharedPref("_NVERFEAT",  recVer.length > 1 ? recVer[1] : "");



                    } catch (Exception e) {
                        cls.showLog(e);
                    }

                }



            }


        } catch(Exception ex){
            cls.showLog(ex);
        }

    }

    private void urlBeginSet() {

        try {
            // The address is read from shared preferences on each check and falls back to
            // ClassUtils.UPDURL_DEF. setDoOutput makes the POST carry the body written later.
            url = new URL(cls.getSharedPref().getString(ClassUtils.UPDURL, ClassUtils.UPDURL_DEF));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        } catch (MalformedURLException e) {
            cls.showLog(e);
        } catch (ProtocolException e) {
            cls.showLog(e);
        } catch (UnsupportedEncodingException e) {
            cls.showLog(e);
        } catch (IOException e) {
            cls.showLog(e);
        }


    }

}
