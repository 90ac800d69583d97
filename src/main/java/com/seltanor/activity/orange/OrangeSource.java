/*
 * Fetches a site's home listing, search suggestions and detail pages over HTTP, then turns the
 * HTML or JSON into OrangeAnime and OrangeEpisode objects. Every network load goes through get,
 * which queues an asynchronous OkHttp call and passes the body text to a Result callback.
 * loadHome, search and loadDetail wrap that callback so parsing runs on the response thread and
 * any parse exception becomes an error message. All instances share one lazily built client with a
 * disk cache. The static parsers can also be called directly on HTML.
 */
package com.seltanor.activity.orange;

import android.content.Context;

import com.seltanor.source.mgnacg.Mgnacg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class OrangeSource {
    /**
     * Read once when the class loads, so setting the property later has no effect; it also serves
     * as the Jsoup base URI and the Referer.
     */
    public static final String BASE = System.getProperty("orange.base", "https://www.mgnacg.com");
    /**
     * 24 × 60 × 60 = 86,400 seconds, one day.
     */
    private static final long CACHE_MAX_AGE_SECONDS = 24L * 60L * 60L;

    /**
     * Both methods are called from OkHttp's background threads, not the caller's thread.
     */
    public interface Result<T> {
        void success(T value);

        void error(String message);
    }

    private final OkHttpClient client;
    private final String userAgent;
    /**
     * Volatile so the unlocked first read in getSharedClient sees a fully built client.
     */
    private static volatile OkHttpClient sharedClient;

    /**
     * Only the user agent is per instance; the client and its cache are shared process-wide.
     */
    public OrangeSource(Context context) {
        this.userAgent = Mgnacg.deviceUserAgent(context);
        this.client = getSharedClient(context.getApplicationContext());
    }

    /**
     * Double-checked locking: the fast path returns without locking, and the second check under
     * the lock stops two threads from each building a client and cache on the same directory.
     */
    private static OkHttpClient getSharedClient(Context appContext) {
        OkHttpClient existing = sharedClient;
        if (existing != null) return existing;
        synchronized (OrangeSource.class) {
            existing = sharedClient;
            if (existing != null) return existing;
            File cacheDir = new File(appContext.getCacheDir(), "orange_http_cache");
            // The cache holds up to 50 × 1024 × 1024 = 52,428,800 bytes; callTimeout caps the
            // whole call, including redirects, at 30 seconds.
            existing = new OkHttpClient.Builder()
                    .cache(new Cache(cacheDir, 50L * 1024L * 1024L))
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    // 成功的响应强制允许本地缓存
                    .addNetworkInterceptor(chain -> {
                        Response response = chain.proceed(chain.request());
                        if (!response.isSuccessful()) return response;
                        return response.newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "public, max-age=" + CACHE_MAX_AGE_SECONDS)
                                .build();
                    })
                    .build();
            sharedClient = existing;
            return existing;
        }
    }

    public String getUserAgent() { return userAgent; }

    /**
     * The returned Call lets the caller cancel the request.
     */
    public Call loadHome(Result<List<OrangeAnime>> result) {
        return get(BASE + "/", new Result<String>() {
            @Override public void success(String html) {
                try { result.success(parseList(html)); }
                catch (Exception error) { result.error("首页解析失败: " + error.getMessage()); }
            }
            @Override public void error(String message) { result.error(message); }
        });
    }

    /**
     * query must be non-null. HttpUrl.parse returns null unless BASE is a valid http or https URL.
     * The builder percent-encodes the trimmed query.
     */
    public Call search(String query, Result<List<OrangeAnime>> result) {
        String url = HttpUrl.parse(BASE + "/index.php/ajax/suggest").newBuilder()
                .addQueryParameter("mid", "1")
                .addQueryParameter("wd", query.trim())
                .addQueryParameter("limit", "30")
                .build().toString();
        return get(url, new Result<String>() {
            @Override public void success(String json) {
                try { result.success(parseSuggestions(json)); }
                catch (Exception error) { result.error("搜索解析失败: " + error.getMessage()); }
            }
            @Override public void error(String message) { result.error(message); }
        });
    }

    /**
     * The response must carry code 1, or the msg text (or a default) is thrown. A missing list
     * gives an empty result. Items need a positive id, a non-empty name and a cover that starts
     * with "http" after abs. For example, id 123 with pic "/a.jpg" yields url BASE +
     * "/media/123.html" and cover BASE + "/a.jpg".
     */
    private static List<OrangeAnime> parseSuggestions(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        if (root.optInt("code") != 1) throw new IOException(root.optString("msg", "搜索服务异常"));
        JSONArray array = root.optJSONArray("list");
        List<OrangeAnime> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            int id = item.optInt("id");
            String title = clean(item.optString("name"));
            String cover = abs(item.optString("pic"));
            if (id <= 0 || title.isEmpty() || !cover.startsWith("http")) continue;
            OrangeAnime anime = new OrangeAnime();
            anime.title = title;
            anime.cover = cover;
            anime.url = BASE + "/media/" + id + ".html";
            anime.remark = "查看详情";
            result.add(anime);
        }
        return result;
    }

    /**
     * url may be relative; abs resolves it for both the request and the stored page URL.
     */
    public Call loadDetail(String url, Result<OrangeAnime> result) {
        return get(abs(url), new Result<String>() {
            @Override public void success(String html) {
                try { result.success(parseDetail(html, abs(url))); }
                catch (Exception error) { result.error("详情解析失败: " + error.getMessage()); }
            }
            @Override public void error(String message) { result.error(message); }
        });
    }

    /**
     * The body is read fully into memory as a string. The try-with-resources closes the response
     * on every path.
     */
    public Call get(String url, Result<String> result) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "text/html,application/xhtml+xml")
                .header("Accept-Language", "zh-CN,zh;q=0.9")
                .header("Referer", BASE + "/")
                .get();
        // With an empty user agent, OkHttp's default User-Agent is sent instead.
        if (!userAgent.isEmpty()) builder.header("User-Agent", userAgent);
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                result.error("网络请求失败: " + (error.getMessage() == null ? "连接异常" : error.getMessage()));
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    // A non-2xx status is reported with its code, and the body is not read.
                    if (!r.isSuccessful() || r.body() == null) { result.error("服务器返回 HTTP " + r.code()); return; }
                    result.success(r.body().string());
                } catch (Exception error) { result.error("读取响应失败: " + error.getMessage()); }
            }
        });
        return call;
    }

    /**
     * Keyed by absolute href in a LinkedHashMap, so each link keeps its first occurrence and page
     * order. The title falls back from the title attribute to the image alt (minus "封面图") to the
     * anchor text. Anchors with no title are skipped.
     */
    public static List<OrangeAnime> parseList(String html) {
        Document document = Jsoup.parse(html, BASE);
        Map<String, OrangeAnime> result = new LinkedHashMap<>();
        for (Element anchor : document.select("a[href*=/media/]")) {
            String href = anchor.absUrl("href");
            if (href.isEmpty() || result.containsKey(href)) continue;
            Element image = anchor.selectFirst("img");
            String title = clean(anchor.attr("title"));
            if (title.isEmpty() && image != null) title = clean(image.attr("alt")).replace("封面图", "");
            if (title.isEmpty()) title = clean(anchor.text());
            if (title.isEmpty()) continue;
            OrangeAnime anime = new OrangeAnime();
            anime.title = title;
            anime.url = href;
            anime.cover = imageUrl(image);
            Element remark = anchor.selectFirst(".public-list-prb,.public-list-prb2,.public-list-prb3");
            // If the anchor has no badge, the badge may sit beside it in the parent element.
            if (remark == null && anchor.parent() != null) remark = anchor.parent().selectFirst(".public-list-prb");
            anime.remark = remark == null ? "查看详情" : clean(remark.text());
            result.put(href, anime);
        }
        return new ArrayList<>(result.values());
    }

    public static OrangeAnime parseDetail(String html, String pageUrl) {
        Document document = Jsoup.parse(html, BASE);
        OrangeAnime anime = new OrangeAnime();
        anime.url = pageUrl;
        Element titleNode = document.selectFirst(".slide-info-title,title");
        // Strips "《" and everything from "》" onward, so "《Name》在线" becomes "Name".
        anime.title = titleNode == null ? "橘子动漫" : clean(titleNode.text()).replaceAll("《|》.*", "");
        anime.cover = imageUrl(document.selectFirst(".detail-pic img,img[alt$=海报图片]"));
        anime.description = meta(document, "meta[name=description]", "content");
        anime.year = firstText(document, ".detail-info a[href*=-------------],.deployment span");
        // If no labelled area line is found, "日本" is used whenever it appears anywhere in the page
        // text.
        anime.area = findInfo(document, "地区", "日本");
        anime.director = infoLine(document, "导演");
        anime.actors = infoLine(document, "演员");
        anime.genres = infoLine(document, "类型");

        Map<String, List<OrangeEpisode>> groups = new LinkedHashMap<>();
        for (Element anchor : document.select("a[href*=/bangumi/]")) {
            String href = anchor.absUrl("href");
            if (href.isEmpty()) continue;
            // For ".../bangumi/123-2-5.html", the regex leaves "123-2-5.html", which splits into
            // ["123", "2", "5.html"]. The middle part, "2", is the group key.
            String[] parts = href.replaceAll(".*/bangumi/|/.*", "").split("-");
            if (parts.length < 3) continue;
            String key = parts[1];
            String title = clean(anchor.text());
            // Drops link text that is empty, contains "[" or is longer than 18 characters.
            if (title.isEmpty() || title.contains("[") || title.length() > 18) continue;
            groups.computeIfAbsent(key, item -> new ArrayList<>());
            boolean exists = false;
            // Linear scan that drops a repeated URL within the same group.
            for (OrangeEpisode episode : groups.get(key)) if (episode.pageUrl.equals(href)) exists = true;
            if (!exists) groups.get(key).add(new OrangeEpisode(title, href));
        }
        // 优先取分组 "2"，否则取集数最多的分组
        List<OrangeEpisode> playable = groups.get("2");
        if (playable == null || playable.isEmpty()) {
            for (List<OrangeEpisode> list : groups.values()) {
                // Strictly greater, so on a tie the earliest group in page order wins.
                if (playable == null || list.size() > playable.size()) playable = list;
            }
        }
        if (playable != null) anime.episodes.addAll(playable);
        anime.remark = anime.episodes.isEmpty() ? "暂无剧集" : "全 " + anime.episodes.size() + " 集";
        return anime;
    }

    /**
     * Lazy-load attributes are checked before src, and data: URIs are skipped. The result is ""
     * when no usable value exists.
     */
    private static String imageUrl(Element image) {
        if (image == null) return "";
        for (String attr : new String[]{"data-src", "data-original", "src"}) {
            String value = image.attr(attr);
            if (!value.isEmpty() && !value.startsWith("data:")) return abs(value);
        }
        return "";
    }

    private static String infoLine(Document document, String label) {
        for (Element item : document.select(".slide-info")) {
            String text = item.text();
            // Every occurrence of the label is removed, along with ASCII and full-width colons, so
            // "导演：X" becomes "X". Only the first matching .slide-info is used.
            if (text.contains(label)) return clean(text.replace(label, "").replace(":", "").replace("：", ""));
        }
        return "";
    }

    private static String findInfo(Document document, String label, String fallback) {
        String value = infoLine(document, label);
        if (!value.isEmpty()) return value;
        return document.text().contains(fallback) ? fallback : "";
    }

    private static String firstText(Document document, String selector) {
        Element element = document.selectFirst(selector);
        return element == null ? "" : clean(element.text());
    }

    private static String meta(Document document, String selector, String attr) {
        Element element = document.selectFirst(selector);
        return element == null ? "" : clean(element.attr(attr));
    }

    /**
     * A protocol-relative URL gets "https:", and a root-relative one gets BASE. Anything else,
     * including absolute or path-relative URLs, is returned unchanged.
     */
    public static String abs(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("//")) return "https:" + url;
        if (url.startsWith("/")) return BASE + url;
        return url;
    }

    private static String clean(String value) {
        // Turns non-breaking spaces into spaces, collapses runs of whitespace to one space and
        // trims; null becomes "".
        return value == null ? "" : value.replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
    }
}
