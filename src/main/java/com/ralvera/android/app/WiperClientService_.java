package com.ralvera.android.app;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class WiperClientService_
    extends WiperClientService
{

    public static WiperClientService_.IntentBuilder_ intent(Context context) {
        return new WiperClientService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, WiperClientService_.class);
        }

    }

}
