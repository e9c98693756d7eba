package com.ralvera;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.media.MediaItem;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Finds the stream a track plays from: a YouTube video's stream comes from its video info page
 * (the youtube_video_info_url setting, by default R.string.youtube_video_info_url), any other
 * track plays from the uri it carries.
 */
public final class YoutubeStreamResolver implements MediaItemResolver {
    private final ListeningExecutorService executor;

    public YoutubeStreamResolver(ListeningExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public ListenableFuture<? extends MediaItem> resolve(final MediaItem item) {
        if (item.getSource() != MediaItem.Source.YOUTUBE || item.isValid()) {
            return Futures.immediateFuture(item);
        }
        return executor.submit(new Callable<MediaItem>() {
            @Override
            public MediaItem call() throws IOException {
                final Context app = WiperApplication.getInstance();
                final String videoInfoUrl = PreferenceManager.getDefaultSharedPreferences(app).getString("youtube_video_info_url", app.getString(R.string.youtube_video_info_url));
                final HttpURLConnection connection = (HttpURLConnection) new URL(videoInfoUrl + "?video_id=" + item.getID()).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    final YouTubeVideoInfo info = YouTubeVideoInfo.parse(IOUtils.toString(in, "UTF-8"));
                    if (info.uri == null) {
                        throw new IOException("no stream for video " + item.getID());
                    }
                    final MediaItem resolved = new MediaItem(item);
                    resolved.setUri(info.uri);
                    return resolved;
                } finally {
                    connection.disconnect();
                }
            }
        });
    }
}
