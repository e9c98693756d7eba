package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class EmptyShareView_ extends EmptyShareView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public EmptyShareView_(Context context) {
        super(context);
        init_();
    }

    public EmptyShareView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EmptyShareView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static EmptyShareView build(Context context) {
        EmptyShareView_ instance = new EmptyShareView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_empty_sharing, this);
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
        imageView = ((ImageView) hasViews.findViewById(R.id.image_view));
        textView = ((TextView) hasViews.findViewById(R.id.text_view));
        {
            View view = hasViews.findViewById(R.id.share_button);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EmptyShareView_.this.onClick();
                    }
                });
            }
        }
    }
}
