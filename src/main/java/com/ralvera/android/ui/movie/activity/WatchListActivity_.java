/*
 * Extends WatchListActivity with view lookup, list item clicks, up-arrow handling and deferred
 * header updates. onCreate makes this instance's ViewInjector the notifier around the parent's
 * onCreate, then sets the watch list layout. Each setContentView overload notifies the injector,
 * and onViewChanged assigns listView and emptyView and attaches the item click listener. Because
 * the layout is set within onCreate, both fields are assigned before the parent's onResume
 * configures the list.
 */
package com.ralvera.android.ui.movie.activity;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.SdkVersionHelper;
import android.support.v4.app.ActivityCompat;
import android.os.Bundle;
import android.view.View;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.Movie;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class WatchListActivity_ extends WatchListActivity implements ViewFinder, InjectionTarget
{
	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(WatchListActivity_.class);
	/**
	 * Per-instance injector, made the notifier only while super.onCreate runs.
	 */
	private final ViewInjector injector = new ViewInjector();

	/**
	 * Intent Builder
	 */
	public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder>
	{
		private android.support.v4.app.Fragment supportFragment;
		private android.app.Fragment fragment;

		public IntentBuilder(final android.content.Context context) {
			super(context, WatchListActivity_.class);
		}

		/**
		 * Same launch order as the movie builder: support fragment, platform fragment, activity
		 * context, then plain startActivity, with the options bundle passed only from Jelly Bean
		 * on.
		 */
		@Override
		public void startForResult(final int requestCode) {
			if (supportFragment != null) {
				supportFragment.startActivityForResult(intent, requestCode);
			} else if (fragment != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					fragment.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					fragment.startActivityForResult(intent, requestCode);
				}
			} else if (context instanceof android.app.Activity) {
				ActivityCompat.startActivityForResult((android.app.Activity) context, intent, requestCode, lastOptions);
			} else {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					context.startActivity(intent, lastOptions);
				} else {
					context.startActivity(intent);
				}
			}
		}

	}

	/**
	 * Intent builder creator.
	 * @param context context to start the activity from
	 * @return intent builder
	 */
	public static IntentBuilder createBuilder(final android.content.Context context) {
		return new IntentBuilder(context);
	}

	/**
	 * Bound to the main looper, so posted work runs on the UI thread whatever the caller's thread.
	 */
	private android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

	/**
	 * Posts instead of calling directly, so the parent's header update always runs later on the
	 * main thread, even when called from the main thread.
	 */
	@Override
	public final void showDownloadStatus(final int downloadingCount_) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				WatchListActivity_.super.showDownloadStatus(downloadingCount_);
			}
		}

		);
	}

	@Override
	public final void onViewChanged(final ViewFinder target) {
		this.emptyView = (View) target.findViewById(R.id.empty_view);
		this.listView = (android.widget.ListView) target.findViewById(R.id.watch_list);
		if (this.listView != null) {
			this.listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
					WiperActivity activity = WatchListActivity_.this;
					// Reads the item through the parent's adapter, whose positions count the
					// header row, so position maps to the right movie; a null item is logged and
					// ignored.
					final Movie movie = (Movie) parent.getAdapter().getItem(position);

					WatchListActivity.LOG.debug("Movie chosen {}", movie);

					if (movie != null) {
						// Navigation uses only the movie's ID.
						activity.navigator.openMovie(movie.getID());
					}
				}

			}
			);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// The displaced notifier is returned here and restored after super.onCreate.
		ViewInjector defaultInjector_ = ViewInjector.replaceNotifier(this.injector);
		ViewInjector.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		ViewInjector.replaceNotifier(defaultInjector_);
		// Setting the layout here notifies the injector through the override below, so listView
		// and emptyView are assigned before onResume uses them.
		this.setContentView(R.layout.activity_watch_list);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final android.view.KeyEvent event) {
		// Below API level 5 a first back press goes to onBackPressed; super.onKeyDown still
		// receives the event.
		if (SdkVersionHelper.getSdkInt() < 5 && keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(final android.view.MenuItem item) {
		boolean result_;
		int itemId_ = item.getItemId();
		// The up arrow finishes the activity and consumes the event; other items go to the parent.
		if (itemId_ == android.R.id.home) {
			this.finish();
			result_ = true;
		} else {
			 {
				result_ = super.onOptionsItemSelected(item);
			}
		}
		return result_;
	}

	@Override
	public final void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		this.injector.notifyViewChanged(this);
	}

	@Override
	public final void setContentView(final android.view.View view) {
		super.setContentView(view);
		this.injector.notifyViewChanged(this);
	}

	@Override
	public final void setContentView(final android.view.View view, final android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		this.injector.notifyViewChanged(this);
	}

}
