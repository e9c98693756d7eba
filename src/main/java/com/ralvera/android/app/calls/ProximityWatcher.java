/*
 * Turns the device proximity sensor into a near-ear flag and notifies observers when it flips, or
 * when the watcher is enabled or disabled. Enabling looks up the default proximity sensor,
 * registers for its readings and sets the distance threshold from its range. Disabling unregisters
 * the listener and resets the flag to false. A reading counts as near when it is below the
 * threshold.
 */
package com.ralvera.android.app.calls;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.common.base.Optional;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.Validate;

public class ProximityWatcher implements SensorEventListener, Observable<ProximityWatcher> {

    private final SensorManager sensorManager;
    private final ObservableSupport<ProximityWatcher> observableSupport = new ObservableSupport<ProximityWatcher>(this);
    /**
     * Starts false and changes only through setNearEar, which notifies only on a real change.
     */
    private boolean nearEar;
    private Optional<Sensor> proximitySensor = Optional.absent();
    /**
     * Readings below this distance count as near the ear.
     */
    private float distanceNearEar = DEFAULT_EAR_DISTANCE;
    private static final float DEFAULT_EAR_DISTANCE = 2f;

    @SuppressWarnings("deprecation")
    public ProximityWatcher(Context context) {
        this.sensorManager = (SensorManager) Validate.notNull(context).getSystemService(Context.SENSOR_SERVICE);
        // Starts enabled, so a listener is registered as soon as a sensor exists.
        setEnabled(true);
    }

    public final void setEnabled(boolean enabled) {
        if (enabled) {
            // On a device without a proximity sensor this stays absent, no listener is registered
            // and isEnabled reports false.
            this.proximitySensor = acquireProximitySensor();
            if (proximitySensor.isPresent())
                this.sensorManager.registerListener(this, this.proximitySensor.get(), SensorManager.SENSOR_DELAY_NORMAL);
            this.distanceNearEar = calculateEarDistance(this.proximitySensor);
        } else {
            if (proximitySensor.isPresent()) {
                this.sensorManager.unregisterListener(this);
                // Reset so observers do not keep a near state that no longer gets updates.
                setNearEar(false);
            }
            this.proximitySensor = Optional.absent();
        }
        // Observers hear every setEnabled call, even when nothing changed.
        this.observableSupport.notifyObservers();
    }

    public final boolean isEnabled() {
        return this.proximitySensor.isPresent();
    }

    private void setNearEar(boolean nearEar) {
        if (this.nearEar != nearEar) {
            this.nearEar = nearEar;
            this.observableSupport.notifyObservers();
        }
    }

    private Optional<Sensor> acquireProximitySensor() {
        return Optional.fromNullable(this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
    }

    // Sensors with a short range report their maximum when nothing is near, so stay just below it
    private static float calculateEarDistance(Optional<Sensor> proximitySensor) {
        float earDistance;
        if (proximitySensor.isPresent()) {
            float maximumRange = proximitySensor.get().getMaximumRange();
            // Example: with maximum range 5 the threshold stays 2, so a reading of 0 is near and 5
            // is far; with range 1 the threshold sits at the maximum, so a reading of 1 is not
            // below it and counts as far while 0 counts as near.
            earDistance = maximumRange < DEFAULT_EAR_DISTANCE ? maximumRange - Float.MIN_NORMAL : DEFAULT_EAR_DISTANCE;
        } else {
            earDistance = DEFAULT_EAR_DISTANCE;
        }
        return earDistance;
    }

    public void onSensorChanged(SensorEvent event) {
        // Readings from other sensor types are ignored; for a proximity event the first value
        // holds the distance.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distance = event.values[0];
            boolean atEar = distance < this.distanceNearEar;

            setNearEar(atEar);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        CodeStyle.noop();
    }

    public void addObserver(Observer<? super ProximityWatcher> observer) {
        this.observableSupport.addObserver(observer);
    }

    public boolean isNearEar() {
        return nearEar;
    }

    public void notifyObservers() {
        this.observableSupport.notifyObservers();
    }

    public int observersCount() {
        return this.observableSupport.observersCount();
    }

    public void removeObserver(Observer<? super ProximityWatcher> observer) {
        this.observableSupport.removeObserver(observer);
    }

    public void removeObservers() {
        this.observableSupport.removeObservers();
    }
}
