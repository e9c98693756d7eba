/*
 * A FrameLayout that switches between a content view, a loading view and a connection-lost view by
 * watching one future at a time through an OperationListener. When an operation starts, the
 * loading view shows while it is pending. When it succeeds, the views are refreshed from the
 * pending state. When it fails, a second later only the connection-lost view is shown, and
 * subclasses supply that view through setConnectionLostView.
 */
package com.ralvera.android.ui.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.OperationListener;
import com.ralvera.utils.Try;

public class LoadingFrameLayout extends FrameLayout {
    private View contentView;
    private View loadingView;
    private View connectionLostView;
    private final OperationListener<Object> operationListener = new LoadingListener();

    public LoadingFrameLayout(Context context) {
        super(context);
    }

    public LoadingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The old content view is removed before the new one is added; passing null just removes it.
     */
    public void changeContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }

        setContentView(view);
        if (contentView != null) {
            addView(contentView);
        }
    }

    public void changeContentView(int layoutID) {
        // Inflated without a parent, so the view gets its layout params when addView attaches it
        // here.
        changeContentView(LayoutInflater.from(getContext()).inflate(layoutID, null));
    }

    public void changeLoadingView(View view) {
        if (loadingView != null) {
            removeView(loadingView);
        }

        setLoadingView(view);
        if (loadingView != null) {
            addView(loadingView);
        }
    }

    public void changeLoadingView(int layoutID) {
        changeLoadingView(LayoutInflater.from(getContext()).inflate(layoutID, null));
    }

    /**
     * Success defers to the pending-state refresh; failure schedules a one-second delayed switch
     * to the connection-lost view.
     */
    private void refreshViews(boolean hasResult) {
        if (hasResult) {
            refreshViews();
        } else {
            WiperApplication.getInstance().getExecutor().postDelayedOneSecond(new Runnable() {
                public void run() {
                    Android.setViewVisible(contentView, false);
                    Android.setViewVisible(loadingView, false);
                    Android.setViewVisible(connectionLostView, true);
                }
            });
        }
    }

    /**
     * Clears any connection-lost state and shows exactly one of content or loading, depending on
     * whether the listener still has a pending operation.
     */
    private void refreshViews() {
        Android.setViewVisible(connectionLostView, false);
        Android.setViewVisible(contentView, !operationListener.hasPendingOperation());
        Android.setViewVisible(loadingView, operationListener.hasPendingOperation());
    }

    public void cancelRunningOperation() {
        operationListener.cancelRunningOperation();
    }

    public void destroy() {
        operationListener.destroy();
    }

    public boolean hasPendingOperation() {
        return operationListener.hasPendingOperation();
    }

    protected void setConnectionLostView(View connectionLostView) {
        this.connectionLostView = connectionLostView;
    }
    
    protected void setContentView(View contentView) {
        this.contentView = contentView;
    }

    protected void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * Returns what the listener returns for the operation; the view switching is driven by the
     * listener's started and finished callbacks.
     */
    public <U> ListenableFuture<U> watchForOperation(ListenableFuture<U> operation) {
        return operationListener.watchForOperation(operation);
    }

    private class LoadingListener extends OperationListener<Object> {

        @Override
        protected void operationStarted(ListenableFuture<?> operation) {
            super.operationStarted(operation);
            refreshViews();
        }

        @Override
        protected void operationFinished(Try<Object> result) {
            refreshViews(result.isSuccess());
        }
    }
}
