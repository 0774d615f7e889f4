/*
 * Application entry point that starts crash reporting, restores the saved night-mode flag and sets
 * remote-config defaults before fetching. It registers itself for activity lifecycle callbacks. It
 * counts started activities so it can tell when the app leaves the foreground. At that point it
 * queues alarm scheduling on AlarmJobIntentService.
 */
package com.symeren.apps.songwaker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static MainApplication appInstance;
    /**
     * Number of activities started but not yet stopped. Zero means none is visible.
     */
    private int activityReferences = 0;
    /**
     * Set on every stop. It is true when the stop comes from a configuration change such as
     * rotation, so the count briefly reaching zero is not treated as going to the background.
     */
    private boolean isActivityChangingConfigurations = false;
    /**
     * Static, so the flag is shared by every instance, including one returned by getInstance.
     */
    private static boolean isNightModeEnabled;

    public void setNightModeEnabled(boolean nightModeEnabled) {
        isNightModeEnabled = nightModeEnabled;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The instance comes
     * from the constructor, and onCreate does not store itself here.
     */
    public static synchronized MainApplication getInstance() {
        if (null == appInstance) {
            appInstance = new MainApplication();

        }
        return appInstance;

    }

    public boolean isNightModeEnabled() { return isNightModeEnabled; }

    @Override
    public void onCreate() {

        super.onCreate();

        try {

            Fabric.with(this, new Crashlytics());

        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }

        // ***** Load Night Mode saved state ****** //
        try {
            // Reads the "ngton" shared preference, which defaults to false. A failure leaves the
            // flag false.
            isNightModeEnabled = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("ngton", false);
        } catch (Exception ignored) { }


        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        ClassUtils cls = ClassUtils.getInstance(getApplicationContext());

        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put("sgwr_force_update_required", false);
        // The default update version is the installed version code, so until a fetched value
        // arrives no newer version is implied.
        remoteConfigDefaults.put("sgwr_update_version_code", cls.getAppVersionCode());
        remoteConfigDefaults.put("sgwr_update_store_url", "https://play.google.com/store/apps/details?id=com.symeren.apps.songwaker");

        firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);

        // Fetches with a 60-second cache expiration. Fetched values are not used until activated,
        // so on success fetchAndActivate is called, which fetches again and activates.
        firebaseRemoteConfig.fetch(60L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched values are returned.
                            ClassUtils.showLogger("remote config is fetched.");

                            firebaseRemoteConfig.fetchAndActivate();
                        }
                    }
                });

        // Call this onCreate of our Application class
        try {
            registerActivityLifecycleCallbacks(this);
        }catch (Exception ignored) {}
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        ClassUtils.showLogger("App Enters Foreground 1");
        // For example, the first start moves the count from 0 to 1 and logs the foreground entry.
        // A second activity starting while the first is visible moves it from 1 to 2 with no log.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {

            // App enters foreground
            ClassUtils.showLogger("App Enters Foreground 2");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        ClassUtils.showLogger("App Enters Background 1");
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        // Example: A starts (1), B starts (2), A stops (1), B stops (0) with no configuration
        // change, so the alarms are queued. During a rotation the stop sets the flag, so reaching
        // 0 is skipped. The restart from 0 to 1 then also skips the foreground branch.
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            // App enters background
            ClassUtils.showLogger("App Enters Background 1");

            // schedule the alarms
            Intent intent = new Intent(getApplicationContext(), AlarmJobIntentService.class);
            // This action tells the service to set the alarms.
            intent.setAction("com.symeren.apps.songwaker.intent.action.SET.ALARMS");
            AlarmJobIntentService.enqueueWork(getApplicationContext(),intent);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
