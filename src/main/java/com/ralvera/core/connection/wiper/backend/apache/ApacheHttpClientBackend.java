/*
 * Runs API calls, downloads and uploads over one shared Apache HttpClient, each kind on its own
 * fixed thread pool. JSON requests are POSTed, and JsonEntityUtils checks and reads the response
 * before the caller's request object parses it. Downloads and uploads run as progress-reporting
 * tasks that double as the returned futures. Byte progress flows from counting streams, through
 * the output stream or the content body, into the task's observer delegate. Cookie queries go to a
 * wrapper around the client's own cookie store.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.connection.wiper.backend.WiperApiConnectionBackend;
import com.ralvera.NamedThreadFactory;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.concurrent.ProgressListenableFutureTask;
import com.ralvera.utils.concurrent.SimpleProgressReportingTask;
import com.ralvera.utils.http.ApacheHttpClientFactory;
import com.ralvera.utils.http.DefaultApacheHttpClientFactory;
import com.ralvera.utils.observers.ProgressObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpClientBackend implements WiperApiConnectionBackend {
    
    private static final Logger log = LoggerFactory.getLogger("HTTP");
    
    /**
     * Six workers, so at most six JSON requests are in flight at once; further submissions wait in
     * the pool's queue.
     */
    private final ListeningExecutorService apiExecutor = MoreExecutors.listeningDecorator(
            Executors.newFixedThreadPool(6, NamedThreadFactory.createNamed("HTTP Api Worker"))
    );
    /**
     * At most three downloads run at the same time.
     */
    private final ListeningExecutorService downloadExecutor = MoreExecutors.listeningDecorator(
            Executors.newFixedThreadPool(3, NamedThreadFactory.createNamed("HTTP Download Worker"))
    );
    /**
     * A single worker, so uploads run one at a time in the order they were submitted.
     */
    private final ListeningExecutorService uploadExecutor = MoreExecutors.listeningDecorator(
            Executors.newFixedThreadPool(1, NamedThreadFactory.createNamed("HTTP Upload Worker"))
    );
    
    /**
     * Wraps the store that the built client reports, so lookups and clearing act on the cookies
     * the client actually sends.
     */
    private final ApacheCookies cookies;
    private final HttpClient httpClient;


    /**
     * A blank user agent is rejected before the client is built. Cookie lookups use the store that
     * the built client reports, not the cookieStore argument directly.
     */
    public ApacheHttpClientBackend(final String userAgent, final CookieStore cookieStore, boolean secure) {
        ApacheHttpClientFactory httpClientFactory = new DefaultApacheHttpClientFactory();
        AbstractHttpClient baseHttpClient = httpClientFactory.create(Validate.notBlank(userAgent), "UTF-8",
            cookieStore, secure);

        cookies = new ApacheCookies(baseHttpClient.getCookieStore());
        httpClient = baseHttpClient;
    }

    /**
     * Same as above, but no cookie store is passed to the factory.
     */
    public ApacheHttpClientBackend(final String userAgent, boolean secure) {
        ApacheHttpClientFactory httpClientFactory = new DefaultApacheHttpClientFactory();
        AbstractHttpClient baseHttpClient = httpClientFactory.create(Validate.notBlank(userAgent), "UTF-8",
            secure);

        cookies = new ApacheCookies(baseHttpClient.getCookieStore());
        httpClient = baseHttpClient;
    }

    /**
     * Defaults the secure flag to true.
     */
    public ApacheHttpClientBackend(final String userAgent) {
        this(userAgent, true);
    }

    /**
     * Returns at once while the POST runs on an API worker. The future fails with an IOException
     * on a transport error, a non-200 status or a non-JSON content type, or with whatever
     * buildResult throws.
     */
    @Override
    public <T> ListenableFuture<T> executeRequest(final URI uri, final WiperApiConnection.Request<T> request) {
        return apiExecutor.submit(new Callable<T>() {
            @Override
            public T call() throws IOException, WiperApiException {
                HttpPost postRequest = new HttpPost(uri);

                String requestJson = request.toJson();
                log.debug("{} <-- {}", uri, requestJson);
                JsonEntityUtils.setRequestData(postRequest, requestJson);

                HttpResponse response = httpClient.execute(postRequest);
                // The response is only consumed inside the JSON helper, also when it rejects the
                // status.
                try {
                    String responseJson = JsonEntityUtils.handleResponse(response);
                    log.debug("{} --> {}", uri, responseJson);
                    return request.buildResult(responseJson);

                } catch (IOException ex) {
                    // Only IOExceptions are logged here; a WiperApiException from buildResult
                    // reaches the future without a log entry.
                    log.debug("Got IO error while processing request to {}, request: {}. Exception: {}", uri,
                            request, ex);
                    // Logged a second time with the throwable as the sole argument, so SLF4J
                    // prints its stack trace; the call above only formats it as text.
                    log.debug("", ex);
                    throw ex;
                }
            }
        });
    }
    
    @Override
    public ProgressListenableFuture<File> downloadFile(final URI uri, final File destinationFile) {
        // The task the executor runs is also the returned future, so progress seen on the future
        // is that of this download.
        ProgressListenableFutureTask<File> downloadTask = ProgressListenableFutureTask.create(
                new DownloadTask(uri, destinationFile)
        );
        downloadExecutor.execute(downloadTask);
        return downloadTask;
    }

    @Override
    public <T> ProgressListenableFuture<T> uploadFile(URI uploadUri, UploadRequest<T> uploadRequest) {
        // Uploads queue behind one another on the single upload worker.
        UploadTask<T> uploadTask = new UploadTask<T>(uploadUri, uploadRequest); 
        ProgressListenableFutureTask<T> futureTask = ProgressListenableFutureTask.create(uploadTask);
        uploadExecutor.execute(futureTask);
        return futureTask;
    }

    @Override
    public String getCookieValue(final URI uri, final String cookieName) {
        log.debug("ApacheHttpClientBackend.getCookieValue({}, {})", uri, cookieName);
        return cookies.getCookieValue(uri, cookieName);
    }

    @Override
    public void clearCookies() {
        cookies.clear();
    }

    /**
     * On a non-200 status the entity is consumed before throwing, so the connection can be
     * released. A 200 body is streamed into the file with progress sent to the observer, and the
     * file is deleted if the copy fails.
     */
    private File handleDownloadResponse(final HttpResponse response, final File destinationFile, ProgressObserver observer) throws IOException {
        if (!ResponseUtils.isOk(response)) {
            ResponseUtils.closeQuietly(response.getEntity());
            throw new IOException("Unexpected response status: " + response.getStatusLine());
        }

        return ResponseUtils.downloadDataToFile(response.getEntity(), destinationFile, observer);
    }

    /**
     * The POST is created in the constructor and kept in a field, so abort acts on the same
     * request that call executes.
     */
    private class UploadTask<T> extends SimpleProgressReportingTask<T> {

        private final URI uploadUri;
        private final HttpPost httpRequest;
        private final UploadRequest<T> uploadRequest;

        public UploadTask(final URI uploadUri, final UploadRequest<T> uploadRequest) {
            this.uploadUri = uploadUri;
            this.httpRequest = new HttpPost(uploadUri);
            this.uploadRequest = uploadRequest;
        }

        @Override
        public void abort() {
            httpRequest.abort();
        }

        @Override
        public T call() throws IOException, WiperApiException {
            // Chunked transfer is used only when the entity reports that it cannot be repeated;
            // otherwise the request carries the entity's content length.
            final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE) {

                @Override
                public boolean isChunked() {
                    return !isRepeatable();
                }

            };

            // Text parts are added before the data part, in the iteration order of the returned
            // map, each encoded as UTF-8.
            for(Map.Entry<String, String> additionalPart : uploadRequest.getExtraParts().entrySet()) {
                StringBody content = new StringBody(additionalPart.getValue(), Charset.forName("UTF-8"));
                multipartEntity.addPart(additionalPart.getKey(), content);
            }

            Pair<String, UploadData> uploadedDataPart = uploadRequest.getUploadedDataPart();
            UploadData uploadData = uploadedDataPart.getValue();
            UploadDataBody dataPart = new UploadDataBody(uploadData);
            // Bytes read from the upload data feed this task's delegate, which is how upload
            // progress reaches the task's observers.
            dataPart.addProgressObserver(this.progressObservableDelegate);

            multipartEntity.addPart(uploadedDataPart.getKey(), dataPart);

            log.debug("{} <-- UPLOADING with mimetype: {}", uploadUri, dataPart.getMimeType());
            httpRequest.setEntity(multipartEntity);

            HttpResponse response = httpClient.execute(httpRequest);
            int responseCode = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();

            InputStream responseContent = null;
            try {
                String json = null;
                try {
                    responseContent = responseEntity.getContent();
                    // The whole body is read before the status is checked, so the failure log
                    // below can show what the server sent.
                    json = IOUtils.toString(responseContent, "UTF-8");

                    if (responseCode != HttpStatus.SC_OK) throw new IOException("Unexpected response status: " + response.getStatusLine());

                    // The parser gets a fresh stream over the buffered text, because the original
                    // stream has already been drained.
                    return uploadRequest.buildResult(IOUtils.toInputStream(json, Charset.forName("UTF-8")));

                } catch (IOException ex) {
                    // json is still null here when reading the body itself failed.
                    log.warn("{} <-- UPLOAD FAILURE, Response: {}", uploadUri, json);
                    log.warn("Exception: ", ex);
                    throw ex;
                }

            } finally {
                // Runs on success and on failure alike, so DONE only means that the attempt ended;
                // consuming the entity releases the connection.
                log.debug("{} <-- UPLOAD DONE!", uploadUri);
                IOUtils.closeQuietly(responseContent);
                responseEntity.consumeContent();
            }
        }

    }
    
    private class DownloadTask extends SimpleProgressReportingTask<File> {

        private final URI uri;
        private final HttpGet getRequest;
        private final File destinationFile;

        public DownloadTask(final URI uri, final File destination) {
            this.uri = uri;
            this.getRequest = new HttpGet(uri);
            this.destinationFile = destination;
        }

        @Override
        public void abort() {
            getRequest.abort();
        }

        @Override
        public File call() throws IOException {
            // Missing parent directories are created before the request is sent, so the file can
            // be opened once data arrives.
            File destinationDirectory = destinationFile.getParentFile();
            if (!destinationDirectory.exists()) FileUtils.forceMkdir(destinationDirectory);

            log.debug("{} <-- DOWNLOAD to {}", uri, destinationFile.getAbsolutePath());
            HttpResponse response = httpClient.execute(getRequest);
            log.debug("{} --> DOWNLOAD started to {}", uri, destinationFile.getAbsolutePath());

            try {
                File destination = handleDownloadResponse(response, destinationFile, progressObservableDelegate);
                log.debug("{} --> DOWNLOAD stored in {}", uri, destination.getAbsolutePath());
                return destination;

            } catch (IOException ex) {
                // Wrapped so that the message names the URI, with the original exception kept as
                // the cause.
                throw new IOException("Got IO error while processing request to " + uri.toString(), ex);
            }
        }

    }

}
