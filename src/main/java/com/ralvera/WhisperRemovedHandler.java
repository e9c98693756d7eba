/*
 * Base listener that accepts only WhisperRemoved events and hands their initiator ID, opponent ID
 * and FlakeId to onWhisperRemoved.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

public abstract class WhisperRemovedHandler implements EventListener {

    @Override
    public boolean apply(Object input) {
        return ((Event) input).getType() == Event.Type.WhisperRemoved;
    }

    @Override
    public final void onEvent(Object event) {
        // The cast assumes apply accepted the event; onEvent is final, so subclasses only see the
        // unpacked IDs.
        WhisperRemovedEvent whisperRemovedEvent = (WhisperRemovedEvent) event;

        onWhisperRemoved(whisperRemovedEvent.getInitiatorID(), whisperRemovedEvent.getOpponentID(),
                         whisperRemovedEvent.getFromID());
    }

    protected abstract void onWhisperRemoved(AccountId initiatorID, AccountId opponentID, FlakeId fromID);
}
