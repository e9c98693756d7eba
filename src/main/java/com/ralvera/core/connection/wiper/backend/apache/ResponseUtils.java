/*
 * Holds helpers for HTTP responses: a status check, streaming an entity into a file with progress,
 * reading a filename from Content-Disposition, and quietly releasing entities. A download goes
 * from downloadDataToFile to the rollback-wrapping downloadDataEntity and then to the plain one.
 * The plain one always closes the output and consumes the entity.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.ProgressObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResponseUtils {

    private static final Logger log = LoggerFactory.getLogger(ResponseUtils.class);

    private ResponseUtils() {
        CodeStyle.stub();
    }

    public static boolean isOk(final HttpResponse response) {
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }

    /**
     * Returns a callback rather than deleting at once, so downloadDataEntity can run any cleanup
     * on failure; a delete that fails is only logged.
     */
    public static Runnable deleteFileRollback(final File file) {
        return new Runnable() {

            @Override
            public void run() {
                boolean deleted = file.delete();
                if (!deleted) {
                    log.error("Failed to delete destination file after download failure");
                }

            }
            
        };
    }

    public static File downloadDataToFile(final HttpEntity entity, final File destinationFile, ProgressObserver observer) throws IOException {
        // Opening this stream creates the destination file or truncates an existing one.
        FileOutputStream stream = new FileOutputStream(destinationFile);
        ObservableOutputStream targetStream = new ObservableOutputStream(stream, contentLength(entity));
        targetStream.addProgressObserver(observer);

        downloadDataEntity(entity, targetStream, deleteFileRollback(destinationFile));
        return destinationFile;
    }
    
    public static long contentLength(final HttpEntity entity) {
        return entity.getContentLength();
    }
    
    /**
     * The rollback runs only on IOException, just before rethrowing. By then the inner finally has
     * already closed the output and the entity, so a partial file can be deleted.
     */
    public static void downloadDataEntity(final HttpEntity entity, final OutputStream outputStream,
                                          final Runnable rollback) throws IOException {
        try {
            downloadDataEntity(entity, outputStream);

        } catch (IOException ex) {
            rollback.run();
            throw ex;
        }
    }
    
    public static void downloadDataEntity(final HttpEntity entity, final OutputStream outputStream) throws IOException {
        try {
            entity.writeTo(outputStream);
            
        } finally {
            IOUtils.closeQuietly(outputStream);
            closeQuietly(entity);
        }
    }

    /**
     * Returns the filename parameter of the first attachment element that has one, in the first
     * Content-Disposition header. For example, attachment; filename=report.pdf yields report.pdf.
     * When none is found the result is null.
     */
    public static String extractFileName(final HttpResponse response) {
        String fileName = null;
        Header header = response.getFirstHeader("Content-Disposition");

        if (header != null) {
            for (HeaderElement element : header.getElements()) {
                if (StringUtils.equalsIgnoreCase(element.getName(), "attachment")) {
                    NameValuePair pair = element.getParameterByName("filename");
                    if (pair != null) return pair.getValue();
                }
            }
        }

        return fileName;
    }

    public static void closeQuietly(final HttpEntity entity) {
        // Only streaming entities are consumed; an IOException while consuming is logged at debug
        // level and swallowed.
        if (entity != null && entity.isStreaming()) {
            try {
                entity.consumeContent();
            } catch (IOException ex) {
                log.debug("Failed to cleanup HTTP content entity", ex);
            }
        }
    }
}
