/*
 * Tests the main screen against the local site: catalogue cards on the home page, search through
 * the suggest endpoint, the detail page with its episode list and its hand-off to the player, and
 * the error shown when the site can't be reached.
 */
package com.seltanor.activity.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.seltanor.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrangeMainActivityTest extends AppTest {
    @Test
    public void homeShowsTheCatalogueCards() throws Exception {
        OrangeMainActivity main = launchMain();
        assertTrue(shows(main, "樱花剑士\n"));
        assertTrue(shows(main, "橘猫日常\n"));
        // The site labels a card "全 N 集" for a title with N episodes and "即将上线" for one with none,
        // so both kinds must be in the catalogue.
        assertTrue(shows(main, "全 4 集"));
        assertTrue(shows(main, "即将上线"));
    }

    @Test
    public void aSearchShowsOnlyMatchingTitlesAndABlankOneIsNotSent() throws Exception {
        OrangeMainActivity main = launchMain();
        EditText query = find(main.getWindow().getDecorView(), EditText.class).get(0);
        // A whitespace-only query must not reach the site. The single suggest request counted at
        // the end comes from the later "剑" search.
        query.setText("  ");
        click(main, "搜索");

        query.setText("剑");
        click(main, "搜索");
        // Waiting for a non-matching title to disappear shows that the results have replaced the
        // full card list.
        idleUntil("the results", () -> !shows(main, "星海旅人"));
        assertTrue(shows(main, "樱花剑士"));
        assertFalse(shows(main, "橘猫日常"));
        // Only the second query was sent.
        assertEquals(1, referers("/index.php/ajax/suggest").size());
    }

    @Test
    public void aCardOpensItsDetailAndAnEpisodeItsPlayer() throws Exception {
        OrangeMainActivity main = launchMain();
        openDetail(main, "星海旅人");
        for (String line : new String[]{"星海旅人", "年份：2023", "地区：日本", "类型：冒险 奇幻", "导演：山田太郎",
                "演员：佐藤花子 铃木一郎", "少年与机器人踏上穿越星海的旅程。", "全 4 集", "第01集", "第04集"}) {
            assertTrue(line, shows(main, line + "\n"));
        }

        click(main, "第02集");
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(OrangePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The index extra is zero-based: 第02集 is passed as 1.
        assertEquals(1, player.getIntExtra("index", -1));
        OrangeAnime anime = (OrangeAnime) player.getSerializableExtra("anime");
        // Episode links follow /bangumi/{id}-2-{n}.html, here title 1 and episode 2.
        assertEquals("http://127.0.0.1:18080/bangumi/1-2-2.html", anime.episodes.get(1).pageUrl);

        main.onBackPressed();
        idleUntil("the list", () -> shows(main, "橘猫日常"));
        openDetail(main, "橘猫日常");
        // A title without episodes shows the empty notice and no button for caching selected
        // episodes.
        assertTrue(shows(main, "暂无剧集"));
        assertFalse(shows(main, "缓存所选剧集"));
    }

    @Test
    public void aFailedLoadShowsItsError() throws Exception {
        // With the site stopped, the home request fails and the error text replaces the cards.
        site.stop();
        site = null;
        OrangeMainActivity main = Robolectric.buildActivity(OrangeMainActivity.class).setup().get();
        idleUntil("the error", () -> shows(main, "网络请求失败"));
        assertFalse(shows(main, "星海旅人"));
    }
}
