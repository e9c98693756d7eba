/*
 * Pushes Progress values from the throttled listener onto a ProgressBar held weakly, so updates
 * after the bar is collected are skipped. The two factories choose whether the primary or
 * secondary progress is set.
 */
package com.ralvera;

import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public abstract class ProgressBarUpdater extends ThrottledValueListener {
    private final WeakReference<ProgressBar> bar;

    public ProgressBarUpdater(ProgressBar bar) {
        super();

        this.bar = new WeakReference<>(bar);
    }

    public static ProgressBarUpdater createProgress(ProgressBar bar) {
        return new ProgressBarUpdater(bar) {
            @Override
            protected void applyProgress(ProgressBar bar, int progress) {
                bar.setProgress(progress);
            }
        };
    }

    public static ProgressBarUpdater createSecondaryProgress(ProgressBar bar) {
        return new ProgressBarUpdater(bar) {
            @Override
            protected void applyProgress(ProgressBar bar, int progress) {
                bar.setSecondaryProgress(progress);
            }
        };
    }

    public final void update(Progress progress) {
        ProgressBar bar = this.bar.get();
        if (bar != null) {
            // Scales the value by the bar's max and truncates, e.g. 0.456 on a bar with max 100
            // sets 45.
            applyProgress(bar, (int) (bar.getMax()* progress.getValue()));
        }
    }

    protected abstract void applyProgress(ProgressBar bar, int progress);

    @Override
    public void deliver(Object value) {
        // Any value that is not a Progress throws ClassCastException here.
        update((Progress) value);
    }
}
