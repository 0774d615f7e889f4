/*
 * Decides from Firebase Remote Config values whether the installed build must update and, if so,
 * hands the store link and message to a listener. Callers chain
 * with(context).onUpdateNeeded(listener).check(), which builds a checker and runs check() at once.
 * check() performs no fetch itself, so it reads the values currently active in the config
 * instance. It acts only when the force-update flag is true and the remote version code is
 * numerically greater than the installed versionCode.
 */
package com.symeren.apps.songwaker;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ForceUpdateChecker {
    /**
     * Names of the Remote Config parameters that check() reads.
     */
    public static final String KEY_UPDATE_REQUIRED = "sgwr_force_update_required";
    public static final String KEY_CURRENT_VERSION = "sgwr_update_version_code";
    public static final String KEY_UPDATE_URL = "sgwr_update_store_url";
    public static final String KEY_UPDATE_MSG = "sgwr_update_msg";
    private static final String TAG = ForceUpdateChecker.class.getSimpleName();
    private Context context;

    private OnUpdateNeededListener onUpdateNeededListener;

    public ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void check() {
        FirebaseRemoteConfig fRemoteConfig = FirebaseRemoteConfig.getInstance();
        ClassUtils.showLogger("check() Entered.... ");
        // When the flag is false or unset, nothing else is read and no callback happens.
        if (fRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            final String curVersn = fRemoteConfig.getString(KEY_CURRENT_VERSION);
            final String appVersion = getAppVersion(context);
            final String updateUrl = fRemoteConfig.getString(KEY_UPDATE_URL);
            final String updateMsg = fRemoteConfig.getString(KEY_UPDATE_MSG);
            ClassUtils.showLogger("curVersn: "+curVersn+"\tappVersion: "+appVersion);

            try {
                // An empty installed version (package lookup failed) or a non-numeric remote value
                // makes parsing throw; the exception is caught below and no callback happens.
                int curVrsnCd=Integer.parseInt(appVersion);
                int newVrsnCd=Integer.parseInt(curVersn);
                // Only a strictly newer remote code triggers the callback: remote "15" against
                // installed 14 does, while equal codes do not.
                if(newVrsnCd>curVrsnCd) {
                    // The listener is optional; with none set, a needed update is detected but not
                    // reported.
                    if (onUpdateNeededListener != null) {
                        onUpdateNeededListener.onUpdateNeeded(updateUrl, updateMsg);
                    }
                }
            } catch (NumberFormatException e){
                ClassUtils.showLogger(e);
            }
        }
    }

    private String getAppVersion(Context context) {
        String result = "";
        try {
            result = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            // Strips letters and hyphens; for the integer versionCode this leaves the digits, so
            // 14 stays "14", and a negative code loses its sign.
            result = result.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            ClassUtils.showLogger(e);
        }

        return result;
    }

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl,String updateMsg);
    }

    public static class Builder {
        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        /**
         * Shortcut for build() followed by check(); it returns the checker so the caller can run
         * check() again later.
         */
        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();

            return forceUpdateChecker;
        }
    }
}
