/*
 * Supplies the concrete ChatWipedView. It inflates view_chat_wiped into itself, assigns the
 * inherited contentLayout and opponentWipedChat, and wires the call and profile views to the
 * inherited onCallClick and onProfileClick. Each of the three constructors registers the instance
 * as a listener on its own notifier. Each build overload matches one constructor and calls
 * onFinishInflate, so the lookups have run before the view is returned.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class ChatWipedView_
    extends ChatWipedView
    implements ViewFinder, InjectionTarget
{

    /**
     * Set on the first onFinishInflate, so any later call skips inflating the layout again.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public ChatWipedView_(Context context) {
        super(context);
        init_();
    }

    /**
     * The AttributeSet constructors match the signatures used for inflation from XML. Like the
     * plain constructor, each one registers the view.
     */
    public ChatWipedView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ChatWipedView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static ChatWipedView build(Context context) {
        ChatWipedView_ instance = new ChatWipedView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_wiped, this);
            // Notifying after inflate lets onViewChanged find the inflated children.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Swaps this instance's notifier in only for the registration, then puts the previous one
     * back.
     */
    private void init_() {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static ChatWipedView build(Context context, AttributeSet attrs) {
        ChatWipedView_ instance = new ChatWipedView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ChatWipedView build(Context context, AttributeSet attrs, int defStyle) {
        ChatWipedView_ instance = new ChatWipedView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        // Both casts require the views with these ids to be a ViewGroup and a TextView, otherwise
        // they throw ClassCastException.
        contentLayout = ((ViewGroup) hasViews.findViewById(R.id.content));
        opponentWipedChat = ((TextView) hasViews.findViewById(R.id.opponent_wiped_chat));
        // Each listener is attached only if its view exists in the layout. A layout without call
        // or profile simply has no handler for it.
        final View view_call = hasViews.findViewById(R.id.call);
        if (view_call != null) {
            view_call.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChatWipedView_.this.onCallClick();
                }

            }
                );
        }
        final View view_profile = hasViews.findViewById(R.id.profile);
        if (view_profile != null) {
            view_profile.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChatWipedView_.this.onProfileClick();
                }

            }
                );
        }
    }

}
