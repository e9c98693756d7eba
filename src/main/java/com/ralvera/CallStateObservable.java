/*
 * Drives the proximity behaviour of a call screen through activity callbacks. With no navigation
 * bar, it uses a ProximitySensor and the supplied observer. With one, it holds a proximity wake
 * lock while wakeLockEnabled is set. Losing visibility releases the lock and turns the sensor off.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public final class CallStateObservable extends ActivityCallbackHandler {
    public final Activity activity;
    public final ProximityLock proximityLock;
    public final ProximitySensor proximitySensor;
    private final Observer<ProximitySensor> sensorListener;
    /**
     * Read at attach and refresh time, so changing it takes effect on the next of those callbacks.
     */
    public boolean wakeLockEnabled = true;

    public CallStateObservable(Activity activity, Observer<ProximitySensor> sensorListener) {
        this.activity = activity;
        this.proximityLock = new ProximityLock(activity);
        this.proximitySensor = new ProximitySensor(activity);
        this.sensorListener = sensorListener;
    }

    @Override
    public final void onVisibilityChanged(boolean forward) {
        proximityLock.releaseLock();
        proximitySensor.setEnabled(false);
        super.onVisibilityChanged(forward);
    }

    @Override
    public final void onAttach(Context context) {
        // The sensor follows wakeLockEnabled here, but onRefresh on a device without a navigation
        // bar later enables it regardless.
        proximitySensor.setEnabled(wakeLockEnabled);
        super.onAttach(context);
        if (!SystemBars.hasNavigationBar(activity)) {
            proximitySensor.addObserver(sensorListener);
        }
    }

    @Override
    public final void onToggle(boolean forward) {
        // Pairs with the addObserver in onAttach.
        proximitySensor.removeObserver(sensorListener);
        super.onToggle(forward);
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        if (SystemBars.hasNavigationBar(activity)) {
            if (wakeLockEnabled) {
                // The wake lock is created lazily by ProximityLock on first get; acquire happens
                // only when it is not already held.
                final PowerManager.WakeLock wakeLock = proximityLock.wakeLock.get();
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        } else {
            proximitySensor.setEnabled(true);
        }
    }
}
