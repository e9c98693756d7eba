/*
 * Message operation that builds a fresh SelectRecentWhispersRequest on every createQuery call;
 * subclasses complete it, and toString returns a fixed name.
 */
package com.ralvera;

import com.ralvera.SelectRecentWhispers.SelectRecentWhispersResult;
import com.ralvera.SelectRecentWhispers.SelectRecentWhispersRequest;

public abstract class RecentWhisperChatsSyncAdapter extends AbstractMessageOperation<SelectRecentWhispersResult> {
    public RecentWhisperChatsSyncAdapter(WiperClientApi client) {
        super(client);
    }

    @Override
    public final TypedApiRequest<SelectRecentWhispersResult> createQuery() {
        return new SelectRecentWhispersRequest();
    }

    @Override
    public String toString() {
        return "RecentWhisperChatsSyncAdapter";
    }
}
