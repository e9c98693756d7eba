package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class AttachmentShareView_ extends AttachmentShareView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public AttachmentShareView_(Context context) {
        super(context);
        init_();
    }

    public static AttachmentShareView build(Context context) {
        AttachmentShareView_ instance = new AttachmentShareView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_sharing_attachment, this);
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
        title = ((TextView) hasViews.findViewById(R.id.title));
        length = ((TextView) hasViews.findViewById(R.id.length));
        play = ((ImageView) hasViews.findViewById(R.id.play));
        attachmentPreview = ((ImageView) hasViews.findViewById(R.id.attachment_preview));
        expand = ((ImageButton) hasViews.findViewById(R.id.expand));
        progress = ((ProgressBar) hasViews.findViewById(R.id.progress));
        {
            View view = hasViews.findViewById(R.id.attachment_preview);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AttachmentShareView_.this.onAttachmentClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.play);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AttachmentShareView_.this.onAttachmentClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.expand);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AttachmentShareView_.this.expandClicked();
                    }
                });
            }
        }
    }
}
