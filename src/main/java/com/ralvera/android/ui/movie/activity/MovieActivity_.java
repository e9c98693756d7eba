/*
 * Extends MovieActivity with what it needs at runtime: copying launch extras into fields, looking
 * up views and attaching click handlers. onCreate makes this instance's ViewInjector the notifier
 * and registers the activity. It then reads the extras, runs the parent onCreate, restores the
 * previous notifier and sets the movie layout. Every setContentView overload passes this activity
 * to that injector once the layout is installed. onViewChanged assigns the view fields from the
 * given ViewFinder, attaches listeners and finishes with bindPlaybackControls. The nested
 * IntentBuilder writes the same two extra keys that are read back here.
 */
package com.ralvera.android.ui.movie.activity;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.SdkVersionHelper;
import android.support.v4.app.ActivityCompat;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ralvera.android.R;
import com.ralvera.Futures;
import com.ralvera.MainThreadExecutor;
import com.ralvera.WeakCallbacks;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

@SuppressLint("Registered")
public final class MovieActivity_ extends MovieActivity implements ViewFinder, InjectionTarget
{
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(MovieActivity_.class);

	/**
	 * Per-instance injector; onCreate makes it the notifier only around super.onCreate, and the
	 * setContentView overrides notify it directly.
	 */
	private final ViewInjector injector = new ViewInjector();

	/**
	 * Intent Builder
	 */
	public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder>
	{
		private android.support.v4.app.Fragment supportFragment;
		private android.app.Fragment fragment;

		public IntentBuilder(final Context context) {
			super(context, MovieActivity_.class);
		}

		/**
		 * Stored under the key that updateLayoutPadding reads back into movieId.
		 */
		public IntentBuilder withMovieId(final long movieId) {
			return super.extra("com.ralvera.android.movie.ID", movieId);
		}

		/**
		 * Read back into restartPending, not into a field of the same name.
		 */
		public IntentBuilder withResetPosition(final boolean resetPosition) {
			return super.extra("com.ralvera.android.movie.reset.position", resetPosition);
		}

		/**
		 * Picks the launcher in priority order: a support fragment, then a platform fragment, then
		 * an activity context, otherwise a plain startActivity, which cannot deliver a result
		 * because the context is not an activity. The options bundle reaches the fragment or
		 * context only from Jelly Bean on, since the overloads taking it exist from that API
		 * level.
		 */
		@Override
		public void startForResult(final int requestCode) {
			if (supportFragment != null) {
				supportFragment.startActivityForResult(intent, requestCode);
			} else if (fragment != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					fragment.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					fragment.startActivityForResult(intent, requestCode);
				}
			} else if (context instanceof Activity) {
				ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
	public static IntentBuilder createBuilder(final Context context) {
		return new IntentBuilder(context);
	}

	/**
	 * Copies launch extras into movieId and restartPending. Each field is set only when its key is
	 * present, so absent extras or a missing key leave the current value in place; e.g. an intent
	 * carrying only the ID updates movieId and keeps restartPending unchanged.
	 */
	private void updateLayoutPadding() {
		Bundle extras_ = this.getIntent().getExtras();
		if (extras_ != null) {
			if (extras_.containsKey("com.ralvera.android.movie.reset.position")) {
				this.restartPending = extras_.getBoolean("com.ralvera.android.movie.reset.position");
			}
			if (extras_.containsKey("com.ralvera.android.movie.ID")) {
				this.movieId = extras_.getLong("com.ralvera.android.movie.ID");
			}
		}
	}

	/**
	 * Assigns every view field from target; an id missing from the layout yields a null field, and
	 * each listener below is attached only when its view was found. Icon and text variants of an
	 * action share one handler, so both call the same method.
	 */
	@Override
	public final void onViewChanged(final ViewFinder target) {
		this.seekView = (com.ralvera.android.ui.movie.view.MediaSeekView) target.findViewById(R.id.media_seek_view);
		this.ratingBar = (android.widget.RatingBar) target.findViewById(R.id.ratingBar);
		this.bottomPanel = target.findViewById(R.id.parent_layout);
		this.favoriteTextButton = (android.widget.Button) target.findViewById(R.id.nav_add_to_watch_list_view);
		this.dislikeButton = (android.widget.ImageButton) target.findViewById(R.id.dislike_view);
		this.watchListTextButton = (android.widget.Button) target.findViewById(R.id.nav_download_view);
		this.favoriteButton = (android.widget.ImageButton) target.findViewById(R.id.add_to_watch_list_view);
		this.dislikeTextButton = (android.widget.Button) target.findViewById(R.id.nav_dislike_view);
		this.titleView = (android.widget.TextView) target.findViewById(R.id.movie_title_view);
		this.ownerNameView = (android.widget.TextView) target.findViewById(R.id.owner_name);
		this.avatarView = (com.ralvera.android.ui.util.avatars.WiperAvatarView) target.findViewById(R.id.owner_avatar);
		this.likeButton = (android.widget.ImageButton) target.findViewById(R.id.like_view);
		this.topContainer = (android.widget.FrameLayout) target.findViewById(R.id.video_surface);
		this.watchListButton = (android.widget.ImageButton) target.findViewById(R.id.download_view);
		this.navigationView = (com.ralvera.android.ui.movie.view.MediaNavigationView) target.findViewById(R.id.media_navigation_view);
		this.dateView = (android.widget.TextView) target.findViewById(R.id.created);
		this.infoView = (android.widget.TextView) target.findViewById(R.id.movie_info_view);
		this.premiumOverlayView = (com.ralvera.android.ui.movie.view.BuyPremiumOverlayView) target.findViewById(R.id.buy_premium_view);
		this.descriptionView = (android.widget.TextView) target.findViewById(R.id.movie_description_view);
		this.overlayPanel = target.findViewById(R.id.info_view);
		this.likeTextButton = (android.widget.Button) target.findViewById(R.id.nav_like_view);
		this.actionBarView = (com.ralvera.android.ui.movie.view.MediaActionBarView) target.findViewById(R.id.media_action_bar_view);
		this.controlView = (com.ralvera.android.ui.movie.view.MediaControlView) target.findViewById(R.id.media_control_view);
		this.tagsView = (com.ralvera.android.ui.movie.view.TagsView) target.findViewById(R.id.movie_tags_view);
		this.spinnerView = (com.ralvera.android.ui.util.view.spinner.WiperSpinnerView) target.findViewById(R.id.wiper_spinner_view);

		// Views without a field are looked up locally only to receive a listener.
		View view_home = target.findViewById(R.id.home_view);
		if (view_home != null) {
			view_home.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.finish();
				}

			}
			);
		}
		View view_owner_layout = target.findViewById(R.id.owner_layout);
		if (view_owner_layout != null) {
			view_owner_layout.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					// The owner click does not act on the movie itself: it registers
					// MovieActivity.OwnerCallback on presenter.movieLoader with MainThreadExecutor
					// as the executor.
					MovieActivity activity = MovieActivity_.this;
					Futures.addCallback(activity.presenter.movieLoader,
							WeakCallbacks.weakCallback(activity, new MovieActivity.OwnerCallback()),
							MainThreadExecutor.getInstance());
				}

			}
			);
		}
		// favoriteButton and favoriteTextButton both call toggleWatchList, while watchListButton
		// and watchListTextButton call purchaseMovie; the handlers follow those calls, not the
		// field names.
		if (this.favoriteButton != null) {
			this.favoriteButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.toggleWatchList();
				}

			}
			);
		}
		if (this.favoriteTextButton != null) {
			this.favoriteTextButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.toggleWatchList();
				}

			}
			);
		}
		// Tapping the video area flips control visibility.
		if (this.topContainer != null) {
			this.topContainer.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					showControls(!controlsVisible);
				}

			}
			);
		}
		// Both share views, this one and menu_share_view, call loadMovie.
		View view_share_view = target.findViewById(R.id.share_view);
		if (view_share_view != null) {
			view_share_view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.loadMovie();
				}

			}
			);
		}
		View menu_share_view = target.findViewById(R.id.menu_share_view);
		if (menu_share_view != null) {
			menu_share_view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.loadMovie();
				}

			}
			);
		}
		if (this.dislikeButton != null) {
			this.dislikeButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.dislikeMovie();
				}

			}
			);
		}
		if (this.dislikeTextButton != null) {
			this.dislikeTextButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.dislikeMovie();
				}

			}
			);
		}
		if (this.watchListTextButton != null) {
			this.watchListTextButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.purchaseMovie();
				}

			}
			);
		}
		if (this.watchListButton != null) {
			this.watchListButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.purchaseMovie();
				}

			}
			);
		}
		View view_nav_report_view = target.findViewById(R.id.nav_report_view);
		if (view_nav_report_view != null) {
			view_nav_report_view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.showReportDialog();
				}

			}
			);
		}
		View view_menu_navigation_view = target.findViewById(R.id.menu_navigation_view);
		if (view_menu_navigation_view != null) {
			view_menu_navigation_view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.revealNavigation();
				}

			}
			);
		}
		if (this.likeButton != null) {
			this.likeButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.likeMovie();
				}

			}
			);
		}
		if (this.likeTextButton != null) {
			this.likeTextButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(android.view.View view) {
					MovieActivity_.this.likeMovie();
				}

			}
			);
		}
		// Runs last so the playback controls are bound after every view field above has been
		// assigned.
		this.bindPlaybackControls();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// replaceNotifier returns the notifier it displaces, which is restored once super.onCreate
		// returns, so this activity's injector acts as notifier only during the parent's creation.
		ViewInjector defaultInjector_ = ViewInjector.replaceNotifier(this.injector);
		ViewInjector.registerOnViewChangedListener(this);
		// Extras are read before super.onCreate so movieId and restartPending are already set
		// while the parent initialises.
		this.updateLayoutPadding();
		super.onCreate(savedInstanceState);
		ViewInjector.replaceNotifier(defaultInjector_);
		// The layout is set only after the previous notifier is back in place; the override below
		// then notifies this activity's injector.
		this.setContentView(R.layout.activity_movie);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Below API level 5 the first, non-repeated back key press goes to onBackPressed; the
		// event still reaches super.onKeyDown afterwards on every version.
		if (SdkVersionHelper.getSdkInt() < 5 && keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * All three overloads notify after the parent installs the view, so the injector hears of
	 * every layout change whichever overload is used.
	 */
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

	/**
	 * A replacement intent re-runs the extras copy, so movieId and restartPending follow the
	 * newest intent that carries those keys.
	 */
	@Override
	public final void setIntent(final Intent newIntent) {
		super.setIntent(newIntent);
		this.updateLayoutPadding();
	}

}
