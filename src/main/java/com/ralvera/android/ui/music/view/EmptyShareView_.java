/*
 * Concrete EmptyShareView that inflates view_empty_sharing, binds the image, header and body views
 * and wires the share button to the browse callback. Each of the three constructors registers the
 * view with its own ViewInjector; onFinishInflate then inflates once and notifies that injector,
 * which calls onViewChanged. There is no build method, so the view fields stay null until
 * onFinishInflate runs, whether from an inflater or a direct call.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class EmptyShareView_ extends EmptyShareView implements ViewFinder, InjectionTarget {

    private final ViewInjector viewStateHolder = new ViewInjector();
    private boolean inflated = false;

    public EmptyShareView_(Context context) {
        super(context);
        registerViewListener();
    }

    public EmptyShareView_(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        registerViewListener();
    }

    public EmptyShareView_(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
        registerViewListener();
    }

    /**
     * Makes the registration while viewStateHolder is the current notifier and restores the
     * previous notifier afterwards.
     */
    private void registerViewListener() {
        /** Set this view listeners */

        ViewInjector viewInjector = ViewInjector.replaceNotifier(viewStateHolder);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(viewInjector);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        imageView = (ImageView) finder.findViewById(R.id.image_view);
        headerView = (TextView) finder.findViewById(R.id.header_view);
        bodyView = (TextView) finder.findViewById(R.id.text_view);

        View shareButton = finder.findViewById(R.id.share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // asSet holds zero or one listener, so an absent callback makes the click a
                    // no-op; the field is read on each click, so a callback set later still
                    // applies.
                    for (EmptyShareView.BrowseListener listener : EmptyShareView_.this.browseCallback.asSet()) {
                        listener.onBrowse();
                    }
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_empty_sharing, this);
            viewStateHolder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
