package com.ralvera.android.ui.chats;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvera.AccountId;

/**
 * What to forward: a stored geolocation message of a chat, or an attachment by its remote id.
 */
public final class ForwardCommand implements Parcelable {

    public enum Type {
        GEOLOCATION, ATTACHMENT
    }

    public final Type type;
    public final String accountId;
    public final String itemId;

    private ForwardCommand(final Type type, final String accountId, final String itemId) {
        this.type = type;
        this.accountId = accountId;
        this.itemId = itemId;
    }

    public static ForwardCommand forGeolocation(final AccountId accountId, final Object messageId) {
        return new ForwardCommand(Type.GEOLOCATION, accountId.toString(), messageId.toString());
    }

    public static ForwardCommand forAttachment(final String remoteId) {
        return new ForwardCommand(Type.ATTACHMENT, null, remoteId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(type.name());
        dest.writeString(accountId);
        dest.writeString(itemId);
    }

    public static final Creator<ForwardCommand> CREATOR = new Creator<ForwardCommand>() {
        @Override
        public ForwardCommand createFromParcel(final Parcel source) {
            return new ForwardCommand(Type.valueOf(source.readString()), source.readString(), source.readString());
        }

        @Override
        public ForwardCommand[] newArray(final int size) {
            return new ForwardCommand[size];
        }
    };
}
