/*
 * Runs one process-wide media3 DownloadManager over a SimpleCache that never evicts, and sends
 * episode downloads through it. enqueue saves the request headers in SharedPreferences in two
 * forms: as a global copy of the latest headers and as rules keyed by media URL. It then posts a
 * DownloadRequest whose id is a SHA-256 of the episode page URL and whose data holds the episode
 * metadata as JSON. When a download runs, HeaderAwareDataSource looks the headers up again for
 * each URL it opens and sets its own Range header. The static fields are built lazily under LOCK
 * by the first getManager call.
 */
package com.seltanor.activity.orange;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import com.seltanor.source.mgnacg.Mgnacg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OrangeDownloads {
    private static final String TAG = "OrangeDownload";
    private static final String PREFS = "orange_downloads";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_HEADER_RULES = "header_rules";

    /**
     * Guards the four lazily built fields below and the read-modify-write of the header
     * preferences in enqueue.
     */
    private static final Object LOCK = new Object();

    /**
     * All four stay null until the first getManager call, which sets them together; after that
     * they are never replaced.
     */
    private static DownloadManager manager;
    private static SimpleCache cache;
    private static StandaloneDatabaseProvider database;
    private static DataSource.Factory upstream;

    private OrangeDownloads() {
    }

    /**
     * Builds everything on the first call; later calls return the same manager whatever context
     * they pass. Only the application context is kept, so no Activity ends up in static state.
     */
    public static DownloadManager getManager(Context context) {
        synchronized (LOCK) {
            if (manager == null) {
                Context app = context.getApplicationContext();
                database = new StandaloneDatabaseProvider(app);
                File external = app.getExternalFilesDir(null);
                // getExternalFilesDir returns null when external storage is unavailable, so
                // internal storage is used instead.
                File base = external == null ? app.getFilesDir() : external;
                File directory = new File(base, "orange_downloads/media");
                // With NoOpCacheEvictor, downloaded media stays until it is removed explicitly.
                // createPlaybackFactory shares this one instance, since a SimpleCache directory
                // can only be opened once per process.
                cache = new SimpleCache(directory, new NoOpCacheEvictor(), database);
                String userAgent = Mgnacg.deviceUserAgent(app);
                upstream = new HeaderAwareFactory(app, userAgent);
                // The executor has three threads, which matches the limit of three parallel
                // downloads set next.
                manager = new DownloadManager(app, database, cache, upstream, Executors.newFixedThreadPool(3));
                manager.setMaxParallelDownloads(3);
                manager.addListener(new DownloadManager.Listener() {
                    @Override
                    public void onDownloadChanged(@NonNull DownloadManager instance,
                                                  @NonNull Download download,
                                                  @Nullable Exception finalException) {
                        // Logs every state change; safeUri keeps query values out of the log.
                        Log.i(TAG, "state=" + stateName(download.state)
                                + " id=" + shortId(download.request.id)
                                + " percent=" + download.getPercentDownloaded()
                                + " bytes=" + download.getBytesDownloaded()
                                + " failureReason=" + download.failureReason
                                + " uri=" + safeUri(download.request.uri));
                        if (finalException != null) {
                            Log.e(TAG, "Download failed id=" + shortId(download.request.id)
                                    + " uri=" + safeUri(download.request.uri), finalException);
                            if (finalException instanceof HttpDataSource.InvalidResponseCodeException) {
                                HttpDataSource.InvalidResponseCodeException http =
                                        (HttpDataSource.InvalidResponseCodeException) finalException;
                                // An error page can be large, so only its first 500 characters are
                                // logged.
                                String body = new String(http.responseBody, StandardCharsets.UTF_8).trim();
                                if (body.length() > 500) {
                                    body = body.substring(0, 500);
                                }
                                Log.e(TAG, "HTTP response code=" + http.responseCode
                                        + " headerNames=" + http.headerFields.keySet()
                                        + " body=" + body);
                            }
                        }
                    }
                });
                Log.i(TAG, "DownloadManager initialized directory=" + directory);
            }
            return manager;
        }
    }

    /**
     * Playback reads through the download cache, so completed downloads play from disk, and writes
     * nothing to it, so streaming does not fill it. On a cache error, reads bypass the cache and go
     * upstream. getManager runs first so cache is non-null.
     */
    public static CacheDataSource.Factory createPlaybackFactory(
            Context context, DefaultHttpDataSource.Factory upstreamFactory) {
        getManager(context);
        synchronized (LOCK) {
            return new CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(upstreamFactory)
                    .setCacheWriteDataSinkFactory(null)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
    }

    public static void enqueue(Context context, OrangeAnime anime, OrangeEpisode episode,
                               Mgnacg.MediaRequest media) throws Exception {
        getManager(context);
        Map<String, String> headers = new HashMap<>(media.headers);
        // HashMap keys are case-sensitive, so only these two exact spellings are removed; other
        // casings pass through.
        headers.remove("Connection");
        headers.remove("connection");
        headers.remove("Content-Length");
        headers.remove("content-length");
        // The device user agent replaces any User-Agent the media request carried.
        String userAgent = Mgnacg.deviceUserAgent(context);
        if (!userAgent.isEmpty()) {
            headers.put("User-Agent", userAgent);
        }
        // Holding LOCK keeps two concurrent enqueues from interleaving the read and write of the
        // header rules in saveHeaderRule.
        synchronized (LOCK) {
            JSONObject savedHeaders = new JSONObject();
            for (Map.Entry<String, String> item : headers.entrySet()) {
                savedHeaders.put(item.getKey(), item.getValue());
            }
            // Each call overwrites this value, so it holds the headers of the most recently
            // enqueued episode. headersFor and requestHeaders fall back to it.
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_HEADERS, savedHeaders.toString())
                    .apply();
            saveHeaderRule(context, media.url, savedHeaders);
        }

        // The substring is matched anywhere in the lowercased URL, query included. For example,
        // ".../index.M3U8?t=1" gives HLS, and anything without it is treated as MP4.
        String mime = media.url.toLowerCase(Locale.ROOT).contains(".m3u8")
                ? MimeTypes.APPLICATION_M3U8 : MimeTypes.VIDEO_MP4;
        // resume reads the anime, cover, episode and page fields back to rebuild a failed
        // download. headersFor reads the headers field.
        JSONObject metadata = new JSONObject();
        metadata.put("anime", anime.title);
        metadata.put("cover", anime.cover);
        metadata.put("animeUrl", anime.url);
        metadata.put("episode", episode.name);
        metadata.put("page", episode.pageUrl);
        metadata.put("headers", new JSONObject(headers));

        // The id depends only on the page URL. Enqueuing the same episode again therefore targets
        // the existing download, and find and remove can rebuild the id from the page URL alone.
        DownloadRequest request = new DownloadRequest.Builder(idFor(episode.pageUrl), Uri.parse(media.url))
                .setMimeType(mime)
                .setData(metadata.toString().getBytes(StandardCharsets.UTF_8))
                .build();
        DownloadService.sendAddDownload(context, OrangeDownloadService.class, request,
                /* foreground= */ true);
        Log.i(TAG, "Enqueued anime=" + anime.title
                + " episode=" + episode.name
                + " mime=" + mime
                + " uri=" + safeUri(request.uri)
                + " headers=" + headers.keySet());
    }

    /**
     * Returns null when there is no such download, and also when reading the index throws.
     */
    @Nullable
    public static Download find(Context context, String pageUrl) {
        try {
            return getManager(context).getDownloadIndex().getDownload(idFor(pageUrl));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isCompleted(Context context, String pageUrl) {
        Download download = find(context, pageUrl);
        return download != null && download.state == Download.STATE_COMPLETED;
    }

    /**
     * Returns false only if sending the command threw. True means the command was sent, not that
     * removal finished.
     */
    public static boolean remove(Context context, String pageUrl) {
        return runServiceCommand("remove", () -> DownloadService.sendRemoveDownload(
                context,
                OrangeDownloadService.class,
                idFor(pageUrl),
                true
        ));
    }

    /**
     * If reading the index fails partway, the downloads read so far are returned.
     */
    public static List<Download> getAll(Context context) {
        List<Download> downloads = new ArrayList<>();
        try (DownloadCursor cursor = getManager(context).getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.add(cursor.getDownload());
            }
        } catch (Exception ignored) {
        }
        return downloads;
    }

    public static boolean pause(Context context, Download download) {
        // Any non-zero stop reason, here 1, stops the download. resume clears it with
        // STOP_REASON_NONE.
        return runServiceCommand("pause", () -> DownloadService.sendSetStopReason(
                context,
                OrangeDownloadService.class,
                download.request.id,
                1,
                true
        ));
    }

    /**
     * Failed downloads are not retried with the stored media URL. They are resolved again from
     * their episode page through OrangeCacheQueueService. The stored request is re-added unchanged
     * only when the metadata has no page URL.
     */
    public static boolean resume(Context context, Download download) {
        if (download.state == Download.STATE_FAILED) {
            JSONObject savedMetadata = metadata(download);
            String episodePage = savedMetadata.optString("page");
            if (episodePage.isEmpty()) {
                Log.w(TAG, "Cannot refresh failed download without episode page; retrying request");
                return runServiceCommand("retry", () -> DownloadService.sendAddDownload(
                        context,
                        OrangeDownloadService.class,
                        download.request,
                        true
                ));
            }
            // Default names fill in when the metadata lacks a title or an episode name.
            OrangeAnime anime = new OrangeAnime();
            anime.title = savedMetadata.optString("anime", "未知动漫");
            anime.cover = savedMetadata.optString("cover");
            anime.url = savedMetadata.optString("animeUrl");
            OrangeEpisode episode = new OrangeEpisode(savedMetadata.optString("episode", "未知剧集"), episodePage);
            anime.episodes.add(episode);
            Log.i(TAG, "Failed download will be re-resolved page=" + episodePage);
            return OrangeCacheQueueService.enqueue(context, anime, Collections.singletonList(episode));
        }
        // For every state except failed, clearing the stop reason lets a stopped download
        // continue.
        return runServiceCommand("resume", () -> DownloadService.sendSetStopReason(
                context,
                OrangeDownloadService.class,
                download.request.id,
                Download.STOP_REASON_NONE,
                true
        ));
    }

    public static boolean removeDownload(Context context, Download download) {
        return runServiceCommand("remove", () -> DownloadService.sendRemoveDownload(
                context,
                OrangeDownloadService.class,
                download.request.id,
                true
        ));
    }

    /**
     * Turns a RuntimeException thrown while sending a service command into a logged false, so UI
     * callers can report it without crashing.
     */
    private static boolean runServiceCommand(String operation, Runnable command) {
        try {
            command.run();
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Download service command failed operation=" + operation, e);
            return false;
        }
    }

    /**
     * Returns an empty object when the request data is null or is not valid JSON, so callers can
     * use opt* without null checks.
     */
    public static JSONObject metadata(Download download) {
        try {
            return new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Uses the headers stored with the download, or else the global latest headers. An empty
     * stored string makes the JSONObject constructor throw, which leaves saved null. Empty values
     * are dropped, and the device user agent is added only if no "User-Agent" key with that exact
     * casing exists.
     */
    public static Map<String, String> headersFor(Context context, Download download) {
        Map<String, String> headers = new HashMap<>();
        JSONObject saved = metadata(download).optJSONObject("headers");
        if (saved == null) {
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            try {
                saved = new JSONObject(preferences.getString(KEY_HEADERS, ""));
            } catch (Exception ignored) {
            }
        }
        if (saved != null) {
            Iterator<String> keys = saved.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = saved.optString(key, "");
                if (!value.isEmpty()) {
                    headers.put(key, value);
                }
            }
        }
        String userAgent = Mgnacg.deviceUserAgent(context);
        if (!userAgent.isEmpty()) {
            headers.putIfAbsent("User-Agent", userAgent);
        }
        return headers;
    }

    /**
     * Returns "orange_" followed by 64 hex digits, 71 characters in all. The fallback uses the
     * 32-bit String.hashCode, which gives at most 8 hex digits and makes collisions far more
     * likely.
     */
    public static String idFor(String pageUrl) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(pageUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("orange_");
            for (byte value : bytes) {
                // Formatter adds 256 to a negative byte for %x, so every byte gives exactly two
                // digits; for example, -1 becomes "ff".
                builder.append(String.format(Locale.ROOT, "%02x", value));
            }
            return builder.toString();
        } catch (Exception e) {
            return "orange_" + Integer.toHexString(pageUrl.hashCode());
        }
    }

    /**
     * Saves the same headers under two keys. For ".../v/index.m3u8?t=1" these are
     * ".../v/index.m3u8" and ".../v/", so later requests for files in the same directory, such as
     * segments, also match. Newer saves overwrite the same keys. On failure the rules stay
     * unchanged and a warning is logged.
     */
    private static void saveHeaderRule(Context context, String mediaUrl, JSONObject headers) {
        try {
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject rules = new JSONObject(preferences.getString(KEY_HEADER_RULES, "{}"));
            Uri uri = Uri.parse(mediaUrl);
            rules.put(normalizeUrl(uri), headers);
            rules.put(baseUrl(uri), headers);
            preferences.edit().putString(KEY_HEADER_RULES, rules.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Unable to persist request headers", e);
        }
    }

    /**
     * Looks up headers in order: the exact URL without query, then its directory prefix, then the
     * global latest headers. For example, ".../v/seg1.ts?x=1" misses the exact key and matches
     * ".../v/". If parsing fails partway, whatever headers were already copied are still returned.
     */
    private static Map<String, String> requestHeaders(Context context, Uri uri, String userAgent) {
        Map<String, String> headers = new HashMap<>();
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject rules = new JSONObject(preferences.getString(KEY_HEADER_RULES, "{}"));
            JSONObject ruleHeaders = rules.optJSONObject(normalizeUrl(uri));
            if (ruleHeaders == null) {
                ruleHeaders = rules.optJSONObject(baseUrl(uri));
            }
            if (ruleHeaders == null) {
                String fallback = preferences.getString(KEY_HEADERS, "");
                // An empty value means nothing has been enqueued yet, so only the user agent is
                // added.
                ruleHeaders = fallback == null || fallback.isEmpty() ? null : new JSONObject(fallback);
            }
            if (ruleHeaders != null) {
                Iterator<String> keys = ruleHeaders.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = ruleHeaders.optString(key, "");
                    if (!value.isEmpty()) {
                        headers.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to restore headers for " + safeUri(uri), e);
        }
        if (!userAgent.isEmpty()) {
            headers.putIfAbsent("User-Agent", userAgent);
        }
        return headers;
    }

    /**
     * Keeps the scheme, authority and path, and drops the query and fragment.
     */
    private static String normalizeUrl(Uri uri) {
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
    }

    private static String baseUrl(Uri uri) {
        String value = normalizeUrl(uri);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? value : value.substring(0, slash + 1);
    }

    /**
     * Logs query parameter names but never their values. getQueryParameterNames throws on opaque
     * URIs, which leaves no names to show.
     */
    private static String safeUri(Uri uri) {
        if (uri == null) {
            return "null";
        }
        Set<String> keys;
        try {
            keys = uri.getQueryParameterNames();
        } catch (Exception ignored) {
            keys = Collections.emptySet();
        }
        return normalizeUrl(uri) + (keys.isEmpty() ? "" : " queryKeys=" + keys);
    }

    /**
     * Fourteen characters are "orange_" plus the first 7 hex digits of the hash. A null id prints
     * as "null".
     */
    private static String shortId(String id) {
        return id == null || id.length() <= 14 ? String.valueOf(id) : id.substring(0, 14);
    }

    /**
     * Used only for log output; states not listed appear as their number.
     */
    private static String stateName(int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return "QUEUED";
            case Download.STATE_STOPPED:
                return "STOPPED";
            case Download.STATE_DOWNLOADING:
                return "DOWNLOADING";
            case Download.STATE_COMPLETED:
                return "COMPLETED";
            case Download.STATE_FAILED:
                return "FAILED";
            case Download.STATE_REMOVING:
                return "REMOVING";
            case Download.STATE_RESTARTING:
                return "RESTARTING";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Each DataSource gets a fresh DefaultHttpDataSource with a 15 s connect timeout and a 30 s
     * read timeout, and it follows redirects between http and https.
     */
    private static final class HeaderAwareFactory implements DataSource.Factory {
        private final Context context;
        private final String userAgent;

        HeaderAwareFactory(Context context, String userAgent) {
            this.context = context.getApplicationContext();
            this.userAgent = userAgent;
        }

        @Override
        public DataSource createDataSource() {
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(30000);
            if (!userAgent.isEmpty()) {
                http.setUserAgent(userAgent);
            }
            return new HeaderAwareDataSource(context, http.createDataSource(), userAgent);
        }
    }

    /**
     * Wraps an HttpDataSource and resets its request headers on every open, so each URL uses its
     * own stored rule. Reads, URI, response headers and close go straight to the delegate.
     */
    private static final class HeaderAwareDataSource implements DataSource {
        private final Context context;
        private final HttpDataSource delegate;
        private final String userAgent;

        HeaderAwareDataSource(Context context, HttpDataSource delegate, String userAgent) {
            this.context = context;
            this.delegate = delegate;
            this.userAgent = userAgent;
        }

        @Override
        public void addTransferListener(@NonNull TransferListener listener) {
            delegate.addTransferListener(listener);
        }

        @Override
        public long open(@NonNull DataSpec dataSpec) throws IOException {
            Map<String, String> headers = requestHeaders(context, dataSpec.uri, userAgent);
            // Clears headers from an earlier open on this instance, so one URL's rule does not
            // carry over to the next.
            delegate.clearAllRequestProperties();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Stored Range headers are skipped; the range always comes from the DataSpec.
                if (!"range".equalsIgnoreCase(header.getKey())) {
                    delegate.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Open-ended range when the requested length is unknown.
            long end = dataSpec.length == C.LENGTH_UNSET ? -1 : dataSpec.position + dataSpec.length - 1;
            // For example, position 100 and length 50 give "bytes=100-149", and position 100 with
            // an unset length gives "bytes=100-".
            String range = "bytes=" + dataSpec.position + "-" + (end < 0 ? "" : end);
            delegate.setRequestProperty("Range", range);
            Log.d(TAG, "HTTP open uri=" + safeUri(dataSpec.uri)
                    + " position=" + dataSpec.position
                    + " range=" + range
                    + " headers=" + headers.keySet());
            // Returns the delegate's result, the number of bytes that can be read or LENGTH_UNSET.
            return delegate.open(dataSpec);
        }

        @Override
        public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
            return delegate.read(buffer, offset, length);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return delegate.getUri();
        }

        @NonNull
        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return delegate.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
