/*
 * Binds VideoCallActiveView to its layout. Each constructor registers with a private notifier, and
 * the first onFinishInflate inflates the layout and fires it. onViewChanged then looks up the
 * three toggle buttons, routes their clicks to the matching toggle methods and finally runs
 * initLayout.
 */
package com.ralvera.android.ui.call.widget;

import static com.ralvera.ViewInjector.registerOnViewChangedListener;
import static com.ralvera.ViewInjector.replaceNotifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

@SuppressLint("Registered")
public final class VideoCallActiveView_ extends VideoCallActiveView implements ViewFinder, InjectionTarget {

    private final ViewInjector viewNotifier = new ViewInjector();

    public VideoCallActiveView_(Context context) {
        super(context);
        init();
    }

    public VideoCallActiveView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ViewInjector previousNotifier = replaceNotifier(viewNotifier);
        registerOnViewChangedListener(this);
        replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewChanged(final ViewFinder hasViews) {
        // A lookup returns null when the layout lacks that ID, and listeners are attached only to
        // buttons that were found.
        this.speakerButton = (ToggleButton) hasViews.findViewById(R.id.call_speaker_btn);
        this.videoButton = (ToggleButton) hasViews.findViewById(R.id.call_video_btn);
        this.muteButton = (ToggleButton) hasViews.findViewById(R.id.call_mute_btn);

        if (videoButton != null) {
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    toggleVideo();
                }
            });
        }

        if (speakerButton != null) {
            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    toggleSpeaker();
                }
            });
        }

        if (muteButton != null) {
            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    toggleMute();
                }
            });
        }

        // Must come after the assignments above, because it disables and unchecks the buttons and
        // reads the layout orientation.
        initLayout();
    }

    /**
     * Set by the first onFinishInflate, so later calls neither inflate a second copy of the layout
     * nor bind the buttons again.
     */
    private boolean alreadyInflated = false;

    @Override
    public final void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.view_video_call_active, this);
            viewNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();

    }

}
