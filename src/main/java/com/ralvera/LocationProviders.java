package com.ralvera;

import android.location.Location;
import android.location.LocationManager;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Ordering;

import java.util.concurrent.TimeUnit;

/**
 * The device's location providers: a provider's last known fix, and which of two fixes is the
 * better one.
 */
public final class LocationProviders {
    private static final long SIGNIFICANTLY_NEWER = TimeUnit.MINUTES.toMillis(2);

    /**
     * Orders fixes by quality: a fix two minutes newer than another is better, otherwise the more
     * accurate one is.
     */
    public static final Ordering<Location> LOCATION_QUALITY = new Ordering<Location>() {
        @Override
        public int compare(Location left, Location right) {
            final long age = left.getTime() - right.getTime();
            if (Math.abs(age) > SIGNIFICANTLY_NEWER) {
                return age > 0 ? 1 : -1;
            }
            return Float.compare(right.getAccuracy(), left.getAccuracy());
        }
    };

    private LocationProviders() {
    }

    /** The last fix a named provider knows, absent when it has none or may not be asked. */
    public static final class LastKnownLocation implements Function<String, Optional<Location>> {
        private final LocationManager locationManager;

        public LastKnownLocation(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        @Override
        public Optional<Location> apply(String provider) {
            try {
                return Optional.fromNullable(locationManager.getLastKnownLocation(provider));
            } catch (SecurityException e) {
                return Optional.absent();
            }
        }
    }
}
