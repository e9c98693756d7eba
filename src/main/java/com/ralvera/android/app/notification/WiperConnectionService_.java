package com.ralvera.android.app.notification;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class WiperConnectionService_
    extends WiperConnectionService
{

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    /**
     * The notification manager is the injected system service the base class shows its status
     * notification through.
     */
    private void init_() {
        notificationManager = ((android.app.NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static WiperConnectionService_.IntentBuilder_ intent(Context context) {
        return new WiperConnectionService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, WiperConnectionService_.class);
        }

    }

}
