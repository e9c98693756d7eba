package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.CancellableTask;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.layout.LoadingFrameLayout;

/**
 * A list that loads: its recycler view shows once its source has loaded, a spinner while it
 * loads, and the connection-lost view when the device could not reach the server.
 */
public class LoadingRecyclerView extends LoadingFrameLayout {
    public final CancellableTask<Object> loadTask = requestObserver;

    public LoadingRecyclerView(Context context) {
        super(context);
    }

    public LoadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setSource(ListenableFuture<?> source) {
        trackRequest(source);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setContentView(findViewById(R.id.recycler_view));
        setLoadingView(findViewById(R.id.spinner));
        setConnectionLostView(findViewById(R.id.connection_lost));
    }
}
