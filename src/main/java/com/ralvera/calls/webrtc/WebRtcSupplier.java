/*
 * Guava Supplier that hands out the shared WebRtcClientImpl. setContext should be called before
 * get.
 */
package com.ralvera.calls.webrtc;

import android.content.Context;

import com.google.common.base.Supplier;

public class WebRtcSupplier implements Supplier<WebRtcClient> {
    
    private Context context;

    @Override
    public WebRtcClient get() {
        // The context matters only until an instance is stored; after that, the stored client is
        // returned whatever context is set.
        return WebRtcClientImpl.getInstance(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
