/*
 * Binds VideoCallControlView to its layout. Each constructor registers with a private notifier and
 * loads the entrance animation, and the first onFinishInflate inflates the layout and fires the
 * notifier. onViewChanged then finds the answer, end and icon views, sending end taps to
 * startDismiss and answer taps to slideAnswerAway.
 */
package com.ralvera.android.ui.call.widget;

import static com.ralvera.ViewInjector.registerOnViewChangedListener;
import static com.ralvera.ViewInjector.replaceNotifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class VideoCallControlView_ extends VideoCallControlView implements ViewFinder, InjectionTarget {
    private final ViewInjector viewNotifier = new ViewInjector();

    public VideoCallControlView_(Context context) {
        super(context);
        init();
    }

    public VideoCallControlView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ViewInjector previousNotifier = replaceNotifier(viewNotifier);
        registerOnViewChangedListener(this);
        // The incoming entrance reuses the ringing animation resource. It is loaded here, before
        // any child view exists.
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ringing);
        replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewChanged(final ViewFinder hasViews) {
        // Views missing from the layout stay null, and only the buttons that were found get click
        // listeners.
        this.answerButton = hasViews.findViewById(R.id.answer_call);
        this.endIcon = hasViews.findViewById(R.id.end_icon);
        this.endCallButton = hasViews.findViewById(R.id.end_call);

        if (endCallButton != null) {
            endCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    startDismiss();
                }
            });
        }

        if (answerButton != null) {
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    slideAnswerAway();
                }
            });
        }
    }

    /**
     * Set by the first onFinishInflate, so repeated calls do not inflate the layout again or
     * rebind the child views.
     */
    private boolean alreadyInflated = false;

    @Override
    public final void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.view_video_call_control, this);
            viewNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();

    }

}
