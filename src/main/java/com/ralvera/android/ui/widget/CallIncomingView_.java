/*
 * Binds CallIncomingView to its layout: inflates the incoming-call layout into itself, looks up
 * the five view fields by id and then runs initialize. Each constructor registers the instance
 * with its own ViewInjector, and build calls onFinishInflate right after construction so instances
 * made in code get the same setup as ones inflated from XML.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class CallIncomingView_ extends CallIncomingView
    implements ViewFinder, InjectionTarget
{

    /**
     * Guards against a second inflation when onFinishInflate is called by both build and the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public CallIncomingView_(Context context) {
        super(context);
        init_();
    }

    public CallIncomingView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static CallIncomingView build(Context context) {
        CallIncomingView_ instance = new CallIncomingView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_call_incoming, this);
            // Triggers onViewChanged, which fills the view fields and runs initialize.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier just for registration and restores the previous one,
        // leaving the shared notifier as it was.
        ViewInjector previousNotifier_ = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier_);
    }

    public static CallIncomingView build(Context context, AttributeSet attrs) {
        CallIncomingView_ instance = new CallIncomingView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        messageArea = ((ImageView) hasViews.findViewById(R.id.call_message_area));
        incomingButtonsArea = hasViews.findViewById(R.id.call_incoming_area);
        answerArea = ((ImageView) hasViews.findViewById(R.id.call_answer_area));
        incomingControlArea = ((ImageView) hasViews.findViewById(R.id.call_incoming_control_area));
        breakArea = ((ImageView) hasViews.findViewById(R.id.call_break_area));
        // Must come after all five assignments, since initialize reads every one of these fields.
        initialize();
    }

}
