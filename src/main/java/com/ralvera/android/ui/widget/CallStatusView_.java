/*
 * Binds CallStatusView to its layout: inflates the call-status layout into itself, looks up the
 * top image, status text and back image by id, then runs initialize to create the animations. Each
 * constructor registers the instance with its own ViewInjector, and build calls onFinishInflate
 * right away so views made in code are fully set up.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class CallStatusView_ extends CallStatusView
    implements ViewFinder, InjectionTarget
{

    /**
     * Guards against a second inflation when onFinishInflate is called by both build and the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public CallStatusView_(Context context) {
        super(context);
        init_();
    }

    public CallStatusView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static CallStatusView build(Context context) {
        CallStatusView_ instance = new CallStatusView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_call_status, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier just for registration and restores the previous one
        // afterwards.
        ViewInjector previousNotifier_ = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier_);
    }

    public static CallStatusView build(Context context, AttributeSet attrs) {
        CallStatusView_ instance = new CallStatusView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        imageTop = ((ImageView) hasViews.findViewById(R.id.image_top));
        statusText = ((TextView) hasViews.findViewById(R.id.status_text));
        imageBack = ((ImageView) hasViews.findViewById(R.id.image_back));
        // Runs after the three lookups, so the animations exist before any setCallStatus.
        initialize();
    }

}
