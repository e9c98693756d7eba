/*
 * Switches among three caller-supplied child views, content, loading and connection-lost, based on
 * the request tracked through requestObserver. trackRequest passes a future to the observer, whose
 * onFutureSet shows the loading view; when the future completes, onResult maps the outcome to
 * setLoadingState. The three setters only store references; nothing is shown or hidden until the
 * observer or a caller triggers an update.
 */
package com.ralvera.android.ui.util.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvera.CancellableTask;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.ViewUtils;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.Try;

import java.net.UnknownHostException;

public class LoadingFrameLayout extends FrameLayout {
    // <editor-fold desc="Fields" defaultstate="collapsed">
    public final CancellableTask<Object> requestObserver = new LoadingRequestObserver();
    private View contentView;
    private View loadingView;
    private View connectionLostView;

    // </editor-fold>

    // <editor-fold desc="Construction" defaultstate="collapsed">
    public LoadingFrameLayout(Context context) {
        super(context);
    }

    public LoadingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // </editor-fold>

    // <editor-fold desc="Properties" defaultstate="collapsed">
    public final <U> ListenableFuture<U> trackRequest(ListenableFuture<U> future) {
        return requestObserver.setFuture(future);
    }

    // </editor-fold>

    // <editor-fold desc="Overrides" defaultstate="collapsed">
    public void setLoadingState(boolean succeeded, boolean isConnectionLost) {
        // On the request's success updateVisibility runs again to show the content.
        if(succeeded) {
            updateVisibility();
        } else if(isConnectionLost) {
            WiperApplication.getInstance().getExecutor().post(new Runnable() {
                @Override public void run() {
                    ViewUtils.setVisibleOrGone(contentView, false);
                    ViewUtils.setVisibleOrGone(loadingView, false);
                    ViewUtils.setVisibleOrGone(connectionLostView, true);
                }
            });
        } else {
            ViewUtils.setVisibleOrGone(contentView, false);
            ViewUtils.setVisibleOrGone(loadingView, false);
            ViewUtils.setVisibleOrGone(connectionLostView, false);
        }
    }

    public void updateVisibility() {
        ViewUtils.setVisibleOrGone(connectionLostView, false);
        // While the observer holds a future the loading view shows and the content hides,
        // otherwise the reverse; the connection-lost view is hidden in both cases.
        ViewUtils.setVisibleOrGone(contentView, !requestObserver.hasFuture());
        ViewUtils.setVisibleOrGone(loadingView, requestObserver.hasFuture());
    }

    public void setConnectionLostView(View connectionLostView) {
        this.connectionLostView = connectionLostView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    // </editor-fold>

    // <editor-fold desc="Nested classes" defaultstate="collapsed">
    final class LoadingRequestObserver extends CancellableTask<Object> {
        @Override
        public void onFutureSet(ListenableFuture<?> future) {
            super.onFutureSet(future);
            updateVisibility();
        }

        @Override
        public void onResult(Try<Object> result) {
            // Only a failure caused by UnknownHostException counts as lost connectivity; other
            // errors take the generic failure branch.
            boolean connectionLostError = result.isFailure() && result.getError() instanceof UnknownHostException;
            setLoadingState(result.isSuccess(), connectionLostError);
        }
    }

    // </editor-fold>
}
