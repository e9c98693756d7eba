/*
 * Builds and wires an InviteItemView. Construction registers the instance with its own
 * ViewInjector notifier. onFinishInflate inflates the view_invite layout once and notifies that
 * notifier. onViewChanged only assigns the content, image and label fields and calls no setup
 * method. Styling is applied afterwards by InviteItemView.setMode.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class InviteItemView_
    extends InviteItemView
    implements ViewFinder, InjectionTarget
{

    /**
     * Prevents a second inflation when onFinishInflate runs both from build and from the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public InviteItemView_(Context context) {
        super(context);
        init_();
    }

    public InviteItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static InviteItemView build(Context context) {
        InviteItemView_ instance = new InviteItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_invite, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The previous notifier is restored right after registration, so only this instance's
        // notifier holds the listener.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static InviteItemView build(Context context, AttributeSet attrs) {
        InviteItemView_ instance = new InviteItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        content = hasViews.findViewById(R.id.content);
        image = hasViews.findViewById(R.id.image);
        // No setup runs here. InviteItemView.create calls setMode after build, once these fields
        // are set.
        label = ((TextView) hasViews.findViewById(R.id.label));
    }
}
