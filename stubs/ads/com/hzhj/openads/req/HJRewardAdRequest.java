/*
 * Stand-in for the ad SDK's rewarded ad request: placement id (user and options go unused here).
 */
package com.hzhj.openads.req;

import java.util.Map;

public final class HJRewardAdRequest {
    private final String placementId;

    public HJRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
