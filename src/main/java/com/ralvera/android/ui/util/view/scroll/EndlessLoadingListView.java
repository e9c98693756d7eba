/*
 * Base for a loading frame whose content is a ListView, with a spinner as the loading view, a
 * connection-lost view and an empty-result view. A subclass fills the four view fields and then
 * calls setUpViews to hand three of them to LoadingFrameLayout. Each visibility update from the
 * parent is followed by hiding the empty view while a request is pending.
 */
package com.ralvera.android.ui.util.view.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ralvera.android.ui.util.layout.LoadingFrameLayout;
import com.ralvera.android.ui.util.view.EmptyResultView;
import com.ralvera.ViewUtils;

public class EndlessLoadingListView extends LoadingFrameLayout {

    protected EmptyResultView emptyResultView;
    protected View connectionLostView;
    protected ListView list;
    protected ProgressBar spinner;

    public EndlessLoadingListView(final Context context) {
        super(context);
    }

    public EndlessLoadingListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessLoadingListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run after list, spinner and connectionLostView are assigned, or null views would be
     * passed to the parent.
     */
    protected final void setUpViews() {
        setContentView(list);
        setLoadingView(spinner);
        setConnectionLostView(connectionLostView);
    }

    @Override
    public final void updateVisibility() {
        super.updateVisibility();

        // requestObserver comes from LoadingFrameLayout; while it holds a future the empty-result
        // view is hidden whatever the parent decided.
        if (requestObserver.hasFuture()) {
            setEmptyViewVisible(false);
        }
    }

    public ListView getList() {
        return list;
    }

    public void setEmptyResultText(final String text) {
        emptyResultView.setText(text);
    }

    public void setEmptyViewVisible(final boolean visible) {
        ViewUtils.setVisibleOrGone(emptyResultView, visible);
    }
}
