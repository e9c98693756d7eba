/*
 * Keeps one ongoing status notification in step with two state machines. The session machine and
 * the XMPP machine each report completed transitions to their own listener. The listener stores
 * the new state in shared fields, plus the causing event for the session, and then rebuilds the
 * notification. The text combines traffic sizes with the session state, and the icon or accent
 * colour follows the XMPP state. A rebuild is skipped when both the XMPP state and the text match
 * what was last posted, and the builder is created on the first post only.
 */
package com.ralvera;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.squirrelframework.foundation.fsm.StateMachine;
import com.google.common.base.Supplier;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.os.Build;

import java.util.concurrent.Future;

public class ConnectionNotifier {

	public static final Logger logger = LoggerFactory.getLogger(ConnectionNotifier.class);

    private NotificationCompat.Builder notificationBuilder;
    private WiperSessionFSM.State sessionState;
    private WiperSessionFSM.Event sessionEvent;
    private XmppSlaveFSM.State xmppState;
    /**
     * These two fields hold what was last posted, so repeated transitions with no visible change
     * do not call notify again.
     */
    private XmppSlaveFSM.State lastXmppState;
    private String lastText;
	
	public final SessionStateListener sessionListener = new SessionStateListener();
	public final XmppStateListener xmppListener = new XmppStateListener();

    public Optional<WiperClientApi> clientApi = Optional.absent();
    private Optional<TrafficReport> trafficStats = Optional.absent();

	public Optional<? extends Future<?>> pendingSource = Optional.absent();

	/**
	 * The manager comes through a supplier from SystemServices, and get() is called at each post
	 * rather than once at construction.
	 */
	public final Supplier<NotificationManagerCompat> notificationService;

	private final Context context;

	private final TrafficReport traffic;
	
	
	public ConnectionNotifier(final Context context) {
		this.context = context;
		this.traffic = new TrafficReport();
		this.notificationService = SystemServices.getNotificationManagerSupplier(context);
	}

    // Shared by both listeners: rebuilds the status notification from the latest session and XMPP states.
    private void updateNotification() {
        XmppSlaveFSM.State currentXmppState = xmppState;

        StringBuilder stringBuilder = new StringBuilder();
        Context ctx = context;

        // A new report replaces the stats on every call, so stats is always present here and the
        // text always starts with Rx and Tx sizes from Formatter.formatFileSize.
        trafficStats = Optional.of(new TrafficReport());
        Optional<TrafficReport> stats = trafficStats;
        String traffic = stats.isPresent() ? "Rx: " + Formatter.formatFileSize(ctx, stats.get().appTraffic.rxBytes) + ", Tx: " + Formatter.formatFileSize(ctx, stats.get().appTraffic.txBytes) : "";

        WiperSessionFSM.State currentSessionState = sessionState;
        WiperSessionFSM.Event curEvent = sessionEvent;
        // With a cause the session part reads "STATE ← EVENT"; without one only the state is
        // shown. ObjectUtils.toString turns a null state into an empty string.
        String sessionStateStr = curEvent == null
                ? ObjectUtils.toString(currentSessionState)
                : ObjectUtils.toString(currentSessionState) + " \u2190 " + ObjectUtils.toString(curEvent);
        String text = stringBuilder.append(traffic).append(" ")
                .append(sessionStateStr)
                .toString();

        // The session state is compared only through the text. When both match, the posted
        // notification would look the same, so the method returns early.
        if(ObjectHelper.equals(currentXmppState, lastXmppState) && ObjectHelper.equals(text, lastText)) {
            return;
        }

        if(notificationBuilder == null) {
            // Request code 0 and flags 0; tapping the notification opens the main intent from the
            // application's navigator.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, WiperApplication.getInstance().navigator.intentFactory.mainIntent(), 0);
            notificationBuilder = new NotificationCompat.Builder(ctx);
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setContentTitle(ctx.getString(R.string.notification_title));
            // Before Lollipop the app icon goes in the large-icon slot, because the small icon is
            // set again below to show presence. From Lollipop on the small icon stays fixed and
            // the XMPP state is shown by colour.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notify));
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_notify);
            }
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setOngoing(true);
        }

        notificationBuilder.setContentText(text);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Transparent remains when the XMPP state is null or is not one of the three listed
            // cases.
            int iconResource = android.R.color.transparent;
            if(currentXmppState != null) {
                switch(currentXmppState) {
                    case Connected: iconResource = android.R.drawable.presence_online; break;
                    case Disconnected: iconResource = android.R.drawable.presence_busy; break;
                    case Connecting: iconResource = android.R.drawable.presence_away; break;
                }
            }
            notificationBuilder.setSmallIcon(iconResource);
        } else {
            // Colour 0 is kept for a null or unlisted state; each listed state gets its own opaque
            // ARGB value.
            int color = 0;
            if(currentXmppState != null) {
                switch(currentXmppState) {
                    case Connected: color = 0xff4caf50; break;
                    case Disconnected: color = 0xfff44336; break;
                    case Connecting: color = 0xffff9800; break;
                }
            }
            notificationBuilder.setColor(color);
        }
        // The notification id is always 0, so each post replaces the previous notification instead
        // of adding another.
        notificationService.get().notify(0, notificationBuilder.build());

        // These are stored only after notify returns, so if posting throws, the next call compares
        // against the old values and tries again.
        lastXmppState = currentXmppState;
        lastText = text;
    }


    public final class SessionStateListener implements StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> {

        private SessionStateListener() { }

        @Override
        public final void transitionComplete(final StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> event) {
            sessionState = event.getTargetState();
            sessionEvent = event.getCause();
            updateNotification();
        }
    }
	public final class XmppStateListener implements StateMachine.TransitionCompleteListener<XmppSlaveFSM, XmppSlaveFSM.State, XmppSlaveFSM.Event, Void> {

        private XmppStateListener() { }

		@Override
		public final void transitionComplete(final StateMachine.TransitionCompleteEvent<XmppSlaveFSM, XmppSlaveFSM.State, XmppSlaveFSM.Event, Void> event) {
			// Only the target state is kept for XMPP; its cause does not appear in the
			// notification.
			xmppState = event.getTargetState();
			updateNotification();
		}

	}
}
