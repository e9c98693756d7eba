/*
 * Concrete view for the attachment cell: it inflates the attachment layout into itself, finds the
 * child views, wires their click handlers and creates the playback indicator. The constructor
 * registers the instance with its own ViewInjector. create then calls onFinishInflate, which
 * inflates once and fires onViewChanged to fill the fields.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.music.ExpandedPlayerActivity_;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AttachmentShareView_ extends AttachmentShareView implements ViewFinder, InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentShareView_.class);

    private boolean inflated = false;
    private final ViewInjector viewState = new ViewInjector();


    public AttachmentShareView_(Context context) {
        super(context);
        // replaceNotifier returns the previous notifier; putting viewState in, registering and
        // then restoring the old one keeps this registration on this view's own injector.
        ViewInjector binder = ViewInjector.replaceNotifier(viewState);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(binder);
    }

    public static AttachmentShareView create(Context context) {
        AttachmentShareView_ instance_ = new AttachmentShareView_(context);
        // A view built in code gets no inflation callback, so create calls onFinishInflate itself
        // to inflate and bind the children.
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.playButton = (ImageView)finder.findViewById(R.id.play);
        this.title = (TextView)finder.findViewById(R.id.title);
        this.progressWheel = (ProgressWheel)finder.findViewById(R.id.progress);
        this.preview = (ImageView)finder.findViewById(R.id.attachment_preview);
        this.expandButton = (ImageButton)finder.findViewById(R.id.expand);
        // Any lookup can return null, and a listener is attached only when the view exists.
        if (this.preview != null) {
            // Tapping the preview has the same effect as tapping the play button.
            this.preview.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    AttachmentShareView_.this.onPlayClicked();
                }
            });
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    AttachmentShareView_.this.onPlayClicked();
                }
            });
        }
        if (this.expandButton != null) {
            this.expandButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    AttachmentShareView shareView = AttachmentShareView_.this;
                    if (shareView.isMusic()) {
                        Context context = shareView.getContext();
                        Intent intent = new Intent(context, ExpandedPlayerActivity_.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing player activity to the
                        // front instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    } else {
                        shareView.openMovie();
                    }
                }
            });
        }
        // Must follow the assignment of preview and progressWheel above, because the indicator is
        // built from them.
        initIndicator();
    }

    @Override
    public final void onFinishInflate() {
        // The flag means the layout is inflated only once, even if onFinishInflate runs again
        // after create has already called it.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_attachment_share, this);
            viewState.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
