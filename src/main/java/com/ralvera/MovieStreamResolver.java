package com.ralvera;

import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.wipermedia.video.MovieMediaItem;
import com.ralvera.client.media.MediaItem;

import java.io.File;

/**
 * Makes a movie playable: a downloaded movie plays from its local file; otherwise the movie's HLS
 * playlist on the server is played with the signed-access cookie the server hands out for it.
 */
public final class MovieStreamResolver implements MediaItemResolver {
    private final MovieManager manager;

    public MovieStreamResolver(MovieManager manager) {
        this.manager = Preconditions.checkNotNull(manager);
    }

    @Override
    public ListenableFuture<? extends MediaItem> resolve(MediaItem item) {
        if (!(item instanceof MovieMediaItem)) {
            return Futures.immediateFuture(item);
        }
        final Movie movie = ((MovieMediaItem) item).getMovie();
        final Optional<File> local = MovieManager.LOCAL_FILE.apply2(manager, movie);
        if (local.isPresent()) {
            return Futures.immediateFuture(MovieMediaItem.bindInfo(movie, Optional.of(Uri.fromFile(local.get())), Optional.<VideoCookie>absent()));
        }
        final Uri stream = streamUri(manager, movie);
        return Futures.transform(manager.cookieFetcher.requestCookie(movie), new Function<VideoCookie, MediaItem>() {
            @Override
            public MediaItem apply(VideoCookie cookie) {
                return MovieMediaItem.bindInfo(movie, Optional.of(stream), Optional.fromNullable(cookie));
            }
        });
    }

    /**
     * The server address of the movie's HLS playlist; Uri.EMPTY when the movie has none.
     */
    static Uri streamUri(MovieManager manager, Movie movie) {
        final MovieEntity video = movie.getVideo();
        return video == null || video.getHLSplaylist() == null
                ? Uri.EMPTY
                : PreviewUris.serverUri(manager, video.getHLSplaylist().getKey());
    }
}
