package com.ralvera.client.push;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;
import com.ralvera.ApiTokenSource;
import com.ralvera.WiperClientApi;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.pushservice.Register;
import com.ralvera.core.protocol.request.pushservice.Unregister;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers the push token with the Wiper API on each sync of the API connection and unregisters
 * it on demand (clear, on logout); it adds itself to the sync manager while being built. Without a
 * token source there is nothing to register.
 */
public class TokenSyncAdapter extends AbstractSyncAdapter {

    public TokenSyncAdapter(WiperClientApi context, ApiTokenSource tokenSource) {
        super(context.getCallbackExecutor());

        this.apiConnection = context.getWiperApiConnection();
        this.tokenSource = Optional.fromNullable(tokenSource);
        context.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, this);
    }

    /**
     * The legacy client's form: the adapter joins the API syncs of the legacy sync manager.
     */
    public TokenSyncAdapter(WiperClientContext context, ApiTokenSource tokenSource) {
        super(context.getCallbackExecutor());

        this.apiConnection = context.getWiperApiConnection();
        this.tokenSource = Optional.fromNullable(tokenSource);
        context.getSyncManager().addSyncAdapter(SyncManager.ResourceType.WiperApi, this);
    }

    // Sync Adapter ================================================================================

    @Override
    protected ListenableFuture<Boolean> doSync() {
        // Without a controller there is nothing to register, so sync reports success at once.
        return tokenSource.isPresent() ? Futures.transformAsync(tokenSource.get().fetchToken(), registerFunction) : Futures.immediateFuture(true);
    }

    // Public Interface ============================================================================

    public ListenableFuture<Boolean> unregisterToken() {
        // Unregisters the stored token; completes true at once when there is no token source or no
        // token.
        return tokenSource.isPresent() ? unregisterFunction.apply(tokenSource.get().getToken()) : Futures.immediateFuture(true);
    }

    /** Unregisters the token (the session ends); the result is not awaited. */
    public void clear() {
        unregisterToken();
    }

    // Private =====================================================================================

    private final WiperApiConnection apiConnection;
    public final Optional<ApiTokenSource> tokenSource;

    private final RegisterFunction registerFunction = new RegisterFunction();
    private final UnregisterFunction unregisterFunction = new UnregisterFunction();

    // Helper Classes ==============================================================================

    private abstract static class TokenOperation implements AsyncFunction<String, Boolean> {
        @Override
        public ListenableFuture<Boolean> apply(String token) {
            // A blank or null token is skipped as success, and any request result is turned into
            // true, so only failed requests fail the future.
            return StringUtils.isNotBlank(token) ?
                    Futures.transform(performOperation(token), alwaysTrue) :
                    Futures.<Boolean>immediateFuture(true);
        }

        protected abstract ListenableFuture<?> performOperation(String token);
        private final Function<Object, Boolean> alwaysTrue = Functions.constant(true);
    }

    private class RegisterFunction extends TokenOperation {
        @Override
        protected ListenableFuture<?> performOperation(String token) {
            return apiConnection.executeRequest(new Register.Request(token));
        }
    }

    private class UnregisterFunction extends TokenOperation {
        @Override
        protected ListenableFuture<?> performOperation(String token) {
            return apiConnection.executeRequest(new Unregister.Request(token));
        }
    }

}
