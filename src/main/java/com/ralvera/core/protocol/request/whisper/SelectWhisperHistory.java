/*
 * Reuses the chat-history request for whispers. Only the controller differs, and each message in
 * the parsed result is flagged as a whisper before the result is returned.
 */
package com.ralvera.core.protocol.request.whisper;

import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.chathistory.SelectChatHistory;
import com.ralvera.core.struct.TChatMessage;

import java.io.IOException;

public class SelectWhisperHistory {

    public static class Request extends SelectChatHistory.Request {

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.whisper;
        }

        @Override
        public SelectChatHistory.Result buildResult(String responseData) throws IOException, WiperApiException {
            // The parent does the parsing, and the loop below then marks each message. Callers can
            // therefore tell whisper history from chat history while both use the same Result
            // type.
            SelectChatHistory.Result result = super.buildResult(responseData);
            for (TChatMessage message : result.getMessages()) {
                message.setWhisper(true);
            }
            return result;
        }

    }

}
