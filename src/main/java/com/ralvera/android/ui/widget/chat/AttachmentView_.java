package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class AttachmentView_ extends AttachmentView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public AttachmentView_(Context context) {
        super(context);
        init_();
    }

    public static AttachmentView build(Context context) {
        AttachmentView_ instance = new AttachmentView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_attachment, this);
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
        attachmentIconView = ((ImageView) hasViews.findViewById(R.id.attachmentIconView));
        attachmentNameView = ((TextView) hasViews.findViewById(R.id.attachmentNameView));
        progressView = ((ProgressBar) hasViews.findViewById(R.id.progressView));
        init();
    }
}
