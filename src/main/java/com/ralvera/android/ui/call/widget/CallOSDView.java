/*
 * Shows an ongoing call as a compact strip with the peer's name, the elapsed duration and a
 * ringing icon, and opens the full call screen when asked. setCall stores the call and refreshes
 * the bound text and icon views. openCallScreen reads that stored call when a tap arrives, so the
 * two methods share the call field.
 */
package com.ralvera.android.ui.call.widget;

import static com.ralvera.AnalyticsEvents.CALL_MAXIMIZED;
import static com.ralvera.MixpanelTracker.ignoreContext;
import static com.ralvera.MixpanelTracker.noOp;
import static com.ralvera.UiUtils.formatTimeSpan;
import static com.ralvera.ViewUtils.setVisibleOrGone;
import static com.ralvera.client.calls.Call.State.CallFinished;
import static com.ralvera.client.calls.Call.State.Connecting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvera.MixpanelTracker;
import com.ralvera.UiCallController;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.calls.Call;

@SuppressLint("Registered")
public class CallOSDView extends RelativeLayout {

    /**
     * Assigned by the subclass once the layout is inflated and null before that. setCall writes to
     * these views without null checks, so it needs inflation to have happened first.
     */
    protected TextView statusView;
    protected TextView nameView;
    protected ImageView iconView;
    /**
     * Loaded by the subclass and played on the icon while the call is still connecting.
     */
    Animation ringAnimation;


    private final MixpanelTracker tracker = new MixpanelTracker();

    private Call call;


    public CallOSDView(Context context) {
        super(context);
        ignoreContext(context);
    }

    public CallOSDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ignoreContext(context);
    }

    

    /**
     * Opens the call screen only when a call is set, the call has not finished and the client has
     * a session. The analytics event is recorded only after those checks pass.
     */
    protected final void openCallScreen() {
        UiCallController client = WiperApplication.getInstance().callController;

        if (call == null || call.getState() == CallFinished ||
                !client.hasSession()) {
            return;
        }

        tracker.onEvent(CALL_MAXIMIZED);
        // The call screen receives the registry's ID for this call, together with whether video is
        // currently active on it.
        String callId = client.getRegistry().getCallID(call);

        WiperApplication.getInstance().navigator.navigateToCallScreen(callId, call.isVideoActive());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        noOp();
    }

    public final void setCall(Call call) {
        this.call = call;

        // A null call only clears the stored call. The previous name, duration and icon animation
        // stay on screen.
        if (call != null) {
            nameView.setText(call.getPeer().getName().or(""));
            statusView.setText(formatTimeSpan(call.getDuration()));

            // While the call is connecting, the duration is hidden and the icon rings. In any
            // other state the duration is shown and the ring stops. For example, Connecting leaves
            // the status view gone and starts the animation.
            boolean connecting = call.getState() == Connecting;

            setVisibleOrGone(statusView, !connecting);

            if (connecting) {
                iconView.startAnimation(ringAnimation);
            } else {
                iconView.clearAnimation();
            }
        }
    }
}
