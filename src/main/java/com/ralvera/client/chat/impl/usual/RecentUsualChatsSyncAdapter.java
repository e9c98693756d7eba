/*
 * Supplies the recent-chats sync base with requests for ordinary chats; subclasses stay abstract
 * and get the rest of the sync behavior from the base.
 */
package com.ralvera.client.chat.impl.usual;

import com.ralvera.client.WiperClientContext;
import com.ralvera.client.chat.impl.RecentChatsSyncAdapterBase;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.protocol.request.chathistory.SelectRecentChats;

public abstract class RecentUsualChatsSyncAdapter extends RecentChatsSyncAdapterBase<SelectRecentChats.Result> {
    private static final int COUNT = 30;

    public RecentUsualChatsSyncAdapter(WiperClientContext context) {
        super(context);
    }

    @Override
    protected SingleCommandRequest<SelectRecentChats.Result> createRequest(int startPos, int count) {
        SelectRecentChats.Request request = new SelectRecentChats.Request();
        SelectRecentChats.Command command = request.getCommand();
        command.setStartPosition(startPos);
        command.setResultsCount(count);

        return request;
    }
}
