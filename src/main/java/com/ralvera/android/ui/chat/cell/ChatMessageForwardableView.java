/*
 * Base for chat cells that can show a forward button: it passes construction to
 * ChatMessageBaseView and adds static helpers that build a clickable icon. The forward button is
 * an ImageView with the forward drawable placed at the right of a FrameLayout. addForwardButton
 * takes the context from the target container and appends the button as its last child.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvera.android.R;

public abstract class ChatMessageForwardableView extends ChatMessageBaseView {

    public ChatMessageForwardableView(Context context, boolean outgoing) {
        super(context, outgoing);
    }

    /**
     * The right gravity takes effect when the button sits in a FrameLayout, as the overlay frame
     * of the location cell does.
     */
    protected static ImageView createForwardButton(Context context, View.OnClickListener listener) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        return createIconView(context, params, R.drawable.ic_forward, listener);
    }

    /**
     * Builds an ImageView from a drawable id, layout params and click listener.
     */
    protected static ImageView createIconView(Context context, FrameLayout.LayoutParams params, int id, View.OnClickListener listener) {
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(id);
        iconView.setLayoutParams(params);
        iconView.setOnClickListener(listener);
        return iconView;
    }

    /**
     * The button is added last, so in a FrameLayout it is drawn above the views already there.
     */
    protected static void addForwardButton(View.OnClickListener listener, ViewGroup content) {
        Context context = content.getContext();
        content.addView(createForwardButton(context, listener));
    }

}
