/*
 * Shows a contact's presence as a custom drawable state (online, away, do-not-disturb) over a
 * background drawable whose level is driven by a ValueAnimator. setPresence stores the presence
 * and calls refreshDrawableState, which first hides the view when isVisible says so and then lets
 * onCreateDrawableState merge the matching state. For a recent Away or Offline timestamp,
 * RefreshScheduler adds the away state and posts a delayed refresh timed for when the ten-minute
 * window ends. The animator runs only while the view is attached: it starts on attach if the
 * hosting activity is resumed, and PresenceListener cancels it on visibility changes and restarts
 * it on refresh.
 */
package com.ralvera.android.ui.chats;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.ActivityCallbackHandler;
import com.ralvera.AndroidHelpers;
import com.ralvera.GeneralUtils;
import com.ralvera.LevelAnimators;
import com.ralvera.MainThreadExecutor;
import com.google.common.base.Preconditions;
import com.ralvera.OptionalUtils;
import com.ralvera.UnixTime;
import com.google.common.base.Function;
import com.ralvera.ViewUtils;
import com.ralvera.WeakCallbacks;
import com.ralvera.client.presence.InstancePresence;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class PresenceIndicatorView extends View {

	/**
	 * A linear interpolator moves the drawable level at a constant rate through each animation
	 * cycle.
	 */
	private static final Interpolator INTERPOLATOR = new LinearInterpolator();
	/**
	 * Each array holds a single attribute; onCreateDrawableState merges at most one of them into
	 * the slots it reserves.
	 */
	private static final int[] ONLINE_STATE = { R.attr.state_online };
	private static final int[] AWAY_STATE = { R.attr.state_away };
	private static final int[] DND_STATE = { R.attr.state_dnd };

	/**
	 * Holds the view weakly, so registering this handler with the activity does not keep the view
	 * alive after it is gone.
	 */
	private static final class PresenceListener extends ActivityCallbackHandler {

		private final WeakReference<PresenceIndicatorView> viewRef;

		public PresenceListener(PresenceIndicatorView view) {
			super();
			this.viewRef = new WeakReference<PresenceIndicatorView>(view);
		}

		@Override
		public final void onVisibilityChanged(boolean newVisibility) {
			PresenceIndicatorView view = this.viewRef.get();
			if (view != null) {
				// The animator is cancelled whatever the new visibility is; only a later onRefresh
				// starts it again.
				if (view.animator.isPresent() && view.animator.get().isStarted()) {
					view.animator.get().cancel();
				}
			}

			super.onVisibilityChanged(newVisibility);
		}

		@Override
		public final void onRefresh() {
			super.onRefresh();

			PresenceIndicatorView view = this.viewRef.get();
			if (view != null) {
				// Checking attached means a refresh arriving after onDetachedFromWindow cannot
				// restart the animation of a detached view.
				if (view.attached && view.animator.isPresent() && !view.animator.get().isStarted()) {
					view.animator.get().start();
				}
			}
		}

	}

	/**
	 * Receives the weakly held view as an Optional; asSet yields zero or one element, so a
	 * collected view is skipped.
	 */
	static final class ViewRefresher implements WeakCallbacks.OptionalAction<PresenceIndicatorView> {

		@Override
		public final void run(Optional<PresenceIndicatorView> viewOpt) {
			for (PresenceIndicatorView view : viewOpt.asSet()) {
				view.refreshDrawableState();
			}
		}
	}

	/**
	 * One weak runnable per view, so the removeCallbacks call below can match and drop an earlier
	 * posting, and pending posts do not pin the view.
	 */
	private final Runnable refreshTask = WeakCallbacks.weakRunnable(this, new ViewRefresher());
	/**
	 * Only applied to a recent Away or Offline timestamp; it writes the away state into the array
	 * it was given, in place, rather than returning a new one.
	 */
	static final class RefreshScheduler implements Function {

		private final WeakReference<PresenceIndicatorView> viewRef;
		private final int[] drawableState;
		private final MainThreadExecutor scheduler = MainThreadExecutor.getInstance();

		public RefreshScheduler(PresenceIndicatorView view, int[] drawableState) {
			super();
			this.viewRef = new WeakReference<PresenceIndicatorView>(view);
			this.drawableState = drawableState;
		}

		@Override
		public final Object apply(Object timestampObj) {
			UnixTime timestamp = (UnixTime) timestampObj;

			mergeDrawableStates(this.drawableState, AWAY_STATE);

			// Refresh again once the ten-minute away window has passed
			long delay = TimeUnit.MINUTES.toMillis(10) - timestamp.elapsedMillis() + 1;
			PresenceIndicatorView view = this.viewRef.get();
			// Example: a timestamp 4 minutes old gives 600000 − 240000 + 1 = 360001 ms, so the
			// refresh lands just past the window's end. A zero or negative delay, or a collected
			// view, schedules nothing.
			if (delay > 0 && view != null) {
				// Removing before posting keeps at most one pending refresh per view, even though
				// every drawable-state rebuild reaches this code.
				this.scheduler.handler.removeCallbacks(view.refreshTask);
				this.scheduler.postDelayed(view.refreshTask, delay, TimeUnit.MILLISECONDS);
			}

			// The caller discards this result; the effect lives in the mutated array and the
			// posted task.
			return GeneralUtils.nullVoid;
		}
	}

	/**
	 * Reads the platform's long-animation duration resource, in milliseconds.
	 */
	public static long getLongAnimationTime(View view) {
		Resources resources = view.getContext().getResources();
		return resources.getInteger(android.R.integer.config_longAnimTime);
	}

	/**
	 * Online-kind types are visible. For Away or Offline, a non-null timestamp decides the result
	 * through recentPredicate; a null timestamp keeps the isKindOfOnline result.
	 */
	public static boolean isVisible(InstancePresence presence) {
		boolean visible = presence.getType().isKindOfOnline();
		switch (presence.getType()) {
			case Away:
			case Offline:
				visible = Optional.fromNullable(presence.timestamp).transform(Functions.forPredicate(InstancePresence.recentPredicate)).or(visible);
			default:
				break;
		}

		return visible;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundDrawableCompat(Drawable drawable) {
		if (AndroidHelpers.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackground(drawable);
		} else {
			this.setBackgroundDrawable(drawable);
		}
	}

	public PresenceIndicatorView(Context context) {
		this(context, null);
	}

	public PresenceIndicatorView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public PresenceIndicatorView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);

		Drawable background = context.getResources().getDrawable(R.drawable.presence_indicator);
		int rotateDuration = context.getResources().getInteger(R.integer.presence_rotate_duration);
		ValueAnimator animator = LevelAnimators.createLevelAnimator(background, INTERPOLATOR).setDuration(rotateDuration);
		// Field initializers run right after super() returns, so the absent default for animator
		// is set first and replaced here.
		this.animator = Optional.of(animator);
		if (this.attached) {
			animator.start();
		}

		this.setBackgroundDrawableCompat(background);
	}

	/**
	 * Added to a WiperActivity on attach and removed on detach.
	 */
	private final ActivityCallbackHandler presenceListener = new PresenceListener(this);
	private Optional<ValueAnimator> animator = Optional.absent();
	private boolean attached;

	/**
	 * Assigning this field directly skips the null check and the refresh that setPresence
	 * performs.
	 */
	public InstancePresence presence = InstancePresence.empty;

	public InstancePresence getPresence() {
		return this.presence;
	}

	@Override
	protected void onAnimationEnd() {
		// Rebuilds the drawable state and visibility once a view animation finishes.
		this.refreshDrawableState();
		super.onAnimationEnd();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.attached = true;
		boolean started = false;

		for (WiperActivity activity : OptionalUtils.keepNullableType(this.getContext(), WiperActivity.class).asSet()) {
			activity.addCallbackHandler(this.presenceListener);
			// started stays false when the context is not a WiperActivity, so the animator is then
			// not started on attach.
			started = activity.resumed;
		}

		for (ValueAnimator animator : this.animator.asSet()) {
			if (started && !animator.isStarted()) {
				animator.start();
			}
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots are reserved beyond what the caller asked for; every branch below merges
		// a single attribute.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

		switch (this.presence.getType()) {
			case OnCall:
			case InLiveRoom:
				mergeDrawableStates(drawableState, DND_STATE);
				break;
			case Online:
				mergeDrawableStates(drawableState, ONLINE_STATE);
				break;
			case Away:
			case Offline:
				// Only a non-null timestamp that passes recentPredicate reaches RefreshScheduler;
				// otherwise no presence state is merged.
				OptionalUtils.filterOptional(Optional.fromNullable(this.presence.timestamp), InstancePresence.recentPredicate).transform(new RefreshScheduler(this, drawableState));
				break;
			default:
				break;
		}

		return drawableState;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		for (ActivityWithCallbacks activity : OptionalUtils.keepNullableType(this.getContext(), ActivityWithCallbacks.class).asSet()) {
			activity.removeCallbackHandler(this.presenceListener);
		}

		// The animator is cancelled before attached is cleared; PresenceListener.onRefresh reads
		// that flag before restarting.
		for (ValueAnimator animator : this.animator.asSet()) {
			animator.cancel();
		}
		this.attached = false;
	}

	@Override
	public void refreshDrawableState() {
		// Visibility is set before super.refreshDrawableState(), which rebuilds the state through
		// onCreateDrawableState and may schedule the next refresh.
		ViewUtils.setInvisible(this, !isVisible(this.presence));
		super.refreshDrawableState();
	}

	public void setPresence(InstancePresence presence) {
		// A null presence throws before any state changes.
		this.presence = Preconditions.checkNotNull(presence);
		this.refreshDrawableState();
	}
}
