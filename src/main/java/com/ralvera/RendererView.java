/*
 * GLSurfaceView renderer that forwards every surface and draw callback to a VideoRendererGui bound
 * to the same view, and hands out one VideoRenderer for the whole view. VideoFrame fixes the
 * renderer's window to the full 0 to 100 percent area and carries only the scaling type and
 * mirroring. The renderer is built on the first getVideoRenderer() call and memoized, so later
 * calls return the same instance.
 */
package com.ralvera;

import android.opengl.GLSurfaceView;

import com.google.common.base.Suppliers;
import com.ralvera.calls.renderer.YuvImageRenderer;
import com.ralvera.calls.utils.VideoScalingType;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.VideoRenderer;

public final class RendererView implements GLSurfaceView.Renderer {
	static {
		// Loads WebRTC before any of its renderer classes are used.
		WebRtcPeerConnection.loadWebRtc();
	}

	/**
	 * Value object whose equality and hash cover position, size, scaling type and mirroring, even
	 * though position and size are fixed.
	 */
	public static final class VideoFrame {
		final int x = 0;
		final int y = 0;
		final int width = 100;
		final int height = 100;
		final VideoScalingType scalingType;
		final boolean mirror;

		private VideoFrame(VideoScalingType scalingType, boolean mirror) {
			this.scalingType = scalingType;
			this.mirror = mirror;
		}

		public static VideoFrame create(VideoScalingType scalingType, boolean mirror) {
			return new VideoFrame(scalingType, mirror);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			} else if (!(o instanceof VideoFrame)) {
				return false;
			} else {
				VideoFrame other = (VideoFrame) o;
				if (x != other.x) {
					return false;
				} else if (y != other.y) {
					return false;
				} else if (width != other.width) {
					return false;
				} else if (height != other.height) {
					return false;
				} else {
					Object thisScalingType = scalingType;
					Object otherScalingType = other.scalingType;
					if (thisScalingType == null ? otherScalingType != null : !thisScalingType.equals(otherScalingType)) {
						return false;
					} else {
						return mirror == other.mirror;
					}
				}
			}
		}

		@Override
		public int hashCode() {
			int PRIME = 59;
			int result = 1;
			result = result * PRIME + x;
			result = result * PRIME + y;
			result = result * PRIME + width;
			result = result * PRIME + height;
			Object scalingTypeValue = scalingType;
			result = result * PRIME + (scalingTypeValue == null ? 0 : scalingTypeValue.hashCode());
			// Two distinct constants keep mirrored and unmirrored frames from hashing alike.
			result = result * PRIME + (mirror ? 79 : 97);
			return result;
		}

		@Override
		public String toString() {
			return "VideoRendererProxy.VideoFrame(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height +
					", scalingType=" + scalingType + ", mirror=" + mirror + ")";
		}
	}

	public final GLSurfaceView glView;
	private final VideoRendererGui renderer;
	private final VideoFrame config;

	public RendererView(GLSurfaceView glView, VideoFrame config) {
		// Constructing VideoRendererGui configures glView and registers that object as the view's
		// renderer.
		renderer = new VideoRendererGui(glView);
		this.glView = glView;
		this.config = config;
	}

	public final VideoRenderer getVideoRenderer() {
		// Creates the renderer on the first call through VideoRendererGui.createYuvRenderer, which
		// can block until the GL thread has set it up.
		return rendererSupplier.get();
	}

	@Override
	public final void onDrawFrame(GL10 glUnused) {
		renderer.onDrawFrame(glUnused);
	}

	@Override
	public final void onSurfaceChanged(GL10 unused, int width, int height) {
		renderer.onSurfaceChanged(unused, width, height);
	}

	@Override
	public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
		renderer.onSurfaceCreated(unused, config);
	}

	/**
	 * Suppliers.memoize runs the inner supplier at most once, even with concurrent callers, and
	 * caches the result.
	 */
	private final com.google.common.base.Supplier<VideoRenderer> rendererSupplier =
			Suppliers.memoize(
					new com.google.common.base.Supplier<VideoRenderer>() {
						@Override
						public final VideoRenderer get() {
							YuvImageRenderer yuvRenderer = renderer.createYuvRenderer(
									config.x,
									config.y,
									config.width,
									config.height,
									config.scalingType,
									config.mirror);
							return new VideoRenderer(yuvRenderer);
						}
					});
}
