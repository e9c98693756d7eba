/*
 * Header view variant that can also hide the soft keyboard: it keeps an optional activity
 * reference, and dismissKeyboard hides the keyboard through that activity, doing nothing until
 * setActivity has supplied one.
 */
package com.ralvera.android.ui.chat.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.ralvera.KeyboardUtils;

public class ChatEmptyView extends ChatHeaderView {

    private Activity activity;

    public ChatEmptyView(Context context) {
        super(context);
    }

    public ChatEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    protected final void dismissKeyboard() {
        if (this.activity != null) {
            KeyboardUtils.hideKeyboard(this.activity);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
