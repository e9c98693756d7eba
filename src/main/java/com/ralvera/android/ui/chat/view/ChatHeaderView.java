/*
 * Base header for a chat screen: it enables or disables an action view according to the call
 * controller's session observable and forwards action and profile taps to a ChatHeaderListener.
 * While attached to a window, and only if a session exists at attach time, it observes that
 * session observable, and every update re-runs refreshActionEnabled. Subclasses fill actionView
 * and contentContainer; setVisible shows or hides the container.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvera.android.ui.widget.chat.ChatHeaderListener;
import com.ralvera.utils.observers.Observer;
import com.ralvera.UiCallController;
import com.ralvera.ViewUtils;
import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatHeaderView extends FrameLayout implements Observer {
    private static final Logger LOG = LoggerFactory.getLogger(ChatHeaderView.class);

    /**
     * Taken from the application singleton when the view is constructed, so the application
     * instance must already exist by then.
     */
    private final UiCallController callController = WiperApplication.getInstance().callController;
    private ChatHeaderListener listener;
    protected View actionView;
    protected ViewGroup contentContainer;

    public ChatHeaderView(Context context) {
        super(context);
    }

    public ChatHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void handleUpdate(Object obj) {
        refreshActionEnabled();
    }

    protected void refreshActionEnabled() {
        // The session observable's current value is passed as the enabled flag.
        ViewUtils.setEnabledView(this.actionView, this.callController.getSessionObservable().get());
    }

    protected final void onActionClick() {
        LOG.debug("Listener = {}", this.listener);

        // Taps before a listener is set are logged and dropped.
        if (this.listener != null) {
            this.listener.onCallClick();
        }
    }

    protected final void onProfileClick() {
        LOG.debug("Listener = {}", this.listener);

        if (this.listener != null) {
            this.listener.onProfileClick();
        }
    }

    /*****************************************************************
     *  LIFECYCLE
     ****************************************************************/

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration and removal are both gated on hasSession(), checked separately at attach
        // time and at detach time.
        if (callController.hasSession()) {
            callController.getSessionObservable().addObserver(this);
            refreshActionEnabled();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (callController.hasSession()) {
            callController.getSessionObservable().removeObserver(this);
        }

        super.onDetachedFromWindow();
    }

    public void setChatHeaderListener(ChatHeaderListener listener) {
        LOG.debug("Listener = {}", listener);
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        // Skipping when the visibility already matches avoids redundant invalidations.
        if (ViewUtils.isVisible(this.contentContainer) != visible) {
            ViewUtils.setVisibleOrGone(this.contentContainer, visible);
            invalidate();
        }
    }
}
