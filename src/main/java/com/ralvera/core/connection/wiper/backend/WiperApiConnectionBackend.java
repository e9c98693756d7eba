/*
 * Defines the transport operations the API connection relies on: asynchronous JSON requests, plus
 * downloads and multipart uploads whose futures report progress. It also reads and clears the
 * cookies the transport keeps. Each of the three transfer methods returns a future instead of
 * blocking.
 */
package com.ralvera.core.connection.wiper.backend;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface WiperApiConnectionBackend {
    
    <T> ListenableFuture<T> executeRequest(URI uri, WiperApiConnection.Request<T> request);

    ProgressListenableFuture<File> downloadFile(URI uri, File destinationFile);

    <T> ProgressListenableFuture<T> uploadFile(URI uri, UploadRequest<T> request);
    
    String getCookieValue(URI uri, String cookieName);
    
    void clearCookies();
    
    /**
     * Describes one upload: a single named data part, any number of extra named text parts, and a
     * parser that turns the response body into the result.
     */
    interface UploadRequest<T> {
        Pair<String, UploadData> getUploadedDataPart();
        Map<String, String> getExtraParts();
        T buildResult(InputStream inputStream) throws IOException, WiperApiException;
    }
    
}
