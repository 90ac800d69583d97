/*
 * Tests the player screen. An episode tap starts the player from the detail page, and the player
 * resolves the play page into a media address. It then loads that address into a WebView for the
 * cloud player. Once that page plays, the media requests must carry the expected Referer. Play
 * pages with no player data or an unknown route end in an error and no WebView.
 */
package com.seltanor.activity.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.seltanor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class OrangePlayerActivityTest extends AppTest {
    /** Taps the episode on the detail page and starts the player it asked for. */
    private static OrangePlayerActivity play(OrangeMainActivity main, String episode) {
        click(main, episode);
        // The player is built from the intent the main activity asked to start, as the real tap
        // would do.
        return Robolectric.buildActivity(OrangePlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static WebView cloudPage(OrangePlayerActivity player) throws Exception {
        // The WebView is added only after resolution, so this waits for it and returns the first
        // one.
        idleUntil("the cloud player page", () -> !find(player.getWindow().getDecorView(), WebView.class).isEmpty());
        return find(player.getWindow().getDecorView(), WebView.class).get(0);
    }

    @Test
    public void anEpisodeResolvesAndPlaysWithTheCapturedHeaders() throws Exception {
        OrangeMainActivity main = launchMain();
        openDetail(main, "星海旅人");
        OrangePlayerActivity player = play(main, "第01集");
        assertTrue(shows(player, "星海旅人\n第01集\n"));
        assertTrue(shows(player, "正在解析播放地址..."));
        WebView page = cloudPage(player);
        // The resolved media address is passed to the cloud player page as its url parameter,
        // unencoded.
        assertEquals("https://play.mknacg.top:8585/cloudplay/?url=http://127.0.0.1:18080/video/1-1.mp4",
                shadowOf(page).getLastLoadedUrl());

        playCloudPage(page);
        idleUntil("playback", () -> shows(player, "正在播放\n"));
        List<String> referers = referers("/video/1-1.mp4");
        assertFalse(referers.isEmpty());
        // The site answers media without a Referer with 403. Every request here must use the cloud
        // Referer.
        for (String referer : referers) assertEquals(CLOUD_REFERER, referer);
        // Streaming writes nothing into the download cache.
        try (Stream<Path> files = Files.walk(new File(player.getExternalFilesDir(null), "orange_downloads/media").toPath())) {
            assertFalse(files.anyMatch(path -> path.toString().endsWith(".exo")));
        }

        // An encrypted address reaches the cloud player page decoded.
        OrangePlayerActivity encrypted = play(main, "第03集");
        assertEquals("https://play.mknacg.top:8585/cloudplay/?url=http://127.0.0.1:18080/video/1-3.mp4",
                shadowOf(cloudPage(encrypted)).getLastLoadedUrl());
    }

    @Test
    public void aPlayPageWithoutPlayerDataOrWithAnUnknownRouteShowsTheError() throws Exception {
        OrangeMainActivity main = launchMain();
        openDetail(main, "樱花剑士");
        // One of these play pages has no player_aaaa data and the other names an unknown route.
        // Both must give the same parse error and never add a WebView.
        for (String episode : new String[]{"第02集", "第03集"}) {
            OrangePlayerActivity player = play(main, episode);
            idleUntil("the error", () -> shows(player, "解析失败: 播放参数提取失败"));
            assertTrue(find(player.getWindow().getDecorView(), WebView.class).isEmpty());
        }
    }
}
