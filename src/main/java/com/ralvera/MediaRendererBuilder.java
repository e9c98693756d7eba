/*
 * Holds the context, handler, user agent, uri and event listener that renderer builders share, and
 * fixes their buffer size. Subclasses build renderers into a callback and support cancelling.
 */
package com.ralvera;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

public abstract class MediaRendererBuilder<T extends RendererBuilderCallback> {
	public final Context context;
	public final Handler handler;
	public final String userAgent;
	public final Uri uri;
	
	public final T eventListener;
	public final int bufferSegmentCount;
	public final int bufferSegmentSize;
	

	public MediaRendererBuilder(Context context, Handler handler, T eventListener, String userAgent, Uri uri) {
		this.context = context;
		this.handler = handler;
		this.eventListener = eventListener;
		this.userAgent = userAgent;
		this.uri = uri;
		
        // 256 segments of 64 KiB give a 16 MiB buffer.
        bufferSegmentSize = 64 * 1024;
        bufferSegmentCount = 256;
	}
	
	public abstract void buildRenderers(RendererBuilderCallback2 callback);
	public abstract void cancel();
}
