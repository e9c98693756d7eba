/*
 * Carries a TAccount across Android parcels. fromAccount copies the account's fields into final
 * fields, and writeToParcel packs them into one Bundle under string keys. The Parcel constructor
 * reads the same keys back, and toAccount builds a fresh TAccount from the stored fields. The keys
 * written and read must stay identical on both sides, because a renamed key silently reads back as
 * null or zero.
 */
package com.ralvera.android.app.account;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.StringUtils2;
import com.ralvera.Timestamp;
import com.ralvera.core.struct.TAccount;

public class AccountParcelable implements Parcelable {

  private final AccountId accountId;
  private final String name;
  private final String jid;
  private final FlakeId organizationId;
  private final FlakeId avatarId;
  private final TAccount.Type type;
  private final Timestamp updated;
  private final String bitcoinAddress;
  private final String publicKey;
  private final Optional<String> username;

  /**
   * Android uses this creator to rebuild single instances and arrays when unparcelling; it only
   * delegates to the Parcel constructor.
   */
  public static final Parcelable.Creator<AccountParcelable> CREATOR = new Parcelable.Creator<AccountParcelable>() {


    @Override public AccountParcelable createFromParcel(final Parcel source) {
      return new AccountParcelable(source);
    }

    @Override public AccountParcelable[] newArray(final int size) {
      return new AccountParcelable[size];
    }
  };

  @SuppressWarnings ("deprecation")
  public AccountParcelable(final Parcel in) {
    // All fields travel in one Bundle, so the keys matter and read order does not; the no-argument
    // readBundle is the deprecated form that the annotation covers.
    final Bundle bundle = in.readBundle();
    // If the Bundle has no "id" key, getLong yields 0 and the id becomes AccountId.fromLong(0).
    this.accountId = AccountId.fromLong(bundle.getLong("id"));
    this.name = bundle.getString("name");
    this.jid = bundle.getString("jid");
    this.organizationId = readEntityId(bundle, "organization_id");
    this.avatarId = readEntityId(bundle, "avatar_id");
    this.type = (TAccount.Type) bundle.getSerializable("type");
    // "updated" is written only for a non-null timestamp, so when the key is absent the field is
    // restored as null rather than as a zero timestamp.
    if (bundle.containsKey("updated")) {
      this.updated = Timestamp.ofMillis(bundle.getLong("updated"));
    } else {
      this.updated = null;
    }
    this.bitcoinAddress = bundle.getString("bitcoin_address");
    this.publicKey = bundle.getString("pub_key");
    // The username is written with orNull, so a missing or null string comes back as
    // Optional.absent().
    this.username = Optional.fromNullable(bundle.getString("username"));
  }

  private AccountParcelable(final TAccount tAcc) {
    this.accountId = tAcc.getID();
    this.name = tAcc.getName();
    this.jid = tAcc.getJID();
    this.organizationId = tAcc.getOrganizationID();
    this.avatarId = tAcc.getAvatarID();
    this.type = tAcc.getType();
    this.updated = tAcc.getUpdated();
    this.bitcoinAddress = tAcc.getBitcoinAddress();
    this.publicKey = tAcc.getPublicKey();
    this.username = tAcc.getUsername();
  }

  public static AccountParcelable fromAccount(final TAccount account) {
    return new AccountParcelable(account);
  }

  /**
   * Builds a new TAccount on each call, so callers can change the result without affecting this
   * parcelable.
   */
  public final TAccount toAccount() {
    final TAccount result = new TAccount();
    result.setID(this.accountId);
    result.setName(this.name);
    result.setJID(this.jid);
    result.setOrganizationID(this.organizationId);
    result.setAvatarID(this.avatarId);
    result.setType(this.type);
    result.setUpdated(this.updated);
    result.setBitcoinAddress(this.bitcoinAddress);
    result.setPublicKey(this.publicKey);
    // username must hold an Optional instance, so the TAccount given to fromAccount must not
    // return null from getUsername.
    result.setUsername(this.username.orNull());
    return result;
  }

  /**
   * Ids are stored as strings. A missing, null or blank value reads back as null, and any other
   * value is parsed with FlakeId.fromString.
   */
  private static FlakeId readEntityId(final Bundle bundle, final String key) {
    final String entityIdString = bundle.getString(key);
    return StringUtils2.isBlank(entityIdString) ? null : FlakeId.fromString(entityIdString);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(final Parcel dest, final int flags) {
    final Bundle bundle = new Bundle();

    bundle.putLong("id", this.accountId.toLong());
    bundle.putString("name", this.name);
    bundle.putString("jid", this.jid);
    // A null id is written as a null string, which readEntityId turns back into null.
    bundle.putString("organization_id", this.organizationId == null ? null : this.organizationId.toString());
    bundle.putString("avatar_id", this.avatarId == null ? null : this.avatarId.toString());
    bundle.putSerializable("type", this.type);
    if (this.updated != null) {
      bundle.putLong("updated", this.updated.millis);
    }
    bundle.putString("bitcoin_address", this.bitcoinAddress);
    bundle.putString("pub_key", this.publicKey);
    bundle.putString("username", this.username.orNull());

    dest.writeBundle(bundle);
  }
}
