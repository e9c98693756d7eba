/*
 * Holds one app-wide voice-note player: a MediaItemPlayer whose status it exposes, a loader that
 * fetches a note file on the application executor and loads it on the main thread, and an
 * AudioFocusManager. Every player update reaches StateObserver, which requests or releases audio
 * focus according to the new state, and also this object's observers. Losing focus pauses a ready
 * player. getInstance must be called on the UI thread.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.view.TextureView;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.utils.Try;

import java.io.File;
import java.util.concurrent.CancellationException;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicePlayer implements PlayerStatus, VideoViewProvider, Observable<VoicePlayer> {

    /**
     * Created lazily by getInstance and never cleared in this class.
     */
    private static VoicePlayer instance;

    private static final Logger logger = LoggerFactory.getLogger(VoicePlayer.class);

    private final AudioFocusManager audioFocus;
    /**
     * Forwards the player's updates to this object's observers.
     */
    private final ObservableDelegate<VoicePlayer, PlayerStatus> observers = new ObservableDelegate<>(this);

    public final MediaItemPlayer player = new MediaItemPlayer() {
        // Completion leaves the player PAUSED rather than completed. A player already in ERROR
        // stays in ERROR.
        @Override
        public final void onCompletion() {
            if (getState() != MediaPlayerState.ERROR) {
                setState(MediaPlayerState.PAUSED);
            }
        }
    };

    public final VoiceNoteLoader loader = new VoiceNoteLoader();

    /**
     * The attachment last chosen for playback. It may be null, and isSameSource handles that case.
     */
    public Attachment source;

    private VoicePlayer(Context context) {
        audioFocus = new AudioFocusManager(context, new VoiceFocusHandler());
        // Both observers receive every player update: one drives audio focus, the other relays the
        // update.
        player.addObserver(new StateObserver());
        player.addObserver(observers);
    }

    public static VoicePlayer getInstance(Context context) {
        // The null check and the assignment below are not synchronized, so the UI-thread assertion
        // is what keeps a second instance from being made.
        UiThreadAssertions.assertOnUiThread();

        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // caller's context.
            instance = new VoicePlayer(context.getApplicationContext());
        }
        return instance;
    }

    public final boolean isSameSource(Attachment other) {
        // Compares by path. With no source, other's path must itself be null to match. other must
        // not be null.
        return (ObjectUtils.equals(other.getPath(), (source == null) ? null : source.getPath()));
    }

    @Override
    public boolean addObserver(Observer<? super VoicePlayer> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final int getDuration() {
        return player.getDuration();
    }

    @Override
    public final int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public final boolean isReady() {
        return player.isReady();
    }

    @Override
    public final MediaPlayerState getState() {
        return player.getState();
    }

    @Override
    public final int getBufferPercentage() {
        return player.getBufferPercentage();
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final TextureView getVideoView() {
        return player.getVideoView();
    }

    @Override
    public boolean removeObserver(Observer<? super VoicePlayer> observer) {
        return observers.removeObserver(observer);
    }

    final class StateObserver implements Observer {

        @Override
        public final void handleUpdate(Object input) {
            final MediaPlayerState state = ((PlayerStatus) input).getState();
            // PLAYING requests focus. ERROR and PREPARING leave focus as it is. Any other state,
            // such as PAUSED or IDLE, releases it.
            if (state == MediaPlayerState.PLAYING) {
                audioFocus.requestFocus();
            } else if (state != MediaPlayerState.ERROR && state != MediaPlayerState.PREPARING) {
                audioFocus.releaseFocus();
            }
        }

    }

    final class VoiceFocusHandler implements FocusListener {

        @Override
        public final void onGainFocus() {
        }

        /**
         * Only a ready player is paused on focus loss; gaining focus again does not resume it.
         */
        @Override
        public final void onLoseFocus() {
            if (player.isReady()) {
                player.pause();
            }
        }

    }

    public final class VoiceNoteLoader extends CancellableTask<File> {

        public VoiceNoteLoader() {
            // Runs the task on the application's shared executor.
            super(WiperApplication.getInstance().executor);
        }

        @Override
        public final void onResult(Try<File> paramTry) {
            // On success, loading is posted to the main thread using the file's absolute path.
            if (paramTry.isSuccess()) {
                final File file = paramTry.get();
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public final void run() {
                        player.load(file.getAbsolutePath());
                    }
                });
            } else {
                logger.warn("Failed to load voice note");
                // A cancellation only gets the warning above. Any other failure is logged with its
                // cause, and the connection-lost message is shown on the main thread.
                if (!(paramTry.getFailure() instanceof CancellationException)) {
                    logger.error("Failed to load voice note: {}", GeneralUtils.describeThrowable(paramTry.getFailure()));
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public final void run() {
                            UiUtils.showConnectionLost();
                        }
                    });
                }
            }
        }
    }

}
