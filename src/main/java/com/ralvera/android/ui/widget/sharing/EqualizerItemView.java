/*
 * Base class for list rows that mark the item linked to the current track with an animated
 * equalizer image. While attached it observes the shared player and runs update once at attach and
 * again, on the main-thread executor, after each notification. Here update does nothing;
 * subclasses override it to set visibility and call animateEqualizer.
 */
package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observer;

public class EqualizerItemView extends LinearLayout {

    private final PlayerObserver observer = new PlayerObserver();

    /**
     * Resource id of the AnimationDrawable, loaded lazily on the first animateEqualizer call.
     */
    private final int equalizerRes;

    protected final ObservableMediaPlayer player;

    private AnimationDrawable equalizerAnimation;

    protected TextView title;

    protected ImageView equalizer;

    public EqualizerItemView(Context context, int equalizerRes) {
        super(context);

        this.equalizerRes = equalizerRes;
        player = TrackableMediaPlayer.getInstance(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        player.addObserver(observer);
        update(player);
    }

    @Override
    protected void onDetachedFromWindow() {
        player.removeObserver(observer);

        super.onDetachedFromWindow();
    }

    protected void update(ObservableMediaPlayer player) {
        CodeStyle.noop();
    }

    /**
     * The drawable is created and installed once per view and then reused. The resource must be an
     * animation drawable, or the cast throws ClassCastException.
     */
    protected void animateEqualizer(boolean start) {
        if (equalizerAnimation == null) {
            equalizerAnimation = (AnimationDrawable) equalizer.getContext().getResources().getDrawable(equalizerRes);
            equalizer.setImageDrawable(equalizerAnimation);
        }

        if (start) {
            equalizerAnimation.start();
        } else {
            equalizerAnimation.stop();
        }
    }

    private class PlayerObserver implements Observer<ObservableMediaPlayer> {
        @Override
        public void handleUpdate(ObservableMediaPlayer updatedObject) {
            // Each notification posts a new Runnable. update receives this view's player field,
            // not the object that notified.
            WiperApplication.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    update(player);
                }
            });
        }

    }
}
