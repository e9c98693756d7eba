/*
 * Concrete date-header view: each of its three constructors registers it with its own
 * ViewInjector, and onFinishInflate inflates the date layout once and binds the text view and the
 * parent layout. build creates an instance from a context and starts that inflation directly.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ChatBubbleView_ extends ChatBubbleView implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    private final ViewInjector viewState = new ViewInjector();

    public ChatBubbleView_(Context context) {
        super(context);
        initViewState();
    }

    public ChatBubbleView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewState();
    }

    public ChatBubbleView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViewState();
    }

    private void initViewState() {
        // Puts viewState in, registers this view, then restores the prior notifier, so the
        // registration stays local to this instance.
        ViewInjector binder = ViewInjector.replaceNotifier(viewState);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(binder);
    }

    public static ChatBubbleView build(Context context) {
        ChatBubbleView_ instance_ = new ChatBubbleView_(context);
        // A view made in code gets no inflation callback, so this call inflates and binds its
        // children.
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.textView = (TextView)finder.findViewById(R.id.text_view);
        this.parentLayout = finder.findViewById(R.id.parent_layout);
        // Passing taps on the inner layout to performClick lets click listeners set on the bubble
        // view itself react to them.
        if (this.parentLayout != null) {
            this.parentLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ChatBubbleView_.this.performClick();
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_conversation_date, this);
            viewState.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
