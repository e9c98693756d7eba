/*
 * A chat-list row that shows one call record as an icon and a status line, and starts a call to
 * the row's opponent when tapped. bind picks a Type from the record, and that Type sets both the
 * text and the drawable; the tap path reads the activity set by create and the opponent set by
 * bind.
 */
package com.ralvera.android.ui.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.calls.CallsHandler;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.AccountId;
import com.ralvera.Timestamp;
import com.ralvera.Either;
import com.ralvera.DateFormatThreadLocal;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.ObjectUtils;

@EViewGroup
public class CallView extends LinearLayout {
    /**
     * Thread-local holder, so every row can share one static formatter.
     */
    private static final DateFormatThreadLocal dateFormat = new DateFormatThreadLocal("HH:mm");

    private Activity activity;
    private AccountId opponentID;

    @ViewById
    protected ImageView callIcon;

    @ViewById
    protected TextView callStatus;

    /**
     * Use this factory rather than the constructor: it is the only place activity is set, and
     * onClick does nothing while activity is null.
     */
    public static CallView create(Activity activity) {
        CallView callView = CallView_.build(activity);
        callView.activity = activity;
        return callView;
    }

    public CallView(Context context) {
        super(context);
    }

    @Click(R.id.callContainer)
    protected void onClick() {
        // A tap starts a call only when bind has supplied an opponent and canCall allows a new
        // call; otherwise it is ignored.
        if (activity != null && opponentID != null && canCall()) {
            Wiper.callToOpponent(activity, Either.ofLeft(opponentID));
        }
    }

    /**
     * True only when a calls handler exists, it reports calls available, and its active-call list
     * is empty, so a tap never starts a second call.
     */
    private static boolean canCall() {
        CallsHandler callsHandler = WiperApplication.getInstance().getCallsHandler();
        return callsHandler != null && callsHandler.isCallsAvailable() && callsHandler.getActiveCalls().isEmpty();
    }

    public void bind(CallRecord callRecord, AccountId opponentID) {
        // The opponent is stored before the early return, so taps work even when the record is not
        // shown.
        this.opponentID = opponentID;

        Type type = getCallType(callRecord, opponentID);
        Context context = getContext();
        // With no context, or a record without a start time (type null), the text and icon keep
        // whatever they held before.
        if (context == null || type == null) {
            return;
        }

        callStatus.setText(getText(type, context, callRecord));
        //noinspection deprecation
        callIcon.setImageDrawable(getResources().getDrawable(type.value));
    }

    private static String getText(Type type, Context context, CallRecord callRecord) {
        String text;
        switch(type) {
        case NORMAL:
            long duration = callRecord.getDuration();
            Timestamp startTime = callRecord.getStartTime();
            Timestamp answerTime = callRecord.getAnswerTime();
            // A record with no answer time gets empty text instead of a duration.
            if (answerTime == null) {
                text = "";
            } else {
                // Subtracts the ringing time (answer minus start) from the duration, which is in
                // seconds; the result is read as epoch millis and formatted as hours and minutes.
                long callDuration = (TimeUnit.SECONDS.toMillis(duration) - (answerTime.millis - startTime.millis));
                text = dateFormat.get().format(new Date(callDuration));
            }
            break;
        case MISSED:
            text = context.getString(R.string.missed_call);
            break;
        case ATTEMPTED:
            text = context.getString(R.string.attempted_call);
            break;
        default:
            text = "";
        }
        return text;
    }

    private static Type getCallType(CallRecord callRecord, AccountId opponentID) {
        Timestamp startTime = callRecord.getStartTime();

        // No start time gives null. A connected record gives NORMAL. An unconnected record whose
        // sender equals the opponent gives MISSED, and any other unconnected record gives
        // ATTEMPTED.
        Type type = startTime == null
            ? null
            : callRecord.isConnected()
                ? Type.NORMAL
                : ObjectUtils.equals(callRecord.getFrom(), opponentID)
                    ? Type.MISSED
                    : Type.ATTEMPTED;
        return type;
    }

    /**
     * Each constant carries the drawable resource that bind shows as the row icon.
     */
    private static enum Type {
        MISSED (R.drawable.ic_call_missed),
        ATTEMPTED (R.drawable.ic_call_cancelled),
        NORMAL (R.drawable.ic_call_duration);

        private final int value;

        Type(int value) {
            this.value = value;
        }
    }
}
