package com.ralvera.wallet.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;

/**
 * A payment to make: the recipient's address, the amount (zero when not given), the memo stored
 * with the transaction and the message shown with it.
 */
public final class BitcoinPayment implements Parcelable {
    private final Address address;
    private final Coin amount;
    public final String memo;
    public final String message;

    public BitcoinPayment(Address address, Coin amount, String memo, String message) {
        this.address = address;
        this.amount = amount == null ? Coin.ZERO : amount;
        this.memo = memo;
        this.message = message;
    }

    public static BitcoinPayment fromAddress(Address address) {
        return new BitcoinPayment(address, Coin.ZERO, null, null);
    }

    public static BitcoinPayment empty() {
        return new BitcoinPayment(null, Coin.ZERO, null, null);
    }

    public Address getAddress() {
        return address;
    }

    public Coin getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address == null ? null : address.toString());
        dest.writeLong(amount.value);
        dest.writeString(memo);
        dest.writeString(message);
    }

    public static final Creator<BitcoinPayment> CREATOR = new Creator<BitcoinPayment>() {
        @Override
        public BitcoinPayment createFromParcel(Parcel source) {
            final String address = source.readString();
            try {
                return new BitcoinPayment(address == null ? null : new Address(null, address),
                        Coin.valueOf(source.readLong()), source.readString(), source.readString());
            } catch (AddressFormatException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BitcoinPayment[] newArray(int size) {
            return new BitcoinPayment[size];
        }
    };
}
