/*
 * Starts the ad SDK at most once per process and remembers the app id it used, so later calls with
 * that id succeed and calls with any other id are refused.
 */
package com.seltanor.ad;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.hzhj.openads.HJAdsSdk;

public final class AdSdkInitializer {
    private static final String TAG = "JuziAdInit";
    /**
     * Empty means not started; it is set only after startWithAppId returns without throwing, so a
     * failed start can be retried.
     */
    private static String initializedId = "";

    private AdSdkInitializer() {
    }

    /**
     * Synchronized so two threads cannot both see the empty id and start the SDK twice.
     */
    public static synchronized boolean ensure(Application application, String appId) {
        if (application == null || TextUtils.isEmpty(appId)) {
            return false;
        }
        if (appId.equals(initializedId)) {
            return true;
        }
        // The SDK can only be started once; a different app id afterwards is refused.
        if (!initializedId.isEmpty()) {
            return false;
        }
        try {
            HJAdsSdk sdk = HJAdsSdk.sharedAds();
            sdk.setPersonalizedAdvertisingOn(true);
            sdk.startWithAppId(application, appId);
            initializedId = appId;
            return true;
        } catch (Throwable error) {
            Log.e(TAG, "SDK initialization failed", error);
            return false;
        }
    }
}
