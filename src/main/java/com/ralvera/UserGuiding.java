package com.ralvera;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.common.base.Optional;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the process: the one in front and those behind it, and tells its
 * callbacks when the front one changes or the app goes to the background.
 */
public final class UserGuiding implements Application.ActivityLifecycleCallbacks {

    public interface UserGuidingCallback {
        void onBackground();

        void onTopActivityChanged(Optional<Activity> previousTopActivity, Activity newTopActivity);
    }

    public Optional<Activity> foreground = Optional.absent();
    public final Deque<Activity> backStack = new ArrayDeque<Activity>();
    private final List<UserGuidingCallback> callbacks = new CopyOnWriteArrayList<UserGuidingCallback>();

    public void addCallback(final UserGuidingCallback callback) {
        callbacks.add(callback);
    }

    public void clear() {
        callbacks.clear();
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        final Optional<Activity> previous = foreground;
        backStack.remove(activity);
        if (previous.isPresent() && previous.get() != activity) {
            backStack.push(previous.get());
        }
        foreground = Optional.of(activity);
        if (!previous.isPresent() || previous.get() != activity) {
            for (final UserGuidingCallback callback : callbacks) {
                callback.onTopActivityChanged(previous, activity);
            }
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        if (foreground.isPresent() && foreground.get() == activity) {
            foreground = Optional.absent();
            backStack.push(activity);
            for (final UserGuidingCallback callback : callbacks) {
                callback.onBackground();
            }
        }
    }

    @Override
    public void onActivityDestroyed(final Activity activity) {
        backStack.remove(activity);
        if (foreground.isPresent() && foreground.get() == activity) {
            foreground = Optional.absent();
        }
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(final Activity activity) {
    }

    @Override
    public void onActivityPaused(final Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
    }
}
