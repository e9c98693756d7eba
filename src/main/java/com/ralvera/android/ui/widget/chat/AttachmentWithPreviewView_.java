package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class AttachmentWithPreviewView_ extends AttachmentWithPreviewView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public AttachmentWithPreviewView_(Context context) {
        super(context);
        init_();
    }

    public static AttachmentWithPreviewView build(Context context) {
        AttachmentWithPreviewView_ instance = new AttachmentWithPreviewView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_chat_attachment_with_preview, this);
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
        attachmentPreview = ((ImageView) hasViews.findViewById(R.id.attachmentPreview));
        progressView = ((ProgressBar) hasViews.findViewById(R.id.progressView));
        videoPlay = hasViews.findViewById(R.id.videoPlay);
        {
            View view = hasViews.findViewById(R.id.videoPlay);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AttachmentWithPreviewView_.this.onAttachmentClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.attachmentPreview);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AttachmentWithPreviewView_.this.onAttachmentClicked();
                    }
                });
            }
        }
        init();
    }
}
