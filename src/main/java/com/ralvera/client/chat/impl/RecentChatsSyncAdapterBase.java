package com.ralvera.client.chat.impl;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

import org.apache.commons.lang3.Validate;

/**
 * Syncs a recent chats list from the server page by page: each page goes to
 * handleRecentChatsResult, whose answer says whether the next page is fetched.
 */
public abstract class RecentChatsSyncAdapterBase<R extends CommandResult> extends AbstractSyncAdapter {
    private static final int PAGE_SIZE = 30;

    private final WiperClientContext context;

    protected RecentChatsSyncAdapterBase(WiperClientContext context) {
        super(Validate.notNull(context).getCallbackExecutor());
        this.context = context;
    }

    protected abstract SingleCommandRequest<R> createRequest(int startPos, int count);

    /**
     * @return whether the next page is to be fetched
     */
    protected abstract boolean handleRecentChatsResult(R result);

    @Override
    protected ListenableFuture<Boolean> doSync() {
        return fetchPage(0);
    }

    private ListenableFuture<Boolean> fetchPage(final int startPos) {
        ListenableFuture<R> page = context.getWiperApiConnection().executeRequest(createRequest(startPos, PAGE_SIZE));
        return Futures.transformAsync(page, new AsyncFunction<R, Boolean>() {
            @Override
            public ListenableFuture<Boolean> apply(R result) {
                return handleRecentChatsResult(result) ? fetchPage(startPos + PAGE_SIZE) : Futures.immediateFuture(true);
            }
        });
    }
}
