package com.seltanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.recyclerview.widget.RecyclerView;

import com.hzhj.openads.HJAdsSdk;
import com.seltanor.activity.orange.OrangeCacheQueueService;
import com.seltanor.activity.orange.OrangeDownloads;
import com.seltanor.activity.orange.OrangeMainActivity;
import com.seltanor.activity.orange.OrangeSource;
import com.seltanor.ad.AdSdkInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import site.SiteStub;

/**
 * Runs each test against the site stand-in on 127.0.0.1:18080 (the address of config_url and
 * orange.base) with a fresh copy of its config, plays the host's part for services and the
 * cloud player page, and drops the process-wide state that a new process starts without.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The header that the cloud player page sends with its media request. */
    protected static final String CLOUD_REFERER = "https://play.mknacg.top:8585/cloudplay/";
    protected static SiteStub site;
    protected static Path config;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private WebView lastPlayed;

    @Before
    public void startSite() throws Exception {
        if (site == null) {
            config = Files.createTempFile("config", ".json");
            site = new SiteStub(18080, Path.of("stubs/site/catalogue.tsv"), config);
        }
        Files.copy(Path.of("stubs/site/config.json"), config, StandardCopyOption.REPLACE_EXISTING);
        site.hits.clear();
        // The phone's network is up and validated, as the download manager requires.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void endProcess() throws Exception {
        DownloadManager manager = (DownloadManager) field(OrangeDownloads.class, "manager").get(null);
        if (manager != null) {
            manager.release();
            ((SimpleCache) field(OrangeDownloads.class, "cache").get(null)).release();
            ((StandaloneDatabaseProvider) field(OrangeDownloads.class, "database").get(null)).close();
            field(OrangeDownloads.class, "manager").set(null, null);
        }
        ((Map<?, ?>) field(DownloadService.class, "downloadManagerHelpers").get(null)).clear();
        field(OrangeSource.class, "sharedClient").set(null, null);
        field(AdSdkInitializer.class, "initializedId").set(null, "");
        field(HJAdsSdk.class, "appId").set(HJAdsSdk.sharedAds(), "");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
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

    /** The visible views of a type under root, in screen order. */
    protected static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Every visible text on the activity's screen, one a line. */
    protected static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected static boolean shows(Activity activity, String text) {
        return screen(activity).contains(text);
    }

    protected static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no \"" + text + "\" in:\n" + texts(root));
    }

    private static String texts(View root) {
        StringBuilder all = new StringBuilder();
        for (TextView view : find(root, TextView.class)) all.append(view.getText()).append('\n');
        return all.toString();
    }

    protected static TextView withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    protected static void click(Activity activity, String text) {
        withText(activity, text).performClick();
    }

    /** The list row (a card or an episode row) that shows text. */
    protected static View rowOf(Activity activity, String text) {
        View view = withText(activity, text);
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof ViewGroup
                && ((View) view.getParent()).getParent() instanceof android.widget.ScrollView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Whether the row that shows title also shows text; false while there is no such row. */
    protected static boolean rowShows(Activity activity, String title, String text) {
        try {
            return texts(rowOf(activity, title)).contains(text);
        } catch (AssertionError absent) {
            return false;
        }
    }

    /** Clicks the button labelled label in the row that shows text. */
    protected static void clickInRow(Activity activity, String text, String label) {
        withText(rowOf(activity, text), label).performClick();
    }

    protected static OrangeMainActivity launchMain() throws Exception {
        OrangeMainActivity main = Robolectric.buildActivity(OrangeMainActivity.class).setup().get();
        idleUntil("the home cards", () -> shows(main, "星海旅人"));
        return main;
    }

    /** Taps the home card of title and waits for its detail page. */
    protected static void openDetail(OrangeMainActivity main, String title) throws Exception {
        // The cards ignore a tap within 650 ms of the last one, counted on the device's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rowOf(main, title).performClick();
        idleUntil("the detail page", () -> shows(main, "导演："));
    }

    /** Chooses the episodes on the detail page and sends them to the cache queue. */
    protected static void cache(OrangeMainActivity main, String... episodes) {
        for (String episode : episodes) find(rowOf(main, episode), CheckBox.class).get(0).setChecked(true);
        click(main, "缓存所选剧集");
    }

    /** Starts each service that the app asked for, as Android would, and hands it the intent. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                if (controller != null) controller.destroy();
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException error) {
            throw new AssertionError(error);
        }
    }

    /** Lets the app run, as idleUntil does, with its services and cloud player pages running too. */
    protected void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        idleUntil(what, () -> {
            runQueue();
            return done.getAsBoolean();
        });
    }

    /**
     * Runs the services and plays the cloud player page in the cache queue's resolver: the page
     * requests the media address that it was given, with its Referer.
     */
    private void runQueue() {
        runServices();
        try {
            ServiceController<? extends Service> queue = services.get(OrangeCacheQueueService.class.getName());
            Object session = queue == null ? null : field(OrangeCacheQueueService.class, "session").get(queue.get());
            Object view = session == null ? null : field(session.getClass(), "webView").get(session);
            if (view != null && view != lastPlayed) {
                lastPlayed = (WebView) view;
                playCloudPage(lastPlayed);
            }
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    protected static void playCloudPage(WebView view) {
        String page = shadowOf(view).getLastLoadedUrl();
        String media = page.substring(page.indexOf("?url=") + 5);
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(media); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Referer", CLOUD_REFERER); }
        });
    }

    /** The Referer of each request the stand-in received for path, in order. */
    protected static List<String> referers(String path) {
        List<String> found = new ArrayList<>();
        for (SiteStub.Hit hit : site.hits) {
            if (hit.path().equals(path)) found.add(String.valueOf(hit.headers().getFirst("Referer")));
        }
        return found;
    }
}
