/*
 * A header variant with the empty-chat layout whose background tap hides the soft keyboard.
 */
package com.ralvera.android.ui.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralvera.android.R;
import com.ralvera.KeyboardUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.chat_empty)
public class ChatEmptyView extends ChatHeaderView
{
    /**
     * This field is separate from the inherited protected activity set by ChatHeaderView.create,
     * so the keyboard is hidden only after setActivity has been called.
     */
    private Activity activity;

    @ViewById
    protected View parentLayout;

    public ChatEmptyView(Context context)
    {
        super(context);
    }

    public ChatEmptyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChatEmptyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Click(R.id.parentLayout)
    protected void onClick() {
        if (activity != null) {
            KeyboardUtils.hideKeyboard(activity);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
