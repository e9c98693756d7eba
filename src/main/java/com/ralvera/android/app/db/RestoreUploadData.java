package com.ralvera.android.app.db;

import com.google.common.base.Function;
import com.ralvera.client.cache.store.PersistentUploadData;
import com.ralvera.core.connection.FileUploadData;
import com.ralvera.core.connection.UploadData;

import java.io.File;

/**
 * Turns a persisted upload record back into live upload data: the legacy screens attach files
 * (FileUploadData), whose uri is the file's path.
 */
public class RestoreUploadData implements Function<PersistentUploadData, UploadData> {

    @Override
    public UploadData apply(PersistentUploadData persisted) {
        return FileUploadData.of(new File(persisted.getUri()));
    }

}
