/*
 * Shows the watch list with a header reporting how many downloads are active, refreshed by polling
 * once a second while the activity is resumed. The first time a session is available, onResume
 * builds the adapter, the download store reference, the refresh handler and the header, then
 * starts polling by sending message 1. Each poll asks MovieDownloader about the IDs the store has
 * not marked complete and transforms the result with mapCallback on MainThreadExecutor.
 * mapCallback updates the header, marks successful downloads as completed in the store and passes
 * the infos to the adapter. onPause removes the pending message, and the handler also stops on its
 * own once the activity is not resumed.
 */
package com.ralvera.android.ui.movie.activity;

import com.ralvera.WiperClient;
import android.app.DownloadManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.movie.view.WatchListHeaderView;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.google.common.base.Function;
import com.ralvera.CollectionUtils;
import com.ralvera.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.DownloadInfo;
import com.ralvera.MovieDownloader;
import com.ralvera.WatchListAdapter;
import com.ralvera.MovieManager;
import com.ralvera.MovieDownload;
import com.ralvera.MovieDownloadStore;
import com.ralvera.GeneralUtils;
import com.ralvera.MainThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchListActivity extends WiperActivity
{
	static final Logger LOG = LoggerFactory.getLogger(WatchListActivity.class);

	protected ListView listView;

	protected View emptyView;

	private Optional<RefreshHandler> refreshHandler = Optional.absent();
	private Optional<WatchListHeaderView> headerView = Optional.absent();
	private Optional<WatchListAdapter> adapter = Optional.absent();
	/**
	 * Last snapshot applied by MapCallback; it starts empty, so a first poll returning an empty
	 * map changes nothing.
	 */
	private ImmutableMap<Long, DownloadInfo> downloadInfos = ImmutableMap.of();
	private Optional<MovieDownloadStore> downloadStore = Optional.absent();


	/**
	 * Re-queries the download states once a second while the activity is resumed.
	 */
	static final class RefreshHandler extends Handler
	{
		/**
		 * Weak so a queued message does not keep a finished activity reachable.
		 */
		private final WeakReference<WatchListActivity> activityRef;

		private RefreshHandler(final WeakReference<WatchListActivity> activityRef)
		{
			this.activityRef = activityRef;
		}

		@Override
		public void handleMessage(final Message message)
		{
			final WatchListActivity activity = activityRef.get();
			// Returning here skips the reschedule at the end, so the loop ends once the activity
			// is gone or not resumed, or the message is not 1.
			if (activity == null || !activity.resumed || message.what != 1) {
				return;
			}

			if (activity.downloadStore.isPresent()) {
				// Only IDs in the store that are not yet completed are queried; e.g. store keys
				// {1, 2, 3} with 2 completed query {1, 3}. immutableCopy detaches the set from the
				// live view Sets.difference returns, and an empty set skips the query with an
				// immediate empty map.
				final MovieDownloadStore store = activity.downloadStore.get();
				// the downloads still to finish
				final Set<Long> downloadIDs = Sets.difference(store.map.keySet(), store.getCompletedDownloadIDs()).immutableCopy();

				//noinspection unchecked
				final ListenableFuture<ImmutableMap<Long, DownloadInfo>> infoFuture =
						downloadIDs.isEmpty() ?
								Futures.immediateFuture(ImmutableMap.<Long, DownloadInfo>of()) :
								MovieDownloader.queryDownloads(activity, downloadIDs);

				//noinspection unchecked
				Futures.transform(infoFuture, activity.mapCallback, MainThreadExecutor.getInstance());
			}
			else {
				Futures.immediateVoidFuture();
			}

			// Reschedules one second after each handled poll, whether or not a store is present.
			sendMessageDelayed(obtainMessage(1), 1000);
		}
	}

	/**
	 * Created once and reused by every poll.
	 */
	private final Function<ImmutableMap<Long, DownloadInfo>, Void> mapCallback = new MapCallback();

	final class MapCallback implements Function<ImmutableMap<Long, DownloadInfo>, Void>
	{
		@Override
		public Void apply(final ImmutableMap<Long, DownloadInfo> input)
		{
			final ImmutableMap<Long, DownloadInfo> infos = input;
			// Null-safe equality; an unchanged map skips all header, store and adapter work.
			if (ObjectUtils.equals(infos, downloadInfos)) {
				return GeneralUtils.nullVoid;
			}

			downloadInfos = infos;

			// Only active downloads count toward the header; e.g. three infos with two active give
			// a count of 2.
			@SuppressWarnings("unchecked")
			final Iterable<DownloadInfo> activeInfos = CollectionUtils.filter(infos.values(), DownloadInfo.IS_ACTIVE);
			final int downloadingCount = CollectionUtils.count(activeInfos);
			showDownloadStatus(downloadingCount);

			final Set<MovieDownload> updates = new HashSet<>();
			// Runs once when the store is present: every entry with STATUS_SUCCESSFUL is marked
			// completed, and the changed downloads are saved in a single addAll.
			for (final MovieDownloadStore store : downloadStore.asSet()) {
				for (final Map.Entry<Long, DownloadInfo> entry : infos.entrySet()) {
					if (entry.getValue().status == DownloadManager.STATUS_SUCCESSFUL) {
						final MovieDownload download = store.get(entry.getKey());
						download.setCompleted(true);
						updates.add(download);
					}
				}
				store.addAll(updates);
			}

			for (final WatchListAdapter adapter : adapter.asSet()) {
				adapter.downloadInfoById.update(infos);
			}

			return GeneralUtils.nullVoid;
		}
	}

	/**
	 * Does nothing until onResume has created the header. A positive count shows the plural
	 * string, with the count both choosing the form and filling it in; e.g. 2 picks the form for
	 * two and inserts 2. Zero hides the header.
	 */
	protected void showDownloadStatus(final int downloadingCount)
	{
		//noinspection ConstantConditions
		for (final WatchListHeaderView header : headerView.asSet()) {
			if (downloadingCount > 0) {
				header.setStatusText(getResources().getQuantityString(R.plurals.movie_watch_list_download_status, downloadingCount, downloadingCount));
				header.setVisible(true);
			}
			else {
				header.setVisible(false);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy()
	{
		// Skipped when onResume never set up an adapter.
		for (WatchListAdapter adapter : adapter.asSet()) {
			adapter.clear();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		//noinspection ConstantConditions
		for (final Handler handler : refreshHandler.asSet()) {
			// Removing pending message 1 stops the poll loop while paused; onResume restarts it.
			handler.removeMessages(1);
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Setup runs only while any of the three parts is missing, so later resumes reuse them.
		if (this.adapter.isPresent() && this.downloadStore.isPresent() && this.refreshHandler.isPresent()) {
		}
		else {
			// With no session nothing is created, the handler stays absent and no polling starts;
			// the next resume tries again.
			final WiperClient client = WiperApplication.getInstance().ensureSession(this);
			if (client != null) {
				final MovieManager movieManager = client.getFacade();
				final WatchListAdapter listAdapter = WatchListAdapter.create(movieManager);

				this.adapter = Optional.of(listAdapter);

				this.downloadStore = Optional.of(movieManager.downloadStore);

				this.refreshHandler = Optional.of(new RefreshHandler(new WeakReference<>(this)));

				final WatchListHeaderView header = WatchListHeaderView.create(this);
				this.headerView = Optional.of(header);

				// Hidden until a poll reports an active download.
				header.setVisible(false);

				//noinspection ConstantConditions
				listView.setDivider(getResources().getDrawable(R.drawable.view_watch_list_fragment_divider));
				// The header goes in before setAdapter, which older ListView versions require, and
				// is passed as not selectable.
				listView.addHeaderView(header, null, false);
				listView.setEmptyView(emptyView);
				listView.setAdapter(listAdapter);
			}
		}

		//noinspection ConstantConditions
		for (final Handler handler : refreshHandler.asSet()) {
			// Starts the loop on every resume; handleMessage reschedules it from there.
			handler.sendEmptyMessage(1);
		}

	}

}
