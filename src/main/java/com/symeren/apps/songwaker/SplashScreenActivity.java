/*
 * Launch screen that checks runtime permissions before opening ScrollingActivity. On API 23 and
 * above, onCreate and onResume both call ensurePerms, which asks Permiso for the storage,
 * phone-state and boot-completed permissions when a permission-group check returns denied. When
 * all are granted it starts ScrollingActivity and finishes; on a refusal it shows an alert and
 * ends the process two seconds later. Below API 23 it skips the request and starts
 * ScrollingActivity directly, and onRequestPermissionsResult forwards results to Permiso.
 */
package com.symeren.apps.songwaker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.greysonparrelli.permiso.Permiso;

public class SplashScreenActivity extends AppCompatActivity {

    ClassUtils cls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        cls = ClassUtils.getInstance(this);
        // Permiso needs the current activity before it can request permissions; onResume sets it
        // again.
        Permiso.getInstance().setActivity(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ensurePerms();
            } else {
                // The main thread is blocked for 2000 ms before the next screen is started.
                Thread.sleep(2000);
                Intent toP = new Intent(this, ScrollingActivity.class);
                toP.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(toP);
                finish();
            }

        } catch (Exception e) {
            cls.showLog(e);
        }
    }

    private void ensurePerms() {
        try {
            // The checks use the two permission-group names; if neither returns denied, no request
            // is made and this method starts nothing.
            if (this.checkSelfPermission("android.permission-group.STORAGE") == PackageManager.PERMISSION_DENIED || this.checkSelfPermission("android.permission-group.PHONE") == PackageManager.PERMISSION_DENIED) {
                Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                    @Override
                    public void onPermissionResult(Permiso.ResultSet resultSet) {
                        if (resultSet.areAllPermissionsGranted()) {
                            startActivity(new Intent(SplashScreenActivity.this, ScrollingActivity.class));
                            finish();
                        } else {
                            cls.alertMsg(SplashScreenActivity.this, getString(R.string.pererr));
                            // The alert stays on screen for two seconds before the app closes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    System.exit(0);
                                }
                            }, 2000);
                        }
                    }

                    @Override
                    public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                        // The callback is handed back to Permiso so the request can continue after
                        // the rationale dialog closes.
                        Permiso.getInstance().showRationaleInDialog("Permission Request", getString(R.string.app_name) + " requires the following permission for app to function as should be. Kindly grant request", null, callback);
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
            }
        } catch (Exception e) {
            cls.showLog(e);
        }
    }


    @Override
    protected void onResume() {
        // The activity is given to Permiso before super.onResume, ahead of any request made below.
        Permiso.getInstance().setActivity(this);
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ensurePerms();
        } else {
            startActivity(new Intent(SplashScreenActivity.this, ScrollingActivity.class));
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets Permiso match the request and call onPermissionResult.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }


    /**
     * After the given delay, starts this splash activity again and finishes the current instance;
     * any exception is ignored.
     */
    public void timerDelayRunForScroll(long time) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent gtp = new Intent(SplashScreenActivity.this, SplashScreenActivity.class);
                    startActivity(gtp);
                    finish();
                } catch (Exception e) {
                }
            }
        }, time);
    }


}
