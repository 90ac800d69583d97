/*
 * Decides whether an activity may show a reward ad: it must exist, be neither finishing nor
 * destroyed, and have a decor view attached to a window. It must also be at least RESUMED, or have
 * a visible window if it has no lifecycle.
 */
package com.seltanor.ad;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class RewardAdCompat {
    private RewardAdCompat() {
    }

    public static boolean canShow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }

        View decorView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decorView == null) {
            return false;
        }
        if (!decorView.isAttachedToWindow()) {
            return false;
        }
        if (activity instanceof LifecycleOwner) {
            return ((LifecycleOwner) activity)
                    .getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED);
        }
        // Without a lifecycle, window visibility is checked instead.
        return decorView.getWindowVisibility() == View.VISIBLE;
    }
}
