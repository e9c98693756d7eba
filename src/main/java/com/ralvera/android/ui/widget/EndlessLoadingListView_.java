/*
 * Builds and wires an EndlessLoadingListView. Each constructor registers the instance with its own
 * ViewInjector notifier. onFinishInflate inflates the view_endless_loading_list layout once and
 * notifies that notifier. onViewChanged finds the spinner, connection-lost view and list by id,
 * then calls initialize(). The build methods call onFinishInflate themselves, so a view created in
 * code is fully wired on return.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ralvera.android.R;
import com.ralvera.android.ui.widget.base.EndlessListView;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class EndlessLoadingListView_
    extends EndlessLoadingListView
    implements ViewFinder, InjectionTarget
{

    /**
     * Keeps the layout from being inflated a second time when the framework also calls
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public EndlessLoadingListView_(Context context) {
        super(context);
        init_();
    }

    public EndlessLoadingListView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EndlessLoadingListView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static EndlessLoadingListView build(Context context) {
        EndlessLoadingListView_ instance = new EndlessLoadingListView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_endless_loading_list, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Runs after inflation and injection, so the parent class sees the children already in
        // place.
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier only for the registration call, then restores whatever
        // notifier was current.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static EndlessLoadingListView build(Context context, AttributeSet attrs) {
        EndlessLoadingListView_ instance = new EndlessLoadingListView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static EndlessLoadingListView build(Context context, AttributeSet attrs, int defStyle) {
        EndlessLoadingListView_ instance = new EndlessLoadingListView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        spinner = ((ProgressBar) hasViews.findViewById(R.id.spinner));
        connectionLost = hasViews.findViewById(R.id.connection_lost);
        list = ((EndlessListView) hasViews.findViewById(R.id.list));
        // Called last, because it hands the three just-found views to LoadingFrameLayout.
        initialize();
    }
}
