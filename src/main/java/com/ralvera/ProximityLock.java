/*
 * Lazily creates and keeps one proximity wake lock for in-call use and releases it when held.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.google.common.base.Suppliers;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProximityLock {
    private static final Logger logger = LoggerFactory.getLogger(ProximityLock.class);

    final Supplier<PowerManager.WakeLock> wakeLock;

    public ProximityLock(Context context) {
        // Memoized: the power manager is fetched and the lock created on the first get, and every
        // later get returns that same lock.
        this.wakeLock = Suppliers.memoize(Suppliers.compose(new WakeLockFactory(), SystemServices.getPowerManagerSupplier(context)));
    }

    static final class WakeLockFactory implements Function<PowerManager, PowerManager.WakeLock> {
        @SuppressWarnings("deprecation")
        @Override public final PowerManager.WakeLock apply(@Nonnull final PowerManager input) {
            // PROXIMITY_SCREEN_OFF turns the screen off while something is near the sensor.
            // ON_AFTER_RELEASE keeps the screen on briefly after release.
            return input.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Wiper InCall");
        }
    }

    public final void releaseLock() {
        final PowerManager.WakeLock wakeLock = this.wakeLock.get();
        // Releasing only a held lock avoids the error thrown for an unheld lock.
        if (wakeLock.isHeld()) {
            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, this flag keeps the screen off until the object is no longer
                // near.
                wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            } else {
                wakeLock.release();
            }
            logger.debug("Released proximity lock: " + wakeLock.isHeld());
        }
    }
}
