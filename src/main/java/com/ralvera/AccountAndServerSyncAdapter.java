package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.concurrent.Executor;

/**
 * Fetches the signed-in account and the server's configuration (the server's get_current_account
 * answer) and posts them as a UserAccountReceivedEvent and a ServerConfigChangedEvent, so the
 * session's listeners (account id in the settings, server URLs) follow the server.
 */
public final class AccountAndServerSyncAdapter extends AbstractSyncAdapter {

    private final WiperApiConnection api;
    private final EventPoster events;

    public AccountAndServerSyncAdapter(WiperApiConnection api, EventPoster events, Executor callbackExecutor) {
        super(callbackExecutor);
        this.api = Checks.checkNotNull(api);
        this.events = Checks.checkNotNull(events);
    }

    @Override
    protected ListenableFuture<Boolean> doSync() {
        return Futures.transform(api.executeRequest(CurrentAccountRequests.request()),
                new Function<LoginRequests.LoginResult, Boolean>() {
                    @Override
                    public Boolean apply(LoginRequests.LoginResult result) {
                        if (result.getServerConfig() != null) {
                            events.postSynchronously(ServerConfigChangedEvent.of(result.getServerConfig()));
                        }
                        if (result.getAccount() != null) {
                            events.postSynchronously(new UserAccountReceivedEvent(result.getAccount(), result.getOrganization()));
                        }
                        return Boolean.TRUE;
                    }
                }, MoreExecutors.directExecutor());
    }

    @Override
    public String toString() {
        return "AccountAndServerSyncAdapter";
    }
}
