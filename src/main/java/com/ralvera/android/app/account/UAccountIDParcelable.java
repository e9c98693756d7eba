/*
 * Wraps a single AccountId so it can travel in a Parcel, stored as a long under the "id" key of a
 * Bundle. It also provides Guava Functions that map ids to wrappers and wrappers back to ids.
 */
package com.ralvera.android.app.account;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralvera.AccountId;
import com.google.common.base.Function;

import javax.annotation.Nonnull;

public class UAccountIDParcelable implements Parcelable {

  /**
   * These are shared, stateless converters, suited to Guava transform helpers over collections of
   * ids or wrappers.
   */
  public static final Function<AccountId, UAccountIDParcelable> fromIdConverter =
    new IdToAccountIdFunction();
  public static final Function<UAccountIDParcelable, AccountId> toIdConverter =
    new AccountIdToIdFunction();

  final AccountId accountId;

  public static final Parcelable.Creator<UAccountIDParcelable> CREATOR = new Parcelable.Creator<UAccountIDParcelable>() {
    @Override public UAccountIDParcelable createFromParcel(final Parcel source) {
      return new UAccountIDParcelable(source);
    }

    @Override public UAccountIDParcelable[] newArray(final int size) {
      return new UAccountIDParcelable[size];
    }
  };

  @SuppressWarnings ("deprecation")
  public UAccountIDParcelable(final Parcel in) {
    final Bundle data = in.readBundle();
    // A Bundle without an "id" key yields AccountId.fromLong(0).
    this.accountId = AccountId.fromLong(data.getLong("id"));
  }

  private UAccountIDParcelable(final AccountId accountId) {
    this.accountId = accountId;
  }

  public static UAccountIDParcelable of(final AccountId accountId) {
    return new UAccountIDParcelable(accountId);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(final Parcel dest, final int flags) {
    final Bundle data = new Bundle();
    // This must use the same key that the Parcel constructor reads.
    data.putLong("id", this.accountId.toLong());
    dest.writeBundle(data);
  }

  static final class IdToAccountIdFunction implements Function<AccountId, UAccountIDParcelable> {
    @Override public UAccountIDParcelable apply(@Nonnull final AccountId input) {
      return of(input);
    }
  }

  static final class AccountIdToIdFunction implements Function<UAccountIDParcelable, AccountId> {
    @Override public AccountId apply(@Nonnull final UAccountIDParcelable input) {
      return input.accountId;
    }
  }
}
