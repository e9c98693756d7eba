/*
 * Supplies a new MixpanelTracker on each get call, first passing the application instance to
 * MixpanelTracker.ignoreContext.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.ralvera.android.app.WiperApplication;

public final class TrackingFactory implements Supplier {
    @Override
    public final Object get() {
        AnalyticsListener listener = new MixpanelTracker();
        MixpanelTracker.ignoreContext(WiperApplication.getInstance());
        return listener;
    }
}
