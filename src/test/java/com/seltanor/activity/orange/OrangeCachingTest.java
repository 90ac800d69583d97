/*
 * Tests the cache queue end to end against the local site. Each test opens a title's detail page,
 * queues episodes and switches to the cache page through cacheFromDetail, then polls the rows with
 * runUntil while downloads run in the background. The shared site.hits list records every request
 * the site receives. Tests clear it just before a step, so that later assertions see only the
 * requests that step made.
 */
package com.seltanor.activity.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.seltanor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import site.SiteStub;

public class OrangeCachingTest extends AppTest {
    /** Sends the episodes of title to the cache from its detail page and shows the cache page. */
    private static OrangeMainActivity cacheFromDetail(String title, String... episodes) throws Exception {
        OrangeMainActivity main = launchMain();
        openDetail(main, title);
        cache(main, episodes);
        click(main, "缓存");
        return main;
    }

    @Test
    public void mp4AndHlsEpisodesGoFromTheDetailPageToTheCacheAndPlayFromIt() throws Exception {
        OrangeMainActivity main = cacheFromDetail("星海旅人", "第01集", "第02集");
        assertEquals("已加入缓存队列", ShadowToast.getTextOfLatestToast());
        runUntil("both downloads", () -> rowShows(main, "星海旅人  ·  第01集", "已缓存")
                && rowShows(main, "星海旅人  ·  第02集", "已缓存"));
        assertTrue(shows(main, "全部 2 集  ·  已完成 2  ·  进行中 0"));
        // Episode 1 is plain MP4. Episode 2 is a playlist with its two segments. Each path must
        // have been fetched at least once, and every fetch must have carried the cloud player's
        // Referer.
        for (String media : new String[]{"/video/1-1.mp4", "/video/1-2.m3u8", "/video/1-2-0.mp3", "/video/1-2-1.mp3"}) {
            List<String> referers = referers(media);
            assertFalse(media, referers.isEmpty());
            for (String referer : referers) assertEquals(media, CLOUD_REFERER, referer);
        }

        // Clearing hits here means the empty check after playback proves that playing the cached
        // episode made no request at all.
        site.hits.clear();
        clickInRow(main, "星海旅人  ·  第01集", "播放");
        OrangePlayerActivity player = Robolectric.buildActivity(OrangePlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idleUntil("playback from the cache", () -> shows(player, "正在播放缓存"));
        assertTrue(site.hits.isEmpty());
    }

    @Test
    public void aPageThatFailsThreeTimesStaysFailedUntilRetriedOrDeleted() throws Exception {
        OrangeMainActivity main = cacheFromDetail("樱花剑士", "第02集");
        String row = "樱花剑士  ·  第02集";
        runUntil("the failed task", () -> rowShows(main, row, "地址解析失败 · 播放参数提取失败"));
        // The task gives up after three tries of the play page. A retry adds three more, which is
        // why the count checked below is 6.
        assertEquals(3, referers("/bangumi/2-2-2.html").size());
        assertTrue(shows(main, "全部 1 集  ·  已完成 0  ·  进行中 0"));

        clickInRow(main, row, "重试");
        // The row must still show the parse failure after the second round, not succeed.
        runUntil("three more attempts", () -> referers("/bangumi/2-2-2.html").size() == 6
                && rowShows(main, row, "地址解析失败"));

        clickInRow(main, row, "删除");
        runUntil("no task", () -> shows(main, "暂无缓存"));
        assertTrue(OrangeCacheQueueService.pending(main).isEmpty());
    }

    @Test
    public void pauseResumeAndDeleteChangeTheDownloadAsTheCachePageShows() throws Exception {
        OrangeMainActivity main = cacheFromDetail("星海旅人", "第04集");
        String row = "星海旅人  ·  第04集";
        runUntil("the download", () -> rowShows(main, row, "缓存中"));

        clickInRow(main, row, "暂停");
        runUntil("the pause", () -> rowShows(main, row, "已暂停") && rowShows(main, row, "继续"));

        // With hits cleared, index 0 is the first request made after "继续".
        site.hits.clear();
        clickInRow(main, row, "继续");
        runUntil("the completed download", () -> rowShows(main, row, "已缓存 · 937.5 KB"));
        // The download went on from the bytes it had, not from the start.
        SiteStub.Hit resumed = site.hits.get(0);
        assertEquals("/video/1-4.mp4", resumed.path());
        // A Range that doesn't start at byte 0 shows the resumed request asked only for the rest
        // of the file.
        assertFalse(resumed.headers().getFirst("Range").startsWith("bytes=0-"));

        clickInRow(main, row, "删除");
        runUntil("no download", () -> shows(main, "暂无缓存"));
        // Deleting removes the download record too, so a lookup by the episode's play-page address
        // finds nothing.
        assertNull(OrangeDownloads.find(main, "http://127.0.0.1:18080/bangumi/1-2-4.html"));
    }
}
