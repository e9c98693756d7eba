/*
 * Supplies the concrete ChatMessageAttachmentContainer. It inflates the view_chat_message layout
 * into itself, the same layout ChatMessageView_ uses, and also looks up the image holders and
 * image time views. It fills the superclass's protected view fields from that layout and routes
 * taps on parent_layout to the superclass onClick. The constructor registers the instance as a
 * listener on its own ViewInjector notifier. build then calls onFinishInflate, which inflates the
 * layout and fires that notifier so onViewChanged runs the lookups. Until then every view field is
 * unset.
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

public final class ChatMessageAttachmentContainer_
    extends ChatMessageAttachmentContainer
    implements ViewFinder, InjectionTarget
{

    /**
     * Flipped on the first onFinishInflate, so repeated calls inflate the layout only once instead
     * of adding a second copy of its children.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public ChatMessageAttachmentContainer_(Context context) {
        super(context);
        init_();
    }

    /**
     * A view constructed in code gets no onFinishInflate from the framework, so build calls it to
     * inflate and fill the fields before returning.
     */
    public static ChatMessageAttachmentContainer build(Context context) {
        ChatMessageAttachmentContainer_ instance = new ChatMessageAttachmentContainer_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_message, this);
            // Must come after inflate, or the id lookups in onViewChanged would find no children.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is current only around the registration, and the previous one
        // is put back afterwards.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        myMessageImageLayout = hasViews.findViewById(R.id.my_layout_image);
        myMessageView = ((TextView) hasViews.findViewById(R.id.my_message));
        opponentAttachmentsHolder = ((ViewGroup) hasViews.findViewById(R.id.opponent_attachments_holder));
        opponentMessageLayout = hasViews.findViewById(R.id.opponent_layout);
        myAttachmentsHolder = ((ViewGroup) hasViews.findViewById(R.id.my_attachments_holder));
        opponentMessageImageLayout = hasViews.findViewById(R.id.opponent_layout_image);
        parentLayout = hasViews.findViewById(R.id.parent_layout);
        myMessageTimeView = ((TextView) hasViews.findViewById(R.id.my_message_time));
        opponentMessageView = ((TextView) hasViews.findViewById(R.id.opponent_message));
        myMessageLayout = hasViews.findViewById(R.id.my_layout);
        opponentMessageTimeView = ((TextView) hasViews.findViewById(R.id.opponent_message_time));
        myImageHolder = ((ViewGroup) hasViews.findViewById(R.id.my_image_holder));
        opponentMessageImageTimeView = ((TextView) hasViews.findViewById(R.id.opponent_message_image_time));
        myMessageImageTimeView = ((TextView) hasViews.findViewById(R.id.my_message_image_time));
        opponentImageHolder = ((ViewGroup) hasViews.findViewById(R.id.opponent_image_holder));
        // The listener is attached only if parent_layout exists; without it, taps never reach
        // onClick.
        final View view_parent_layout = hasViews.findViewById(R.id.parent_layout);
        if (view_parent_layout != null) {
            view_parent_layout.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChatMessageAttachmentContainer_.this.onClick();
                }

            }
                );
        }
    }

}
