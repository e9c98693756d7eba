/*
 * Inflates the call-control layout into the view, finds the answer button, end button and end
 * icon, and sends their clicks to answer and end. The ringing animation is loaded during
 * construction, so it is ready before any visibility change can call updateForVisibility.
 * onFinishInflate inflates once and then notifies the injector, which calls onViewChanged.
 */
package com.ralvera.android.ui.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class AudioCallControlView_ extends AudioCallControlView implements ViewFinder, InjectionTarget {
    private boolean inflated;
    private final ViewInjector injector = new ViewInjector();

    public AudioCallControlView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflated = false;
        this.injectViews();
    }

    public AudioCallControlView_(Context context) {
        super(context);
        this.inflated = false;
        this.injectViews();
    }

    private void injectViews() {
        // The view's injector is the notifier only during registration and the animation load; the
        // previous notifier is restored afterwards.
        ViewInjector previousValue = ViewInjector.replaceNotifier(this.injector);
        ViewInjector.registerOnViewChangedListener(this);
        this.ringAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.ringing);
        ViewInjector.replaceNotifier(previousValue);
    }

    @Override
    public final void onViewChanged(ViewFinder root) {
        this.endIcon = root.findViewById(R.id.end_icon);
        this.answerCall = root.findViewById(R.id.answer_call);
        this.endCall = root.findViewById(R.id.end_call);

        // A view missing from the layout is skipped, so that button gets no click handler.
        if (this.answerCall != null) {
            this.answerCall.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AudioCallControlView_.this.answer();
                }
            });
        }

        if (this.endCall != null) {
            this.endCall.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AudioCallControlView_.this.end();
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        // The flag keeps a repeated onFinishInflate from adding the layout's children again.
        if (!this.inflated) {
            this.inflated = true;
            inflate(this.getContext(), R.layout.view_audio_call_control, this);
            this.injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
