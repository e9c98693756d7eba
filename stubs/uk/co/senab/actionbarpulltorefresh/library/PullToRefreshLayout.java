/*
 * Stand-in for the unserved ActionBar-PullToRefresh 0.9 library (uk.co.senab.actionbarpulltorefresh):
 * only the members the app calls. A downward pull on a pullable child that is scrolled to its top
 * starts a refresh, shown by a header bar until setRefreshing(false).
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvera.android.R;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final TextView headerView;
    private View[] pullableViews = new View[0];
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private View downView;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        headerView = new TextView(context);
        headerView.setId(R.id.ptr_text);
        headerView.setText(R.string.ptr_refreshing);
        headerView.setVisibility(GONE);
    }

    void setup(View[] views, OnRefreshListener listener) {
        this.pullableViews = views == null ? new View[0] : views;
        this.listener = listener;
        if (headerView.getParent() == null) {
            addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        headerView.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || refreshing || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downView = pullableAtTop();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downView != null && event.getY() - downY > touchSlop * 4) {
                    setRefreshing(true);
                    listener.onRefreshStarted(downView);
                    downView = null;
                }
                break;
            default:
                downView = null;
                break;
        }
        return false;
    }

    private View pullableAtTop() {
        for (View view : pullableViews) {
            if (!(view instanceof AbsListView)) {
                return view;
            }
            AbsListView list = (AbsListView) view;
            if (list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop())) {
                return view;
            }
        }
        return null;
    }
}
