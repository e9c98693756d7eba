/*
 * Runs an Android service that is both started and bound and owns a single TrackingVideoPlayer,
 * exposing its status and video view to bound clients. Intents whose action names a PlayerCommand
 * constant, and sendCommand, run that command on the player. The service observes the player. On
 * each change, handleUpdate either builds a media-control notification and enters the foreground
 * with it, or leaves the foreground. onCreate wires observers, audio focus, a noisy-audio receiver
 * and the notification helper; onDestroy undoes them in turn and releases the player.
 */
package com.ralvera.android.app.wipermedia.playertools.service;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.TextureView;
import android.widget.RemoteViews;

import java.util.concurrent.Executor;

import com.google.common.base.Optional;
import com.ralvera.AudioFocusAwarePlayer;
import com.ralvera.AudioFocusManager;
import com.ralvera.CancellableTask;
import com.ralvera.NotificationHelper;
import com.ralvera.NotificationSupport;
import com.ralvera.PlayerStatus;
import com.ralvera.ServiceBinder;
import com.ralvera.ServiceHolder;
import com.ralvera.StateObserver;
import com.ralvera.StringUtils2;
import com.ralvera.TrackingVideoPlayer;
import com.ralvera.VideoViewProvider;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.PlayerCommand;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.Try;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayerService extends IntentService implements PlayerStatus, VideoViewProvider, StateObserver
{
  private static final Logger LOG = LoggerFactory.getLogger(MediaPlayerService.class);

  /**
   * Lets callers turn a service instance into its texture view wherever a Guava Function is
   * expected.
   */
  public static final Function<MediaPlayerService, TextureView> textureViewAccessor = new TextureViewGetter();

  static final class TextureViewGetter implements Function<MediaPlayerService, TextureView>
  {
    @Override
    public TextureView apply(final MediaPlayerService input)
    {
      return input.playerController.getVideoView();
    }
  }

  /**
   * handleUpdate hands it each notification future; a successful result moves the service to the
   * foreground under notification id 2.
   */
  final class ForegroundNotifier extends CancellableTask<Notification>
  {
    @Override
    public void onResult(final Try<Notification> notificationTry)
    {
      if (notificationTry.isSuccess())
      {
        startForeground(2, notificationTry.get());
      }
      else
      {
        LOG.warn("Failed to build notification due to ", notificationTry.getFailure());
      }
    }
  }

  /**
   * Pauses playback when the system reports audio is about to become noisy, such as a headset
   * being unplugged.
   */
  final class NoisyReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
      {
        playerController.pause();
      }
    }
  }

  public static final class MediaServiceConnection extends ServiceHolder<MediaPlayerService>
  {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service)
    {
      LOG.debug("WiperMediaPlayer service connected");
      super.onServiceConnected(name, service);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
      LOG.debug("WiperMediaPlayer service disconnected");
      super.onServiceDisconnected(name);
    }
  }

  /**
   * The service is started before binding, so it keeps running after clients unbind; the returned
   * holder receives the service once connected.
   */
  public static MediaServiceConnection connect(final Context context)
  {
    final MediaServiceConnection serviceHolder = new MediaServiceConnection();

    Intent serviceIntent = new Intent(context, MediaPlayerService.class);
    context.startService(serviceIntent);
    context.bindService(serviceIntent, serviceHolder, BIND_AUTO_CREATE);

    return serviceHolder;
  }

  private final LocalBinder binder = new LocalBinder();
  private final ForegroundNotifier foregroundNotifier = new ForegroundNotifier();
  private final NoisyReceiver noisyReceiver = new NoisyReceiver();
  private NotificationHelper notificationBuilder;

  public final TrackingVideoPlayer playerController;

  /**
   * The player exists from construction on, before onCreate wires observers and audio focus.
   */
  public MediaPlayerService()
  {
    super(MediaPlayerService.class.getName());

    playerController = new TrackingVideoPlayer(WiperApplication.getInstance());
  }

  public final void sendCommand(final PlayerCommand command)
  {
    // The command is resolved again by its action name; valueOf throws IllegalArgumentException
    // when no constant has that name.
    final PlayerCommand cmd = PlayerCommand.valueOf(command.getAction());
    cmd.execute(playerController);
  }

  /**
   * Hands out the service object itself, so it serves only clients in the same process.
   */
  public final class LocalBinder extends Binder implements ServiceBinder
  {
    @Override
    public final Object getService()
    {
      return MediaPlayerService.this;
    }
  }

  @Override
  public final void handleUpdate(final Object arg)
  {
    // Called on every player notification, including the one sent by setBackgroundPlayback.
    MediaPlayerState state = playerController.getState();
    LOG.warn("New state is {}", state.toString());

    final Optional<MediaItem> mediaOpt = playerController.getCurrentMediaItem();
    // The notification is shown only when background playback is enabled, the item comes from
    // YouTube, and the state is neither IDLE nor ERROR; otherwise the foreground is dropped.
    final boolean specialYouTube = playerController.ready && mediaOpt.isPresent() && mediaOpt.get().getSource() == MediaItem.Source.YOUTUBE;
    if (!MediaPlayerState.IDLE.equals(state) && !MediaPlayerState.ERROR.equals(state) && specialYouTube)
    {
      if (mediaOpt.isPresent())
      {
        final MediaItem item = mediaOpt.get();
        ListenableFuture<Notification> notificationFuture;
        if (item == null)
        {
          notificationFuture = Futures.immediateFuture((Notification) null);
        }
        else
        {
          final String title = item.getTitle();
          final String thumbnailURL = item.getThumbnailURL();
          // The collapsed layout shares title, thumbnail, text and close actions with the expanded
          // one; only the expanded one adds next, previous and play/pause.
          final NotificationSupport.Builder builder = notificationBuilder.builder.setContentTitle(title);

          final RemoteViews collapsedViews = new RemoteViews(notificationBuilder.context.getPackageName(), R.layout.view_player_notification_collapsed);
          collapsedViews.setTextViewText(R.id.notification_track_info, title);
          collapsedViews.setOnClickPendingIntent(R.id.thumbnail, notificationBuilder.contentIntent);
          collapsedViews.setOnClickPendingIntent(R.id.text_placeholder, notificationBuilder.contentIntent);
          collapsedViews.setOnClickPendingIntent(R.id.close, notificationBuilder.commandIntent(PlayerCommand.STOP.getAction()));
          builder.notification.contentView = collapsedViews;
          // The notification is built before the expanded views exist, so bigContentView is set on
          // the built object, and only from API 16, where that field exists.
          final Notification notification = notificationBuilder.builder.build();

          final RemoteViews expandedViews = new RemoteViews(notificationBuilder.context.getPackageName(), R.layout.view_player_notification);
          expandedViews.setTextViewText(R.id.notification_track_info, title);
          expandedViews.setOnClickPendingIntent(R.id.thumbnail, notificationBuilder.contentIntent);
          expandedViews.setOnClickPendingIntent(R.id.text_placeholder, notificationBuilder.contentIntent);
          expandedViews.setOnClickPendingIntent(R.id.close, notificationBuilder.commandIntent(PlayerCommand.STOP.getAction()));
          expandedViews.setOnClickPendingIntent(R.id.media_next, notificationBuilder.commandIntent(PlayerCommand.NEXT.getAction()));
          expandedViews.setOnClickPendingIntent(R.id.media_prev, notificationBuilder.commandIntent(PlayerCommand.PREV.getAction()));

          final boolean playing = MediaPlayerState.PLAYING.equals(state);
          final boolean preparing = MediaPlayerState.PREPARING.equals(state);
          // The button shows the available action: while PLAYING it is pause and sends PAUSE; in
          // any other state, such as PAUSED, it is play and sends PLAY.
          final int pauseIcon = playing ? R.drawable.ic_pause_grey : R.drawable.ic_play_grey;
          final String pauseAction = playing ? PlayerCommand.PAUSE.getAction() : PlayerCommand.PLAY.getAction();
          expandedViews.setImageViewBitmap(R.id.media_pause, BitmapFactory.decodeResource(notificationBuilder.context.getResources(), pauseIcon));
          // the play/pause button stays inactive while preparing
          if (!preparing)
          {
            expandedViews.setOnClickPendingIntent(R.id.media_pause, notificationBuilder.commandIntent(pauseAction));
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
          {
            notification.bigContentView = expandedViews;
          }

          // Thumbnail loading runs on the helper's executor; the task's result is the notification
          // that ForegroundNotifier passes to startForeground.
          final Executor executor = notificationBuilder.executor;
          final ListenableFutureTask<Notification> task = ListenableFutureTask.create(notificationBuilder.new ThumbnailLoader(thumbnailURL, notification));
          notificationFuture = task;
          executor.execute(task);
        }
        foregroundNotifier.setFuture(notificationFuture);
      }
    }
    else
    {
      // true also removes the notification.
      stopForeground(true);
    }
  }

  public final void setBackgroundPlayback(final boolean background)
  {
    // Observers are notified at once, so handleUpdate shows or hides the notification without
    // waiting for a player state change.
    playerController.ready = background;
    playerController.notifyObservers();
  }

  @Override
  public final int getDuration()
  {
    // These status getters only delegate to the player.
    return playerController.getDuration();
  }

  @Override
  public final int getCurrentPosition()
  {
    return playerController.getCurrentPosition();
  }

  @Override
  public final boolean isReady()
  {
    return playerController.isReady();
  }

  @Override
  public final MediaPlayerState getState()
  {
    return playerController.getState();
  }

  @Override
  public final int getBufferPercentage()
  {
    return playerController.getBufferPercentage();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // The intent is handled here directly rather than queued by the super call, so the service is
    // not stopped after each intent; START_STICKY keeps it running.
    onHandleIntent(intent);
    LOG.debug("MediaPlayerService started");

    return START_STICKY;
  }

  @Override
  public IBinder onBind(final Intent intent)
  {
    // Every bind receives the same binder instance.
    return binder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // The service registers as an observer before the audio focus manager is set, and
    // stateObserver after it.
    playerController.addObserver(this);
    LOG.debug("set focus handler");
    playerController.audioFocus = new AudioFocusManager(getApplicationContext(), playerController.focusListener);
    playerController.addObserver(playerController.stateObserver);

    // Registered here and unregistered in onDestroy; every onCreate pairs with one onDestroy.
    registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    notificationBuilder = new NotificationHelper(this);

    final Intent actIntent = WiperApplication.getInstance().navigator.intentFactory.playerIntent();
    // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching pending intent and
    // replaces its extras.
    notificationBuilder.contentIntent = PendingIntent.getActivity(notificationBuilder.context, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    notificationBuilder.builder.contentIntent = notificationBuilder.contentIntent;
  }

  @Override
  public void onDestroy()
  {
    LOG.debug("WiperMediaPlayer onDestroy, clearing player");

    // Undoes onCreate's registrations before releasing the player.
    unregisterReceiver(noisyReceiver);
    stopForeground(true);

    playerController.removeObserver(this);
    LOG.debug("remove focus handler");
    playerController.removeObserver(playerController.stateObserver);

    // Observers are removed first, so any notification fired during release no longer reaches
    // handleUpdate.
    playerController.release();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // A sticky restart can deliver a null intent, and some intents carry no action; both are
    // ignored.
    if (intent != null && StringUtils2.isNotEmpty(intent.getAction()))
    {
      PlayerCommand.valueOf(intent.getAction()).execute(playerController);
    }
  }

  @Override
  public final TextureView getVideoView()
  {
    return playerController.getVideoView();
  }
}
