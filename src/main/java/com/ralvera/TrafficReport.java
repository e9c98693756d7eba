/*
 * Pairs a device-wide traffic snapshot with one for this app, taken one after the other. The app's
 * uid is read from the application instance once, when the class loads.
 */
package com.ralvera;

import android.content.pm.ApplicationInfo;

import com.ralvera.android.app.WiperApplication;

public final class TrafficReport {
    /**
     * This runs at class initialization, so WiperApplication.getInstance must already return the
     * running application when TrafficReport is first used.
     */
    private static final ApplicationInfo APP_INFO = WiperApplication.getInstance().getApplicationInfo();

    public final TrafficCounters deviceTraffic;
    public final TrafficCounters appTraffic;

    public TrafficReport() {
        this(new TrafficCounters(), new TrafficCounters(APP_INFO.uid));
    }

    private TrafficReport(TrafficCounters deviceTraffic, TrafficCounters appTraffic) {
        this.deviceTraffic = deviceTraffic;
        this.appTraffic = appTraffic;
    }
}
