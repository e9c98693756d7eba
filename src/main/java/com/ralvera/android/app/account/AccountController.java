/*
 * Keeps at most one application account in the Android AccountManager, under an account type taken
 * from a string resource. The server URI, cert-validation flag, session id, resource id and
 * account id are stored as string user data. Both createAccount methods refuse to run while an
 * account exists. getAccount wraps the stored Android account in WiperAccountImplementation, which
 * reads all fields once when it is built. Removal goes through an AccountManager callback that is
 * bridged into a Guava future.
 */
package com.ralvera.android.app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.android.R;
import com.ralvera.android.utils.SupplierWithContext;
import com.ralvera.AccountId;

import java.net.URI;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountController implements com.ralvera.AccountController {
  /** server_uri -> String; */
  private static final String FIELD__SERVER_URI = "server_uri";
  /** validate_certs -> boolean */
  private static final String FIELD__VALIDATE_CERTS = "validate_certs";
  /** session_id -> String; */
  private static final String FIELD__SESSION_ID = "session_id";
  /** resource_id -> String; */
  private static final String FIELD__RESOURCE_ID = "resource_id";
  /** account_id -> String; */
  private static final String FIELD__ACCOUNT_ID = "account_id";

  private static final Logger log = LoggerFactory.getLogger(AccountController.class);
  private final Context context;
  /**
   * Obtained once from the context and shared with each wrapper this controller creates.
   */
  private final AccountManager androidAccountManager;

  public AccountController(Context context) {
    this.context = Validate.notNull(context);
    this.androidAccountManager = AccountManager.get(this.context);
  }

  public WiperAccount createAccount(String login, String password, URI uri, AccountId accountID, boolean isValidCertsRequired) {
    // Throws IllegalStateException if an account of this type already exists. getAndroidAccount
    // also throws if more than one exists.
    Validate.validState(getAndroidAccount() == null);
    Account androidAccount = createAndroidAccount(login, password, uri, accountID, isValidCertsRequired);
    return new WiperAccountImplementation(androidAccount, this.androidAccountManager);
  }

  @Override
  public WiperAccount createAccount(com.ralvera.AccountController.AccountParams params) {
    Validate.validState(getAndroidAccount() == null);
    // The login becomes the Android account name, which is how the wrapper later reads it back.
    Account androidAccount = new Account(params.login, getAccountType());
    Bundle extras = new Bundle();
    extras.putString(FIELD__SERVER_URI, params.serverUri.toString());
    // The flag is stored as "true" or "false" and read back by parseValidCertsRequired.
    extras.putString(FIELD__VALIDATE_CERTS, String.valueOf(params.validCertsRequired));
    extras.putString(FIELD__SESSION_ID, params.sessionId);
    extras.putString(FIELD__RESOURCE_ID, params.resourceId);
    // An absent account id is stored as an empty string, which the wrapper treats as blank and so
    // leaves getAccountID null.
    extras.putString(FIELD__ACCOUNT_ID, params.accountId.isPresent() ? params.accountId.get().toString() : "");
    // AccountManager returns false when it cannot add the account, and this method turns that into
    // an IllegalStateException.
    if(!this.androidAccountManager.addAccountExplicitly(androidAccount, params.password, extras)) {
      throw new IllegalStateException("Failed to create ralvera account");
    }
    return new WiperAccountImplementation(androidAccount, this.androidAccountManager);
  }

  @Override
  public ListenableFuture<Boolean> removeCurrentAccount() {
    return tryRemoveCurrentAccount();
  }

  @Override
  public WiperAccount getAccount() {
    Account androidAccount = getAndroidAccount();
    return (androidAccount == null) ? (null) : new WiperAccountImplementation(androidAccount, androidAccountManager);
  }

  public ListenableFuture<Boolean> tryRemoveCurrentAccount() {
    WiperAccount storedAccount = getAccount();
    // With no stored account the future completes at once with true, so "nothing to remove" counts
    // as success.
    return (storedAccount == null)
      ? (Futures.immediateFuture(true))
      : (removeAccount(storedAccount));
  }

  public ListenableFuture<Boolean> removeAccount(WiperAccount wiperAccount) {
    try {
      if(wiperAccount == null)
        throw new IllegalArgumentException("Tried to remove account without supplying account");

      final AccountManagerPromise<Boolean> promise = new AccountManagerPromise<Boolean>();
      // Only wrappers made by this class carry an Android account. Other WiperAccount types, such
      // as WiperAccountContainer, fail this cast and are rejected below as
      // IllegalArgumentException.
      WiperAccountImplementation wiperAccountImplementation = (WiperAccountImplementation) wiperAccount;
      // A null handler makes AccountManager run the callback on the main thread. The future is
      // completed later, from the promise's background task.
      this.androidAccountManager.removeAccount(wiperAccountImplementation.androidAccount, promise, null);
      return promise.getFuture();
    } catch (ClassCastException ex) {
      throw new IllegalArgumentException("Somehow we got ralvera account that was created by somebody else", ex);
    }
  }

  protected Account createAndroidAccount(String login, String password, URI serverUri, AccountId accountID, boolean isValidCertsRequired) {
    Account androidAccount = new Account(login, getAccountType());

    boolean created = this.androidAccountManager.addAccountExplicitly(
      androidAccount, password, createAccountExtras(serverUri, isValidCertsRequired, accountID));

    if(!created) {
      throw new IllegalStateException("Failed to create ralvera account");
    }

    return androidAccount;
  }

  private Account getAndroidAccount() {
    Account[] wiperAccounts = this.androidAccountManager.getAccountsByType(getAccountType());
    // Returns null when no account of this type exists. Otherwise the validState below throws
    // IllegalStateException, reporting the count, if there is more than one.
    Account androidAccount = ArrayUtils.isEmpty(wiperAccounts) ? (null) : (wiperAccounts[0]);
    Validate.validState((androidAccount == null) || (ArrayUtils.getLength(wiperAccounts) <= 1),
      "Should have maximum one ralvera account registered in system! But currently their count is different!",
      ArrayUtils.getLength(wiperAccounts));
    return androidAccount;
  }

  private String getAccountType() {
    // The same type string is used for creation, lookup and the wrapper's type check.
    return this.context.getString(R.string.account_controller__account_type);
  }

  private Bundle createAccountExtras(URI serverUri, boolean validateCerts, AccountId accountID) {
    Bundle wiperExtras = new Bundle();
    wiperExtras.putString(FIELD__SERVER_URI, serverUri.toString());
    wiperExtras.putString(FIELD__VALIDATE_CERTS, String.valueOf(validateCerts));
    // New accounts get a fresh session id of the form "session-" plus a random UUID, and a bare
    // random UUID as resource id. accountID must be non-null because its toString is stored.
    wiperExtras.putString(FIELD__SESSION_ID, "session-" + UUID.randomUUID().toString());
    wiperExtras.putString(FIELD__RESOURCE_ID, UUID.randomUUID().toString());
    wiperExtras.putString(FIELD__ACCOUNT_ID, accountID.toString());

    return wiperExtras;
  }

  private static boolean parseValidCertsRequired(String stringValue) {
    // A missing value or the literal "null" counts as required. Other strings go through
    // Boolean.parseBoolean: "TRUE" gives true, while "false" or "yes" give false.
    return StringUtils.equalsIgnoreCase(stringValue, "null") || (stringValue == null) || Boolean.parseBoolean(stringValue);
  }

  /**
   * Adapts an AccountManager callback to a SettableFuture so callers get a ListenableFuture.
   */
  private static class AccountManagerPromise<T> implements AccountManagerCallback<T> {
    private final SettableFuture<T> result = SettableFuture.create();

    public ListenableFuture<T> getFuture() {
      return this.result;
    }

    @Override
    public void run(final AccountManagerFuture<T> future) {
      // getResult blocks until the operation finishes, so it runs on the AsyncTask thread pool
      // instead of the callback's thread.
      AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
        @Override
        public void run() {
          try {
            result.set(future.getResult());
          } catch (Exception anyError) {
            // Errors from getResult, such as cancellation or authenticator failures, reach the
            // future's listeners instead of being lost.
            result.setException(anyError);
          }
        }
      });
    }
  }

  /**
   * An inner class because the constructor checks the account type through the enclosing
   * controller's getAccountType.
   */
  private class WiperAccountImplementation implements WiperAccount {
    private final Account androidAccount;
    private final AccountManager androidAccountManager;

    private final String login;
    private final String password;
    private final String sessionID;
    private final String resourceID;
    private final URI serverUri;
    private final boolean validCertsRequired;
    /**
     * Left null when no account id is stored.
     */
    private AccountId accountID;

    public WiperAccountImplementation(Account androidAccount, AccountManager androidAccountManager) {
      // Throws NullPointerException for a null account and IllegalStateException when its type is
      // not this app's account type.
      Validate.validState(StringUtils.equals(getAccountType(), Validate.notNull(androidAccount).type));

      this.androidAccountManager = Validate.notNull(androidAccountManager);
      this.androidAccount = androidAccount;

      this.login = androidAccount.name;
      // Every field is a snapshot taken here, so later changes in AccountManager are not seen by
      // an existing wrapper.
      this.password = this.androidAccountManager.getPassword(androidAccount);
      // A missing session or resource id is generated and written back, so later wrappers of the
      // same account see the same value.
      this.sessionID = getUserData(androidAccount, androidAccountManager, FIELD__SESSION_ID);
      this.resourceID = getUserData(androidAccount, androidAccountManager, FIELD__RESOURCE_ID);
      // URI.create throws NullPointerException when server_uri is not stored.
      this.serverUri = URI.create(androidAccountManager.getUserData(androidAccount, FIELD__SERVER_URI));

      String validateCertsStringValue = this.androidAccountManager.getUserData(androidAccount, FIELD__VALIDATE_CERTS);
      log.debug("validateCertsStringValue = {}", validateCertsStringValue);
      this.validCertsRequired = parseValidCertsRequired(validateCertsStringValue);

      String accountID = androidAccountManager.getUserData(androidAccount, FIELD__ACCOUNT_ID);
      // A blank or missing id leaves accountID null instead of failing the parse.
      if(StringUtils.isNotBlank(accountID))
        this.accountID = AccountId.parse(accountID);
    }

    private String generateUserData(Account androidAccount, AccountManager androidAccountManager, String key) {
      String value = UUID.randomUUID().toString();
      androidAccountManager.setUserData(androidAccount, key, value);
      return value;
    }
    private String getUserData(Account androidAccount, AccountManager androidAccountManager, String key) {
      String value = androidAccountManager.getUserData(androidAccount, key);
      if(value == null) {
        value = generateUserData(androidAccount, androidAccountManager, key);
      }

      return value;
    }

    @Override
    public AccountId getAccountID() {
      return this.accountID;
    }

    @Override
    public String getLogin() {
      return this.login;
    }

    @Override
    public String getPassword() {
      return this.password;
    }

    @Override
    public String getResourceID() {
      return this.resourceID;
    }

    @Override
    public URI getServerUri() {
      return this.serverUri;
    }

    @Override
    public String getSessionID() {
      return this.sessionID;
    }

    @Override
    public boolean isValidCertsRequired() {
      return this.validCertsRequired;
    }

    /**
     * equals calls this on the other object, so a subclass that overrides it can keep equality
     * symmetric.
     */
    public boolean canEqual(Object other) {
      return other instanceof WiperAccountImplementation;
    }

    // session, resource and account ids are not part of equality
    @Override
    public boolean equals(Object o) {
      if(o == this)
        return true;
      if(!(o instanceof WiperAccountImplementation))
        return false;
      WiperAccountImplementation other = (WiperAccountImplementation) o;
      if(!other.canEqual(this))
        return false;
      if((androidAccount == null) ? (other.androidAccount != null) : !androidAccount.equals(other.androidAccount))
        return false;
      if((androidAccountManager == null) ? (other.androidAccountManager != null) : !androidAccountManager.equals(other.androidAccountManager))
        return false;
      if((getLogin() == null) ? (other.getLogin() != null) : !getLogin().equals(other.getLogin()))
        return false;
      if((getPassword() == null) ? (other.getPassword() != null) : !getPassword().equals(other.getPassword()))
        return false;
      if(isValidCertsRequired() != other.isValidCertsRequired())
        return false;
      return (getServerUri() == null) ? (other.getServerUri() == null) : getServerUri().equals(other.getServerUri());
    }

    @Override
    public int hashCode() {
      // Covers the same fields as equals, so equal wrappers hash alike. 1231 and 1237 are the
      // values Boolean.hashCode uses.
      int result = 1;
      result = result * 31 + ((androidAccount == null) ? 0 : androidAccount.hashCode());
      result = result * 31 + ((androidAccountManager == null) ? 0 : androidAccountManager.hashCode());
      result = result * 31 + ((getLogin() == null) ? 0 : getLogin().hashCode());
      result = result * 31 + ((getPassword() == null) ? 0 : getPassword().hashCode());
      result = result * 31 + (isValidCertsRequired() ? 1231 : 1237);
      result = result * 31 + ((getServerUri() == null) ? 0 : getServerUri().hashCode());
      return result;
    }
  }

  /**
   * Each get builds a new controller from the supplier's context.
   */
  public static class Supplier extends SupplierWithContext<AccountController> {

    public Supplier(Context context) {
      super(context);
    }

    @Override
    public AccountController get() {
      return new AccountController(getContext());
    }
  }
}
