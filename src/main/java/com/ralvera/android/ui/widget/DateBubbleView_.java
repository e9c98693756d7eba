/*
 * Supplies DateBubbleView's layout. Each of the three constructors mirrors a parent constructor
 * and registers the view with its own ViewInjector, and each build() overload constructs one and
 * calls onFinishInflate. That call inflates view_conversation_date into this view on first use and
 * notifies the injector. onViewChanged then stores the date_text child in the parent's dateText.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class DateBubbleView_ extends DateBubbleView
    implements ViewFinder, InjectionTarget
{

    /**
     * Set on first inflation, so later onFinishInflate calls skip inflating and only reach super.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public DateBubbleView_(Context context) {
        super(context);
        init_();
    }

    public DateBubbleView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DateBubbleView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Forces onFinishInflate because a view built in code gets no such callback from the
     * framework. The other two build overloads do the same.
     */
    public static DateBubbleView build(Context context) {
        DateBubbleView_ instance = new DateBubbleView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_conversation_date, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration happens while this view's notifier is installed, and the earlier notifier
        // is restored right after.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static DateBubbleView build(Context context, AttributeSet attrs) {
        DateBubbleView_ instance = new DateBubbleView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static DateBubbleView build(Context context, AttributeSet attrs, int defStyle) {
        DateBubbleView_ instance = new DateBubbleView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        dateText = ((TextView) hasViews.findViewById(R.id.date_text));
    }

}
