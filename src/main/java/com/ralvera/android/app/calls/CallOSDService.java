/*
 * Shows a small floating overlay for a call while the service runs. setCall registers a listener
 * on the given call, and each call update, call start or setCall schedules the listener's run on
 * the application's executor. run adds the overlay view to the window manager or removes it, then
 * passes the call to the view. windowAttached tracks whether the view is in the window, so adding
 * and removing happen at most once per attachment. A null call or the end of the call stops the
 * service, and destruction or unbinding detaches the overlay.
 */
package com.ralvera.android.app.calls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.call.widget.CallOSDView;
import com.ralvera.android.ui.call.widget.CallOSDView_;
import com.ralvera.android.utils.service.LocalBoundService;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ServiceHolder;
import com.ralvera.UiCallController;
import com.ralvera.client.calls.Call;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint ("Registered")
public class CallOSDService extends LocalBoundService<CallOSDService> {

  private static final Logger LOG = LoggerFactory.getLogger(CallOSDService.class);

  // The callbacks only schedule run on the shared executor; none of them touches the window
  // directly.
  final class CallOsdListener implements Call.Listener, Runnable {
    @Override public void handleUpdate(final Call event) {
      executor.execute(this);
    }

    @Override public void onCallStarted(final Call call) {
      executor.execute(this);
    }

    @Override public void onCallEnded(final Call call) {
      // Once a call ends, the overlay is no longer wanted, so the whole service stops.
      stopSelf();
    }

    /**
     * The overlay is attached when a call is set and differs from the controller's lastCall;
     * otherwise it is removed. For example, with currentCall A and lastCall Optional.of(A) the
     * view is detached, and with lastCall absent it is attached.
     */
    @Override public void run() {
      final boolean hasValidCall = currentCall != null;
      final boolean callNotActive = hasValidCall &&
                                    ObjectUtils.notEqual(callManager.lastCall, Optional.of(currentCall));

      final CallOSDService overlayService = CallOSDService.this;
      if (hasValidCall && callNotActive) {
        if (!overlayService.windowAttached) {
          // The flag is set before addView, so a repeated run does not add the same view twice.
          overlayService.windowAttached = true;
          overlayService.windowManager.addView(overlayService.osdView,
                                               getParams(overlayService.getResources()));
        }
      } else {
        overlayService.removeOsdView();
      }

      // The view gets the call even while detached, so it already shows the current call when it
      // is reattached.
      if (overlayService.osdView != null) {
        overlayService.osdView.setCall(overlayService.currentCall);
      }
    }
  }

  // Lays out the overlay in density-independent units, anchored at the top right: 65dp down, 50dp
  // high and 116dp wide, rounded by adding 0.5 before truncating. On a screen with density 1.5,
  // 65*1.5+0.5 gives 98, 50*1.5+0.5 = 75.5 gives 75, and 116*1.5+0.5 = 174.5 gives 174 pixels.
  private static WindowManager.LayoutParams getParams(final Resources resources) {
    // TYPE_PHONE places the overlay above application windows, and FLAG_NOT_FOCUSABLE leaves key
    // input with the window underneath.
    final WindowManager.LayoutParams result = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                                             WindowManager.LayoutParams.WRAP_CONTENT,
                                                                             WindowManager.LayoutParams.TYPE_PHONE,
                                                                             WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                                             PixelFormat.TRANSLUCENT);
    final float scale = resources.getDisplayMetrics().density;

    result.gravity = Gravity.TOP | Gravity.RIGHT;
    result.x = 0;
    result.y = (int) (65 * scale + 0.5f);
    result.height = (int) (50 * scale + 0.5f);
    result.width = (int) (116 * scale + 0.5f);

    return result;
  }


  /** Call that targeted for displaying */
  private Call currentCall;

  WindowManager windowManager;
  private final CallOsdListener callListener = new CallOsdListener();
  // This flag is true between addView and removeOsdView, and it guards both calls so each happens
  // once per attachment.
  boolean windowAttached;

  private final MainThreadExecutor executor = WiperApplication.getInstance()
                                                              .getExecutor();
  final UiCallController callManager = WiperApplication.getInstance().callController;
  CallOSDView osdView;

  public CallOSDService() {
    super(CallOSDService.class);
  }

  /** Connector used to bind to this service */
  private static LocalBoundService.ServiceConnector<CallOSDService> BINDER_HELPER = LocalBoundService.ServiceConnector.create(
    CallOSDService.class);

  // Binds with BIND_AUTO_CREATE, which creates the service if it is not running. The returned
  // connection is the handle callers use to reach the service.
  public static ServiceHolder<CallOSDService> bindToService(final Context ctx) {
    final LocalBoundService.ServiceConnector<CallOSDService>.BoundConnection connection = BINDER_HELPER.new BoundConnection();
    final Intent bindInt = new Intent(ctx, BINDER_HELPER.serviceClass);
    ctx.bindService(bindInt, connection, Context.BIND_AUTO_CREATE);
    return connection;
  }

  // Moves the listener from the old call to the new one only when the call changes. It always
  // schedules a refresh, so repeating setCall with the same call still redraws the overlay.
  private void updateCall(final Call activeCall) {
    if (currentCall != activeCall) {
      if (currentCall != null) {
        currentCall.removeListener(callListener);
      }

      currentCall = activeCall;

      if (currentCall != null) {
        currentCall.addListener(callListener);
      }
    }
    executor.execute(callListener);
  }

  public final void removeOsdView() {
    if (windowAttached) {
      windowAttached = false;
      if (osdView != null && windowManager != null) {
        // removeView throws IllegalArgumentException when the view is not attached to the window
        // manager; that case is only logged.
        try {
          windowManager.removeView(osdView);
        } catch (IllegalArgumentException ignored) {
          LOG.debug("Could not detach View {}", ignored);
        }
      }
    }
  }

  public final void setCall(final Call rtcCall) {
    // A null call ends the whole service instead of just clearing the overlay.
    if (rtcCall == null) {
      stopSelf();
    } else {
      updateCall(rtcCall);
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    this.windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    this.osdView = CallOSDView_.build(getApplicationContext());
  }

  @Override public void onDestroy() {
    // Passing null unregisters the listener and schedules a refresh that removes the view; the
    // direct removeOsdView call detaches the view right away.
    updateCall(null);
    removeOsdView();
    super.onDestroy();
  }

  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    super.onStartCommand(intent, flags, startId);
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  @Override public boolean onUnbind(final Intent intent) {
    removeOsdView();
    return super.onUnbind(intent);
  }


}
