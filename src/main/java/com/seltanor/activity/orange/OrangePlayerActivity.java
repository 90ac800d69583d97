package com.seltanor.activity.orange;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.android.material.button.MaterialButton;
import com.seltanor.source.mgnacg.Mgnacg;

import java.util.Locale;
import java.util.Map;

/**
 * 播放页：已缓存完成的剧集直接从缓存播放，否则先解析播放页得到真实地址和请求头再在线播放。
 */
public final class OrangePlayerActivity extends AppCompatActivity {
    private ExoPlayer player;
    private Mgnacg.ResolveSession session;
    private TextView status;
    private MaterialButton toggle;
    private String playingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrangeAnime anime = (OrangeAnime) getIntent().getSerializableExtra("anime");
        OrangeEpisode episode = anime.episodes.get(getIntent().getIntExtra("index", 0));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        TextView title = OrangeAdapter.text(this, 18, 0);
        title.setText(anime.title);
        root.addView(title);
        TextView name = OrangeAdapter.text(this, 14, 0);
        name.setText(episode.name);
        root.addView(name);
        SurfaceView surface = new SurfaceView(this);
        root.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220)));
        toggle = new MaterialButton(this);
        toggle.setText("暂停");
        root.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        status = OrangeAdapter.text(this, 13, 0);
        status.setGravity(Gravity.CENTER);
        root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) status.setText(playingText);
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                toggle.setText(playing ? "暂停" : "播放");
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                status.setText("播放失败: " + error.getMessage());
            }
        });
        toggle.setOnClickListener(v -> {
            if (player.isPlaying()) player.pause();
            else player.play();
        });

        // A completed download plays its own request from the cache, without resolving.
        if (OrangeDownloads.isCompleted(this, episode.pageUrl)) {
            Download download = OrangeDownloads.find(this, episode.pageUrl);
            playingText = "正在播放缓存";
            play(download.request.uri, download.request.mimeType, OrangeDownloads.headersFor(this, download));
            return;
        }
        status.setText("正在解析播放地址...");
        session = new Mgnacg(this).resolveMedia(this, episode.pageUrl, new Mgnacg.ResolveCallback() {
            @Override
            public void onSuccess(Mgnacg.PlayerData playerData, Mgnacg.MediaRequest media) {
                session = null;
                playingText = "正在播放";
                status.setText("正在缓冲...");
                String mime = media.url.toLowerCase(Locale.ROOT).contains(".m3u8") ? MimeTypes.APPLICATION_M3U8 : null;
                play(Uri.parse(media.url), mime, media.headers);
            }

            @Override
            public void onError(String message, Throwable throwable) {
                session = null;
                status.setText("解析失败: " + message);
            }
        });
    }

    private void play(Uri uri, String mimeType, Map<String, String> headers) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        player.setMediaSource(new DefaultMediaSourceFactory(OrangeDownloads.createPlaybackFactory(this, http))
                .createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build()));
        player.prepare();
        player.play();
    }

    private int dp(int value) {
        return OrangeAdapter.dp(this, value);
    }

    @Override
    protected void onDestroy() {
        if (session != null) session.cancel();
        player.release();
        super.onDestroy();
    }
}
