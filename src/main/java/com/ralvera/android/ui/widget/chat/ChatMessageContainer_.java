package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ChatMessageContainer_ extends ChatMessageContainer
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public ChatMessageContainer_(Context context) {
        super(context);
        init_();
    }

    public static ChatMessageContainer build(Context context) {
        ChatMessageContainer_ instance = new ChatMessageContainer_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_message_container, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        parentLayout = ((LinearLayout) hasViews.findViewById(R.id.parent_layout));
    }
}
