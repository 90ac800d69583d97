package com.seltanor.startup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.seltanor.R;
import com.seltanor.activity.orange.OrangeMainActivity;
import com.seltanor.ad.AdSdkInitializer;
import com.seltanor.ad.RewardGate;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 启动页：读取远程配置，按配置显示更新提示和每日广告解锁，之后进入首页。
 */
public final class StartupActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build();
    private LinearLayout root;
    private Call call;
    private RemoteConfig config;
    private DailyUnlockStore store;
    private RewardGate gate;
    private TextView progress;
    private TextView status;
    private MaterialButton watch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new DailyUnlockStore(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int padding = dp(28);
        root.setPadding(padding, padding, padding, padding);
        setContentView(root);
        loadConfig();
    }

    private void loadConfig() {
        show(text("正在读取配置...", 15));
        call = client.newCall(new Request.Builder().url(getString(R.string.config_url)).build());
        // Callbacks run on an OkHttp thread; results are shown on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException error) {
                post(() -> showError(error.getMessage()));
            }

            @Override
            public void onResponse(Call done, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) throw new IOException("HTTP " + r.code());
                    RemoteConfig parsed = RemoteConfig.parse(r.body().string());
                    post(() -> onConfig(parsed));
                } catch (Exception error) {
                    post(() -> showError(error.getMessage()));
                }
            }
        });
    }

    private void showError(String message) {
        MaterialButton retry = button("重试");
        retry.setOnClickListener(v -> loadConfig());
        show(text("配置读取失败: " + message, 15), retry);
    }

    private void onConfig(RemoteConfig remote) {
        config = remote;
        // A config version above the app's versionName announces an update first.
        if (remote.version.compareTo(appVersion()) <= 0) {
            next();
            return;
        }
        MaterialButton update = button("立即更新");
        update.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(remote.downloadLink)));
            } catch (RuntimeException error) {
                Toast.makeText(this, "无法打开下载链接", Toast.LENGTH_SHORT).show();
            }
        });
        MaterialButton later = button("稍后再说");
        later.setOnClickListener(v -> next());
        show(text("发现新版本 " + remote.version.toPlainString(), 19), text(remote.updateText, 14), update, later);
    }

    private BigDecimal appVersion() {
        try {
            return new BigDecimal(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception error) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Ads on, a positive count and not unlocked today: the gate; otherwise the main screen.
     */
    private void next() {
        if (!config.adsEnabled || config.requiredAds <= 0 || store.isUnlockedToday()) {
            openMain();
            return;
        }
        AdSdkInitializer.ensure(getApplication(), config.appId);
        gate = new RewardGate(this, config.rewardPlacementId, new RewardGate.Listener() {
            @Override
            public void onRewardEarned() {
                int watched = store.watchedAdsToday() + 1;
                store.saveWatchedAds(watched);
                if (watched >= config.requiredAds) {
                    store.unlockToday();
                    openMain();
                } else {
                    showProgress();
                }
            }

            @Override
            public void onAdClosed(boolean completed) {
            }

            @Override
            public void onState(String message, boolean busy) {
                status.setText(message);
                watch.setEnabled(!busy);
            }
        });
        progress = text("", 14);
        status = text("", 13);
        watch = button(config.adButton);
        watch.setOnClickListener(v -> gate.loadAndShow());
        show(text(config.adText, 16), progress, watch, status);
        showProgress();
        gate.preload();
    }

    private void showProgress() {
        progress.setText("今日已观看 " + store.watchedAdsToday() + " / " + config.requiredAds);
    }

    private void openMain() {
        startActivity(new Intent(this, OrangeMainActivity.class));
        finish();
    }

    private void show(View... views) {
        root.removeAllViews();
        for (View view : views) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(6), 0, dp(6));
            root.addView(view, params);
        }
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private MaterialButton button(String label) {
        MaterialButton button = new MaterialButton(this);
        button.setText(label);
        return button;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /** Drops results that arrive after the activity is gone. */
    private void post(Runnable action) {
        handler.post(() -> {
            if (!isDestroyed()) action.run();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gate != null) gate.onHostPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gate != null) gate.onHostResumed();
    }

    @Override
    protected void onDestroy() {
        if (call != null) call.cancel();
        if (gate != null) gate.release();
        super.onDestroy();
    }
}
