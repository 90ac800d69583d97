/*
 * Tests the startup gate: reading the config from the local site, the daily ad unlock, the update
 * notice and the failure paths. Each test edits the config file the site serves before launching.
 * The site reads that file on every request, so an edit takes effect on the next launch.
 * assertOpensMain treats a finishing activity as the hand-off and then checks that the next
 * started activity is the main screen.
 */
package com.seltanor.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.seltanor.AppTest;
import com.seltanor.activity.orange.OrangeMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;

public class StartupActivityTest extends AppTest {
    private static StartupActivity launch() {
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    private static void assertOpensMain(Activity activity) throws Exception {
        // Finishing is taken as the signal that startup has handed over; only then is the started
        // intent checked.
        idleUntil("the main screen", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrangeMainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void editConfig(String from, String to) throws Exception {
        // Plain text replacement, so the from text must match the file exactly, spacing included.
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    public void twoAdsUnlockTheDayAndALaterLaunchGoesStraightOn() throws Exception {
        StartupActivity first = launch();
        idleUntil("the gate", () -> shows(first, "广告已准备好"));
        // The day needs two ads, and a first launch starts at 0 of 2.
        assertTrue(shows(first, "每天观看 2 次广告即可解锁今日使用。"));
        assertTrue(shows(first, "今日已观看 0 / 2"));

        click(first, "观看广告解锁");
        idleUntil("one ad", () -> shows(first, "本次观看已完成"));
        assertTrue(shows(first, "今日已观看 1 / 2"));
        // After one ad the gate stays open for another: the button is enabled again and the
        // activity keeps running.
        assertTrue(withText(first, "观看广告解锁").isEnabled());
        assertFalse(first.isFinishing());

        click(first, "观看广告解锁");
        // The second ad completes the day, so startup moves on and the store records today as
        // unlocked.
        assertOpensMain(first);
        assertTrue(new DailyUnlockStore(first).isUnlockedToday());

        // A new launch on an unlocked day goes to the main screen without showing the gate.
        assertOpensMain(launch());
    }

    @Test
    public void aFailedConfigReadShowsItsRetry() throws Exception {
        // With the file gone the site answers /config.json with 404, which the app shows in its
        // error text.
        Files.delete(config);
        StartupActivity activity = launch();
        idleUntil("the error", () -> shows(activity, "配置读取失败: HTTP 404"));

        // Restoring the file before "重试" lets the retry read the config and reach the ad gate.
        Files.copy(Path.of("stubs/site/config.json"), config);
        click(activity, "重试");
        idleUntil("the gate", () -> shows(activity, "广告已准备好"));
    }

    @Test
    public void aNewerVersionShowsTheUpdateNoticeAndAdsOffGoStraightOn() throws Exception {
        // The config gives "v2.5", but the notice shows "2.5".
        editConfig("\"ver\": \"1.0\"", "\"ver\": \"v2.5\"");
        // With ads off, dismissing the notice leads straight to the main screen, without the gate.
        editConfig("\"ad\": \"ok\"", "\"ad\": \"off\"");
        StartupActivity activity = launch();
        idleUntil("the notice", () -> shows(activity, "发现新版本 2.5"));
        assertTrue(shows(activity, "新版本修复了已知问题，请更新后使用。"));

        click(activity, "立即更新");
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // "立即更新" opens the config's download address with a VIEW intent.
        assertEquals("http://127.0.0.1:18080/download/juzi.apk", download.getDataString());

        click(activity, "稍后再说");
        assertOpensMain(activity);
    }

    @Test
    public void anEmptyAppIdKeepsTheGateLocked() throws Exception {
        // The stub SDK rejects an empty app id and its loadAd reports an error while it is not
        // started, so the gate shows the load error.
        editConfig("\"APPID\": \"stand-in-app\"", "\"APPID\": \"\"");
        StartupActivity activity = launch();
        idleUntil("the load error", () -> shows(activity, "广告加载失败，请检查网络后重试"));

        click(activity, "观看广告解锁");
        // Pressing the button again fails the same way and must enable the button again rather
        // than leave it stuck.
        idleUntil("the load error again", () -> shows(activity, "广告加载失败，请检查网络后重试")
                && withText(activity, "观看广告解锁").isEnabled());
        assertTrue(shows(activity, "今日已观看 0 / 2"));
        assertFalse(activity.isFinishing());
        // A failed load counts no ad and starts nothing, and the day stays locked.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new DailyUnlockStore(activity).isUnlockedToday());
    }
}
