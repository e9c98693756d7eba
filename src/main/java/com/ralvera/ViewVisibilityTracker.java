/*
 * Tracks what fraction of a view is on screen on each layout or scroll pass. It tells a weakly
 * held listener only when that fraction crosses 0.8 in either direction.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public final class ViewVisibilityTracker implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

    public static final Function<ViewVisibilityTracker, Float> RATIO_FN = new RatioMapper();

    private final float threshold;
    public final View view;
    public WeakReference<VisibilityListener> listenerRef = new WeakReference<>(null);
    public float visibleRatio;
    public boolean visible;

    public ViewVisibilityTracker(View observed) {
        this.view = observed;
        threshold = 0.8f;
    }

    public void checkVisibility() {
        float newRatio = ViewUtils.getVisibleFraction(view);
        // Example: 0.5 to 0.85 is a crossing and reports visible, 0.85 to 0.9 reports nothing, and
        // 0.9 to 0.3 reports hidden. visibleRatio starts at 0, so the first check reports only if
        // the view is already at 0.8 or more.
        boolean changed = ((visibleRatio < threshold && newRatio >= threshold) || (visibleRatio >= threshold && newRatio < threshold));
        visibleRatio = newRatio;

        if (changed) {
            for (VisibilityListener listener : OptionalUtils.fromReference(listenerRef).asSet()) {
                // A ratio of exactly 0.8 counts as a crossing and is reported as visible,
                // matching the crossing test above.
                listener.onVisibilityChanged(view, visibleRatio >= threshold);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        checkVisibility();
    }

    @Override
    public void onScrollChanged() {
        checkVisibility();
    }

    static final class RatioMapper implements Function<ViewVisibilityTracker, Float> {

        private RatioMapper() {}

        @Override
        public Float apply(ViewVisibilityTracker tracker) {
            // Returns the last stored ratio without measuring again.
            return tracker.visibleRatio;
        }

    }

}
