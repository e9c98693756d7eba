/*
 * Plays video into a TextureView it creates with the application context when constructed. A
 * listener on that view tracks the texture: when one becomes available it is wrapped in a Surface
 * and handed to the inherited media player, and when it is destroyed the player is detached before
 * the Surface and texture are released. Duration, position and seeking check the base-class state
 * before they touch the player.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.UIFeatures;
import com.ralvera.utils.CodeStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceMediaPlayer extends BaseMediaPlayerImpl implements UIFeatures {

	private static final Logger log = LoggerFactory.getLogger(SurfaceMediaPlayer.class);

	private final TextureView textureView;

	public SurfaceMediaPlayer() {
		textureView = createTextureView(WiperApplication.getInstance().getApplicationContext());
	}

	@Override
	public int getDuration() {
		// Reports 0 until the base class reports an active state, so callers get no duration
		// before the player is usable.
		return isActiveState() ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		// Unlike duration, the position is read in every state except ERROR, where 0 is returned.
		return MediaPlayerState.ERROR.equals(getState()) ? 0 : mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		// Seeks made outside an active state are dropped silently.
		if (isActiveState()) mediaPlayer.seekTo(pos);
	}

	@Override
	public TextureView getVideoView() {
		return textureView;
	}

	private TextureView createTextureView(Context context) {
		TextureView textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(new SurfaceChangesListener());
		return textureView;
	}

	protected void setVideoSurface(Surface surface) {
		mediaPlayer.setSurface(surface);
	}

	@Override
	public int getBufferPercentage() {
		return bufferPercentage;
	}


	private class SurfaceChangesListener implements TextureView.SurfaceTextureListener {
        /**
         * The Surface currently given to the player, kept so it can be released when the texture
         * is replaced or destroyed.
         */
        private Optional<Surface> existedSurface = Optional.absent();

        @Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			// Releasing first means a newly available texture does not leave the earlier Surface
			// unreleased.
			maybeReleaseSurface();
			existedSurface = Optional.of(new Surface(surfaceTexture));
			setVideoSurface(existedSurface.get());
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
			CodeStyle.noop();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			// The player is detached before the surface and texture are released, and false tells
			// TextureView this listener has already released the texture.
			setVideoSurface(null);
			maybeReleaseSurface();
			surfaceTexture.release();
			log.info("onSurfaceTextureDestroyed called");
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
			CodeStyle.noop();
		}

		private void maybeReleaseSurface() {
			if (existedSurface.isPresent()) {
				existedSurface.get().release();
				existedSurface = Optional.absent();
			}
		}
	}
}
