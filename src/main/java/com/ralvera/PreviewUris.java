package com.ralvera;

import android.net.Uri;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.File;

/**
 * Where a movie's preview plays from (its downloaded file, else its preview playlist on the
 * server) and where its cover image is; Uri.EMPTY when the movie has none.
 */
public final class PreviewUris {
    private PreviewUris() {
    }

    static Uri serverUri(MovieManager manager, String key) {
        return key == null ? Uri.EMPTY : Uri.withAppendedPath(Uri.parse(manager.clientApi.getConnectionSettings().getServerUri().toString()), key);
    }

    public static Uri previewUri(Movie movie, MovieManager manager) {
        final Optional<File> local = MovieManager.LOCAL_FILE.apply2(manager, movie);
        if (local.isPresent()) {
            return Uri.fromFile(local.get());
        }
        final MovieEntity preview = movie.getPreview();
        return preview == null || preview.getHLSplaylist() == null ? Uri.EMPTY : serverUri(manager, preview.getHLSplaylist().getKey());
    }

    public static Pair<Uri, Uri> previewUris(Movie movie, MovieManager manager) {
        final MovieEntity video = movie.getVideo();
        final Uri cover = video == null || video.getCover() == null ? Uri.EMPTY : serverUri(manager, video.getCover().getKey());
        return Pair.create(previewUri(movie, manager), cover);
    }

    public static final BinaryFunction<Movie, MovieManager, Pair<Uri, Uri>> PREVIEW_URIS = new BinaryFunction<Movie, MovieManager, Pair<Uri, Uri>>() {
        @Override
        public Pair<Uri, Uri> apply2(Movie movie, MovieManager manager) {
            return previewUris(movie, manager);
        }
    };

    public static final Function<Pair<Uri, Uri>, Uri> FIRST_URI = new Function<Pair<Uri, Uri>, Uri>() {
        @Override
        public Uri apply(Pair<Uri, Uri> uris) {
            return uris.first;
        }
    };
}
