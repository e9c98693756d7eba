package com.ralvera;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.android.app.WiperApplication;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Downloads watch-list movies for offline viewing through the system's download manager, with
 * the signed cookies of the movie CDN.
 */
public final class MovieDownloader {
    private static final ListeningExecutorService QUERIES = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    private MovieDownloader() {
    }

    private static DownloadManager downloads(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Queues the movie's video file; the download is stored for the movie once it is queued.
     */
    public static void downloadMovie(final Context context, final MovieManager manager, final Movie movie) {
        final MovieEntity video = movie.getVideo();
        final RemoteFile file = video == null || video.getVideoFiles().isEmpty() ? null : video.getVideoFiles().iterator().next();
        if (file == null) {
            return;
        }
        Futures.addCallback(manager.cookieFetcher.requestCookie(movie), new FutureCallback<VideoCookie>() {
            @Override
            public void onSuccess(VideoCookie cookie) {
                final DownloadManager.Request request = new DownloadManager.Request(PreviewUris.serverUri(manager, file.getKey()));
                for (Map.Entry<String, String> header : cookie.composeCookieHeader().entrySet()) {
                    request.addRequestHeader(header.getKey(), header.getValue());
                }
                request.setTitle(movie.getTitle());
                request.setDestinationUri(Uri.fromFile(movie.getLocalFile(manager.localDirectory)));
                final long downloadId = downloads(context).enqueue(request);
                manager.downloadStore.addAll(Collections.singleton(new MovieDownload(downloadId, movie.getID())));
            }

            @Override
            public void onFailure(Throwable t) {
                UiUtils.showConnectionLost();
            }
        }, WiperApplication.getInstance().getExecutor());
    }

    public static void start(Context context, MovieManager manager, Movie movie) {
        downloadMovie(context, manager, movie);
    }

    public static void startDownload(Context context, MovieManager manager, Movie movie) {
        downloadMovie(context, manager, movie);
    }

    /**
     * Removes the movie's download and its file.
     */
    public static void deleteMovie(Context context, MovieManager manager, Movie movie) {
        for (MovieDownload download : manager.downloadStore.getByMovieId(movie.getID()).asSet()) {
            downloads(context).remove(download.getID());
            manager.downloadStore.replaceAll(Iterables.filter(ImmutableList.copyOf(manager.downloadStore.map.values()),
                    Predicates.not(Predicates.equalTo(download))));
        }
        final File file = movie.getLocalFile(manager.localDirectory);
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * The download manager's state of each of the given downloads, by download id.
     */
    public static ListenableFuture<ImmutableMap<Long, DownloadInfo>> queryDownloads(final Context context, final Set<Long> downloadIds) {
        return QUERIES.submit(new Callable<ImmutableMap<Long, DownloadInfo>>() {
            @Override
            public ImmutableMap<Long, DownloadInfo> call() {
                final ImmutableMap.Builder<Long, DownloadInfo> infos = ImmutableMap.builder();
                final Cursor cursor = downloads(context).query(new DownloadManager.Query().setFilterById(Longs.toArray(downloadIds)));
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            infos.put(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)), DownloadInfo.fromCursor(cursor));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                return infos.build();
            }
        });
    }
}
