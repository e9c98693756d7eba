/*
 * Chooses the account controller that the other calls go to. When the internal-storage backup
 * controller can be created, it is combined with the context-backed AccountController through
 * BackupAccountController; otherwise the context-backed controller is used alone. Every call is
 * delegated, and getAccount also tags the error reporter with the account's id and login.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.android.utils.SecurePreferencesException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.account.WiperAccount;

public class BackupAwareAccountController implements AccountController {
    private static final Logger logger = LoggerFactory.getLogger(BackupAwareAccountController.class);
    private static final AccountControllerMerger merger = new AccountControllerMerger();
    private final AccountController delegate;

    private BackupAwareAccountController(Context context) {
        final AccountController fallback = new com.ralvera.android.app.account.AccountController(context);
        // bindFirst fixes the merger's first argument, so the context-backed controller becomes
        // the primary and the backup the secondary.
        this.delegate = createBackupController()
                .transform(FunctionCombinators.bindFirst(merger, fallback))
                .or(fallback);
    }

    public static BackupAwareAccountController create(Context context) {
        return new BackupAwareAccountController(context);
    }

    private static Optional<AccountController> createBackupController() {
        try {
            return Optional.of(
                    (AccountController) new InternalStorageAccountController());
        } catch (SecurePreferencesException e) {
            logger.error("Unable to create backup account controller {}", GeneralUtils.describeThrowable(e));
            return Optional.absent();
        }
    }

    @Override
    public final WiperAccount getAccount() {
        final WiperAccount account = delegate.getAccount();

        if (account != null) {
            ErrorReporter.setUserIdentifier(String.valueOf(account.getAccountID()));
            // A null login is reported as "unknown".
            ErrorReporter.setUserName(Optional.fromNullable(account.getLogin()).or("unknown"));
        }

        return delegate.getAccount();
    }

    @Override
    public final WiperAccount createAccount(AccountParams params) {
        return delegate.createAccount(params);
    }

    @Override
    public final ListenableFuture<Boolean> removeCurrentAccount() {
        return delegate.removeCurrentAccount();
    }

	static final class AccountControllerMerger implements BinaryFunction<AccountController, AccountController, AccountController>
	{
	    @Override
	    public final AccountController apply2(AccountController primary, AccountController secondary) {
	        return new BackupAccountController(primary, secondary);
	    }
	}

}
