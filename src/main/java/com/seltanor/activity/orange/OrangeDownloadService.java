package com.seltanor.activity.orange;

import android.app.Notification;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.seltanor.R;

import java.util.List;

/**
 * Runs the cache downloads that OrangeDownloads sends in the foreground. The notification is
 * built with NotificationCompat directly, as OrangeCacheQueueService builds its own.
 */
public final class OrangeDownloadService extends DownloadService {
    private static final String CHANNEL = "orange_cache_download";

    public OrangeDownloadService() {
        super(2403, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL, R.string.download_channel, 0);
    }

    @NonNull
    @Override
    protected DownloadManager getDownloadManager() {
        return OrangeDownloads.getManager(this);
    }

    /** No scheduler: downloads only run while the service does. */
    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @NonNull
    @Override
    protected Notification getForegroundNotification(@NonNull List<Download> downloads, int notMetRequirements) {
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle("橘子动漫缓存")
                .setContentText("正在缓存 " + downloads.size() + " 集")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .build();
    }
}
