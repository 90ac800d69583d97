/*
 * Runs one rewarded video placement for a host activity. loadAndShow or preload lazily creates the
 * SDK ad, loads it and, when a show was asked for, opens it, reporting status through Listener.
 * SDK callbacks are re-posted to the main looper and dropped after release. Timeouts fail stuck
 * loads or opens. The host forwards pause and resume through onHostPaused and onHostResumed so a
 * missing close callback can still be settled. A reward that arrives after the close was settled
 * triggers a further onAdClosed(true).
 */
package com.seltanor.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hzhj.openads.HJAdsSdkReward;
import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;

import java.util.HashMap;

public final class RewardGate {
    /**
     * onState carries a user-facing message and whether work is in progress.
     */
    public interface Listener {
        void onRewardEarned();

        void onAdClosed(boolean completed);

        void onState(String message, boolean busy);
    }

    private static final String TAG = "JuziReward";
    private static final long LOAD_TIMEOUT_MS = 25_000L;
    private static final long SHOW_TIMEOUT_MS = 15_000L;
    /**
     * Delay after the host resumes before the ad is settled without a close callback.
     */
    private static final long RETURN_SETTLE_MS = 1_200L;

    private final Activity activity;
    private final String placementId;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HJAdsSdkReward rewardAd;
    private boolean loading;
    private boolean playing;
    private boolean rewarded;
    private boolean closeDelivered;
    /**
     * True when a finished load should open the ad at once; false for a preload, which only
     * reports readiness.
     */
    private boolean showRequested;
    private boolean released;
    /**
     * True from the show request until the ad is settled or fails; pause and resume are tracked
     * only while it is set.
     */
    private boolean awaitingAdReturn;
    /**
     * Set when the host pauses during a show, so the next resume arms the return fallback.
     */
    private boolean hostPausedForAd;
    private Runnable operationTimeout;
    private Runnable returnFallback;

    public RewardGate(Activity activity, String placementId, Listener listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Ignored while released, loading or playing. A ready ad is shown at once; otherwise it loads
     * under a 25 s timeout and onVideoAdLoadSuccess shows it.
     */
    public void loadAndShow() {
        if (released || loading || playing) {
            return;
        }
        if (!RewardAdCompat.canShow(activity)) {
            listener.onState("页面暂不可展示广告，请返回后重试", false);
            return;
        }
        // Reset on each attempt so a reward or close from an earlier show does not count.
        rewarded = false;
        closeDelivered = false;
        showRequested = true;

        try {
            ensureRewardAd();
            if (rewardAd.isReady()) {
                showReadyAd();
                return;
            }
            loading = true;
            listener.onState("广告加载中...", true);
            scheduleOperationTimeout(LOAD_TIMEOUT_MS, "广告加载超时，请重试");
            HJAdsSdkReward rewardAd = this.rewardAd;
            rewardAd.loadAd();
        } catch (Throwable error) {
            Log.e(TAG, "Load failed", error);
            fail("广告服务初始化失败，请重试");
        }
    }

    public void preload() {
        if (released || loading || playing) {
            return;
        }
        try {
            ensureRewardAd();
            if (rewardAd.isReady()) {
                listener.onState("广告已准备好", false);
                return;
            }
            // Reached only when idle, so it never cancels a pending loadAndShow.
            showRequested = false;
            loading = true;
            listener.onState("正在提前准备广告...", true);
            scheduleOperationTimeout(LOAD_TIMEOUT_MS, "广告准备超时，可点击按钮重试");
            HJAdsSdkReward rewardAd = this.rewardAd;
            rewardAd.loadAd();
        } catch (Throwable error) {
            Log.e(TAG, "Preload failed", error);
            fail("广告准备失败，可点击按钮重试");
        }
    }

    /**
     * The ad object is built once and reused across shows until release destroys it.
     */
    private void ensureRewardAd() {
        if (rewardAd != null) {
            return;
        }
        HJRewardAdRequest request = new HJRewardAdRequest(
                placementId,
                AdUserId.get(activity),
                new HashMap<>()
        );
        rewardAd = new HJAdsSdkReward(activity, request, new HJOnAdsSdkRewardListener() {
            @Override
            public void onVideoAdLoadSuccess(String placement) {
                post(() -> {
                    cancelOperationTimeout();
                    loading = false;
                    // After loadAndShow the ad opens immediately; after a preload only readiness
                    // is reported; while playing nothing happens.
                    if (showRequested && !playing) {
                        if (rewardAd != null && rewardAd.isReady()) {
                            showReadyAd();
                        } else {
                            fail("广告暂未就绪，请重试");
                        }
                    } else if (!playing) {
                        listener.onState("广告已准备好", false);
                    }
                });
            }

            @Override
            public void onVideoAdLoadError(HJAdError error, String placement) {
                Log.w(TAG, "Ad load error: " + error);
                post(() -> fail("广告加载失败，请检查网络后重试"));
            }

            @Override
            public void onVideoAdPlayStart() {
                post(() -> {
                    cancelOperationTimeout();
                    loading = false;
                    // Setting playing makes any timeout still queued a no-op.
                    playing = true;
                    awaitingAdReturn = true;
                    listener.onState("广告播放中...", true);
                });
            }

            @Override
            public void onVideoAdPlayError(HJAdError error, String placement) {
                Log.w(TAG, "Ad play error: " + error);
                post(() -> fail("广告播放失败，请重试"));
            }

            // Play end is ignored; the outcome comes from the reward and close callbacks.
            @Override
            public void onVideoAdPlayEnd() {
            }

            @Override
            public void onVideoAdClosed() {
                post(() -> settleAdReturn(false));
            }

            @Override
            public void onVideoAdClicked() {
            }

            @Override
            public void onVideoRewarded(String placement, HJRewardVerify verify) {
                post(() -> {
                    // Duplicate reward callbacks are ignored.
                    if (rewarded) {
                        return;
                    }
                    rewarded = true;
                    listener.onRewardEarned();
                    // The close was already reported as not completed, so it is reported again as
                    // completed.
                    if (closeDelivered) {
                        listener.onAdClosed(true);
                    }
                });
            }
        });
    }

    /**
     * Re-checks readiness and the activity because state may change between load and show. Leaving
     * loading true while opening blocks repeated requests until play starts, fails or times out.
     */
    private void showReadyAd() {
        try {
            if (rewardAd == null || !rewardAd.isReady()) {
                fail("广告暂未就绪，请重试");
                return;
            }
            if (!RewardAdCompat.canShow(activity)) {
                fail("页面暂不可展示广告，请重试");
                return;
            }
            loading = true;
            awaitingAdReturn = true;
            hostPausedForAd = false;
            listener.onState("正在打开广告...", true);
            scheduleOperationTimeout(SHOW_TIMEOUT_MS, "广告打开超时，请重试");
            rewardAd.show(new HashMap<>());
        } catch (Throwable error) {
            Log.e(TAG, "Show failed", error);
            fail("广告展示失败，请重试");
        }
    }

    /**
     * Checks released when the action runs, not when it is posted, so callbacks queued before
     * release are dropped.
     */
    private void post(Runnable action) {
        mainHandler.post(() -> {
            if (!released) {
                action.run();
            }
        });
    }

    /**
     * Resets the flow flags but keeps rewardAd so a later attempt can reuse it; closeDelivered is
     * left unchanged.
     */
    private void fail(String message) {
        cancelOperationTimeout();
        loading = false;
        playing = false;
        showRequested = false;
        awaitingAdReturn = false;
        if (!released) {
            listener.onState(message, false);
        }
    }

    /**
     * A pause while awaiting return is taken as the ad covering the host.
     */
    public void onHostPaused() {
        if (!released && awaitingAdReturn) {
            hostPausedForAd = true;
        }
    }

    public void onHostResumed() {
        if (released || !hostPausedForAd || !awaitingAdReturn) {
            return;
        }
        hostPausedForAd = false;
        // If onVideoAdClosed arrives first, settleAdReturn cancels this fallback.
        cancelReturnFallback();
        // Settle the ad ourselves if the SDK never reports the close after the host comes back.
        returnFallback = () -> {
            returnFallback = null;
            if (!released && awaitingAdReturn) {
                settleAdReturn(true);
            }
        };
        mainHandler.postDelayed(returnFallback, RETURN_SETTLE_MS);
    }

    /**
     * Shared by the SDK close callback and the return fallback, so it clears both the timeout and
     * the fallback. Example: the host resumes, 1.2 s pass with no close callback, and this runs
     * with true.
     */
    private void settleAdReturn(boolean fromReturnFallback) {
        cancelOperationTimeout();
        cancelReturnFallback();
        loading = false;
        playing = false;
        showRequested = false;
        awaitingAdReturn = false;
        hostPausedForAd = false;
        if (fromReturnFallback) {
            Log.w(TAG, "Ad activity returned without onVideoAdClosed callback");
        }
        listener.onState(rewarded ? "本次观看已完成" : "广告未完整观看，请重新观看", false);
        // Guards against a close callback arriving after the fallback already settled the same
        // show.
        if (!closeDelivered) {
            closeDelivered = true;
            listener.onAdClosed(rewarded);
        }
    }

    /**
     * Only one timeout is pending at a time; scheduling a new one replaces the old.
     */
    private void scheduleOperationTimeout(long delayMs, String message) {
        cancelOperationTimeout();
        operationTimeout = () -> {
            operationTimeout = null;
            // Skipped once playback has started.
            if (!released && !playing) {
                fail(message);
            }
        };
        mainHandler.postDelayed(operationTimeout, delayMs);
    }

    private void cancelOperationTimeout() {
        if (operationTimeout != null) {
            mainHandler.removeCallbacks(operationTimeout);
            operationTimeout = null;
        }
    }

    private void cancelReturnFallback() {
        if (returnFallback != null) {
            mainHandler.removeCallbacks(returnFallback);
            returnFallback = null;
        }
    }

    /**
     * The field is cleared before destroy so no reference remains even if destroy throws.
     */
    private void destroyCurrent() {
        HJAdsSdkReward current = rewardAd;
        rewardAd = null;
        if (current != null) {
            try {
                current.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Permanent: no method does anything after this, and clearing the handler also drops queued
     * SDK callbacks.
     */
    public void release() {
        released = true;
        loading = false;
        playing = false;
        showRequested = false;
        awaitingAdReturn = false;
        cancelOperationTimeout();
        cancelReturnFallback();
        mainHandler.removeCallbacksAndMessages(null);
        destroyCurrent();
    }
}
