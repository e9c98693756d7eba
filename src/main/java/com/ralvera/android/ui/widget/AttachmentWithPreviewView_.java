/*
 * Builds an AttachmentWithPreviewView together with its layout. build constructs the instance,
 * whose constructor registers it with a private ViewInjector, and then calls onFinishInflate.
 * onFinishInflate inflates the layout and notifies that injector. The notification reaches
 * onViewChanged, which looks up the child views, wires the preview's click to onAttachmentClicked
 * and finally calls init.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class AttachmentWithPreviewView_
    extends AttachmentWithPreviewView
    implements ViewFinder, InjectionTarget
{

    /**
     * Keeps the layout from being inflated twice if onFinishInflate is called more than once.
     */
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
            inflate(getContext(), R.layout.view_attachment_with_preview, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier for the registration call, then restores the notifier
        // that the swap returned.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        attachmentPreview = ((ImageView) hasViews.findViewById(R.id.attachment_preview));
        attachmentSpinnerProgressView = ((ProgressBar) hasViews.findViewById(R.id.attachment_preview_download_progress));
        progressView = ((ProgressBar) hasViews.findViewById(R.id.attachment_preview_progress));
        {
            View view = hasViews.findViewById(R.id.attachment_preview);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    AttachmentWithPreviewView_.this.onAttachmentClicked();
                }
                });
            }
        }
        // Runs last because init needs progressView, which is assigned above.
        init();
    }

}
