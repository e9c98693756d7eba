/*
 * Counts bytes written to the wrapped stream and reports progress against a fixed expected length
 * to listeners kept by a private ProgressNotifier.
 */
package com.ralvera;

import org.apache.commons.io.output.CountingOutputStream;

import java.io.OutputStream;

public final class MonitoredOutputStream extends CountingOutputStream implements ProgressSource
{
    private final long length;
    private final ProgressNotifier tracker;

    public MonitoredOutputStream(OutputStream parent, long length)
    {
        super(parent);
        this.tracker = new ProgressNotifier();
        this.length = length;
    }

    @Override
    protected final void beforeWrite(int count)
    {
        super.beforeWrite(count);
        // Fires before the bytes reach the wrapped stream but after the base class has counted
        // them, so a 100-byte write starting from 0 reports 100 even if that write then fails.
        this.tracker.notifyProgress(this.getByteCount(), this.length);
    }

    @Override
    public final boolean addListener(com.ralvera.utils.observers.Observer<Progress> listener) { return this.tracker.addListener(listener); }

    @Override
    public final boolean removeListener(com.ralvera.utils.observers.Observer<Progress> listener)
    { return this.tracker.removeListener(listener); }
}
