package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ChatControlView_ extends ChatControlView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public ChatControlView_(Context context) {
        super(context);
        init_();
    }

    public ChatControlView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }


    public static ChatControlView build(Context context) {
        ChatControlView_ instance = new ChatControlView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_control, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        animationFlipDownIn = AnimationUtils.loadAnimation(getContext(), R.anim.flip_down_in);
        animationFlipDownOut = AnimationUtils.loadAnimation(getContext(), R.anim.flip_down_out);
        animationFlipUpIn = AnimationUtils.loadAnimation(getContext(), R.anim.flip_up_in);
        animationFlipUpOut = AnimationUtils.loadAnimation(getContext(), R.anim.flip_up_out);
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        messageEdit = ((EditText) hasViews.findViewById(R.id.messageEdit));
        callButton = hasViews.findViewById(R.id.callButton);
        sendButton = hasViews.findViewById(R.id.sendButton);
        attachButton = ((ImageButton) hasViews.findViewById(R.id.attachButton));
        flipper = ((ViewFlipper) hasViews.findViewById(R.id.flipper));
        {
            View view = hasViews.findViewById(R.id.sendButton);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ChatControlView_.this.sendClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.callEndButton);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ChatControlView_.this.callDrop();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.callButton);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ChatControlView_.this.callClicked();
                    }
                });
            }
        }
        {
            TextView textView = ((TextView) hasViews.findViewById(R.id.messageEdit));
            if (textView != null) {
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        ChatControlView_.this.messageChanged();
                    }
                });
            }
        }
        init();
    }
}
