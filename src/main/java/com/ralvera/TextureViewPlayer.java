/*
 * Adapts a MediaPlayerVideoPlayer to VideoPlayerApi and renders it into a TextureView built on the
 * application context. Control and status calls go to the inner player. The inner player's updates
 * come back through handleUpdate and are sent on to this object's own observers. Its error and
 * completion callbacks come back through onError and onCompletion to the one optional
 * PlaybackListener. SurfaceListener ties the view's SurfaceTexture lifecycle to the inner player:
 * the player gets a Surface when the texture becomes available and loses it before the texture is
 * destroyed. Equality rests on the inner player's data source and headers.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureViewPlayer implements PlaybackListener, VideoPlayerApi, Observer {

    private static final Logger logger = LoggerFactory.getLogger(TextureViewPlayer.class);

    /**
     * Observers of this wrapper; they are notified each time the inner player reports a change.
     */
    private final ObservableValue<VideoPlayerApi> observers = ObservableValue.of(this);
    private final MediaPlayerVideoPlayer player = new MediaPlayerVideoPlayer();
    private final TextureView view;

    /**
     * Holds at most one PlaybackListener; it stays absent until setListener is called.
     */
    private Optional<PlaybackListener> listener = Optional.absent();

    public TextureViewPlayer() {
        // Subscribing here sends each inner-player update to handleUpdate, and from there to this
        // object's observers.
        player.addObserver(this);
        // Registers itself as the player's callback so onError and onCompletion can be forwarded.
        player.listener = Optional.of(this);

        Context context = WiperApplication.getInstance().getApplicationContext();
        TextureView view = new TextureView(context);
        // The constructor hands the player no Surface. The player gets one only from the surface
        // listener, once the view's SurfaceTexture becomes available.
        view.setSurfaceTextureListener(new SurfaceListener());
        this.view = view;
    }

    @Override
    public final void stop() {
        player.stop();
    }

    @Override
    public final void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public final void attachSurface(ViewGroup container) {
        // Once the view is in a window, Android creates its SurfaceTexture and calls
        // onSurfaceTextureAvailable below.
        container.addView(view);
    }

    @Override
    public final void setState(MediaPlayerState state) {
        player.setState(state);
    }

    @Override
    public final void setListener(PlaybackListener listener) {
        // Guava's Optional.of throws NullPointerException on null, so this method cannot clear a
        // listener.
        this.listener = Optional.of(listener);
    }

    @Override
    public final void handleUpdate(Object input) {
        notifyObservers();
    }

    @Override
    public final boolean onError(int what, int extra) {
        // Without a listener the error is reported as unhandled.
        return listener.isPresent() && listener.get().onError(what, extra);
    }

    @Override
    public final boolean load(String url) {
        return player.load(url);
    }

    @Override
    public final boolean loadWithHeaders(String url, Map<String, String> headers) {
        return player.loadWithHeaders(url, headers);
    }

    @Override
    public boolean addObserver(Observer<? super VideoPlayerApi> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void pause() {
        player.pause();
    }

    @Override
    public final void detachSurface(ViewGroup container) {
        container.removeView(view);
    }

    @Override
    public final void start() {
        player.start();
    }

    @Override
    public final void release() {
        // Releases only the inner android MediaPlayer. The view, its Surface and the observers are
        // not touched.
        this.player.mediaPlayer.release();
    }

    @Override
    public final int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (o == this)
            result = true;
        else if (!(o instanceof TextureViewPlayer))
            result = false;
        else {
            TextureViewPlayer provider = (TextureViewPlayer) o;
            // Two wrappers are equal when their inner players hold equal data sources and equal
            // headers, whatever their views or states. hashCode uses the same two fields, so the
            // two methods agree.
            result = (ObjectHelper.equal(player.dataSource, provider.player.dataSource) && ObjectHelper.equal(player.headers, provider.player.headers));
        }

        return result;
    }

    @Override
    public final int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public final void prepare() {
        // prepare and close are not supported by this class and always throw.
        throw Exceptions.unsupported("STUB!");
    }

    @Override
    public final void close() {
        throw Exceptions.unsupported("STUB!");
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{player.dataSource, player.headers});
    }

    @Override
    public final boolean isReady() {
        return player.isReady();
    }

    @Override
    public final MediaPlayerState getState() {
        // State and buffer percentage are read straight from the inner player's fields rather than
        // computed.
        return player.state;
    }

    @Override
    public final int getBufferPercentage() {
        return player.bufferPercentage;
    }

    @Override
    public final void onCompletion() {
        // Completion with no listener set is dropped.
        if (listener.isPresent()) {
            listener.get().onCompletion();
        }
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final TextureView getVideoView() {
        return view;
    }

    @Override
    public boolean removeObserver(Observer<? super VideoPlayerApi> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public String toString() {
        return ObjectHelper.toStringHelper(this).add("url", player.dataSource).toString();
    }

    final class SurfaceListener implements TextureView.SurfaceTextureListener {

        /**
         * The Surface currently given to the player, kept so it can be released when it is
         * replaced or destroyed.
         */
        private Optional<Surface> surface = Optional.absent();

        private void releaseSurface() {
            if (surface.isPresent()) {
                surface.get().release();
                surface = Optional.absent();
            }
        }

        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
            // Any earlier Surface is released first, so a repeated available callback does not
            // leave the old one open.
            releaseSurface();
            surface = Optional.of(new Surface(st));
            player.setSurface(surface.get());
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            // The player drops the Surface before the Surface is released, so the player never
            // holds a released Surface.
            player.setSurface((Surface) null);
            releaseSurface();
            st.release();
            logger.info("onSurfaceTextureDestroyed called");
            // Returning false tells Android that this code releases the SurfaceTexture itself,
            // which is why st.release() runs above.
            return false;
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture st) {
        }

    }

}
