/*
 * Tracks which activity is in the foreground and which are paused, driven by the application's
 * activity lifecycle callbacks. A resume makes that activity the foreground one, takes it out of
 * the paused set and reports the previous and new foreground activity to the listener. A pause
 * adds the activity to the set, and a destroy removes it. A stop clears the foreground only when
 * it is the stopped activity, then reports it as gone. The listener is optional and can be set or
 * replaced at any time.
 */
package com.ralvera.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.ralvera.utils.CodeStyle;

import java.util.Set;

public class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundActivityListener {
        void onChanged(Optional<Activity> previousActivity, Activity newActivity);

        void onGone(Activity gone);
    }

    private Optional<Activity> foregroundActivity = Optional.absent();
    private final Set<Activity> backgroundActivities = Sets.newHashSet();
    private ForegroundActivityListener listener;

    public void setForegroundActivityListener(ForegroundActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        CodeStyle.noop();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        CodeStyle.noop();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        backgroundActivities.remove(activity);

        Optional<Activity> prevForegroundActivity = foregroundActivity;
        this.foregroundActivity = Optional.of(activity);

        // The presence check always passes after the assignment above, so only a set listener
        // decides whether onChanged fires; on the first resume the previous value is absent.
        if (foregroundActivity.isPresent() && listener != null) {
            listener.onChanged(prevForegroundActivity, activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The activity stays in this set through a later stop and leaves it only when resumed
        // again or destroyed.
        backgroundActivities.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Identity comparison: if A resumes, then B resumes, then A stops, the foreground is still
        // B, so nothing changes and onGone is not called.
        if (this.foregroundActivity.isPresent() && this.foregroundActivity.get() == activity) {
            this.foregroundActivity = Optional.absent();

            if (listener != null) {
                listener.onGone(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        CodeStyle.noop();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        backgroundActivities.remove(activity);
    }

    /**
     * Returns the live set itself, so callers see later changes and any edits they make alter the
     * tracking state.
     */
    public Set<Activity> getBackgroundActivities() {
        return backgroundActivities;
    }

    public Optional<Activity> getForegroundActivity() {
        return foregroundActivity;
    }

}
