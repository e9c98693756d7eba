/*
 * Inflates a watch-list item's layout once, then binds its child views to the parent view's fields
 * and wires the download button. The constructor registers the instance with its own ViewInjector,
 * swapping it in as the current notifier only for that call. build then calls onFinishInflate.
 * That inflates the layout and notifies the injector, which calls back onViewChanged to look up
 * the views, attach the click handler and run setupListeners.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.AnalyticsEvents;
import com.ralvera.MovieDownloader;
import com.ralvera.MovieManager;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WatchListItemView_
		extends WatchListItemView implements ViewFinder, InjectionTarget {
	private static final Logger LOG = LoggerFactory.getLogger(WatchListItemView_.class);

/**
 * Guards the inflate step so a second onFinishInflate call does not inflate the layout into this
 * view again.
 */
private boolean inflated = false;
	
	private final ViewInjector notifier = new ViewInjector();
	
	public static WatchListItemView build(Context context, MovieManager manager) {
		WatchListItemView_ instance = new WatchListItemView_(context, manager);
		instance.onFinishInflate();
		return instance;
	}

	private WatchListItemView_(Context context, MovieManager manager) {
		super(context, manager);
		// Registration goes to whichever notifier is current, so the private one is swapped in
		// first and the former one restored after, leaving the global notifier unchanged.
		ViewInjector formerNotifier = ViewInjector.replaceNotifier(notifier);
		ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
		ViewInjector.replaceNotifier(formerNotifier);
	}

	@Override
	public final void onViewChanged(ViewFinder finder) {
		posterView = (ImageView)finder.findViewById(R.id.cover_view);
		menuButton = (ImageButton)finder.findViewById(R.id.popup_view);
		downloadProgress = (ProgressBar)finder.findViewById(R.id.progress_view);
		titleView = (TextView)finder.findViewById(R.id.movie_title_view);
		errorView = (TextView)finder.findViewById(R.id.movie_download_status_view);
		actionButton = (ImageButton)finder.findViewById(R.id.download_view);
		infoView = (TextView)finder.findViewById(R.id.movie_info_view);
		{
			// A layout without the download view leaves actionButton null, so the click handler is
			// attached only when it was found.
			View actionButton_ = actionButton;
			if (actionButton_ != null) {
				actionButton_.setOnClickListener(new OnClickListener() {

					@Override
					public final void onClick(View view) {
						WatchListItemView itemView = WatchListItemView_.this;
						if (itemView.movie != null) {
							// No download running yet: start one, otherwise cancel the running one
							if (itemView.downloadState == null) {
								itemView.tracker.onEvent(AnalyticsEvents.DOWNLOADED_VIDEO);
								MovieDownloader.startDownload(itemView.getContext(), itemView.movieManager, itemView.movie);
							} else {
								itemView.removeFromDevice();
							}
						}
					}
				});
			}
		}
		// Runs after every field above is assigned, so setupListeners sees the bound views.
		setupListeners();
	}

	@Override
	public final void onFinishInflate() {
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.view_watch_list_item, this);
			notifier.notifyViewChanged((ViewFinder)this);
		}
		// super.onFinishInflate runs on every call, even when inflation was skipped.
		super.onFinishInflate();
	}

}
