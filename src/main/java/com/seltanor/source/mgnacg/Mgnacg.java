/*
 * Turns an episode page URL into a playable media request in two stages. fetchPlayerData downloads
 * the page with OkHttp, and parsePlayerData pulls out the embedded player_aaaa JSON object,
 * decodes its url when encrypt is 1, and picks a cloud player prefix from PLAYER_ROUTES by its
 * from value. resolveMedia hands that result to a ResolveSession, which loads the cloud player in
 * a 1x1 WebView. The session watches requests, page starts and the page's video element for a URL
 * that isMediaUrl accepts. Callbacks are posted to the main thread through mainHandler, and each
 * session reports at most one outcome, gated by its finished flag.
 */
package com.seltanor.source.mgnacg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class Mgnacg {
    private static final String TAG = "MgnacgResolve";
    /**
     * Limits only the WebView stage: load starts timeoutRunnable with this delay, and cleanup
     * removes it.
     */
    private static final long RESOLVE_TIMEOUT_MS = 25_000L;

    /**
     * Captures the object assigned to player_aaaa when the statement ends just before a closing
     * script tag; the lazy match keeps extending past inner } characters until one is followed by
     * that ending, so nested objects survive.
     */
    private static final Pattern PLAYER_DATA_PATTERN = Pattern.compile(
            "var\\s+player_aaaa\\s*=\\s*([{].*?[}])\\s*;?\\s*</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Looser retry for pages without the script-tag ending: the match stops at the first }
     * followed by a semicolon.
     */
    private static final Pattern PLAYER_DATA_FALLBACK_PATTERN = Pattern.compile(
            "var\\s+player_aaaa\\s*=\\s*([{].*?[}])\\s*;",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Maps the from value to a cloud player URL prefix; the media URL is appended as is, and a
     * from value not listed here makes parsePlayerData throw.
     */
    private static final Map<String, String> PLAYER_ROUTES;

    static {
        Map<String, String> routes = new HashMap<>();
        routes.put("2_", "https://play.mknacg.top:8585/cloudplay/?url=");
        routes.put("5_", "https://play.mknacg.top:8585/cloudplay/yp2.php?url=");
        routes.put("6_", "https://play.mknacg.top:8585/cloudplay/yp3.php?url=");
        routes.put("4_", "https://play.mknacg.top:8585/cloudplay/ccxl.php?url=");
        routes.put("3_", "https://play.mknacg.top:8585/muiplayer/?url=");
        PLAYER_ROUTES = Collections.unmodifiableMap(routes);
    }

    /**
     * Both methods are invoked through mainHandler, so they run on the main thread.
     */
    public interface DataCallback {
        void onSuccess(PlayerData playerData);

        void onError(String message, Throwable throwable);
    }

    /**
     * Called at most once per ResolveSession, on the main thread, and not at all once cancel has
     * run.
     */
    public interface ResolveCallback {
        void onSuccess(PlayerData playerData, MediaRequest mediaRequest);

        void onError(String message, Throwable throwable);
    }

    /**
     * Built only by parsePlayerData; id, sourceIndex and episodeIndex come from the id, sid and
     * nid keys, the page links from link_pre and link_next, and missing keys become an empty
     * string or 0.
     */
    public static final class PlayerData {
        public final String id;
        public final int sourceIndex;
        public final int episodeIndex;
        public final String from;
        public final int encrypt;
        /**
         * Holds the url value, run through Uri.decode only when encrypt is 1; playerUrl is the
         * route prefix followed by this string.
         */
        public final String mediaUrl;
        public final String playerUrl;
        public final String previousPage;
        public final String nextPage;

        private PlayerData(String id,
                           int sourceIndex,
                           int episodeIndex,
                           String from,
                           int encrypt,
                           String mediaUrl,
                           String playerUrl,
                           String previousPage,
                           String nextPage) {
            this.id = id;
            this.sourceIndex = sourceIndex;
            this.episodeIndex = episodeIndex;
            this.from = from;
            this.encrypt = encrypt;
            this.mediaUrl = mediaUrl;
            this.playerUrl = playerUrl;
            this.previousPage = previousPage;
            this.nextPage = nextPage;
        }
    }

    public static final class MediaRequest {
        public final String url;
        public final Map<String, String> headers;

        private MediaRequest(String url, Map<String, String> headers) {
            this.url = url;
            // A null map becomes an empty map, and a given map is copied, so later changes by the
            // session don't reach the caller.
            this.headers = headers == null
                    ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(headers));
        }
    }

    /**
     * All result delivery, the probe loop and the timeout are scheduled on the main looper through
     * this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient;
    private final String userAgent;

    public Mgnacg(Context context) {
        userAgent = deviceUserAgent(context);
        // The 25 s call timeout caps the whole page fetch, redirects included, on top of the 12 s
        // connect and 18 s read limits.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Prefers WebView's default user agent, and any throwable from that call falls back to the
     * http.agent property; the result is never null, and when it is empty, callers leave the
     * User-Agent unset.
     */
    public static String deviceUserAgent(Context context) {
        try {
            String ua = WebSettings.getDefaultUserAgent(context.getApplicationContext());
            if (ua != null && !ua.trim().isEmpty()) {
                return ua;
            }
        } catch (Throwable ignored) {
        }
        String fallback = System.getProperty("http.agent");
        return fallback == null ? "" : fallback.trim();
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Enqueues the request and returns the Call so a ResolveSession can cancel it; OkHttp runs the
     * callback on its own worker thread, so both outcomes are re-posted to the main thread.
     */
    public Call fetchPlayerData(String pageUrl, DataCallback callback) {
        Log.i(TAG, "Fetch player page " + safeUrl(pageUrl));
        Request.Builder builder = new Request.Builder()
                .url(pageUrl)
                .header("Referer", "https://www.mgnacg.com/")
                .header("Accept-Language", "zh-CN,zh;q=0.9")
                .get();
        if (!userAgent.isEmpty()) {
            builder.header("User-Agent", userAgent);
        }

        Call call = httpClient.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failedCall, IOException e) {
                Log.e(TAG, "Player page request failed " + safeUrl(pageUrl), e);
                deliverDataError(callback, "页面请求失败", e);
            }

            @Override
            public void onResponse(Call responseCall, Response response) {
                // Try-with-resources closes the response on every path, including the exceptions
                // thrown just below.
                try (Response ignored = response) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    if (response.body() == null) {
                        throw new IOException("响应内容为空");
                    }
                    // HTTP errors, a missing body and parse failures all land in the catch below
                    // with one message, while network failures use the other message in onFailure.
                    PlayerData playerData = parsePlayerData(response.body().string());
                    Log.i(TAG, "Player page parsed from=" + playerData.from
                            + " cloud=" + safeUrl(playerData.playerUrl));
                    mainHandler.post(() -> callback.onSuccess(playerData));
                } catch (Exception e) {
                    Log.e(TAG, "Player data parse failed " + safeUrl(pageUrl), e);
                    deliverDataError(callback, "播放参数提取失败", e);
                }
            }
        });
        return call;
    }

    /**
     * Needs no network, so it works on any HTML string. Example: from "5_", url "a%2Fb.m3u8" and
     * encrypt 1 give mediaUrl "a/b.m3u8" and a playerUrl of the 5_ prefix plus "a/b.m3u8".
     */
    public static PlayerData parsePlayerData(String html) throws JSONException {
        Matcher matcher = PLAYER_DATA_PATTERN.matcher(html);
        if (!matcher.find()) {
            matcher = PLAYER_DATA_FALLBACK_PATTERN.matcher(html);
            if (!matcher.find()) {
                throw new JSONException("页面中没有 player_aaaa");
            }
        }

        JSONObject json = new JSONObject(matcher.group(1));
        String from = json.optString("from");
        String encryptedUrl = json.optString("url");
        int encrypt = json.optInt("encrypt", 0);
        // Checked before the route lookup, so an empty url is reported even when from is unknown.
        if (encryptedUrl.isEmpty()) {
            throw new JSONException("player_aaaa.url 为空");
        }

        String mediaUrl = encrypt == 1 ? Uri.decode(encryptedUrl) : encryptedUrl;
        String prefix = PLAYER_ROUTES.get(from);
        if (prefix == null) {
            throw new JSONException("不支持的播放线路: " + from);
        }

        return new PlayerData(
                json.optString("id"),
                json.optInt("sid", 0),
                json.optInt("nid", 0),
                from,
                encrypt,
                mediaUrl,
                prefix + mediaUrl,
                json.optString("link_pre"),
                json.optString("link_next"));
    }

    /**
     * With an Activity, the session attaches its WebView to the Activity's content view; otherwise
     * the WebView is measured off-screen.
     */
    public ResolveSession resolveMedia(Activity activity,
                                       String pageUrl,
                                       ResolveCallback callback) {
        return resolveMedia((Context) activity, pageUrl, callback);
    }

    public ResolveSession resolveMedia(Context context,
                                       String pageUrl,
                                       ResolveCallback callback) {
        // The session exists before the fetch so the callback can reach it, and pageCall is stored
        // so cleanup can cancel the download.
        ResolveSession session = new ResolveSession(context, callback);
        session.pageCall = fetchPlayerData(pageUrl, new DataCallback() {
            @Override
            public void onSuccess(PlayerData playerData) {
                // A session cancelled while the page was downloading drops the parsed data.
                if (!session.isFinished()) {
                    session.load(playerData);
                }
            }

            @Override
            public void onError(String message, Throwable throwable) {
                session.fail(message, throwable);
            }
        });
        return session;
    }

    /**
     * One resolve attempt. finished is the single gate: succeed, fail and cancel each try
     * compareAndSet, and only the first one runs cleanup. mediaHeaders is volatile because
     * shouldInterceptRequest writes it off the main thread.
     */
    public final class ResolveSession {
        private final Context context;
        private final ResolveCallback callback;
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private final Runnable timeoutRunnable =
                () -> fail("解析真实播放地址超时", null);

        private WebView webView;
        private FrameLayout webViewHost;
        private Call pageCall;
        private PlayerData playerData;
        /**
         * Replaced by the headers of each media request seen, so the latest one wins.
         */
        private volatile Map<String, String> mediaHeaders = Collections.emptyMap();

        // Polls the page's <video> element until it exposes a media URL.
        private final Runnable probeRunnable = new Runnable() {
            @Override
            public void run() {
                // Read into a local because cleanup may null the field between checks.
                WebView view = webView;
                if (finished.get() || view == null) {
                    return;
                }
                // The result arrives as a JSON-encoded JavaScript value; when it is not a media
                // URL and the session is still open, this same Runnable is posted again after 350
                // ms.
                view.evaluateJavascript(MEDIA_PROBE, result -> {
                    String media = decodeJavascriptString(result);
                    if (isMediaUrl(media)) {
                        succeed(media);
                    } else if (!finished.get()) {
                        mainHandler.postDelayed(this, 350L);
                    }
                });
            }
        };

        /**
         * Yields currentSrc, then src, else an empty string, including when no video element
         * exists.
         */
        private static final String MEDIA_PROBE =
                "(function(){var v=document.querySelector('video');"
                        + "return v?(v.currentSrc||v.src||''):'';})()";

        private ResolveSession(Context context, ResolveCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        boolean isFinished() {
            return finished.get();
        }

        /**
         * Called on the main thread from the fetch callback. If the session is already finished,
         * fail does nothing because its compareAndSet loses; a closing Activity ends the session
         * with an error.
         */
        @SuppressLint("SetJavaScriptEnabled")
        private void load(PlayerData data) {
            if (finished.get()
                    || (context instanceof Activity
                    && (((Activity) context).isFinishing()
                    || ((Activity) context).isDestroyed()))) {
                fail("页面已关闭", null);
                return;
            }
            playerData = data;
            if (context instanceof Activity) {
                webViewHost = new FrameLayout(context);
                // Keeps the WebView in the window hierarchy at a 1x1 size and near-zero opacity.
                webViewHost.setAlpha(0.01f);
                ((Activity) context).addContentView(
                        webViewHost,
                        new ViewGroup.LayoutParams(1, 1));
            }
            webView = new WebView(context);
            if (webViewHost != null) {
                webViewHost.addView(webView, new FrameLayout.LayoutParams(1, 1));
            } else {
                // Without a window, the WebView is measured and laid out by hand at 1x1 and
                // resumed.
                int size = View.MeasureSpec.makeMeasureSpec(
                        1,
                        View.MeasureSpec.EXACTLY);
                webView.measure(size, size);
                webView.layout(0, 0, 1, 1);
                webView.onResume();
            }

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Lets the video element start loading its source without a tap, so its media request
            // can be seen.
            settings.setMediaPlaybackRequiresUserGesture(false);
            if (!userAgent.isEmpty()) {
                settings.setUserAgentString(userAgent);
            }
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    captureIfMedia(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Removing before posting keeps repeated onPageFinished calls from starting
                    // parallel probe loops.
                    mainHandler.removeCallbacks(probeRunnable);
                    mainHandler.post(probeRunnable);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView view,
                        WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (isMediaUrl(url)) {
                        // Runs on a WebView worker thread; the headers are copied only for media
                        // URLs, and captureIfMedia moves the success onto the main thread.
                        mediaHeaders = new HashMap<>(request.getRequestHeaders());
                    }
                    captureIfMedia(url);
                    // Only observe the request; WebView loads it normally.
                    return null;
                }
            });

            // Started just before loadUrl, so the timeout covers page load, interception and
            // probing together.
            mainHandler.postDelayed(timeoutRunnable, RESOLVE_TIMEOUT_MS);
            Log.i(TAG, "Load cloud player background=" + !(context instanceof Activity)
                    + " url=" + safeUrl(data.playerUrl));
            // The Referer header applies only to this first navigation.
            webView.loadUrl(
                    data.playerUrl,
                    Collections.singletonMap("Referer", "https://www.mgnacg.com/"));
        }

        /**
         * May fire several times for one page from interception and page starts; the finished gate
         * keeps the first.
         */
        private void captureIfMedia(String url) {
            if (isMediaUrl(url)) {
                Log.i(TAG, "Captured media candidate " + safeUrl(url));
                mainHandler.post(() -> succeed(url));
            }
        }

        private void succeed(String mediaUrl) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            // Read before cleanup; it stays null only if success arrives before load stored the
            // data.
            PlayerData data = playerData;
            cleanup();
            if (data == null) {
                callback.onError("播放参数丢失", null);
                return;
            }
            // Pass the intercepted request headers plus WebView cookies along
            // with the media URL so the request can be replayed.
            Map<String, String> headers = new HashMap<>(mediaHeaders);
            try {
                String cookie = CookieManager.getInstance().getCookie(mediaUrl);
                if (cookie != null && !cookie.trim().isEmpty()) {
                    // Overrides any Cookie entry copied from the intercepted headers.
                    headers.put("Cookie", cookie);
                }
            } catch (Throwable throwable) {
                Log.w(TAG, "Unable to collect WebView authentication headers", throwable);
            }
            // Logs only the query parameter names, since safeUrl drops the query values.
            Log.i(TAG, "Resolve success media=" + safeUrl(mediaUrl)
                    + " queryKeys=" + Uri.parse(mediaUrl).getQueryParameterNames()
                    + " headers=" + headers.keySet());
            callback.onSuccess(data, new MediaRequest(mediaUrl, headers));
        }

        private void fail(String message, Throwable throwable) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            cleanup();
            Log.e(TAG, "Resolve failed: " + message, throwable);
            callback.onError(message, throwable);
        }

        /**
         * Fires no callback; calling it again or after completion does nothing.
         */
        public void cancel() {
            if (finished.compareAndSet(false, true)) {
                cleanup();
            }
        }

        private void cleanup() {
            mainHandler.removeCallbacks(timeoutRunnable);
            mainHandler.removeCallbacks(probeRunnable);
            WebView view = webView;
            FrameLayout host = webViewHost;
            Call call = pageCall;
            // Fields are cleared before teardown so a probe run already queued sees a null WebView
            // and stops.
            webView = null;
            webViewHost = null;
            pageCall = null;
            if (call != null && !call.isCanceled()) {
                // Cancelling a running fetch makes OkHttp report a failure, and that error reaches
                // fail, which returns early because finished is already set.
                call.cancel();
            }
            if (view != null) {
                view.stopLoading();
                // Loading about:blank before destroy stops the page's scripts and media.
                view.loadUrl("about:blank");
                view.clearHistory();
                view.removeAllViews();
                view.destroy();
            }
            if (host != null && host.getParent() instanceof ViewGroup) {
                ((ViewGroup) host.getParent()).removeView(host);
            }
        }
    }

    private void deliverDataError(DataCallback callback, String message, Throwable throwable) {
        mainHandler.post(() -> callback.onError(message, throwable));
    }

    private static boolean isMediaUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http")
                && (lower.contains(".mknvideo")
                || lower.contains(".m3u8")
                || lower.contains(".mp4")
                || lower.contains(".flv"));
    }

    /**
     * Drops the query and fragment for log lines, returns "empty" for null or empty input, and
     * returns the raw string if rebuilding throws.
     */
    private static String safeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "empty";
        }
        try {
            return Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString();
        } catch (Exception ignored) {
            return url;
        }
    }

    private static String decodeJavascriptString(String value) {
        if (value == null || "null".equals(value)) {
            return "";
        }
        try {
            return new JSONObject("{\"v\":" + value + "}").optString("v", "");
        } catch (JSONException ignored) {
            String fallback = value.replace("\\/", "/").replace("\\u0026", "&");
            if (fallback.length() >= 2 && fallback.charAt(0) == '"'
                    && fallback.charAt(fallback.length() - 1) == '"') {
                return fallback.substring(1, fallback.length() - 1);
            }
            return fallback;
        }
    }
}
