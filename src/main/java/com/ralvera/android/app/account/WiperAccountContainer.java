/*
 * Holds account data in memory without touching AccountManager. Cert validation is always
 * required. Lombok generates getters, toString, equals and hashCode over every field, including
 * the random ids.
 */
package com.ralvera.android.app.account;

import com.ralvera.AccountId;

import java.net.URI;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode @Getter
@ToString
public final class WiperAccountContainer implements WiperAccount {
  private final String login;
  private final String password;
  private final URI serverUri;
  private final AccountId accountID;

  /**
   * The ids are random per instance and part of equality, so two containers built from the same
   * arguments are not equal.
   */
  private final String sessionID = UUID.randomUUID().toString();
  private final String resourceID = UUID.randomUUID().toString();
  public final boolean loginByUsername;

  public WiperAccountContainer(String login, String password, URI serverUri, AccountId accountID, boolean loginByUsername) {
    this.login = login;
    this.password = password;
    this.serverUri = serverUri;
    this.accountID = accountID;
    this.loginByUsername = loginByUsername;
  }

  @Override
  public boolean isValidCertsRequired() {
    return true;
  }

  public static WiperAccountContainer of(String login, String password, URI uri, AccountId accountID) {
    // Sets loginByUsername to false.
    return new WiperAccountContainer(login, password, uri, accountID, false);
  }
}
