package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class ChatHeaderView_ extends ChatHeaderView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public ChatHeaderView_(Context context) {
        super(context);
        init_();
    }

    public ChatHeaderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ChatHeaderView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static ChatHeaderView build(Context context) {
        ChatHeaderView_ instance = new ChatHeaderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.chat_header, this);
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
        contentLayout = ((ViewGroup) hasViews.findViewById(R.id.contentLayout));
        View callButton = hasViews.findViewById(R.id.callButton);
        if (callButton != null) {
            callButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChatHeaderView_.this.onCallClick();
                }
            });
        }
        View profileButton = hasViews.findViewById(R.id.profileButton);
        if (profileButton != null) {
            profileButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChatHeaderView_.this.onProfileClick();
                }
            });
        }
    }
}
