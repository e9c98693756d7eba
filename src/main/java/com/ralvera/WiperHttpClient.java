/*
 * Transport used by the API connection: it runs JSON API requests, runs uploads described by a
 * ResponseHandler with progress reporting, downloads into files and exposes its cookie store.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface WiperHttpClient
{
    // requester part
    <T> ListenableFuture<T> executeRequest(URI targetAddr, WiperApiConnection.Request<T> request);

    <T> ProgressFuture<T> executeRequest(URI targetAddr, WiperHttpClient.ResponseHandler<T> requester);

    ProgressFuture<File> downloadTo(URI targetAddr, File targetFile);

    String getCookie(URI baseUri, String name);

    void clearCookies();

    /**
     * Describes one upload: getPair gives a type name with the upload source, getExtraParams adds
     * string parameters, and parse turns the reply body into T.
     */
    interface ResponseHandler<T>
    {
        T parse(InputStream content) throws WiperApiException, IOException;

        Pair<String, UploadSource> getPair();

        Map<String, String> getExtraParams();
    }
}
