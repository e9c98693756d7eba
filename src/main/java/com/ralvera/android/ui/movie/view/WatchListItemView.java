/*
 * A watch-list row shows a movie's poster, title, duration and estimated size, plus its download
 * state: a progress bar, an error message and an action button. bind reloads the views that depend
 * on the movie only when a different Movie instance is passed, but it always stores the download
 * state and the offline flag. onClick reads those two values to decide which popup items to show
 * and how to title them. onMenuItemClick then starts playback, deletes or restarts the download
 * through MovieDownloader, or animates the row out and removes the movie through MovieManager. The
 * child view fields are not assigned in this class; create builds through WatchListItemView_.
 */
package com.ralvera.android.ui.movie.view;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvera.AnalyticsEvents;
import com.ralvera.ChatMapNavigator;
import com.ralvera.DownloadInfo;
import com.ralvera.MixpanelTracker;
import com.ralvera.Movie;
import com.ralvera.MovieDownloader;
import com.ralvera.MovieManager;
import com.ralvera.PreviewUris;
import com.ralvera.UiUtils;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ListView row for Movie Watch List
 */
public class WatchListItemView extends LinearLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private static final Logger log = LoggerFactory.getLogger(WatchListItemView.class);
    /**
     * Read once from the application singleton when the class loads and shared by all rows.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;

    final MixpanelTracker tracker = new MixpanelTracker();
    final MovieManager movieManager;
	/**
	 * The last bound download record. Null is treated as not downloaded, which shows the download
	 * icon and hides the remove-from-device item unless the row is offline.
	 */
	DownloadInfo downloadState;
	Movie movie;
    private boolean offline;

    private final ChatMapNavigator playbackLauncher;
    /**
     * Loaded once per row and reused for each removal.
     */
    final Animation removeAnimation;
    private final int mediumAnimTime;
    private final int previewSize;

    protected ImageView posterView;
    protected ImageButton menuButton;
    protected ImageButton actionButton;
    protected TextView infoView;
    protected ProgressBar downloadProgress;
    protected TextView titleView;
    protected TextView errorView;

    /**
     * Only resources and helpers are prepared here; the child views are assigned elsewhere before
     * bind or setupListeners is used.
     */
    public WatchListItemView(final Context context, final MovieManager aMovieManager) {
        super(context);
        MixpanelTracker.ignoreContext(context);

        movieManager = aMovieManager;

        playbackLauncher = new ChatMapNavigator(context);
        removeAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // getDimension returns a float, which the int cast truncates; the value is used for both
        // sides of the square poster.
        previewSize = (int) getResources().getDimension(R.dimen.watch_list_preview_size);
    }

    public static WatchListItemView create(final Context context, final MovieManager aMovieManager) {
        return WatchListItemView_.build(context, aMovieManager);
    }

    /**
     * Only the menu button gets a click handler here, and this view handles that click in onClick.
     */
    protected final void setupListeners() {
        menuButton.setOnClickListener(this);
    }

    public final void bind(final Movie aMovie, final DownloadInfo state, final boolean anOffline) {
        // Compares by identity: rebinding the same instance skips the title and poster reload. A
        // different object, even one that is equal, reloads them.
        if (movie != aMovie) {
            movie = aMovie;

            final Uri previewUri = PreviewUris.previewUris(aMovie, movieManager).second;
            titleView.setText(movie.getTitle());
            // Cleared first, so a movie with no duration shows blank info rather than the previous
            // movie's text.
            infoView.setText(null);
            for (final Integer duration : movie.getDuration().asSet()) {
                // The duration is in seconds and is converted to milliseconds for formatDuration.
                // The size estimate works out to 255 MiB per 800 seconds and is computed in long.
                // For example, 100 seconds gives 33,423,360 bytes.
                final String durationText = UiUtils.formatDuration(duration * 1000);
                // estimated file size for the given duration in seconds
                final long totalSize = duration * 255L * 1024L * 1024L / 800L;
                final String sizeText = Formatter.formatShortFileSize(getContext(), totalSize);

                infoView.setText(getResources().getString(R.string.movie_watch_list_info, durationText, sizeText));
            }

            // An empty preview URI clears the poster, so a recycled row does not keep another
            // movie's image.
            if (Uri.EMPTY.equals(previewUri)) {
                posterView.setImageDrawable(null);
            } else {
                imageLoader.load(previewUri).resize(previewSize, previewSize).into(posterView, null);
            }
        }

        // Stored on every call, even when the movie is unchanged, because the popup menu reads
        // these values.
        downloadState = state;
        offline = anOffline;

        // Offline takes precedence over any download state: the error and progress views are
        // hidden whatever the state holds.
        if (anOffline) {
            ViewUtils.setVisibleOrGone(errorView, false);
            ViewUtils.setVisibleOrGone(downloadProgress, false);
            ViewUtils.setInvisible(actionButton, true);
        } else if (state == null) {
            actionButton.setImageResource(R.drawable.ic_download_watch_list);
            ViewUtils.setVisibleOrGone(errorView, false);
            ViewUtils.setVisibleOrGone(downloadProgress, false);
            ViewUtils.setVisibleOrGone(actionButton, true);
        } else {
            actionButton.setImageResource(R.drawable.ic_remove_watch_list);

            // Progress is a percentage of bytes; for example, 50 of 200 bytes gives 25.
            downloadProgress.setProgress((int) ((100L * state.downloadedBytes) / state.totalBytes));
            final boolean failed = (state.status == DownloadManager.STATUS_FAILED);
            // Everything except a successful status counts as in progress, failures included, so
            // the progress bar stays visible for a failed download.
            final boolean inProgress = failed || state.status != DownloadManager.STATUS_SUCCESSFUL;
            ViewUtils.setInvisible(actionButton, !inProgress);

            final int errorCode = state.reason;
            // Text is set and the error view shown only for failures with a positive reason.
            if ((errorCode > 0) && failed) {
                log.debug("Downloading movie failure reason code: {}", errorCode);
                // Insufficient space gets its own message; every other positive reason shares the
                // common one.
                if (errorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                    errorView.setText(R.string.movie_download_failure_space);
                } else {
                    errorView.setText(R.string.movie_download_failure_common);
                }
            }
            ViewUtils.setVisibleOrGone(errorView, (errorCode > 0) && failed);
            ViewUtils.setVisibleOrGone(downloadProgress, inProgress);
        }
	}

	/**
	 * Records the event and shows a toast before asking MovieDownloader to delete the current
	 * movie's download.
	 */
	final void removeFromDevice() {
        tracker.onEvent(AnalyticsEvents.REMOVED_VIDEO_FROM_DEVICE);
        UiUtils.showToast(R.string.movie_storage_remove_toast, Toast.LENGTH_SHORT);
        MovieDownloader.deleteMovie(getContext(), movieManager, movie);
	}

    @Override
    public void onClick(final View aView) {
        // The popup is rebuilt on each tap, so item visibility reflects the most recent bind.
        final PopupMenu popup = new PopupMenu(getContext(), aView);
        final MenuInflater inflater = popup.getMenuInflater();
        final Menu menu = popup.getMenu();
        inflater.inflate(R.menu.watch_list, menu);

        final MenuItem reloadItem = menu.findItem(R.id.menu_reload);
        // Retry is offered only for a failed download whose reason is not insufficient space.
        reloadItem.setVisible((downloadState != null)
                &&(downloadState.status == DownloadManager.STATUS_FAILED)
                && (downloadState.reason != DownloadManager.ERROR_INSUFFICIENT_SPACE));

        final MenuItem removeItem = menu.findItem(R.id.menu_remove_device);
        // Visible when there is a download record or the row is offline. The title reads "cancel
        // download" only with a record while online; offline rows always read "remove from
        // device".
        removeItem.setVisible(downloadState != null || offline);
        removeItem.setTitle((downloadState != null && !offline)
                ? R.string.movie_menu_watch_list_cancel_download
                : R.string.movie_menu_watch_list_remove_device);

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        MixpanelTracker.noOp();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem aMenuItem) {
        switch (aMenuItem.getItemId()) {
            case R.id.menu_start:
                // Launches the movie's playback intent for its ID, with the flag set to true.
                playbackLauncher.context.startActivity(playbackLauncher.intentFactory.movieIntent(movie.getID(), true));
                return true;
            case R.id.menu_remove_device:
                removeFromDevice();
                return true;
            case R.id.menu_reload:
                final Context context = getContext();
                // The existing download is deleted before a new download of the same movie is
                // started.
                MovieDownloader.deleteMovie(context, movieManager, movie);
                MovieDownloader.downloadMovie(context, movieManager, movie);
                return true;
            case R.id.menu_remove:
                tracker.onEvent(AnalyticsEvents.REMOVED_VIDEO_FROM_LIST);
                // The row slides out first, and the movie is unwatched after the medium animation
                // time, so the animation plays before the list changes.
                startAnimation(removeAnimation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        movieManager.unwatchMovie(movie.getID());
                        removeAnimation.cancel();
                    }
                }, mediumAnimTime);
                return true;

            default:
                // Unhandled items return false so that other handlers can process them.
                return false;
        }
    }
}
