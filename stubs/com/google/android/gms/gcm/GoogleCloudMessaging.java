/*
 * Stand-in for Play Services' GoogleCloudMessaging (play-services-gcm is not served): registering
 * for a sender gives this install's token for it, minted by the InstanceID stand-in; there is no
 * Google service behind it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return InstanceID.getInstance(context).requestToken(senderIds[0], "GCM", null);
    }
}
