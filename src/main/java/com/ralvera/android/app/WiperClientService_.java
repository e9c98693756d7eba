package com.ralvera.android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class WiperClientService_
    extends WiperClientService
{

    public static WiperClientService_.IntentBuilder_ intent(Context context) {
        return new WiperClientService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, WiperClientService_.class);
        }

        public Intent get() {
            return intent_;
        }

        public WiperClientService_.IntentBuilder_ flags(int flags) {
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
