package com.ralvera;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Keeps the device awake and its Wi-Fi on while a video plays.
 */
public final class WakeLockManager {
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;

    public WakeLockManager(Context context) {
        final PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wiper:video");
        wakeLock.setReferenceCounted(false);
        final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "wiper:video");
        wifiLock.setReferenceCounted(false);
    }

    public void acquireLocks() {
        wakeLock.acquire();
        wifiLock.acquire();
    }

    public void releaseLocks() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
