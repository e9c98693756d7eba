package com.ralvera;

import android.content.Context;
import android.os.Vibrator;

import com.ralvera.android.app.WiperApplication;

public final class VibrationHelper {

    public final Vibrator vibrator;
    private final Context context;
    private final long[] pattern;
    public boolean repeat;

    public VibrationHelper(Context context, long[] pattern) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Copied, so later changes to the caller's array don't alter the pattern.
        this.pattern = pattern.clone();
    }

    public void vibrate() {
        // A sound without stamps (SessionCache.createCallSound, forSound) gives an empty pattern: no vibration.
        if (pattern.length > 0 && canVibrate()) {
            // Repeat index 0 loops the whole pattern; -1 plays it once.
            vibrator.vibrate(pattern, repeat ? 0 : -1);
        }
    }

    public boolean canVibrate() {
        // The user's vibration setting, not in silent mode, and permission to vibrate
        boolean vibrationOn = WiperApplication.getInstance().storage.isVibration();
        return vibrationOn && AndroidHelpers.isAudible(context) && AndroidHelpers.hasVibratePermission(context);
    }
}
