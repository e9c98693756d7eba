/*
 * Records a fixed analytics event when an asynchronous result succeeds, through the activity given
 * to the callback if it is still present. A failure records nothing and only logs the event with a
 * description of the error.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.android.ui.util.activity.WiperActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingFutureCallback implements WeakCallbacks.OptionalResultCallback<WiperActivity, Object> {
    private static final Logger LOG = LoggerFactory.getLogger(TrackingFutureCallback.class);

    private final AnalyticsEvent event;

    private TrackingFutureCallback(final AnalyticsEvent event) {
        this.event = event;
    }

    public static TrackingFutureCallback create(final AnalyticsEvent event) {
        return new TrackingFutureCallback(event);
    }

    @Override
    public final void onSuccess(final Optional<WiperActivity> activity, final Object param) {
        // asSet is empty when the activity is absent, so no event is tracked then.
        for (final WiperActivity ref : activity.asSet()) {
            ref.trackEvent(event);
        }
    }

    @Override
    public final void onFailure(final Optional<WiperActivity> activity, final Throwable error) {
        LOG.error("Failure on racking future {} : {}", event, GeneralUtils.describeThrowable(error));
    }
}
