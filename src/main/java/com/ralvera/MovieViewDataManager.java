/*
 * Sends watch-progress data for movies to the server and applies the server's reply to the local
 * movie store. Every send goes through SendViewDataFunction. On success it removes the entry from
 * a local ShowStore, writes the returned video, trailer or clip data and the new position into the
 * movie, and saves it. On failure it puts the entry into that store. ViewDataSyncAdapter resends
 * everything held in the store. It runs once at construction, through the sync manager, and
 * whenever connectivity reports a connection. New entries start through an OperationRegistry built
 * around the same send function.
 */
package com.ralvera;

import java.util.Collections;
import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.collect.Iterables;
import com.google.common.base.Function;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Functions;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MovieViewDataManager {

    static final Logger log = LoggerFactory.getLogger(MovieViewDataManager.class);

    /**
     * One worker thread, so tasks submitted here run one at a time, in submission order.
     */
    final ListeningExecutorService executor =
        MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(NamedThreadFactory.createDaemon("Movie view data handler", false)));
    private final SendViewDataFunction sendFunction = new SendViewDataFunction();
    private final OperationRegistry<ViewVideo.ViewVideoResult, ListenableFuture<ViewVideo.ViewVideoResult>,
        UnsentMovieViewData> operations = OperationRegistry.create(sendFunction);
    private final WiperClientApi api;
    final ShowStore showStore;
    final MovieManager movieManager;
    final ListeningScheduledExecutorService handle;
    private final ViewDataSyncAdapter syncAdapter;

    public MovieViewDataManager(final WiperClientApi api, MovieManager movieMan) {
        this.api = api;
        this.showStore = new ShowStore(api.getClientStore());
        this.movieManager = movieMan;
        this.handle = api.getBackgroundExecutor();

        this.syncAdapter = new ViewDataSyncAdapter();
        // The first sync runs before the sync manager and the connectivity observer are hooked up,
        // so entries already in the store are resent at once.
        syncAdapter.sync();

        api.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, syncAdapter);
        // After each reconnection, a sync resends the stored entries.
        api.getConnectivityState().addObserver(new SyncOnStatusObserver());
    }

    final class ViewDataSyncAdapter extends AbstractSyncAdapter {
        public ViewDataSyncAdapter() {
            super(api.getBackgroundExecutor());
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final ListenableFuture<Boolean> doSync() {
            log.info("perform sync of movie view data");
            // resend every stored entry and report success once all sends are done
            Iterable sendFutures = Iterables.transform(showStore, sendFunction);
            return Futures.transform(Futures.allAsList(sendFutures), Functions.constant(true));
        }

        @Override
        public final String toString() {
            return "MovieViewDataSyncAdapter";
        }
    }

    /**
     * Runs after the new position has been saved locally; the value is the updated Movie, and the
     * view data is sent next. On failure it only logs, and nothing is sent.
     */
    final class LocalUpdateCallback implements FutureCallback {
        private final long videoId;
        private final long startPosition;
        private final long duration;
        private final boolean isTrailer;

        public LocalUpdateCallback(long videoId, long startPosition, long duration, boolean isTrailer) {
            this.videoId = videoId;
            this.startPosition = startPosition;
            this.duration = duration;
            this.isTrailer = isTrailer;
        }

        @Override
        public final void onSuccess(Object value) {
            Movie movie = (Movie) value;
            log.debug("movie view data has been updated locally, id={}, pos={} sec",
                videoId, (startPosition + duration));
            operations.getOrStart(
                new UnsentMovieViewData(videoId, startPosition, duration, movie, isTrailer));
        }

        @Override
        public final void onFailure(Throwable thrown) {
            log.warn("Cannot update view position for the movie, {}", GeneralUtils.describeThrowable(thrown));
        }
    }

    /**
     * Sets the playback position to start plus duration (start 120, duration 30 gives 150), saves
     * the movie, and returns it as the value a LocalUpdateCallback expects.
     */
    final class SetPositionTask implements Callable {
        private final Movie movie;
        private final long startPosition;
        private final long duration;

        public SetPositionTask(Movie movie, long startPosition, long duration) {
            this.movie = movie;
            this.startPosition = startPosition;
            this.duration = duration;
        }

        @Override
        public final Object call() {
            movie.getVideo().getPersonalInfo().currentPosition = startPosition + duration;
            movieManager.movieStore.addValue(movie);
            return movie;
        }
    }

    /**
     * Starts sending a view entry for the given movie without first updating its position locally.
     */
    final class PostUpdateRunnable implements Runnable {
        private final long videoId;
        private final long startPosition;
        private final long duration;
        private final Movie movie;
        private final boolean isTrailer;

        public PostUpdateRunnable(long videoId, long startPosition, long duration, Movie movie, boolean isTrailer) {
            this.videoId = videoId;
            this.startPosition = startPosition;
            this.duration = duration;
            this.movie = movie;
            this.isTrailer = isTrailer;
        }

        @Override
        public final void run() {
            operations.getOrStart(
                new UnsentMovieViewData(videoId, startPosition, duration, movie, isTrailer));
        }
    }

    final class SyncOnStatusObserver implements Observer<ConnectivityState> {
        @Override
        public final void handleUpdate(ConnectivityState status) {
            // Other connectivity states are ignored.
            if (status.isConnected()) {
                syncAdapter.sync();
            }
        }
    }

    final class SendViewDataFunction implements Function {

        @Override
        public final Object apply(Object input) {
            final UnsentMovieViewData viewData = (UnsentMovieViewData) input;
            WiperApiConnection.Request<ViewVideo.ViewVideoResult> request = UnsentMovieViewData.convertToViewRequest(viewData);
            // Each call issues one request; the callback below runs on the background executor.
            ListenableFuture result = api.getWiperApiConnection().executeRequest(request);
            Futures.addCallback(result,
                    new FutureCallback() {
                        @Override
                        public final void onSuccess(Object value) {
                            ViewVideo.ViewVideoResult viewVideoResult = (ViewVideo.ViewVideoResult) value;
                            log.debug("successfully sent movie view data. id={}, start pos={} sec, duration={}",
                                    viewData.getVideoID(), viewData.getStartPosition(), viewData.getDuration());
                            // The entry is removed by its ID, so a stored entry that is being
                            // resent leaves the store once its send succeeds.
                            showStore.removeKey(viewData.getID());
                            MovieEntity data = viewVideoResult.getData();
                            Movie movie = viewData.getMovie();
                            if (viewData.isTrailer()) {
                                // For a trailer entry, the returned data replaces the trailer, or
                                // becomes the clip when the movie has no trailer.
                                if (movie.getTrailer() == null)
                                    movie.setClip(data);
                                else
                                    movie.setTrailer(data);
                            } else {
                                movie.setVideo(data);
                                final long startVideoPosition = viewData.getStartPosition();
                                // The end position is start plus duration, e.g. start 120 and
                                // duration 30 give 150 seconds.
                                final long endVideoPosition = startVideoPosition + viewData.getDuration();
                                movie.getVideo().getPersonalInfo().currentPosition = endVideoPosition;
                                log.debug("set pos movie view data, video id={}, pos={} sec", data.getID(), endVideoPosition);
                            }
                            // The movie is saved in both the trailer and video cases.
                            movieManager.movieStore.addValue(movie);
                        }

                        @Override
                        public final void onFailure(Throwable throwable) {
                            log.debug("failed to resend movie view data, t: ", throwable);
                            // The failed entry goes into the store with its own ID, so the next
                            // sync resends it. A repeated failure stores the same key again, and
                            // mergeUpdate lets the new row replace the old one.
                            showStore.addAll(Collections.singleton(viewData));
                        }
                    },
                    api.getBackgroundExecutor());
            // The request future is returned without the callback, so anything waiting on it, such
            // as allAsList in doSync, can finish before the stores are updated.
            return result;
        }
    }
}
