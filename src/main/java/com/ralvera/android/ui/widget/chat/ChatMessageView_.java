/*
 * Supplies the concrete ChatMessageView. It inflates view_chat_message into itself once, assigns
 * the protected view fields that ChatMessageView reads, and routes taps on parent_layout to its
 * onClick. Construction registers the instance as a listener on its own notifier. onFinishInflate,
 * called from build, inflates the layout and then notifies so that onViewChanged performs the
 * lookups.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class ChatMessageView_
    extends ChatMessageView
    implements ViewFinder, InjectionTarget
{

    /**
     * Stops a repeated onFinishInflate from inflating a second copy of the layout.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public ChatMessageView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Calls onFinishInflate itself because a view made in code gets no such callback, so the
     * returned view already has its fields set.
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
            // Must follow inflate; lookups made before it would find no children.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The previous notifier is restored, so this view is registered only on its own notifier.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        opponentMessageTimeView = ((TextView) hasViews.findViewById(R.id.opponent_message_time));
        parentLayout = hasViews.findViewById(R.id.parent_layout);
        myMessageView = ((TextView) hasViews.findViewById(R.id.my_message));
        opponentMessageLayout = hasViews.findViewById(R.id.opponent_layout);
        myMessageImageLayout = hasViews.findViewById(R.id.my_layout_image);
        opponentMessageImageLayout = hasViews.findViewById(R.id.opponent_layout_image);
        opponentAttachmentsHolder = ((ViewGroup) hasViews.findViewById(R.id.opponent_attachments_holder));
        myAttachmentsHolder = ((ViewGroup) hasViews.findViewById(R.id.my_attachments_holder));
        opponentMessageView = ((TextView) hasViews.findViewById(R.id.opponent_message));
        myMessageLayout = hasViews.findViewById(R.id.my_layout);
        myMessageTimeView = ((TextView) hasViews.findViewById(R.id.my_message_time));
        // A tap reaches ChatMessageView.onClick, which hides the keyboard, only when parent_layout
        // exists.
        final View view_parent_layout = hasViews.findViewById(R.id.parent_layout);
        if (view_parent_layout != null) {
            view_parent_layout.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChatMessageView_.this.onClick();
                }

            }
                );
        }
    }

}
