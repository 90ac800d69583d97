/*
 * A screen that lists two kinds of cache entries in one scrolling list. The first kind is queued
 * episode tasks from the cache queue service, which are still waiting for or have failed video
 * address resolution. The second kind is ExoPlayer downloads from the download manager. refresh()
 * gathers both on one background worker and posts the new row list back to the main thread, which
 * swaps it into the adapter and rewrites the summary line. While attached to a window, the view
 * refreshes once per second and on every download change or removal event, and detaching stops
 * both. Card buttons call the queue service or download helpers, and a rejected command shows a
 * toast.
 */
package com.seltanor.activity.orange;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 缓存管理页面，统一展示动漫页缓存队列和 ExoPlayer 下载结果。
 */
public final class OrangeCacheView extends LinearLayout {
    /**
     * Serves as the context for every view, service and helper call, and starts the player screen.
     */
    private final OrangeMainActivity activity;
    /**
     * Bound to the main looper, so the ticker, delayed refreshes and query results all run on the
     * UI thread where rows is changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // One worker at a time; it ends after 30 idle seconds, so discarded views leave no thread.
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Read by the adapter and renderSummary and replaced as a whole on the main thread: pending
     * tasks first, then downloads with the newest start time first.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    private final CacheAdapter adapter = new CacheAdapter();
    private final TextView summary;
    private final TextView empty;
    /**
     * True between attach and detach; it blocks a second listener registration and makes late
     * query results be discarded.
     */
    private boolean attached;
    /**
     * Set before a query is scheduled and cleared in the posted result; while set, refresh() calls
     * from the ticker or from download events are dropped, so at most one query runs at a time.
     */
    private boolean queryRunning;
    /**
     * Re-posts itself every second only while attached; onDetachedFromWindow removes any pending
     * run, so polling stops.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (attached) handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Both callbacks only trigger a refresh, and the queryRunning check folds bursts of events
     * into one query.
     */
    private final DownloadManager.Listener listener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
            refresh();
        }

        @Override
        public void onDownloadRemoved(DownloadManager manager, Download download) {
            refresh();
        }
    };

    public OrangeCacheView(OrangeMainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(8), dp(12), 0);
        TextView title = text("缓存管理", 19, true);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        summary = text("正在读取缓存...", 12, false);
        summary.setAlpha(0.65f);
        LayoutParams summaryParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        summaryParams.setMargins(0, dp(3), 0, dp(10));
        addView(summary, summaryParams);

        FrameLayout stack = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        // With clipping off, the 76dp bottom padding lets the last card scroll above the bottom
        // edge while other cards still draw through the padded area.
        list.setPadding(0, 0, 0, dp(76));
        stack.addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        empty = text("暂无缓存\n在动漫详情页选择剧集缓存", 14, false);
        empty.setGravity(Gravity.CENTER);
        empty.setAlpha(0.65f);
        // The empty label lies over the full list area and stays visible until renderSummary first
        // runs with at least one row.
        stack.addView(empty, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the list stack all the height left under the title and
        // summary.
        addView(stack, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Guards against registering the listener twice and starting two tickers.
        if (attached) return;
        attached = true;
        OrangeDownloads.getManager(activity).addListener(listener);
        // Posting instead of calling directly runs the first refresh on the next loop pass.
        handler.post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first so an in-flight query sees it on return and does not touch rows after
        // detach.
        attached = false;
        handler.removeCallbacks(ticker);
        OrangeDownloads.getManager(activity).removeListener(listener);
        super.onDetachedFromWindow();
    }

    public void refresh() {
        // Drops the call if a query is still running; the next tick or event picks up any newer
        // state.
        if (queryRunning) return;
        queryRunning = true;
        io.execute(() -> {
            ArrayList<Row> next = new ArrayList<>();
            // Pending tasks keep the order the queue service returns them in.
            for (OrangeCacheQueueService.CacheTask task : OrangeCacheQueueService.pending(activity)) next.add(Row.fromTask(task));
            // The returned list is sorted in place before rows are built.
            List<Download> downloads = OrangeDownloads.getAll(activity);
            // 最新开始的下载排在前面
            downloads.sort((a, b) -> Long.compare(b.startTimeMs, a.startTimeMs));
            for (Download download : downloads) next.add(Row.fromDownload(download));
            handler.post(() -> {
                // Reset before the attached check, so a query that finishes after detach still
                // frees the flag for the next attach.
                queryRunning = false;
                if (!attached) return;
                rows.clear();
                rows.addAll(next);
                // The whole list is replaced, so every item is rebound instead of diffed.
                adapter.notifyDataSetChanged();
                renderSummary();
            });
        });
    }

    /**
     * A completed download counts as done. Any other row except a failed pending task counts as in
     * progress. For one failed task, one resolving task, two completed downloads and one paused
     * download, the line shows 5 total, 2 done and 2 in progress.
     */
    private void renderSummary() {
        int completed = 0;
        int inProgress = 0;
        for (Row row : rows) {
            if (row.download != null && row.download.state == Download.STATE_COMPLETED) completed++;
            else if (!row.failed()) inProgress++;
        }
        summary.setText("全部 " + rows.size() + " 集  ·  已完成 " + completed + "  ·  进行中 " + inProgress);
        empty.setVisibility(rows.isEmpty() ? VISIBLE : GONE);
    }

    /**
     * Only completed downloads whose metadata holds a non-empty page URL can play. It builds a
     * one-episode anime from the row and metadata and opens the player at index 0.
     */
    private void play(Row row) {
        if (row.download == null || row.download.state != Download.STATE_COMPLETED) return;
        JSONObject meta = OrangeDownloads.metadata(row.download);
        String page = meta.optString("page");
        if (page.isEmpty()) return;
        OrangeAnime anime = new OrangeAnime();
        anime.title = row.anime;
        anime.cover = row.cover;
        anime.url = meta.optString("animeUrl");
        anime.remark = row.episode;
        anime.episodes.add(new OrangeEpisode(row.episode, page));
        activity.startActivity(new Intent(activity, OrangePlayerActivity.class)
                .putExtra("anime", anime)
                .putExtra("index", 0));
    }

    /**
     * Zero minimum widths and insets let two buttons share a row at 40dp height.
     */
    private MaterialButton smallButton() {
        MaterialButton button = new MaterialButton(activity);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextSize(12);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        return button;
    }

    /**
     * A false result means the service or helper did not accept the command; only that case gets a
     * toast.
     */
    private void reportCommand(boolean accepted) {
        if (!accepted) {
            Toast.makeText(activity, "操作未能启动，请保持应用在前台后重试", Toast.LENGTH_LONG).show();
        }
    }

    private TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * All pixel sizes in this view go through this shared density conversion.
     */
    private int dp(int value) {
        return OrangeAdapter.dp(activity, value);
    }

    /**
     * A task row has a null download and uses pendingState and error. A download row has download
     * set and leaves both null.
     */
    private static final class Row {
        Download download;
        String pendingState;
        String error;
        String anime;
        String episode;
        String cover;
        String pageUrl;
        static Row fromTask(OrangeCacheQueueService.CacheTask task) {
            Row row = new Row();
            row.anime = task.anime;
            row.episode = task.episode;
            row.cover = task.cover;
            row.pageUrl = task.pageUrl;
            row.pendingState = task.state;
            row.error = task.error;
            return row;
        }
        static Row fromDownload(Download download) {
            JSONObject meta = OrangeDownloads.metadata(download);
            Row row = new Row();
            row.download = download;
            // Fallback labels are used when the download's metadata lacks a title or episode.
            row.anime = meta.optString("anime", "未知动漫");
            row.episode = meta.optString("episode", "未知剧集");
            row.cover = meta.optString("cover");
            row.pageUrl = meta.optString("page");
            return row;
        }
        /**
         * Only pending tasks can be failed here; a download in STATE_FAILED returns false.
         */
        boolean failed() {
            return download == null && "failed".equals(pendingState);
        }
        /**
         * Returns -1 when there is no download or the percent is unknown. Otherwise it rounds and
         * clamps, so 42.6 gives 43 and 100.4 gives 100.
         */
        int percent() {
            if (download == null) return -1;
            if (download.state == Download.STATE_COMPLETED) return 100;
            float value = download.getPercentDownloaded();
            if (value < 0) return -1;
            return Math.max(0, Math.min(100, Math.round(value)));
        }
        /**
         * The checks run in order: completed, then failed, then stopped, then queued. A queued
         * download with a stop reason therefore reads as paused.
         */
        String stateText() {
            if (download == null) {
                if ("failed".equals(pendingState)) return "地址解析失败 · " + error;
                return "resolving".equals(pendingState) ? "正在解析视频地址" : "等待解析视频地址";
            }
            if (download.state == Download.STATE_COMPLETED) return "已缓存 · " + size(download.getBytesDownloaded());
            if (download.state == Download.STATE_FAILED) return "缓存失败 · 点击重试";
            if (download.stopReason != Download.STOP_REASON_NONE) return "已暂停 · " + size(download.getBytesDownloaded());
            if (download.state == Download.STATE_QUEUED) return "等待缓存";
            return "缓存中 " + Math.max(0, percent()) + "% · " + size(download.getBytesDownloaded());
        }
        /**
         * Uses binary units with one decimal: 1,572,864 bytes is 1.5 MB, and 512 bytes is 0.5 KB.
         * The fixed locale keeps a dot as the decimal mark.
         */
        static String size(long bytes) {
            if (bytes >= 1024L * 1024L * 1024L) return String.format(Locale.CHINA, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
            if (bytes >= 1024L * 1024L) return String.format(Locale.CHINA, "%.1f MB", bytes / (1024.0 * 1024.0));
            return String.format(Locale.CHINA, "%.1f KB", bytes / 1024.0);
        }
    }

    /**
     * Builds each card in code and rebinds text, progress and button actions on every bind.
     */
    private final class CacheAdapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            MaterialCardView card = new MaterialCardView(activity);
            card.setRadius(dp(8));
            card.setCardElevation(dp(1));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(4), 0, dp(7));
            card.setLayoutParams(params);
            LinearLayout content = new LinearLayout(activity);
            content.setPadding(dp(10), dp(10), dp(10), dp(10));
            ImageView cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The cover is fixed at 76 by 108 dp and centre-cropped.
            content.addView(cover, new LinearLayout.LayoutParams(dp(76), dp(108)));
            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(VERTICAL);
            body.setPadding(dp(12), 0, 0, 0);
            TextView title = text("", 15, true);
            title.setMaxLines(2);
            body.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            TextView state = text("", 12, false);
            state.setAlpha(.72f);
            LayoutParams stateParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            stateParams.setMargins(0, dp(5), 0, dp(6));
            body.addView(state, stateParams);
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            body.addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, dp(6)));
            LinearLayout actions = new LinearLayout(activity);
            actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            MaterialButton primary = smallButton();
            MaterialButton delete = smallButton();
            delete.setText("删除");
            // Equal weights split the action row evenly between the primary and delete buttons.
            actions.addView(primary, new LinearLayout.LayoutParams(0, dp(40), 1f));
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, dp(40), 1f);
            deleteParams.setMargins(dp(8), 0, 0, 0);
            actions.addView(delete, deleteParams);
            LayoutParams actionParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(40));
            actionParams.setMargins(0, dp(8), 0, 0);
            body.addView(actions, actionParams);
            content.addView(body, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            card.addView(content);
            return new Holder(card, cover, title, state, progress, primary, delete);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Click lambdas capture this row at bind time, and each bind replaces them because
            // holders are recycled.
            Row row = rows.get(position);
            holder.title.setText(row.anime + "  ·  " + row.episode);
            holder.state.setText(row.stateText());
            Glide.with(holder.cover).load(row.cover).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(new ColorDrawable(0xFFE2E3E7))
                    .error(new ColorDrawable(0xFFD7D9DF))
                    .centerCrop().into(holder.cover);
            int percent = row.percent();
            // A spinning bar means the progress is unknown; a failed task shows an empty, still
            // bar instead.
            holder.progress.setIndeterminate(percent < 0 && !row.failed());
            holder.progress.setProgress(Math.max(percent, 0));
            // For a pending task, the primary button retries a failed task or cancels a waiting
            // one, and both act by page URL.
            if (row.download == null) {
                holder.primary.setText(row.failed() ? "重试" : "取消");
                holder.primary.setOnClickListener(v -> {
                    boolean accepted;
                    if (row.failed()) accepted = OrangeCacheQueueService.retry(activity, row.pageUrl);
                    else accepted = OrangeCacheQueueService.remove(activity, row.pageUrl);
                    reportCommand(accepted);
                    // Schedules a refresh 350 ms later rather than waiting for the next tick, so
                    // the queue change shows up soon.
                    handler.postDelayed(OrangeCacheView.this::refresh, 350);
                });
                // Visibility is set on every bind because a recycled holder may last have shown a
                // download row.
                holder.delete.setVisibility(row.failed() ? VISIBLE : GONE);
                holder.delete.setOnClickListener(v -> {
                    reportCommand(OrangeCacheQueueService.remove(activity, row.pageUrl));
                    handler.postDelayed(OrangeCacheView.this::refresh, 350);
                });
            } else {
                holder.delete.setVisibility(VISIBLE);
                if (row.download.state == Download.STATE_COMPLETED) {
                    holder.primary.setText("播放");
                    holder.primary.setOnClickListener(v -> play(row));
                } else if (row.download.state == Download.STATE_FAILED || row.download.stopReason != Download.STOP_REASON_NONE) {
                    holder.primary.setText(row.download.state == Download.STATE_FAILED ? "重试" : "继续");
                    holder.primary.setOnClickListener(v -> reportCommand(OrangeDownloads.resume(activity, row.download)));
                } else {
                    holder.primary.setText("暂停");
                    holder.primary.setOnClickListener(v -> reportCommand(OrangeDownloads.pause(activity, row.download)));
                }
                // No refresh is posted here; the download listener and the ticker update the list.
                holder.delete.setOnClickListener(v -> reportCommand(OrangeDownloads.removeDownload(activity, row.download)));
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Holds the views created in onCreateViewHolder so binding needs no lookups.
     */
    private static final class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView state;
        final ProgressBar progress;
        final MaterialButton primary;
        final MaterialButton delete;

        Holder(View itemView, ImageView cover, TextView title, TextView state,
               ProgressBar progress, MaterialButton primary, MaterialButton delete) {
            super(itemView);
            this.cover = cover;
            this.title = title;
            this.state = state;
            this.progress = progress;
            this.primary = primary;
            this.delete = delete;
        }
    }
}
