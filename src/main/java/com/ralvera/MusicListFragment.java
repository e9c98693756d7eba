/*
 * Base fragment for music lists. It follows the player through a shared PlayerTrackingController
 * and keeps two list footers in step. The controller is observed between onResume and onPause, and
 * each update is posted to the application executor as a RefreshTask. That task shows the loading
 * footer unless the player is idle. The bottom footer shows only while a selection holds at least
 * one item; subclasses build both footers through the create methods and call updateBottomFooter
 * after changing the selection.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

import java.util.Iterator;

public class MusicListFragment extends BaseFragment implements Observer {
    /**
     * Updates from the controller are run through this executor rather than handled inline.
     */
    private final MainThreadExecutor executor = WiperApplication.getInstance().getExecutor();
    private final MusicListFragment.RefreshTask refreshTask = new MusicListFragment.RefreshTask();
    protected Optional<PlayerTrackingController> dataSource = Optional.absent();
    protected Optional<MediaSource> selection = Optional.absent();
    private View bottomFooter;
    private View loadingFooter;

    /**
     * Fetches the controller once; later calls from onCreate or onResume are no-ops once it is
     * set.
     */
    private void initDataSource() {
        if (!this.dataSource.isPresent()) {
            this.dataSource = Optional.of(PlayerTrackingController.getInstance(getActivity()));
        }

    }

    private void updateLoadingFooter() {
        Iterator iterator = this.dataSource.asSet().iterator();

        while (iterator.hasNext()) {
            PlayerTrackingController dataSource = (PlayerTrackingController) iterator.next();
            // The loading footer is hidden only when the player state equals IDLE, and shown for
            // every other state.
            ViewUtils.setVisibleOrGone(this.loadingFooter, !MediaPlayerState.IDLE.equals(dataSource.getPlayerState()));
        }

    }

    private void scheduleRefresh() {
        this.executor.execute(this.refreshTask);
    }

    protected final void updateBottomFooter() {
        if (this.bottomFooter != null) {
            // For example, a selection with count 0, or no selection at all, hides the footer,
            // while a count of 1 shows it.
            ViewUtils.setVisibleOrGone(this.bottomFooter, this.selection.isPresent() && this.selection.get().count() > 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initDataSource();
    }

    @Override
    public final void handleUpdate(Object value) {
        this.scheduleRefresh();
    }

    protected final View createLoadingFooter() {
        // Inflated without a parent; the inner footer view is kept for toggling, while the layout
        // root is returned for addFooterView.
        View loadingFooterLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_blank_footer, null);
        this.loadingFooter = loadingFooterLayout.findViewById(R.id.footer);
        this.updateLoadingFooter();
        return loadingFooterLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.initDataSource();
        Iterator iterator = this.dataSource.asSet().iterator();

        while (iterator.hasNext()) {
            PlayerTrackingController dataSource = (PlayerTrackingController) iterator.next();
            // Each resume registers the observer and schedules one refresh, so the footer catches
            // up with any change made while paused.
            dataSource.addObserver(this);
            this.scheduleRefresh();
        }

    }

    @Override
    public void onPause() {
        Iterator iterator = this.dataSource.asSet().iterator();

        while (iterator.hasNext()) {
            PlayerTrackingController dataSource = (PlayerTrackingController) iterator.next();
            // Unregistered before the base onPause, so no updates arrive while paused.
            dataSource.removeObserver(this);
        }

        super.onPause();
    }

    protected final View createBottomFooter() {
        View bottomFooterLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_blank_footer, null);
        this.bottomFooter = bottomFooterLayout.findViewById(R.id.footer);
        this.updateBottomFooter();
        return bottomFooterLayout;
    }

    final class RefreshTask implements Runnable {
        @Override
        public final void run() {
            MusicListFragment.this.updateLoadingFooter();
        }
    }
}
