/*
 * Wraps an UploadData as a CallableSupplier of InputStream. The stream is fetched from getStream
 * each time call runs, not when the supplier is built. Instances are created only through the
 * static factory.
 */
package com.ralvera.android.utils;

import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.CallableSupplier;

import java.io.IOException;
import java.io.InputStream;

public class StreamSupplier extends CallableSupplier<InputStream> {
    private final UploadData uploadData;


    @Override
    public InputStream call() throws IOException {
        return uploadData.getStream();
    }


    private StreamSupplier(UploadData uploadData) {
        this.uploadData = uploadData;
    }
    
    
    public static StreamSupplier of(UploadData uploadData) {
        return new StreamSupplier(uploadData);
    }
}
