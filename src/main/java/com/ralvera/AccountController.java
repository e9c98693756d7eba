package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.account.WiperAccount;

import java.net.URI;

/**
 * Keeps the one account the app signs in with.
 */
public interface AccountController {

    WiperAccount getAccount();

    WiperAccount createAccount(AccountParams params);

    ListenableFuture<Boolean> removeCurrentAccount();

    final class AccountParams {
        public Optional<AccountId> accountId = Optional.absent();
        public String login;
        public String password;
        public URI serverUri;
        public boolean validCertsRequired;
        public String sessionId;
        public String resourceId;

        public static AccountParams of(final WiperAccount account) {
            final AccountParams params = new AccountParams();
            params.accountId = Optional.fromNullable(account.getAccountID());
            params.login = account.getLogin();
            params.password = account.getPassword();
            params.serverUri = account.getServerUri();
            params.validCertsRequired = account.isValidCertsRequired();
            params.sessionId = account.getSessionID();
            params.resourceId = account.getResourceID();
            return params;
        }
    }
}
