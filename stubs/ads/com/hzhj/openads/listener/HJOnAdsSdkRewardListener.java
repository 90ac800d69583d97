/*
 * Stand-in for the ad SDK's rewarded video callbacks.
 */
package com.hzhj.openads.listener;

import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsSdkRewardListener {
    void onVideoAdLoadSuccess(String placementId);

    void onVideoAdLoadError(HJAdError error, String placementId);

    void onVideoAdPlayStart();

    void onVideoAdPlayError(HJAdError error, String placementId);

    void onVideoAdPlayEnd();

    void onVideoAdClosed();

    void onVideoAdClicked();

    void onVideoRewarded(String placementId, HJRewardVerify verify);
}
