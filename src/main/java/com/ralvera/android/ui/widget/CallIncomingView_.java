package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralvera.android.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CallIncomingView_ extends CallIncomingView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CallIncomingView_(Context context) {
        super(context);
        init_();
    }

    public CallIncomingView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Creates an instance and forces inflation, since it is not built from XML.
     */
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
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Registers this view as listener with its own notifier, then restores the previously active
     * notifier.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static CallIncomingView build(Context context, AttributeSet attrs) {
        CallIncomingView_ instance = new CallIncomingView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        messageArea = ((ImageView) hasViews.findViewById(R.id.call_message_area));
        incomingButtonsArea = hasViews.findViewById(R.id.call_incoming_area);
        answerArea = ((ImageView) hasViews.findViewById(R.id.call_answer_area));
        incomingControlArea = ((ImageView) hasViews.findViewById(R.id.call_incoming_control_area));
        breakArea = ((ImageView) hasViews.findViewById(R.id.call_break_area));
        initialize();
    }

}
