/*
 * Counts the bytes read from a wrapped stream. After every read it reports the running count,
 * together with a fixed total, to registered progress observers.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import com.ralvera.utils.observers.ProgressObservable;
import com.ralvera.utils.observers.ProgressObservableSupport;
import com.ralvera.utils.observers.ProgressObserver;

import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class ObservableInputStream extends CountingInputStream implements ProgressObservable {
    
    private final ProgressObservableSupport progressObservableSupport = new ProgressObservableSupport();
    private final long totalSize;

    public ObservableInputStream(final InputStream in, long totalSize) {
        super(in);
        this.totalSize = totalSize;
    }

    @Override
    protected synchronized void afterRead(int n) {
        super.afterRead(n);
        progressObservableSupport.notifyProgress(getByteCount(), totalSize);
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
