/*
 * A chat header whose call and profile buttons report to a ChatHeaderListener and whose content
 * area can be shown or hidden. create stores the activity and the listener; setChatHeaderListener
 * can replace the listener later.
 */
package com.ralvera.android.ui.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvera.android.R;
import com.ralvera.android.utils.Android;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.chat_header)
public class ChatHeaderView extends FrameLayout
{
    /**
     * Clicks are dropped silently while this is null.
     */
    private ChatHeaderListener chatHeaderListener;

    protected Activity activity;

    @ViewById
    protected ViewGroup contentLayout;

    public ChatHeaderView(Context context)
    {
        super(context);
    }

    public ChatHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChatHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * This factory is the only shown place that sets activity.
     */
    public static ChatHeaderView create(Activity activity, ChatHeaderListener chatHeaderListener)
    {
        ChatHeaderView chatHeaderView =  ChatHeaderView_.build(activity);
        chatHeaderView.activity = activity;
        chatHeaderView.chatHeaderListener = chatHeaderListener;
        return chatHeaderView;
    }

    // ## EVENTS:
    @Click(R.id.callButton)
    protected void onCallClick()
    {
        if (chatHeaderListener != null)
        {
            chatHeaderListener.onCallClick();
        }
    }

    @Click(R.id.profileButton)
    protected void onProfileClick()
    {
        if (chatHeaderListener != null)
        {
            chatHeaderListener.onProfileClick();
        }
    }

    public void setVisible(boolean visible)
    {
        boolean isVisible = Android.isViewVisible(contentLayout);
        // Visibility changes and a redraw are requested only when the requested state differs from
        // the current one, so repeated calls do nothing.
        if (isVisible != visible)
        {
            Android.setViewVisible(contentLayout, visible);
            invalidate();
        }
    }

    public void setChatHeaderListener(ChatHeaderListener chatHeaderListener) {
        this.chatHeaderListener = chatHeaderListener;
    }
}
