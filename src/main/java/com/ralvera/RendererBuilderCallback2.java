package com.ralvera;

/**
 * Receives either the built renderers with a bandwidth monitor or the error that stopped the
 * build.
 */
public interface RendererBuilderCallback2 {
	void onRenderersError(Exception e);
	void onRenderersBuilt(MediaRenderer[] renderers, BandwidthMonitor bandwidthMeter);
}
