/*
 * Listens for format changes and stores the format of track type 0 in audioRenderer, but only
 * while a SourceCallbacks listener is set.
 */
package com.ralvera;

public final class TrackSelectionSource extends RendererBuilderCallback implements FormatEventSource.Listener {
    public static interface SourceCallbacks {}

    private SourceCallbacks listener;

    @Override
    public final void onFormatChanged(int type, TrackFormat format) {
        if (this.listener != null) {
        	// only source 0 is tracked
        	if (type == 0) {
	            this.audioRenderer = format;
        	}
        }
    }

}
