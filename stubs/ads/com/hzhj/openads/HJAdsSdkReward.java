/*
 * Stand-in for the ad SDK's rewarded video ad. loadAd fails when the SDK was not started or the
 * placement id is empty, else the ad is ready; show plays a plain ad: play start, reward, play
 * end and close, each posted to the main looper. It unlocks nothing: the app counts the ads.
 */
package com.hzhj.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;

import java.util.Map;

public final class HJAdsSdkReward {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HJRewardAdRequest request;
    private HJOnAdsSdkRewardListener listener;
    private boolean ready;

    public HJAdsSdkReward(Activity activity, HJRewardAdRequest request, HJOnAdsSdkRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadAd() {
        String placement = request.getPlacementId();
        if (!HJAdsSdk.sharedAds().isStarted()) {
            post(() -> listener.onVideoAdLoadError(new HJAdError(4001, "SDK 未初始化"), placement));
        } else if (placement == null || placement.isEmpty()) {
            post(() -> listener.onVideoAdLoadError(new HJAdError(4002, "广告位为空"), placement));
        } else {
            ready = true;
            post(() -> listener.onVideoAdLoadSuccess(placement));
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Map<String, Object> options) {
        String placement = request.getPlacementId();
        if (!ready) {
            post(() -> listener.onVideoAdPlayError(new HJAdError(4003, "广告未加载"), placement));
            return;
        }
        ready = false;
        post(() -> listener.onVideoAdPlayStart());
        post(() -> listener.onVideoRewarded(placement, new HJRewardVerify()));
        post(() -> listener.onVideoAdPlayEnd());
        post(() -> listener.onVideoAdClosed());
    }

    public void destroy() {
        ready = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable event) {
        handler.post(() -> {
            if (listener != null) {
                event.run();
            }
        });
    }
}
