/*
 * Presents an UploadData as a binary multipart body whose content type, length and filename come
 * from the data itself. Each write opens a fresh stream from the data, wrapped in a counting
 * stream. The stream's progress passes through this body's delegate to the observers added here,
 * which is how the upload task follows the bytes sent.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.observers.ProgressObservable;
import com.ralvera.utils.observers.ProgressObservableDelegate;
import com.ralvera.utils.observers.ProgressObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class UploadDataBody extends AbstractContentBody implements ProgressObservable {

    private final ProgressObservableDelegate progressObservableDelegate = new ProgressObservableDelegate();
    private final UploadData uploadData;

    public UploadDataBody(final UploadData uploadData, final String mimeType) {
        super(mimeType);
        Validate.notNull(uploadData, "Upload data may not be null");

        this.uploadData = uploadData;
    }

    public UploadDataBody(final UploadData uploadData) {
        this(uploadData, uploadData.getContentType());
    }

    /**
     * Each call returns a new stream whose count starts at zero, reporting against
     * uploadData.length() as the total.
     */
    public InputStream getInputStream() throws IOException {
        ObservableInputStream inputStream = new ObservableInputStream(uploadData.getStream(), uploadData.length());
        inputStream.addProgressObserver(progressObservableDelegate);
        return inputStream;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // The output stream belongs to the caller: it is flushed but not closed here, while the
        // input opened here is always closed.
        InputStream stream = null;
        try {
            stream = getInputStream();
            IOUtils.copyLarge(stream, outputStream);
            outputStream.flush();
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getTransferEncoding() {
        // Declares binary transfer encoding, so the part's bytes are sent as they are.
        return MIME.ENC_BINARY;
    }

    /** {@return charset the charset, always <code>null</code>} */
    @Override
    public String getCharset() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public long getContentLength() {
        // The same length serves as the total that is reported to progress observers.
        return uploadData.length();
    }

    /** {@inheritDoc} */
    @Override
    public String getFilename() {
        return uploadData.getName();
    }

    @Override
    public boolean addProgressObserver(final ProgressObserver listener) {
        // Observers added here receive progress from every stream this body opens.
        return this.progressObservableDelegate.addProgressObserver(listener);
    }

    @Override
    public boolean removeProgressObserver(final ProgressObserver listener) {
        return this.progressObservableDelegate.removeProgressObserver(listener);
    }
}
