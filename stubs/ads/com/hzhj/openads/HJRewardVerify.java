/*
 * Stand-in for the ad SDK's reward verification record; the app reads nothing from it.
 */
package com.hzhj.openads;

public final class HJRewardVerify {
}
