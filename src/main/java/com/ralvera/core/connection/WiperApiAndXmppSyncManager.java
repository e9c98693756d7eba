/*
 * Extends WiperSyncManager so that the combined WiperApiWithXmpp resource is synchronized once
 * both the API session and XMPP are connected. Syncing either single resource also syncs the
 * combined one when the other side is already connected, and cancelling either also cancels the
 * combined one. An inner listener on the session state machine also triggers the combined sync
 * after any transition that changes state, when both sides are connected at that point. Both state
 * machines are injected through setters, and a null machine counts as not connected.
 */
package com.ralvera.core.connection;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.core.connection.wiper.WiperSyncManager;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ObjectUtils;
import org.squirrelframework.foundation.fsm.StateMachine;

public class WiperApiAndXmppSyncManager extends WiperSyncManager {
    
    private WiperSessionFSM wiperSessionFSM;
    private XmppSlaveFSM xmppSlaveFSM;
    
    /**
     * As an inner class, the watcher checks connection state and starts synchronization through
     * this manager.
     */
    private final UnisonSessionWatcher unisonSessionWatcher = new UnisonSessionWatcher();
    
    public WiperApiAndXmppSyncManager(ListeningScheduledExecutorService scheduler) {
        super(scheduler);
    }
    
    public void setWiperSessionFSM(WiperSessionFSM newFSM) {
        // The listener is detached from the old machine so that only the current session machine
        // can trigger syncs. Passing null leaves the manager with no session machine attached.
        if(wiperSessionFSM != null) {
            wiperSessionFSM.removeTransitionCompleteListener(unisonSessionWatcher);
        }
        
        wiperSessionFSM = newFSM;
        
        if(wiperSessionFSM != null) {
            wiperSessionFSM.addTransitionCompleteListener(unisonSessionWatcher);
        }
    }
    
    @Override
    public void synchronize(SyncManager.ResourceType resourceType) {
        // The requested resource is always synced through the base class first; the combined sync,
        // when it applies, comes after.
        super.synchronize(resourceType);
        
        // For example, requesting Xmpp while the session is LoggedIn also syncs WiperApiWithXmpp,
        // but requesting WiperApi while XMPP is not Connected syncs only WiperApi.
        if((resourceType == SyncManager.ResourceType.Xmpp && isUnisonApiConnected())
                || (resourceType == SyncManager.ResourceType.WiperApi && isXmppConnected())) {
            super.synchronize(SyncManager.ResourceType.WiperApiWithXmpp);
        }
    }
    
    @Override
    public void cancelSync(SyncManager.ResourceType resourceType) {
        super.cancelSync(resourceType);
        
        // Cancelling WiperApiWithXmpp itself reaches only the base cancel, because it is neither
        // Xmpp nor WiperApi.
        if(isUnisonApiOrXmppResource(resourceType)) {
            super.cancelSync(SyncManager.ResourceType.WiperApiWithXmpp);
        }
    }
    
    private boolean isUnisonApiOrXmppResource(SyncManager.ResourceType resourceType) {
        return resourceType == SyncManager.ResourceType.Xmpp || resourceType == SyncManager.ResourceType.WiperApi;
    }
    
    private boolean isXmppConnected() {
        // Only the Connected state counts; every other XMPP state, or no machine at all, means not
        // connected.
        return xmppSlaveFSM != null 
                && xmppSlaveFSM.getCurrentStateId().equals(XmppSlaveFSM.State.Connected);
    }
    
    private boolean isUnisonApiConnected() {
        // Only LoggedIn counts as connected for the session machine.
        return wiperSessionFSM != null 
                && wiperSessionFSM.getCurrentStateId().equals(WiperSessionFSM.State.LoggedIn);
    }


    public void setXmppSlaveFSM(XmppSlaveFSM fsm) {
        // No listener is attached to this machine, so XMPP state changes by themselves trigger no
        // combined sync. They do so only through synchronize(Xmpp) or through a later session
        // transition.
        xmppSlaveFSM = fsm;
    }
    
    private class UnisonSessionWatcher implements StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> {
        private final AtomicReference<WiperSessionFSM.State> previousState = 
                new AtomicReference<>(WiperSessionFSM.State.LoggedOut);

        @Override
        public void transitionComplete(
                StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> event) {
            // Sync the combined resource when the session state changes while both connections are up
            if(ObjectUtils.notEqual(event.getSourceState(), event.getTargetState())
                    && isUnisonApiConnected()
                    && isXmppConnected()) {
                // This goes through the override, which runs the base sync for the combined
                // resource and nothing more, because WiperApiWithXmpp is neither Xmpp nor
                // WiperApi.
                synchronize(SyncManager.ResourceType.WiperApiWithXmpp);
            }
            
        }
        
    }
}
