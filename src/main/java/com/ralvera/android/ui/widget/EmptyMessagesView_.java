/*
 * Builds and wires an EmptyMessagesView. Construction registers this instance with its own
 * ViewInjector notifier. onFinishInflate then inflates the view_empty_messages layout into the
 * view, once only, and notifies that notifier. onViewChanged looks up the text view and list by id
 * and calls init() from the parent class. The build methods call onFinishInflate directly, so
 * views built in code are inflated and wired before they are returned.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class EmptyMessagesView_
    extends EmptyMessagesView
    implements ViewFinder, InjectionTarget
{

    /**
     * Guards against inflating the layout twice if onFinishInflate runs both from build and from
     * the framework.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public EmptyMessagesView_(Context context) {
        super(context);
        init_();
    }

    public EmptyMessagesView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static EmptyMessagesView build(Context context) {
        EmptyMessagesView_ instance = new EmptyMessagesView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_empty_messages, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily installs this instance's notifier so the registration goes to it, then
        // restores the previous notifier so other views are not affected.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static EmptyMessagesView build(Context context, AttributeSet attrs) {
        EmptyMessagesView_ instance = new EmptyMessagesView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        // The fields must be set before init(), because init() and getDrawable read them.
        tellAFriendView = ((StickyListHeadersListView) hasViews.findViewById(R.id.tell_a_friend));
        textView = ((TextView) hasViews.findViewById(R.id.text_view));
        init();
    }
}
