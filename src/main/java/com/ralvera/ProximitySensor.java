/*
 * Turns readings from the device's proximity sensor into a near/far flag and notifies observers.
 * setEnabled(true) looks up the default proximity sensor, registers for its events and derives the
 * near threshold from its range; setEnabled(false) unregisters and resets the flag.
 * onSensorChanged compares each reading with the threshold, and setNear notifies observers only
 * when the flag flips.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

/**
 *  Proximity sensor observable.
 */
public final class ProximitySensor implements SensorEventListener, Observable<ProximitySensor> {

    private final ObservableValue<ProximitySensor> observers = new ObservableValue<>(this);
    /**
     * Sensor manager is fetched through the supplier on each use.
     */
    private final Supplier<SensorManager> sensorManager;

    private Optional<Sensor> proximitySensor = Optional.absent();
    public boolean near;
    /**
     * Readings below this distance count as near; defaults to 2.
     */
    private float nearThreshold = 2;

    public ProximitySensor(Context context) {
        sensorManager = SystemServices.getSensorManagerSupplier(context);
    }

    /**
     * Notifying only on change keeps a stream of equal readings from waking observers.
     */
    private void setNear(boolean isNear) {
        if (this.near != isNear) {
            this.near = isNear;
            observers.notifyObservers();
        }
    }

    public void setEnabled(final boolean enable) {
        if (enable) {
            // Absent when the device reports no proximity sensor, in which case nothing is
            // registered and near stays unchanged.
            proximitySensor = Optional.fromNullable(sensorManager
                    .get()
                    .getDefaultSensor(Sensor.TYPE_PROXIMITY));

            if (proximitySensor.isPresent()) {
                sensorManager
                        .get()
                        .registerListener(this,
                                proximitySensor.get(),
                                SensorManager.SENSOR_DELAY_NORMAL);
            }

            final float maxRange;
            if (proximitySensor.isPresent()) {
                final float sensorRange = proximitySensor.get().getMaximumRange();
                // Stay just below a maximum range shorter than the default threshold
                maxRange = sensorRange < 2f
                        ? sensorRange - Float.MIN_NORMAL
                        : 2f;
            } else {
                maxRange = 2f;
            }
            nearThreshold = maxRange;
        } else {
            // Unregisters only when a sensor was registered; setNear(false) notifies observers if
            // the flag was near.
            if (proximitySensor.isPresent()) {
                sensorManager
                        .get()
                        .unregisterListener(this);
                setNear(false);
            }
            proximitySensor = Optional.absent();
        }

        // Observers are notified on every enable or disable, even when near did not change.
        observers.notifyObservers();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Detect only near or far. Do not consider intermediate states
            setNear(sensorEvent.values[0] < nearThreshold);
        }
    }

    @Override
    public boolean addObserver(Observer<? super ProximitySensor> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super ProximitySensor> observer) {
        return observers.removeObserver(observer);
    }
}
