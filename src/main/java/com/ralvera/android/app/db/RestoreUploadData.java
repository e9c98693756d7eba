package com.ralvera.android.app.db;

import android.content.Context;

import com.google.common.base.Function;
import com.ralvera.android.utils.ExternalMediaUploadData;
import com.ralvera.client.cache.store.PersistentUploadData;
import com.ralvera.core.connection.UploadData;

/**
 * Turns a persisted upload record back into live upload data, which needs an Android context.
 */
public class RestoreUploadData implements Function<PersistentUploadData, UploadData> {

    private final Context context;


    @Override
    public UploadData apply(PersistentUploadData persisted) {
        return ExternalMediaUploadData.of(context, persisted);
    }


    public RestoreUploadData(Context context) {
        this.context = context;
    }

}
