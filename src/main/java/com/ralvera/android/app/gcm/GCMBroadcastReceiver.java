/*
 * Receives GCM broadcasts and hands each intent to WiperGCMHandlerService through
 * GCMHandlerService.startWithWakeLock. It then sets the ordered-broadcast result code to
 * RESULT_OK.
 */
package com.ralvera.android.app.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMHandlerService.startWithWakeLock(
                context, intent, WiperGCMHandlerService.class);
        setResultCode(Activity.RESULT_OK);
    }

}
