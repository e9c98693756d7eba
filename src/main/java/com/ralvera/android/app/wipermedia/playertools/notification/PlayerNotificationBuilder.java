/*
 * Builds the ongoing media notification for the player service from the current track and player
 * state. One compat builder, set up once with the fixed icon and title, is reused by every call,
 * so each build overwrites the text and views of the previous one. A build makes a collapsed view
 * and an expanded view with prev, next and play/pause controls wired to MediaPlayerService
 * actions, then schedules the thumbnail load on the GUI executor, whose future yields the
 * notification. setContentIntent should run before buildNotification, because the views take the
 * content intent held at build time.
 */
package com.ralvera.android.app.wipermedia.playertools.notification;

import com.ralvera.MainThreadExecutor;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat.Builder;
import android.widget.RemoteViews;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.wipermedia.playertools.PlayerCommand;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.app.wipermedia.playertools.service.MediaPlayerService;
import com.ralvera.client.media.MediaItem;
import com.squareup.picasso.RequestCreator;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerNotificationBuilder {

	private final static Logger log = LoggerFactory.getLogger(PlayerNotificationBuilder.class);

	/**
	 * Read once, when the class loads, from the application singleton.
	 */
	private final static ImageLoader IMAGE_LOADER = WiperApplication.getInstance().getImageLoader();
	/**
	 * Passed to the image loader together with the notification, so a loaded thumbnail refreshes
	 * the notification posted under this id.
	 */
	public static final int MEDIA_NOTIFICATION_ID = 2;

	private final Context context;
	private final MainThreadExecutor executor;
	private final Builder notificationBuilder;

	/**
	 * Null until setContentIntent runs; the thumbnail and text click targets of each view are set
	 * from this field when that view is created.
	 */
	private PendingIntent contentIntent;

	public PlayerNotificationBuilder(Context context) {
		executor = WiperApplication.getInstance().getGuiTaskExecutor();
		this.context = context;
		notificationBuilder = createBuilder(context);
	}


	private static Builder createBuilder(Context context) {
		Builder builder = new Builder(context);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify));
		builder.setContentTitle(context.getString(R.string.notification_title));
		builder.setSmallIcon(R.drawable.ic_notify);
		// Ongoing and not auto-cancelled, so tapping it does not dismiss it and it stays until
		// cancelled in code.
		builder.setAutoCancel(false);
		builder.setOngoing(true);

		return builder;
	}

	public void setContentIntent(Intent contentIntent) {
		// Cancel-current: each call replaces the previous intent, and it can fire repeatedly.
		this.contentIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(this.contentIntent);
	}


	public ListenableFuture<Notification> buildNotification(MediaItem currentTrack, MediaPlayerState state) {
		final ListenableFuture<Notification> future;

		// With no track nothing is built, and the caller gets an already cancelled future.
		if (currentTrack == null) {
			future = Futures.immediateCancelledFuture();
		} else {
			String trackTitle = currentTrack.getTitle();
			String thumbnailURL = currentTrack.getThumbnailURL();

			notificationBuilder.setContentText(trackTitle).setContent(createCollapsedView(trackTitle));

			Notification notification = notificationBuilder.build();
			setExpandedView(notification, createExpandedView(trackTitle, state));

			// The returned future completes on the GUI executor once the thumbnail requests have
			// been started, not when the images arrive.
			future = setThumbnail(notification, thumbnailURL);
		}

		return future;
	}

	@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
	private void setExpandedView(final Notification notification, final RemoteViews expandedView) {
		// bigContentView exists only from Jelly Bean, so older devices show just the collapsed
		// view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = expandedView;
		}
	}

	private RemoteViews createCollapsedView(String trackTitle) {
		RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.view_player_notification_collapsed);
		small.setTextViewText(R.id.notification_track_info, trackTitle);
		small.setOnClickPendingIntent(R.id.thumbnail, contentIntent);
		small.setOnClickPendingIntent(R.id.text_placeholder, contentIntent);
		small.setOnClickPendingIntent(R.id.close, createServiceIntent(PlayerCommand.STOP.getAction()));

		return small;
	}

	private RemoteViews createExpandedView(String trackTitle, MediaPlayerState state) {
		RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.view_player_notification);
		big.setTextViewText(R.id.notification_track_info, trackTitle);
		big.setOnClickPendingIntent(R.id.thumbnail, contentIntent);
		big.setOnClickPendingIntent(R.id.text_placeholder, contentIntent);
		big.setOnClickPendingIntent(R.id.close, createServiceIntent(PlayerCommand.STOP.getAction()));

		big.setOnClickPendingIntent(R.id.media_next, createServiceIntent(PlayerCommand.NEXT.getAction()));
		big.setOnClickPendingIntent(R.id.media_prev, createServiceIntent(PlayerCommand.PREV.getAction()));

		setPlayPauseButton(big, state);
		return big;
	}

	private PendingIntent createServiceIntent(String serviceCommand) {
		final Intent playerIntent = new Intent(serviceCommand);
		playerIntent.setClass(context, MediaPlayerService.class);
		// Request code 0 is shared, but PendingIntents whose Intents differ in action stay
		// distinct, so each command gets its own; UPDATE_CURRENT reuses the existing one for the
		// same action.
		return PendingIntent.getService(context, 0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	private ListenableFuture<Notification> setThumbnail(final Notification notification, final String thumbnailUrl) {
		return executor.submit(new Callable<Notification>() {
			@Override
			public Notification call() {
				// An empty or null URL skips loading, and the notification is returned with no
				// thumbnail request.
				if (StringUtils.isNotEmpty(thumbnailUrl)) {
					RequestCreator picassoLoader = IMAGE_LOADER.load(thumbnailUrl);
					// The collapsed layout's thumbnail is filled first, then the expanded layout's
					// on Jelly Bean and later.
					picassoLoader.into(notification.contentView, R.id.thumbnail, MEDIA_NOTIFICATION_ID, notification);
					setBigThumbnail(notification, picassoLoader);
				} else { log.warn("thumbnail url is empty"); }

				return notification;
			}
		});
	}

	@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
	private void setBigThumbnail(Notification notification, RequestCreator picassoLoader) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			picassoLoader.into(notification.bigContentView, R.id.thumbnail, MEDIA_NOTIFICATION_ID, notification);
		}
	}

	private void setPlayPauseButton(RemoteViews normal, MediaPlayerState state) {
		final int icon;
		final String command;

		// Example: PLAYING shows the pause icon and sends PAUSE; any other state shows the play
		// icon and sends PLAY; PREPARING also shows play but gets no click intent in this view.
		boolean isPlaying = MediaPlayerState.PLAYING.equals(state);
		boolean isPreparing = MediaPlayerState.PREPARING.equals(state);

		if (isPlaying) {
			icon = R.drawable.ic_pause_grey;
		} else {
			icon = R.drawable.ic_play_grey;
		}

		if (isPlaying) {
		  command = PlayerCommand.PAUSE.getAction();
		} else {
			command = PlayerCommand.PLAY.getAction();
		}

		normal.setImageViewBitmap(R.id.media_pause, BitmapFactory.decodeResource(context.getResources(), icon));
		if (!isPreparing) {
			normal.setOnClickPendingIntent(R.id.media_pause, createServiceIntent(command));
		}
	}
}
