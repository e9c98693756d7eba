/*
 * Shows a call-history entry in a chat as a status line, an icon and a call ID, and lets a tap
 * place a call back. bind sorts the record into a Type, which picks both the status text and the
 * icon drawable. Before starting a call, startCall checks connectivity, the activity set by
 * create, the opponent set by bind, and the call controller.
 */
package com.ralvera.android.ui.chat.cell;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvera.AccountId;
import com.ralvera.AnalyticsEvents;
import com.ralvera.CallRecord;
import com.ralvera.CallRecord2;
import com.ralvera.CallRecordAdapter;
import com.ralvera.MixpanelTracker;
import com.ralvera.UiCallController;
import com.ralvera.UiUtils;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;

import org.apache.commons.lang3.ObjectUtils;

public class CallView extends LinearLayout {
    protected TextView statusText;

    protected ImageView iconView;

    protected TextView callIdView;

    /**
     * Set only by create; startCall does nothing while it is null.
     */
    private Activity activity;
    private final MixpanelTracker tracker = new MixpanelTracker();
    private AccountId opponentID;

    public CallView(final Context context) {
        super(context);
        MixpanelTracker.ignoreContext(context);
    }

    /**
     * The activity is kept because starting a call needs an activity, not only a context.
     */
    public static CallView create(final Activity activity) {
        final CallView callView = CallView_.create((Context) activity);
        callView.activity = activity;
        return callView;
    }

    enum Type {
        /**
         * Each constant carries the drawable for the call icon; ATTEMPTED and NOT_REACHED share
         * the same one.
         */
        MISSED(R.drawable.ic_call_missed), ATTEMPTED(R.drawable.ic_call_cancelled), NORMAL(R.drawable.ic_call_duration), NOT_REACHED(R.drawable.ic_call_cancelled), FAILED(R.drawable.ic_chat_disabled_call);
        private final int value;
        Type(final int value) {
            this.value = value;
        }
    }

    protected final void startCall() {
        final WiperApplication application = WiperApplication.getInstance();

        // With no connection the attempt is tracked, a long toast is shown, and no call starts.
        if (!application.connectivityMonitor.isConnected()) {
            tracker.onEvent(AnalyticsEvents.callWithoutNetwork(Properties.CallOutgoingFrom.MESSAGE_BUBBLE, false));
            UiUtils.showToast(R.string.connection_lost, Toast.LENGTH_LONG);
            return;
        }

        if (activity != null && opponentID != null) {
            final UiCallController callController = application.callController;
            // A call starts only when a controller exists, it has a session and its registry is
            // empty; otherwise the tap does nothing.
            final boolean canCall = callController != null && callController.hasSession() && callController.getRegistry().isEmpty();
            if (canCall) {
                tracker.onEvent(AnalyticsEvents.outgoingCall(Properties.CallOutgoingFrom.MESSAGE_BUBBLE, false));
                UiUtils.startCallWithMode(activity, opponentID, false);
            }
        }
    }

    public final void bind(final CallRecord callRecord, final AccountId opponentID) {
        Type type = null;
        this.opponentID = opponentID;
        // A record without a start time gets no type, and bind then returns before touching any
        // view.
        if (callRecord.getStartTime() != null) {
            // Order matters: a connected record is treated as NORMAL before any disposition or
            // direction checks.
            if (callRecord.isConnected()) {
                type = Type.NORMAL;
            } else if (CallRecordAdapter.isActiveDisposition(callRecord.getDisposition())) {
                // Reached only for unconnected records whose disposition is active.
                type = Type.FAILED;
            } else if (ObjectUtils.equals(callRecord.getFrom(), opponentID)) {
                // ObjectUtils.equals above is null-safe. Example: an unconnected record with an
                // inactive disposition that comes from the opponent becomes NOT_REACHED when its
                // disposition is DECLINE and MISSED otherwise; a record from anyone else becomes
                // ATTEMPTED.
                if (CallRecord2.Disposition.DECLINE.equals(callRecord.getDisposition())) {
                    type = Type.NOT_REACHED;
                } else {
                    type = Type.MISSED;
                }
            } else {
                type = Type.ATTEMPTED;
            }
        }

        final Context context = getContext();
        // Returning here leaves the old contents, so a reused view bound to a record with no type
        // keeps its previous text and icon.
        if (context == null || type == null) {
            return;
        }

        final TextView statusText = this.statusText;
        String statusDescriptionString;
        switch (type) {
            case ATTEMPTED:
                statusDescriptionString = context.getString(R.string.attempted_call);
                break;

            case FAILED:
                statusDescriptionString = context.getString(R.string.failed_call);
                break;

            case MISSED:
                statusDescriptionString = context.getString(R.string.missed_call);
                break;

            case NOT_REACHED:
                statusDescriptionString = context.getString(R.string.not_reached_call);
                break;

            case NORMAL:
                // Only connected calls show a computed duration string; the other types use fixed
                // strings.
                statusDescriptionString = UiUtils.formatRemainingTime(callRecord);
                break;

            // Not reached, because type is non-null here; it keeps statusDescriptionString
            // definitely assigned.
            default:
                statusDescriptionString = "";
                break;
        }

        statusText.setText(statusDescriptionString);
        iconView.setImageDrawable(getResources().getDrawable(type.value));
        callIdView.setText(callRecord.getCallID());
        // The call ID is set on every bind but shown only when UiUtils.isConnected() is true.
        ViewUtils.setVisibleOrGone(callIdView, UiUtils.isConnected());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixpanelTracker.noOp();
    }
}
