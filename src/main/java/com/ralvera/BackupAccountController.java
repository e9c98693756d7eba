package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.android.app.account.WiperAccount;

import java.util.List;

/**
 * Writes the account to both controllers and reads it from the primary one; an account that only
 * the secondary still holds is written back to the primary.
 */
public final class BackupAccountController implements AccountController {
    private final AccountController primary;
    private final AccountController secondary;

    public BackupAccountController(final AccountController primary, final AccountController secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public WiperAccount getAccount() {
        final WiperAccount account = primary.getAccount();
        if (account != null) {
            return account;
        }
        final WiperAccount backup = secondary.getAccount();
        return backup == null ? null : primary.createAccount(AccountParams.of(backup));
    }

    @Override
    public WiperAccount createAccount(final AccountParams params) {
        secondary.createAccount(params);
        return primary.createAccount(params);
    }

    @Override
    public ListenableFuture<Boolean> removeCurrentAccount() {
        final ListenableFuture<List<Boolean>> both = Futures.allAsList(ImmutableList.of(primary.removeCurrentAccount(), secondary.removeCurrentAccount()));
        return Futures.transform(both, new com.google.common.base.Function<List<Boolean>, Boolean>() {
            @Override
            public Boolean apply(final List<Boolean> results) {
                return !results.contains(Boolean.FALSE);
            }
        }, MoreExecutors.directExecutor());
    }
}
