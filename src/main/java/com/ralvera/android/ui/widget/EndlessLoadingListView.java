/*
 * Connects an endless list, a spinner and a connection-lost view to the loading and content
 * switching provided by LoadingFrameLayout. initialize() must run after the spinner,
 * connectionLost and list fields are set, which EndlessLoadingListView_ does in its onViewChanged.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.ralvera.android.ui.widget.base.EndlessListView;
import com.ralvera.android.ui.widget.base.LoadingFrameLayout;

public class EndlessLoadingListView extends LoadingFrameLayout {

    protected ProgressBar spinner;

    protected View connectionLost;

    protected EndlessListView list;

    public EndlessLoadingListView(Context context) {
        super(context);
    }

    public EndlessLoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessLoadingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void initialize() {
        this.setContentView(list);
        this.setLoadingView(spinner);
        this.setConnectionLostView(connectionLost);
    }

    /**
     * Returns null until the child views have been injected.
     */
    public EndlessListView getList() {
        return list;
    }

}
