package com.ralvera;

import android.content.Context;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.utils.SecurePreferencesException;

import java.net.URI;

/**
 * A copy of the account in encrypted preferences of the app, kept beside the system account.
 */
public final class InternalStorageAccountController implements AccountController {
    private final SecurePreferences preferences;

    public InternalStorageAccountController() throws SecurePreferencesException {
        final Context context = WiperApplication.getInstance();
        this.preferences = new SecurePreferences(context, "account_backup", context.getPackageName());
    }

    @Override
    public WiperAccount getAccount() {
        try {
            final String login = preferences.getValue("login");
            if (login == null) {
                return null;
            }
            final String accountId = preferences.getValue("account_id");
            return new StoredAccount(login, preferences.getValue("password"), URI.create(preferences.getValue("server_uri")),
                    StringUtils2.isEmpty(accountId) ? null : AccountId.parse(accountId),
                    Boolean.parseBoolean(preferences.getValue("validate_certs")),
                    preferences.getValue("session_id"), preferences.getValue("resource_id"));
        } catch (SecurePreferencesException e) {
            return null;
        }
    }

    @Override
    public WiperAccount createAccount(final AccountParams params) {
        try {
            preferences.putAll(ImmutableMap.<String, String>builder()
                    .put("login", params.login)
                    .put("password", params.password)
                    .put("server_uri", params.serverUri.toString())
                    .put("account_id", params.accountId.isPresent() ? params.accountId.get().toString() : "")
                    .put("validate_certs", String.valueOf(params.validCertsRequired))
                    .put("session_id", params.sessionId)
                    .put("resource_id", params.resourceId)
                    .build());
        } catch (SecurePreferencesException e) {
            return null;
        }
        return getAccount();
    }

    @Override
    public ListenableFuture<Boolean> removeCurrentAccount() {
        return Futures.immediateFuture(preferences.preferences.edit().clear().commit());
    }

    static final class StoredAccount implements WiperAccount {
        private final String login;
        private final String password;
        private final URI serverUri;
        private final AccountId accountId;
        private final boolean validCertsRequired;
        private final String sessionId;
        private final String resourceId;

        StoredAccount(final String login, final String password, final URI serverUri, final AccountId accountId,
                      final boolean validCertsRequired, final String sessionId, final String resourceId) {
            this.login = login;
            this.password = password;
            this.serverUri = serverUri;
            this.accountId = accountId;
            this.validCertsRequired = validCertsRequired;
            this.sessionId = sessionId;
            this.resourceId = resourceId;
        }

        @Override
        public AccountId getAccountID() {
            return accountId;
        }

        @Override
        public String getLogin() {
            return login;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public URI getServerUri() {
            return serverUri;
        }

        @Override
        public boolean isValidCertsRequired() {
            return validCertsRequired;
        }

        @Override
        public String getSessionID() {
            return sessionId;
        }

        @Override
        public String getResourceID() {
            return resourceId;
        }
    }
}
