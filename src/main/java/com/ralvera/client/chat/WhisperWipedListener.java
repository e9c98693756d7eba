/*
 * Event listener base that reacts only to WhisperRemoved events and passes their initiator,
 * opponent and fromID values to the subclass's onWhisperWiped.
 */
package com.ralvera.client.chat;

import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.FilteredEventListener;
import com.ralvera.WhisperRemovedEvent;

public abstract class WhisperWipedListener implements FilteredEventListener {

    @Override
    public boolean accepted(Event event) {
        return event.getType() == Event.Type.WhisperRemoved;
    }

    @Override
    public void onEvent(Event event) {
        // Any event passed here that is not a WhisperRemovedEvent throws ClassCastException.
        WhisperRemovedEvent whisperEvent = (WhisperRemovedEvent) event;
        
        onWhisperWiped(whisperEvent.getInitiatorID(), whisperEvent.getOpponentID(), whisperEvent.getFromID());
    }
    
    protected abstract void onWhisperWiped(AccountId initiatorID, AccountId opponentID, FlakeId fromID);

}
