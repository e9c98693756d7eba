/*
 * Plays a fixed vibration pattern through the system Vibrator, but only while both the app's
 * vibration setting and the Android.isVibrationEnabled check allow it. The constructor copies the
 * pattern, so later changes to the caller's array have no effect. The repeat flag decides whether
 * the pattern plays once or loops until cancel.
 */
package com.ralvera.android.utils;

import android.content.Context;
import android.os.Vibrator;

import com.ralvera.android.app.WiperApplication;

public class Vibration {
    private boolean repeated;

    private final Context context;
    private final Vibrator vibrator;
    private final long[] pattern;


    public Vibration(Context context, long[] pattern) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.pattern = pattern.clone();
    }

    public void vibrate() {
        if (isEnabled()) {
            vibrator.vibrate(pattern, repeatValue());
        }
    }

    public void cancel() {
        // Cancels without checking isEnabled, so a looping vibration can still be stopped after
        // the setting is turned off.
        vibrator.cancel();
    }

    public boolean isEnabled() {
        return WiperApplication.getInstance().getSettings().isVibration() && Android.isVibrationEnabled(context);
    }

    private int repeatValue() {
        // Vibrator.vibrate takes this as the repeat index: 0 loops from the start of the pattern,
        // and -1 plays it once.
        return repeated ? 0 : -1;
    }


    public boolean isRepeated() {
        return repeated;
    }

    public void setRepeated(boolean repeated) {
        this.repeated = repeated;
    }

}
