/*
 * Supplies InviteHeaderView's layout. Both constructors register the view with its own
 * ViewInjector, and both build() overloads construct one and call onFinishInflate, which inflates
 * view_invite_header once and notifies the injector. onViewChanged then stores the select_all
 * child in selectAllView, which selectAll and isSelected read.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class InviteHeaderView_ extends InviteHeaderView
    implements ViewFinder, InjectionTarget
{

    /**
     * Keeps a second onFinishInflate call from inflating the header layout again.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public InviteHeaderView_(Context context) {
        super(context);
        init_();
    }

    public InviteHeaderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view created in code gets no framework onFinishInflate, so build calls it to inflate the
     * layout and bind the checkbox.
     */
    public static InviteHeaderView build(Context context) {
        InviteHeaderView_ instance = new InviteHeaderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_invite_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier just for the registration call, then restores the one
        // returned by the swap.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static InviteHeaderView build(Context context, AttributeSet attrs) {
        InviteHeaderView_ instance = new InviteHeaderView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        selectAllView = ((CheckedTextView) hasViews.findViewById(R.id.select_all));
    }

}
