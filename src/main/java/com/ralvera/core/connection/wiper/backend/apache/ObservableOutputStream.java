/*
 * Counts the bytes written through to a wrapped stream. After each write it reports the running
 * count and an expected size to progress observers; the download path uses this to report file
 * progress.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import com.ralvera.utils.observers.ProgressObservable;
import com.ralvera.utils.observers.ProgressObservableSupport;
import com.ralvera.utils.observers.ProgressObserver;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

public class ObservableOutputStream extends CountingOutputStream implements ProgressObservable {
    
    private final ProgressObservableSupport progressObservableSupport = new ProgressObservableSupport();
    /**
     * On download this comes from the HTTP entity's content length, which is negative when the
     * server sends none, so observers may see an unknown total.
     */
    private final long expectedTotalSize;
    
    public ObservableOutputStream(final OutputStream out, final long expectedTotalSize) {
        super(out);
        this.expectedTotalSize = expectedTotalSize;
    }

    @Override
    protected void afterWrite(int n) throws IOException {
        super.afterWrite(n);
        this.progressObservableSupport.notifyProgress(this.getByteCount(), expectedTotalSize);
    }

    @Override
    public boolean addProgressObserver(final ProgressObserver listener) {
        return this.progressObservableSupport.addProgressObserver(listener);
    }

    @Override
    public boolean removeProgressObserver(final ProgressObserver listener) {
        return this.progressObservableSupport.removeProgressObserver(listener);
    }

}
