/*
 * Runs after the current account has been removed. On success it re-creates the account through
 * the provider's account controller, copying login, password, server URI, session id and resource
 * id from the old account, and attaches the new account id (absent when null). On failure it only
 * logs the error.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Optional;
import com.ralvera.android.app.account.WiperAccount;

public final class AccountRemovalCallback implements FutureCallback<Object> {
    final AccountId accountId;
    final WiperAccount account;
    final ServerConnectionProvider connectionProvider;
    
    public AccountRemovalCallback(final ServerConnectionProvider connectionProvider, final AccountId accountId, final WiperAccount account) {
        this.connectionProvider = connectionProvider;
        this.accountId = accountId;
        this.account = account;
    }
    

    @Override
    public final void onSuccess(final Object result) {
        AccountController ac = connectionProvider.accountManager;
        AccountController.AccountParams params = new AccountController.AccountParams();
        params.accountId = Optional.fromNullable(accountId);
        params.login = account.getLogin();
        params.password = account.getPassword();
        params.serverUri = account.getServerUri();
        // Certificate checks are always required for the re-created account; this setting is not
        // copied from the old one.
        params.validCertsRequired = true;
        params.sessionId = account.getSessionID();
        params.resourceId = account.getResourceID();
        ac.createAccount(params);
    }
    
    @Override
    public final void onFailure(final Throwable thrown) {
        ServerConnectionProvider.LOG.error("Failed to remove account:", thrown);
    }

}
