/*
 * Keeps a list of episode cache tasks in shared preferences and resolves one page address at a
 * time, passing each resolved media request to OrangeDownloads. The static enqueue, retry and
 * remove methods either edit the stored list directly or pack tasks as JSON into an intent, then
 * start the service. onStartCommand applies any removal, retry and new tasks from the intent, then
 * processNext takes the first queued task. The in-memory queue is written back after each state
 * change, so pending() and a later service instance see it. A task whose resolve fails is tried up
 * to three times before it is left as failed, and the service stops itself once no queued task
 * remains.
 */
package com.seltanor.activity.orange;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.exoplayer.offline.Download;

import com.seltanor.R;
import com.seltanor.source.mgnacg.Mgnacg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serial foreground queue that resolves media addresses before caching. */
public final class OrangeCacheQueueService extends Service {

    private static final String PREFS = "orange_cache_resolve_queue";
    private static final String KEY_QUEUE = "queue";
    private static final String CHANNEL = "orange_cache_resolver";
    private static final int NOTIFICATION_ID = 2402;
    private static final String EXTRA_TASKS = "tasks";
    private static final String EXTRA_RETRY = "retry";
    private static final String EXTRA_REMOVE = "remove";
    private static final String TAG = "OrangeCacheQueue";

    /**
     * One episode waiting for its media address. pageUrl is the identity used for duplicates,
     * retry and removal.
     */
    public static final class CacheTask {
        public String anime, cover, animeUrl, episode, pageUrl;
        public String state = "queued"; // queued, resolving, failed
        public String error = "";
        public int retries;
        CacheTask(String anime, String cover, String animeUrl, String episode, String pageUrl) {
            this.anime = anime; this.cover = cover; this.animeUrl = animeUrl; this.episode = episode; this.pageUrl = pageUrl;
        }
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("anime", anime); o.put("cover", cover); o.put("animeUrl", animeUrl);
                o.put("episode", episode); o.put("pageUrl", pageUrl);
                o.put("state", state); o.put("error", error); o.put("retries", retries);
            } catch (Exception ignored) {}
            return o;
        }
        /**
         * Missing keys become empty strings and zero retries, with state falling back to queued,
         * so partial or older entries still load.
         */
        static CacheTask fromJson(JSONObject o) {
            CacheTask t = new CacheTask(o.optString("anime"), o.optString("cover"),
                    o.optString("animeUrl"), o.optString("episode"), o.optString("pageUrl"));
            t.state = o.optString("state", "queued");
            t.error = o.optString("error");
            t.retries = o.optInt("retries");
            return t;
        }
        /**
         * Builds a one-episode show for OrangeDownloads; the episode name doubles as the remark.
         */
        OrangeAnime toAnime() {
            OrangeAnime a = new OrangeAnime();
            a.title = anime; a.cover = cover; a.url = animeUrl; a.remark = episode;
            a.episodes.add(new OrangeEpisode(episode, pageUrl));
            return a;
        }
    }

    /**
     * Ordered tasks; queued and failed ones stay here, and a task leaves only once its download is
     * enqueued or it is removed.
     */
    private final ArrayList<CacheTask> queue = new ArrayList<>();
    private Mgnacg resolver;
    private Mgnacg.ResolveSession session;
    /**
     * True while a resolve is in flight; processNext returns early on it, which keeps resolution
     * strictly serial.
     */
    private boolean resolving;
    private CacheTask currentTask;

    /**
     * Skips episodes that already have a download unless that download failed. Returns false both
     * when nothing needs caching and when the service can't be started.
     */
    public static boolean enqueue(Context c, OrangeAnime anime, List<OrangeEpisode> episodes) {
        JSONArray array = new JSONArray();
        for (OrangeEpisode ep : episodes) {
            Download existing = OrangeDownloads.find(c, ep.pageUrl);
            if (existing == null || existing.state == Download.STATE_FAILED) {
                array.put(new CacheTask(anime.title, anime.cover, anime.url, ep.name, ep.pageUrl).toJson());
            }
        }
        if (array.length() == 0) return false;
        Intent i = new Intent(c, OrangeCacheQueueService.class).putExtra(EXTRA_TASKS, array.toString());
        return startSafely(c, i, "enqueue");
    }

    public static List<CacheTask> pending(Context c) { return readQueue(c); }

    /**
     * Resets the stored copy first so pending() reflects it even before the service runs, then
     * asks the service to reset its in-memory copy too.
     */
    public static boolean retry(Context c, String page) {
        List<CacheTask> all = readQueue(c);
        for (CacheTask t : all) if (t.pageUrl.equals(page)) {
            t.state = "queued"; t.error = ""; t.retries = 0;
        }
        writeQueue(c, all);
        Intent i = new Intent(c, OrangeCacheQueueService.class).putExtra(EXTRA_RETRY, page);
        return startSafely(c, i, "retry");
    }

    /**
     * Edits storage directly, then tells the service so it can also cancel an in-flight resolve
     * for this page.
     */
    public static boolean remove(Context c, String page) {
        List<CacheTask> all = readQueue(c);
        all.removeIf(t -> t.pageUrl.equals(page));
        writeQueue(c, all);
        Intent i = new Intent(c, OrangeCacheQueueService.class).putExtra(EXTRA_REMOVE, page);
        return startSafely(c, i, "remove");
    }

    /** Android can reject a foreground service start; report it instead of throwing. */
    private static boolean startSafely(Context context, Intent intent, String operation) {
        try {
            // Start from the application context so the request does not
            // depend on the caller's lifecycle.
            ContextCompat.startForegroundService(context.getApplicationContext(), intent);
            return true;
        } catch (RuntimeException error) {
            Log.e(TAG, "Unable to start resolver service operation=" + operation, error);
            return false;
        }
    }

    /**
     * Must enter the foreground soon after startForegroundService, so the notification is posted
     * before the queue is loaded.
     */
    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        startForeground(NOTIFICATION_ID, notification("正在准备缓存队列"));
        resolver = new Mgnacg(this);
        queue.addAll(readQueue(this));
        // A task still marked resolving was interrupted with its session, so it is requeued rather
        // than left stuck.
        for (CacheTask t : queue) if ("resolving".equals(t.state)) t.state = "queued";
        persist();
    }

    /**
     * Removal runs before retry and additions, so an intent carrying both removes first;
     * processNext runs even on a null intent from a sticky restart.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String remove = intent.getStringExtra(EXTRA_REMOVE);
            String retry = intent.getStringExtra(EXTRA_RETRY);
            if (remove != null) removeTask(remove);
            if (retry != null) retryTask(retry);
            addTasks(intent.getStringExtra(EXTRA_TASKS));
        }
        processNext();
        return START_STICKY;
    }

    /**
     * A payload that fails to parse is dropped silently; tasks read before the failure stay in
     * memory but are not persisted by this call.
     */
    private void addTasks(String payload) {
        if (payload == null || payload.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(payload);
            for (int i = 0; i < array.length(); i++) {
                CacheTask task = CacheTask.fromJson(array.getJSONObject(i));
                // Drops tasks whose page is already queued in any state, and those with a download
                // that is neither failed nor being removed.
                boolean found = queue.stream().anyMatch(t -> t.pageUrl.equals(task.pageUrl));
                // Failed or removing downloads do not block a new request;
                // a failed one is dropped so it can be cached again.
                Download existing = OrangeDownloads.find(this, task.pageUrl);
                // A failed download is deleted here so the new request can create a fresh one; a
                // download being removed is simply treated as absent.
                if (existing != null && (existing.state == Download.STATE_FAILED || existing.state == Download.STATE_REMOVING)) {
                    if (existing.state == Download.STATE_FAILED) {
                        OrangeDownloads.removeDownload(this, existing);
                    }
                    existing = null;
                }
                if (!found && existing == null) queue.add(task);
            }
            persist();
        } catch (Exception ignored) {}
    }

    private void processNext() {
        if (resolving) return;
        // Picks the earliest queued task; failed tasks are skipped until a retry requeues them.
        CacheTask task = queue.stream().filter(t -> "queued".equals(t.state)).findFirst().orElse(null);
        // Nothing left to resolve, so the notification is removed and the service ends itself.
        if (task == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return; }
        // State is persisted as resolving before the request starts, so an interrupted run is
        // visible on restart and reset in onCreate.
        resolving = true; currentTask = task; task.state = "resolving"; persist();
        updateNotification("正在解析 " + task.anime + " · " + task.episode);
        Log.i(TAG, "Resolve start anime=" + task.anime
                + " episode=" + task.episode + " attempt=" + (task.retries + 1)
                + " page=" + task.pageUrl);
        // Both callbacks call finishCurrent, which clears the busy flag and moves to the next
        // task.
        session = resolver.resolveMedia(this, task.pageUrl, new Mgnacg.ResolveCallback() {
            @Override public void onSuccess(Mgnacg.PlayerData data, Mgnacg.MediaRequest media) {
                try {
                    Uri parsed = Uri.parse(media.url);
                    Log.i(TAG, "Resolve success anime=" + task.anime
                            + " episode=" + task.episode
                            + " host=" + parsed.getHost()
                            + " path=" + parsed.getPath()
                            + " headers=" + media.headers.keySet());
                    OrangeAnime anime = task.toAnime();
                    // Hand the resolved request to the download queue.
                    OrangeDownloads.enqueue(OrangeCacheQueueService.this, anime,
                            anime.episodes.get(0), media);
                    // Removed only after OrangeDownloads accepted it; from then on the download
                    // record tracks the episode.
                    queue.remove(task);
                } catch (Exception enqueueFailure) {
                    // Keep the task in the queue for retry when enqueueing fails.
                    Log.e(TAG, "Unable to enqueue resolved media", enqueueFailure);
                    markFailed(task, enqueueFailure.getMessage());
                }
                finishCurrent();
            }
            @Override public void onError(String message, Throwable error) {
                Log.e(TAG, "Resolve error anime=" + task.anime
                        + " episode=" + task.episode + " message=" + message, error);
                markFailed(task, message); finishCurrent();
            }
        });
    }

    /**
     * Example: the third failure makes retries 3, which is not below 3, so the task becomes failed
     * instead of queued.
     */
    private void markFailed(CacheTask task, String message) {
        task.retries++; task.error = message == null ? "解析失败" : message;
        task.state = task.retries < 3 ? "queued" : "failed";
        Log.w(TAG, "Task state=" + task.state + " retries=" + task.retries
                + " anime=" + task.anime + " episode=" + task.episode
                + " error=" + task.error);
    }

    /**
     * Clears the in-flight state before calling processNext, otherwise the resolving guard would
     * stop the chain.
     */
    private void finishCurrent() {
        session = null; currentTask = null; resolving = false; persist(); processNext();
    }

    private void removeTask(String page) {
        if (currentTask != null && currentTask.pageUrl.equals(page)) {
            if (session != null) session.cancel();
            // Clearing the busy flag lets processNext, which onStartCommand calls next, begin the
            // following task.
            session = null; resolving = false; currentTask = null;
        }
        queue.removeIf(t -> t.pageUrl.equals(page));
        persist();
    }

    /**
     * Resets the retry count as well, so a retried task again gets three attempts.
     */
    private void retryTask(String page) {
        for (CacheTask t : queue) if (t.pageUrl.equals(page)) {
            t.state = "queued"; t.error = ""; t.retries = 0;
        }
        persist();
    }

    private void persist() { writeQueue(this, queue); }

    private void createChannel() {
        // Notification channels exist only from API 26; earlier versions ignore the channel id in
        // the builder.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "缓存地址解析",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("在后台准备动漫缓存任务");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private Notification notification(String text) {
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle("橘子动漫缓存")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .build();
    }

    private void updateNotification(String text) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, notification(text));
    }

    /**
     * Cancels the in-flight resolve and saves the queue; that task stays resolving in storage and
     * onCreate requeues it on the next start.
     */
    @Override public void onDestroy() {
        if (session != null) session.cancel();
        session = null; persist(); super.onDestroy();
    }

    /**
     * Missing or unparseable storage yields an empty list, and entries without a pageUrl are
     * dropped.
     */
    private static List<CacheTask> readQueue(Context context) {
        ArrayList<CacheTask> result = new ArrayList<>();
        String raw = context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_QUEUE, "[]");
        try {
            JSONArray array = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < array.length(); i++) {
                CacheTask task = CacheTask.fromJson(array.getJSONObject(i));
                if (!task.pageUrl.isEmpty()) result.add(task);
            }
        } catch (Exception ignored) {}
        return result;
    }

    private static void writeQueue(Context context, List<CacheTask> tasks) {
        JSONArray array = new JSONArray();
        for (CacheTask task : tasks) array.put(task.toJson());
        // apply writes asynchronously, so a read right after still sees the new value from the
        // in-memory preferences.
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_QUEUE, array.toString()).apply();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
