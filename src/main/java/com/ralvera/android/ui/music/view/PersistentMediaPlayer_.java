/*
 * Subclass of the player bar that inflates its layout and wires its views. Each constructor
 * registers the view with its own injector. When onFinishInflate inflates the layout, the injector
 * calls onViewChanged. That method looks up the six controls, attaches click handlers to those
 * that exist, and refreshes the bar. The next, shuffle and play/pause buttons call the base-class
 * actions, a title tap opens the wallet screen, and the close button stops the player.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PersistentMediaPlayer_ extends PersistentMediaPlayer implements com.ralvera.ViewFinder, com.ralvera.InjectionTarget {

    private static final Logger logger = LoggerFactory.getLogger(PersistentMediaPlayer_.class);
    
    private boolean viewInflated_ = false;
    
    private final ViewInjector lifecycleHelper = new ViewInjector();
    
    public PersistentMediaPlayer_(Context context) {
        super(context);
        setUpInjection();
    }
    
    public PersistentMediaPlayer_(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpInjection();
    }
    
    public PersistentMediaPlayer_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpInjection();
    }
    
    /**
     * All three constructors share this, so the view is registered whether it is built in code or
     * inflated from XML. The previous notifier is restored afterwards so that injection of any
     * enclosing view continues.
     */
    private void setUpInjection() {
        ViewInjector previous = ViewInjector.replaceNotifier(lifecycleHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previous);
    }
    
    @Override
    public final void onViewChanged(com.ralvera.ViewFinder f_) {
        this.nextButton = ((ImageButton) f_.findViewById(R.id.media_next));
        this.titleView = ((TextView) f_.findViewById(R.id.current_track_title));
        this.pauseButton = ((ImageButton) f_.findViewById(R.id.media_pause));
        this.shuffleButton = ((ImageButton) f_.findViewById(R.id.media_shuffle));
        this.spinner = ((ProgressBar) f_.findViewById(R.id.spinner));
        this.closeButton = ((ImageButton) f_.findViewById(R.id.close));
        // A handler is attached only when its view was found, so a layout without one of these ids
        // leaves that control unwired instead of throwing.
        View view_;
        view_ = this.nextButton;
        if (view_ != null) {
            view_.setOnClickListener(new View.OnClickListener() {

                public void onClick(android.view.View view) {
                    PersistentMediaPlayer_.this.skipNext();
                }
            });
        }
        view_ = this.shuffleButton;
        if (view_ != null) {
            view_.setOnClickListener(new View.OnClickListener() {

                public void onClick(android.view.View view) {
                    PersistentMediaPlayer_.this.toggleShuffle();
                }
            });
        }
        view_ = this.pauseButton;
        if (view_ != null) {
            view_.setOnClickListener(new View.OnClickListener() {

                public void onClick(android.view.View view) {
                    PersistentMediaPlayer_.this.togglePlayback();
                }
            });
        }
        view_ = this.titleView;
        if (view_ != null) {
            view_.setOnClickListener(new View.OnClickListener() {

                public void onClick(android.view.View view) {
                    // Tapping the track title opens the wallet screen rather than controlling
                    // playback.
                    UiUtils.openWallet(PersistentMediaPlayer_.this.getContext());
                }
            });
        }
        view_ = this.closeButton;
        if (view_ != null) {
            view_.setOnClickListener(new View.OnClickListener() {

                public void onClick(android.view.View view) {
                    // Close stops playback through the controller; the bar's spinner and enabled
                    // state then follow from the new player state on the next refresh or updateUi.
                    PersistentMediaPlayer_.this.playerController.stop();
                }
            });
        }
        // Refreshing once the fields are set makes the spinner, icon and enabled state match the
        // current player state right away.
        this.refresh();
    }
    
    @Override
    public final void onFinishInflate() {
        // For an XML-inflated instance the framework calls this method; the flag keeps the layout
        // from being inflated twice.
        if (!viewInflated_) {
            viewInflated_ = true;
            inflate(getContext(), R.layout.view_short_media_controller, this);
            lifecycleHelper.notifyViewChanged( (com.ralvera.ViewFinder) this);
        }
        // super runs after injection, so the base class already has the view fields when its own
        // onFinishInflate runs.
        super.onFinishInflate();
    }
}
