/*
 * Supplies the concrete DateBubbleView. It inflates view_conversation_date into itself, assigns
 * dateText and parentLayout, and routes taps on parent_layout to DateBubbleView.onClick. Each of
 * the three constructors registers the instance as a listener on its own notifier. Each build
 * overload calls onFinishInflate, which inflates once and then notifies so onViewChanged runs the
 * lookups.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class DateBubbleView_
    extends DateBubbleView
    implements ViewFinder, InjectionTarget
{

    /**
     * Prevents a repeated onFinishInflate from adding a second copy of the layout.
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
     * Calls onFinishInflate because a view made in code receives no such callback, so setDate can
     * be used on the returned view.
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
            // Comes after inflate so the lookups find date_text and parent_layout.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Restores the previous notifier after registering this view on its own.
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
        parentLayout = hasViews.findViewById(R.id.parent_layout);
        // The listener is attached only if parent_layout exists; otherwise taps never reach
        // onClick.
        final View view_parent_layout = hasViews.findViewById(R.id.parent_layout);
        if (view_parent_layout != null) {
            view_parent_layout.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DateBubbleView_.this.onClick();
                }

            }
                );
        }
    }

}
