/*
 * Counts bytes read through the wrapped stream and reports the running count against a fixed
 * expected length to listeners held by a private ProgressNotifier.
 */
package com.ralvera;

import org.apache.commons.io.input.CountingInputStream;

import java.io.InputStream;

public final class MonitoredInputStream extends CountingInputStream implements ProgressSource
{
    private final long length;
    private final ProgressNotifier tracker;

    public MonitoredInputStream(InputStream parent, long length)
    {
        super(parent);
        this.tracker = new ProgressNotifier();
        this.length = length;
    }

    @Override
    protected final void afterRead(int count)
    {
        super.afterRead(count);
        // Runs after the base class has added the bytes just read, so listeners see a total that
        // includes this read; the length is passed as given.
        this.tracker.notifyProgress(this.getByteCount(), this.length);
    }

    @Override
    public final boolean addListener(com.ralvera.utils.observers.Observer<Progress> listener) { return this.tracker.addListener(listener); }

    @Override
    public final boolean removeListener(com.ralvera.utils.observers.Observer<Progress> listener)
    { return this.tracker.removeListener(listener); }
}
