package com.seltanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hzhj.openads.HJAdsSdk;
import com.seltanor.activity.orange.OrangeDownloads;
import com.seltanor.activity.orange.OrangeSource;
import com.seltanor.ad.AdSdkInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import site.SiteStub;

/**
 * Runs each test against the site stand-in on 127.0.0.1:18080 (the address of config_url and
 * orange.base) with a fresh copy of its config, and drops the process-wide state that a real
 * process would start without.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static SiteStub site;
    protected static Path config;

    @Before
    public void startSite() throws Exception {
        if (site == null) {
            config = Files.createTempFile("config", ".json");
            site = new SiteStub(18080, Path.of("stubs/site/catalogue.tsv"), config);
        }
        Files.copy(Path.of("stubs/site/config.json"), config, StandardCopyOption.REPLACE_EXISTING);
        site.hits.clear();
    }

    @After
    public void endProcess() throws Exception {
        Object manager = get(OrangeDownloads.class, "manager");
        if (manager != null) {
            ((androidx.media3.exoplayer.offline.DownloadManager) manager).release();
            ((androidx.media3.datasource.cache.SimpleCache) get(OrangeDownloads.class, "cache")).release();
            set(OrangeDownloads.class, "manager", null);
        }
        set(OrangeSource.class, "sharedClient", null);
        set(AdSdkInitializer.class, "initializedId", "");
        Field appId = HJAdsSdk.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(HJAdsSdk.sharedAds(), "");
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the main looper, its clock and the background threads run until done holds. */
    protected static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
    }

    protected static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Every text on the activity's screen, one a line. */
    protected static String screen(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView())) all.append(view.getText()).append('\n');
        return all.toString();
    }

    protected static boolean shows(Activity activity, String text) {
        return screen(activity).contains(text);
    }

    protected static TextView withText(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView())) {
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no \"" + text + "\" on screen:\n" + screen(activity));
    }

    protected static void click(Activity activity, String text) {
        withText(activity, text).performClick();
    }
}
