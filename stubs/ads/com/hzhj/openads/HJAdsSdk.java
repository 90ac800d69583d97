/*
 * Stand-in for the ad SDK's entry point (no registry serves the SDK). It only remembers the
 * app id it was started with, so that a reward ad can refuse to load before the start.
 */
package com.hzhj.openads;

import android.app.Application;

public final class HJAdsSdk {
    private static final HJAdsSdk SHARED = new HJAdsSdk();

    private String appId = "";

    private HJAdsSdk() {
    }

    public static HJAdsSdk sharedAds() {
        return SHARED;
    }

    /** Nothing here is personalised; the switch is accepted and ignored. */
    public void setPersonalizedAdvertisingOn(boolean on) {
    }

    public void startWithAppId(Application application, String appId) {
        if (application == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is empty");
        }
        this.appId = appId;
    }

    boolean isStarted() {
        return !appId.isEmpty();
    }
}
