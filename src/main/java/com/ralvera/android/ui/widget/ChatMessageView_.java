/*
 * Binds the chat message layout into a ChatMessageView. The constructor registers the view with
 * its own ViewInjector. Then build() or the framework calls onFinishInflate, which inflates
 * view_chat_message into this view once and notifies that injector. onViewChanged looks up the
 * text, time, layout and attachment views for both sides of the chat by id and stores them in
 * fields declared by the parent class.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class ChatMessageView_ extends ChatMessageView
    implements ViewFinder, InjectionTarget {

    /**
     * Guards inflation so that repeated onFinishInflate calls add the layout only once, while
     * super.onFinishInflate still runs on every call.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public ChatMessageView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Calls onFinishInflate itself because the framework only makes that call after inflating a
     * view from XML, so a view made in code would otherwise get neither its layout nor its bound
     * fields.
     */
    public static ChatMessageView build(Context context) {
        ChatMessageView_ instance = new ChatMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this view's notifier only for the registration call, then puts back the one
        // returned by the swap, so the change lasts only for this registration.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        opponentAttachmentsHolder = ((ViewGroup) hasViews.findViewById(R.id.opponent_attachments_holder));
        opponentMessageView = ((TextView) hasViews.findViewById(R.id.opponent_message));
        myMessageView = ((TextView) hasViews.findViewById(R.id.my_message));
        myMessageTimeView = ((TextView) hasViews.findViewById(R.id.my_message_time));
        myMessageLayout = hasViews.findViewById(R.id.my_layout);
        myAttachmentsHolder = ((ViewGroup) hasViews.findViewById(R.id.my_attachments_holder));
        opponentMessageTimeView = ((TextView) hasViews.findViewById(R.id.opponent_message_time));
        opponentMessageLayout = hasViews.findViewById(R.id.opponent_layout);
    }

}
