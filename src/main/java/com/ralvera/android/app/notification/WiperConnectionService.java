/*
 * Runs an Android service that mirrors a client session's state machine in a single ongoing
 * notification. Callers get a Connection from bind or rebind, which both start and bind the
 * service, and the Binder hands back the service object itself. The functions from
 * onClientLoggedIn and onClientLoggedOut are applied to that service to attach or detach its
 * transition listener. At most one state machine is watched at a time, held in watchedFSM. Each
 * completed transition rewrites the notification's text to show the source state and the cause.
 */
package com.ralvera.android.app.notification;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperService;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.ServiceBinder;
import com.ralvera.ServiceHolder;
import com.ralvera.client.WiperClient;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.GeneralUtils;

import java.util.NoSuchElementException;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.squirrelframework.foundation.fsm.StateMachine;

@SuppressLint("Registered")
public class WiperConnectionService extends WiperService {
	@SuppressWarnings("unused")
	private final static Logger log = LoggerFactory.getLogger(WiperConnectionService.class);

	/**
	 * One fixed ID means every notify call replaces the same notification, and onTaskRemoved can
	 * cancel it by that ID.
	 */
	private static final int NOTIFICATION_ID = 0;

	public static class OnClientCreated implements Function<WiperConnectionService, Void> {
		private final WiperClient wiperClient;

		public OnClientCreated(WiperClient client) {
			wiperClient = client;
		}

		@Override
		public Void apply(WiperConnectionService input) {
			input.connectToClient(wiperClient);

			return GeneralUtils.nullVoid;
		}
	}

	public static class OnClientLoggedOut implements Function<WiperConnectionService, Void> {
		private final WiperClient wiperClient;

		public OnClientLoggedOut(WiperClient client) {
			wiperClient = client;
		}

		@Override
		public Void apply(WiperConnectionService input) {
			input.disconnectFromClient(wiperClient);

			return GeneralUtils.nullVoid;
		}
	}

	/**
	 * Applying the returned function calls connectToClient on the service it is given.
	 */
	public static Function<WiperConnectionService, Void> onClientLoggedIn(WiperClient client) {
		return new OnClientCreated(client);
	}

	public static Function<WiperConnectionService, Void> onClientLoggedOut(WiperClient client) {
		return new OnClientLoggedOut(client);
	}

	/**
	 * The service is started before it is bound, so it stays alive after clients unbind.
	 * BIND_AUTO_CREATE creates it if it is not yet running.
	 */
	public static Connection bind(Context context) {
		Connection connection = new Connection();
		Intent startIntent = WiperConnectionService_.intent(context).get();

		context.startService(startIntent);
		context.bindService(startIntent, connection, Context.BIND_AUTO_CREATE);

		return connection;
	}

	/**
	 * Does the same as bind but reuses the caller's existing Connection, so that holder receives
	 * the new binding.
	 */
	public static Connection rebind(Connection connection, Context context) {
		Intent startIntent = WiperConnectionService_.intent(context).get();

		context.startService(startIntent);
		context.bindService(startIntent, connection, Context.BIND_AUTO_CREATE);

		return connection;
	}

	public static class Connection extends ServiceHolder<WiperConnectionService> {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			log.debug("WiperConnectionService connected");

			super.onServiceConnected(componentName, serviceBinder);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			log.debug("WiperConnectionService disconnected");

			super.onServiceDisconnected(componentName);
		}
	}

	/**
	 * Returns the enclosing service object directly, so bound callers invoke its methods without
	 * any remote interface.
	 */
	public class Binder extends android.os.Binder implements ServiceBinder<WiperConnectionService> {
		@Override
		public WiperConnectionService getService() {
			log.debug("Binder service requested, returning {}", WiperConnectionService.this);

			return WiperConnectionService.this;
		}
	}

	private class ConnectionStateListener implements StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State,
			WiperSessionFSM.Event, Void> {

		public ConnectionStateListener() {

		}

		/**
		 * The notification text is the source state, a colon, then the triggering event, each in
		 * its toString form.
		 */
		@Override
		public void transitionComplete(
				StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> event) {
			showNotification(event.getSourceState().toString() + ": " + event.getCause().toString());
		}
	}

	/**
	 * The same binder instance is returned from every onBind call.
	 */
	private final Binder binder = new Binder();
	private final ConnectionStateListener connectionStateListener = new ConnectionStateListener();

	private NotificationCompat.Builder notificationBuilder;
	protected NotificationManager notificationManager;
	/**
	 * Absent while nothing is watched. It is kept so the listener can be removed from the same
	 * machine before switching to another one or when disconnecting.
	 */
	private Optional<WiperSessionFSM> watchedFSM = Optional.absent();

	@Override
	public IBinder onBind(Intent intent) {
		log.debug("Binder requested, returning {}", binder);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the system kills the service, it is not recreated until it is next started or bound.
		return START_NOT_STICKY;
	}

	/**
	 * Guava's Optional equality compares the wrapped machines. Connecting the machine already
	 * watched therefore changes nothing and does not add the listener twice. A different machine
	 * first loses the listener from the old one.
	 */
	public void connectToClient(WiperClient client) {
		Optional<WiperSessionFSM> fsm = Optional.of(client.getContext().getConnectionController().getWiperSessionFSM());

		if (fsm.isPresent() && ObjectUtils.notEqual(fsm, watchedFSM)) {
			maybeRemoveListener(watchedFSM);

			watchedFSM = fsm;
			watchedFSM.get().addTransitionCompleteListener(connectionStateListener);
		}
	}

	/**
	 * The client argument is not used; whichever machine is currently watched is detached.
	 */
	public void disconnectFromClient(WiperClient client) {
		maybeRemoveListener(watchedFSM);
		watchedFSM = Optional.absent();
	}

	/**
	 * If removal throws NoSuchElementException, the exception is logged as a warning instead of
	 * propagating to the caller.
	 */
	private void maybeRemoveListener(Optional<WiperSessionFSM> fsm) {
		if (fsm.isPresent()) {
			try {
				fsm.get().removeTransitionCompleteListener(connectionStateListener);
			} catch (NoSuchElementException e) {
				log.warn("tried to remove already removed listener", e);
			}
		}
	}

	/**
	 * When the app's task is removed, the notification is cancelled and watching stops before the
	 * platform handling in super runs.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		notificationManager.cancel(NOTIFICATION_ID);
		maybeRemoveListener(watchedFSM);
		watchedFSM = Optional.absent();
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Tapping the notification opens MainActivity. Ongoing with auto-cancel off means the user
	 * cannot swipe it away and a tap does not dismiss it.
	 */
	private NotificationCompat.Builder createBuilder(Context context) {
		Intent intent = MainActivity.startIntent(context, null);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(context.getString(R.string.notification_title));
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify));
		builder.setSmallIcon(R.drawable.ic_notify);
		builder.setAutoCancel(false);
		builder.setOngoing(true);

		return builder;
	}

	/**
	 * The builder is created on the first notification and reused, so later calls change only the
	 * content text.
	 */
	private void showNotification(String text) {
		if (notificationBuilder == null) {
			notificationBuilder = createBuilder(this);
		}

		notificationBuilder.setContentText(text);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.getNotification());
	}
}
