/*
 * Receives the result of building renderers: either the renderers with a bandwidth meter, or the
 * exception.
 */
package com.ralvera;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;

public interface RendererBuilderCallback2 {
	void onRenderersError(Exception e);
	void onRenderersBuilt(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter);
}
