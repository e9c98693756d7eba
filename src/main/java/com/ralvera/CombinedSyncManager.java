/*
 * Starts the combined WiperApiWithXmpp sync only when the session state machine is LoggedIn and
 * the xmpp state machine is Connected, and stops it as soon as either single resource stops. The
 * two machine fields are assigned from outside, and the session tracker must be attached to the
 * session machine. After that, each real session transition rechecks both readiness tests.
 * Starting Xmpp or WiperApi also starts the combined resource when the other side is already
 * ready.
 */
package com.ralvera;

import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ObjectUtils;
import org.squirrelframework.foundation.fsm.StateMachine;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

public final class CombinedSyncManager extends SyncManagerImpl {

    /**
     * Null until assigned; while either field is null, its readiness check returns false.
     */
    XmppSlaveFSM xmppFsm;
    WiperSessionFSM sessionFsm;

    final SessionStateTracker sessionListener = new SessionStateTracker();

    public CombinedSyncManager(ListeningScheduledExecutorService schedulerService) {
        super(schedulerService);
    }

    final class SessionStateTracker implements
            StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> {

        private final AtomicReference<WiperSessionFSM.State> lastState = new AtomicReference<>(WiperSessionFSM.State.LoggedOut);

        @Override
        public final void transitionComplete(
                StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> tr) {
            // Only real state changes count; a transition whose source equals its target is
            // ignored.
            boolean stateChanged = ObjectUtils.notEqual(tr.getSourceState(), tr.getTargetState());
            if (stateChanged && CombinedSyncManager.this.isSessionReady() && CombinedSyncManager.this.isXmppReady()) {
                // This goes through the override below, which starts the combined resource once;
                // its extra branch is skipped because the type is not Xmpp or WiperApi.
                CombinedSyncManager.this.startSync(ResourceType.WiperApiWithXmpp);
            }
        }
    }

    private boolean isXmppReady() {
        return (xmppFsm == null) ? false : xmppFsm.getCurrentStateId().equals(XmppSlaveFSM.State.Connected);
    }

    private boolean isSessionReady() {
        return (sessionFsm == null) ? false : sessionFsm.getCurrentStateId().equals(WiperSessionFSM.State.LoggedIn);
    }

    @Override
    public final void startSync(ResourceType type) {
        super.startSync(type);
        // && binds tighter than ||, so this reads as (Xmpp and session ready) or (WiperApi and
        // xmpp ready); for example, starting WiperApi while xmpp is Connected also starts
        // WiperApiWithXmpp.
        if (type == ResourceType.Xmpp && isSessionReady() || type == ResourceType.WiperApi && isXmppReady()) {
            super.startSync(ResourceType.WiperApiWithXmpp);
        }
    }

    @Override
    public final void stopSync(ResourceType type) {
        super.stopSync(type);
        // Stopping either part stops the combined resource too, whatever the readiness.
        if (type == ResourceType.Xmpp || type == ResourceType.WiperApi) {
            super.stopSync(ResourceType.WiperApiWithXmpp);
        }
    }
}
