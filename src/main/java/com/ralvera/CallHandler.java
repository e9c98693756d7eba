/*
 * Binds a screen to one call, found by call id and optionally tied to a chat account id, and
 * routes that call's video into the screen's local and remote GL views. CallHolder keeps the bound
 * call and its contact and notifies an observer set up in the constructor. When a call first
 * appears while resumed is true, that observer adds the CallListener, attaches the renderers and
 * runs updateCall. CallListener moves call events onto the main thread, where they reach the
 * abstract onCallStarted, onCallEnded and onCallChanged. onRefresh ends in startCallView, which
 * sets started so updateCall begins reporting to the app's call controller; onVisibilityChanged
 * and onToggle take listener, controller registration and renderers back down.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.opengl.GLSurfaceView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.calls.utils.VideoScalingType;
import com.ralvera.client.calls.Call;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CallHandler extends ActivityCallbackHandler {
    final private static Logger logger = LoggerFactory.getLogger(CallHandler.class);

    /**
     * Public so subclasses can read the bound call and contact; it is created once per handler and
     * never replaced.
     */
    public final CallHolder callState;
    private final UiCallController callService;

    private final RendererHolder renderers = new RendererHolder();
    /**
     * One listener instance per handler, so the removeListener in onVisibilityChanged removes the
     * same object that onRefresh or the observer added.
     */
    private final CallListener callListener = new CallListener();
    /**
     * Local and remote frames both use aspect-fill scaling and differ only in the boolean passed
     * to create.
     */
    private final static RendererView.VideoFrame localScaling =
            RendererView.VideoFrame.create(VideoScalingType.SCALE_ASPECT_FILL, true);
    private final static RendererView.VideoFrame remoteScaling =
            RendererView.VideoFrame.create(VideoScalingType.SCALE_ASPECT_FILL, false);

    /**
     * Stays false until startCallView runs, so calls bound during construction do not yet reach
     * the controller or onCallChanged.
     */
    private boolean started;

    public CallHandler(final String callId, long chatId) {
        // A chat id of zero or below means no chat: 0 gives absent, while 42 gives
        // AccountId.fromLong(42).
        this(callId, chatId > 0 ? Optional.of(AccountId.fromLong(chatId)) : Optional.<AccountId>absent());
    }

    private CallHandler(final String callId, Optional<AccountId> chatId) {
        callService = WiperApplication.getInstance().callController;
        callState = new CallHolder(callId, chatId);

        // Reacts only to the edge from no call to a bound call, using wasPresent to remember the
        // previous notification.
        callState.addObserver(new Observer() {
            private boolean wasPresent;

            //must be UI thread
            @Override
            public void handleUpdate(final Object subject) {
                // Fails fast when a notification arrives off the main thread, because renderers
                // and views are touched below.
                MainThreadExecutor.threadGuard.checkThread();

                CallHolder holder = (CallHolder)subject;
                boolean isPresent = holder.call.isPresent();
                if (!wasPresent && isPresent && resumed) {
                    holder.call.get().addListener(callListener);
                    if (resumed) {
                        renderers.attachRenderers();
                    }
                    updateCall();
                }

                // Updated on every notification. A call that arrives while resumed is false is
                // therefore not picked up by this observer later; onRefresh adds the listener in
                // that case.
                wasPresent = isPresent;
            }
        });
        // May bind a call synchronously and fire the observer above before the constructor
        // finishes; started is still false, so updateCall does nothing yet.
        callState.bindPendingCall();

        // Without a chat id or a bound call there is nothing to show, so the null end reports
        // the call as gone at once.
        if (!chatId.isPresent() && !callState.call.isPresent()) {
            onCallEnded((Call)null);
        }
    }

    /**
     * The drop reason is an Optional, so the loop runs zero or one times; at most one long toast
     * is shown.
     */
    public static void reportCallStatus(final Call call) {
        for (SessionReason reason : call.getDropReason().asSet()) {
            // Busy is reported only for outgoing calls. Gone is reported in both directions.
            if (reason == SessionReason.busy && !call.isIncoming()) {
                UiUtils.showToast(R.string.user_is_busy, Toast.LENGTH_LONG);
            }
            else if (reason == SessionReason.gone) {
                UiUtils.showToast(R.string.user_is_gone, Toast.LENGTH_LONG);
            }
        }
    }

    final void updateCall() {
        // Ignored until startCallView has run. After that it registers the call as active only
        // while resumed holds and a call is bound.
        if (started) {
            Optional<Call> callFromState = callState.call;
            if (resumed && callFromState.isPresent()) {
                callService.onCallChanged(callFromState.get());
            } else {
                // Sending null clears the controller's active call whenever the screen is not
                // resumed or no call is bound.
                callService.onCallChanged((Call) null);
            }
            // Subclasses are told about the current state on every update, whether or not the
            // controller was given a call.
            onCallChanged(callFromState, callState.contact);
        }
    }

    /**
     * onCallStarted and onCallEnded arrive from CallListener on the main thread. onCallEnded is
     * also called directly, with null from the constructor and with a finished call from
     * onRefresh.
     */
    public abstract void onCallStarted(Call call);
    public abstract void onCallEnded(@Nullable Call call);
    public abstract void onCallChanged(Optional<Call> call, Optional<Contact> contact);

    /**
     * An absent view makes the matching renderer detach its sink instead of attaching.
     */
    public abstract Optional<GLSurfaceView> getLocalView();
    public abstract Optional<GLSurfaceView> getRemoteView();

    /**
     * Reverses onRefresh: removes the listener, clears the controller's active call and removes
     * both sinks. The RendererView objects are kept, so a later attach to the same surface reuses
     * them.
     */
    @Override
    public final void onVisibilityChanged(boolean forward) {
        if (callState.call.isPresent()) {
            callState.call.get().removeListener(callListener);
        }
        callService.onCallChanged((Call) null);
        renderers.detachRenderers();
        super.onVisibilityChanged(forward);
    }

    public final void bindCall(final Call call) {
        // A null call is ignored; CallHolder.bindCall still checks that the call's registry id
        // matches.
        if (call != null) callState.bindCall(call);
    }

    /**
     * Holds at most one call, set once and never cleared, plus the contact for it. Observers are
     * notified when a call is bound and again when a contact is first resolved.
     */
    public final class CallHolder extends ObservableValue<CallHolder> {
        public Optional<Call> call = Optional.absent();
        public Optional<Contact> contact = Optional.absent();

        private final String callId;
        private final Optional<AccountId> chatId;

        public CallHolder(final String id, Optional<AccountId> chatId) {
            this.callId = Preconditions.checkNotEmpty(id);
            this.chatId = chatId;
        }

        /**
         * Resolves the contact only once. It uses the call peer's person id when a call is bound,
         * and otherwise looks up the chat id; an absent result is retried on the next call.
         */
        private void resolveConnection() {
            if (!contact.isPresent()) {
                contact = call.isPresent()
                        ? UiUtils.getContactForAddress(call.get().getPeer().getPersonID())
                        : OptionalUtils.flatMapOptional(chatId, UiUtils.contactByAddress);
                // Notifies only when a contact was found, so a failed lookup wakes no observer.
                if (contact.isPresent()) notifyObservers();
            }
        }

        /**
         * loads call on demand
         */
        public final void bindPendingCall() {
            // The registry is consulted only while the controller has a session. An unknown id
            // leaves call absent, but the contact can still be resolved from the chat id.
            if (!call.isPresent()) {
                final UiCallController controller = WiperApplication.getInstance().callController;
                if (controller.hasSession()) {
                    final Call call = controller.getRegistry().getCall(callId);
                    if (call != null) {
                        bindCall(call);
                    }
                }
            }
            resolveConnection();
        }

        /**
         * Accepts a call only when the registry maps it to this holder's id, and only while no
         * call is bound. Later attempts are just logged.
         */
        public final void bindCall(final Call call) {
            Preconditions.checkNotNull(call);
            if (this.call.isPresent()) {
                logger.debug("Tried to bind call then it was already bound! Bound call: {}, tried to bind: {}", this.call, call);
            }
            else if (ObjectUtils.equals(callId, callService.getRegistry().getCallID(call))) {
                // Order matters: the contact is resolved first, so observers and onCallChanged see
                // both. Then observers attach listener and renderers, and updateCall reports to
                // the controller.
                this.call = Optional.of(call);
                resolveConnection();
                notifyObservers();
                updateCall();
            }
            else {
                logger.debug("Tried to bind call with ID [{}], but expected [{}]", call.getId(), callId);
            }
        }
    }

    /**
     * The calls fire onCallStarted when the call is established and onCallEnded when it has finished
     * (as their other listeners hear them), off the main thread: the screen's handlers run on it.
     */
    final class CallListener implements Call.Listener {
        @Override
        public final void onCallStarted(final Call call) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override public final void run() {
                    CallHandler.this.onCallStarted(call);
                }
            });
        }

        @Override
        public final void onCallEnded(final Call call) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override public final void run() {
                    CallHandler.this.onCallEnded(call);
                }
            });
        }

        /**
         * Any change on the call reruns updateCall on the main thread, so the controller and
         * onCallChanged track state changes.
         */
        @Override
        public final void handleUpdate(final Call subject) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override public final void run() {
                    updateCall();
                }
            });
        }
    }

    /**
     * Goes further than onVisibilityChanged: after removing the sinks it disposes both video
     * renderers and forgets them, so the next attach builds new RendererViews.
     */
    @Override
    public final void onToggle(boolean forward) {
        renderers.detachRenderers();
        renderers.disposeRenderer(renderers.localRenderer);
        renderers.disposeRenderer(renderers.remoteRenderer);
        renderers.localRenderer = Optional.absent();
        renderers.remoteRenderer = Optional.absent();
        super.onToggle(forward);
    }

    /**
     * The sink flags record whether each side's renderer is registered with the call, so addSink
     * never registers the same side twice in a row.
     */
    final class RendererHolder {
        Optional<RendererView> localRenderer = Optional.absent();
        Optional<RendererView> remoteRenderer = Optional.absent();
        private boolean localSinkAdded;
        private boolean remoteSinkAdded;

        /**
         * Three cases. With no view, the current renderer's sink is removed and the renderer is
         * kept. With no renderer, or one bound to another surface, the old one loses its sink and
         * is disposed, and a new one is created and added. With the same surface, the sink is
         * re-added, which is a no-op while its flag is set.
         */
        private Optional<RendererView> attachRenderer(final Optional<RendererView> currentRenderer,
                                                      final RendererView.VideoFrame scalingType,
                                                      final Optional<GLSurfaceView> view,
                                                      final boolean isRemote) {
            if (view.isPresent()) {
                final GLSurfaceView surface = view.get();
                if (!currentRenderer.isPresent() || currentRenderer.get().glView != surface) {
                    if (currentRenderer.isPresent()) {
                        removeSink(currentRenderer.get(), isRemote);
                        currentRenderer.get().getVideoRenderer().dispose();
                    }
                    RendererView renderer = new RendererView(surface, scalingType);
                    addSink(renderer, isRemote);
                    return Optional.of(renderer);
                }
                else {
                    addSink(currentRenderer.get(), isRemote);
                }
            } else {
                return detachRenderer(currentRenderer, isRemote);
            }
            return currentRenderer;
        }

        private Optional<RendererView> detachRenderer(Optional<RendererView> current, boolean isRemote) {
            if (current.isPresent()) {
                removeSink(current.get(), isRemote);
            }
            return current;
        }

        void disposeRenderer(Optional<RendererView> current) {
            if (current.isPresent()) {
                current.get().getVideoRenderer().dispose();
            }
        }

        private void removeSink(final RendererView renderer, final boolean isRemote) {
            // Only a WebRtcCall takes renderers; for any other call, or none, this returns and
            // leaves the flags unchanged.
            Optional<WebRtcCall> webRtcCall = OptionalUtils.filterByType(callState.call, WebRtcCall.class);
            if (!webRtcCall.isPresent()) return;

            if (isRemote) {
                remoteSinkAdded = false;
                webRtcCall.get().removeRemoteRenderer(renderer.getVideoRenderer());
            }
            else {
                localSinkAdded = false;
                webRtcCall.get().removeLocalRenderer(renderer.getVideoRenderer());
            }
        }

        private void addSink(final RendererView renderer, final boolean isRemote) {
            Optional<WebRtcCall> webRtcCall = OptionalUtils.filterByType(callState.call, WebRtcCall.class);
            if (!webRtcCall.isPresent()) return;

            // Adds nothing while the flag for that side is already set.
            if (isRemote && !remoteSinkAdded) {
                remoteSinkAdded = true;
                webRtcCall.get().addRemoteRenderer(renderer.getVideoRenderer());
            }
            else if (!isRemote && !localSinkAdded) {
                localSinkAdded = true;
                webRtcCall.get().addLocalRenderer(renderer.getVideoRenderer());
            }
        }

        public final void attachRenderers() {
            // Views are read from the subclass on each attach, so a view swapped since the last
            // attach gets a fresh renderer.
            localRenderer = attachRenderer(localRenderer, localScaling, getLocalView(), false);
            remoteRenderer = attachRenderer(remoteRenderer, remoteScaling, getRemoteView(), true);
        }

        public final void detachRenderers() {
            localRenderer = detachRenderer(localRenderer, false);
            remoteRenderer = detachRenderer(remoteRenderer, true);
        }
    }

    /**
     * A call that is already finished is reported through onCallEnded without adding a listener;
     * otherwise the listener is added here. In both cases the controller is told about the call
     * before startCallView runs.
     */
    @Override
    public final void onRefresh() {
        super.onRefresh();
        if (callState.call.isPresent()) {
            Call call = callState.call.get();
            if (call.getState() == Call.State.CallFinished) {
                onCallEnded(call);
            } else {
                call.addListener(callListener);
            }
            callService.onCallChanged(call);
        }
        startCallView();
    }

    public final void startCallView() {
        // Set before bindPendingCall, so a call bound inside it goes through updateCall fully.
        started = true;

        callState.bindPendingCall();
        if (resumed) {
            renderers.attachRenderers();
        }
        // Covers the case where the call was already bound and bindPendingCall changed nothing.
        updateCall();
    }
}
