package com.ralvera;

import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;


/**
 * Retrieves messages between user and friends.
 */
public final class WhisperConversation {

    /**
     * Chat history request on the whisper controller; marks every loaded message as whisper.
     */
    public static final class WhisperConversationBuilder extends ChatHistories.SelectChatHistoryRequest {
        @Override public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.whisper;
        }
        /**
         * Every message is flagged after parsing, since whisper history comes back like chat
         * history.
         */
        @Override public final ChatHistories.SelectChatHistoryResult buildResult(String responseText) throws WiperApiException {
            final ChatHistories.SelectChatHistoryResult result = super.buildResult(responseText);

            // With no messages the loop does nothing and the result is returned unchanged.
            for (final ChatMessage message : result.getMessages()) {
                message.setWhisper(true);
            }

            return result;
        }
    }
}
