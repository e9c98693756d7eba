package com.ralvera.android.app.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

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

    public static class IntentBuilder_ {

        private final Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, WiperConnectionService_.class);
        }

        public Intent get() {
            return intent_;
        }

        public WiperConnectionService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ComponentName start() {
            return context_.startService(intent_);
        }

        public boolean stop() {
            return context_.stopService(intent_);
        }

    }

}
