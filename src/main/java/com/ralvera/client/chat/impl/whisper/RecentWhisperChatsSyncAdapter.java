/*
 * Supplies the recent-chats sync base with requests for whisper conversations, leaving subclasses
 * abstract.
 */
package com.ralvera.client.chat.impl.whisper;

import com.ralvera.client.WiperClientContext;
import com.ralvera.client.chat.impl.RecentChatsSyncAdapterBase;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.protocol.request.whisper.SelectRecentWhispers;

public abstract class RecentWhisperChatsSyncAdapter extends RecentChatsSyncAdapterBase<SelectRecentWhispers.Result> {
    
    public RecentWhisperChatsSyncAdapter(WiperClientContext context) {
        super(context);
    }
    
    @Override
    protected SingleCommandRequest<SelectRecentWhispers.Result> createRequest(int startPos, int count) {
        return new SelectRecentWhispers.Request();
    }
}
