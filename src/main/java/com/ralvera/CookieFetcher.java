/*
 * Supplies playback cookies for movies, reusing a cookie cached in a CookieStore2 when it outlasts
 * the movie and fetching a new one otherwise. A fetch runs on the background executor: a
 * GetAccessKeyRequest goes to the API connection, VideoCookie.cookieTransform turns its result
 * into a cookie, and CookieSaver writes that cookie into the store before callers receive it.
 */
package com.ralvera;

import com.ralvera.GetAccessKey.GetAccessKeyRequest;
import com.ralvera.GetAccessKey.GetAccessKeyResult;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

import static com.ralvera.FunctionCombinators.bindSecond;
import static com.ralvera.Futures.dereference;
import static com.ralvera.Futures.immediateFuture;
import static com.ralvera.Futures.transform;

public class CookieFetcher {
    /**
     * Takes the fetcher as an argument, so one static instance serves every CookieFetcher; a
     * cached cookie that fails isCookieValid is not removed here.
     */
    public static final BinaryFunction<CookieFetcher, Movie, ListenableFuture<VideoCookie>> COOKIE_LOADER = new BinaryFunction<CookieFetcher, Movie, ListenableFuture<VideoCookie>>() {
        @Override
        public ListenableFuture<VideoCookie> apply2(CookieFetcher fetcher, Movie movie) {
            final VideoCookie cookie = fetcher.cookieStore.get(movie.getID());
            return cookie != null && isCookieValid(cookie, movie) ? // check is cookie present in cache and is valid
                    immediateFuture(cookie) :
                    fetcher.requestCookie(movie);
        }
    };

    final class CookieRequest implements Callable<ListenableFuture<VideoCookie>> {
        private final long movieId;

        public CookieRequest(long movieId) {
            this.movieId = movieId;
        }

        @Override
        public ListenableFuture<VideoCookie> call() {
            final ListenableFuture<GetAccessKeyResult> accessKeyFuture = component.getWiperApiConnection().executeRequest( new GetAccessKeyRequest(movieId) );
            // The movieId is bound as cookieTransform's second argument, because the access-key
            // result is not read for it.
            return transform( accessKeyFuture, bindSecond(VideoCookie.cookieTransform, movieId) );
        }
    }

    final class CookieSaver implements Function<VideoCookie, VideoCookie> {
        @Override
        public VideoCookie apply(VideoCookie newCookie) {
            cookieStore.addValue(newCookie);
            return newCookie;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(CookieFetcher.class);

    final CookieStore2 cookieStore;
    private final WiperClientApi component;

    private final Function<VideoCookie, VideoCookie> cookieSaver = new CookieSaver();

    public CookieFetcher(WiperClientApi comp) {
        this.component = comp;
        this.cookieStore = new CookieStore2( component.getClientStore() );
    }

    /**
     * Checks that the cookie stays valid long enough to play the movie.
     */
    public static boolean isCookieValid(VideoCookie cookie, Movie movie) {
        final Integer duration = Movie.getDuration.apply(movie).orNull();
        // Without a known duration no cookie counts as valid, so COOKIE_LOADER always fetches.
        if (duration == null) {
            return false;
        }

        final long seconds = cookie.getExpirationTime().getSeconds() - UnixTime.now().getSeconds();
        LOG.debug("film duration {}sec, cookie expiration: {}sec", duration, seconds );
        // Needs the movie length plus 30 seconds, capped at two hours: a 5400-second movie needs
        // 5430 seconds left, and a 9000-second movie needs only 7200.
        return seconds >= Math.min( duration + 30, 2 * 3600 );
    }

    public ListenableFuture<VideoCookie> requestCookie(Movie movie) {
        LOG.debug("request new cookie for {}", movie.getTitle());
        final ListenableFuture<ListenableFuture<VideoCookie>> future = component.getBackgroundExecutor().submit( new CookieRequest(movie.getID()) );
        // The executor yields a future of the request's future; dereference flattens it, and
        // cookieSaver stores the cookie as it passes through.
        return transform(dereference(future), cookieSaver);
    }
}
