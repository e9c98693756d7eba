/*
 * Wraps a cursor on ContactsContract.Data rows and reads columns by name. Every getter looks up
 * the column index and reads the current row, so values follow the cursor as it moves and nothing
 * is cached. Name getters report a name only when it comes from a structured name entry. Avatar
 * getters return null instead of throwing. Instances are created only through of.
 */
package com.ralvera.android.app.addressbook.impl;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.common.base.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import static android.provider.ContactsContract.Data.DISPLAY_NAME_SOURCE;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CursorAdapter {
    private final Cursor cursor;

    public long getID() {
        return getLong(ContactsContract.Data.CONTACT_ID);
    }

    public long getRawContactID() {
        return getLong(ContactsContract.Data.RAW_CONTACT_ID);
    }

    /**
     * Only a structured-name source counts; when the display name comes from another source, such
     * as an email or phone, the row has no name.
     */
    public boolean hasName() {
        return getNameSource() == ContactsContract.DisplayNameSources.STRUCTURED_NAME;
    }

    public String getName() {
    	return getString(ContactsContract.Data.DISPLAY_NAME);
    }

    /**
     * Returns absent both when the name source is not structured and when the display name is
     * null.
     */
    public Optional<String> getRealName() {
        return hasName() ? fromNullable(getName()) : Optional.<String>absent();
    }

    public Optional<String> getNameOption() {
        return hasName() ? Optional.of(getName()) : Optional.<String>absent();
    }

    public String getData() {
    	return getString(ContactsContract.Data.DATA1);
    }

    /**
     * Any exception while reading or parsing the thumbnail column is swallowed and gives null.
     */
    public Uri getAvatarPreviewUri() {
    	Uri uri = null;

    	try {
    		uri = Uri.parse(getString(ContactsContract.Data.PHOTO_THUMBNAIL_URI));
    	} catch (Exception ignored) {
            // no usable thumbnail URI
        }

    	return uri;
    }

    /**
     * Same handling as the thumbnail, for the full-size photo column.
     */
    public Uri getAvatarUri() {
    	Uri uri = null;

    	try {
    		uri = Uri.parse(getString(ContactsContract.Data.PHOTO_URI));
    	} catch (Exception ignored) {
            // no usable photo URI
        }

    	return uri;
    }

    public boolean isEmailRow() {
    	return StringUtils.equals(getMimeType(), Email.CONTENT_ITEM_TYPE);
    }

    public boolean isPhoneNumberRow() {
        return StringUtils.equals(getMimeType(), Phone.CONTENT_ITEM_TYPE);
    }

    @Override
    public String toString() {
    	return getClass().getSimpleName() + "(" +
    			"Position: " + cursor.getPosition() + ", " +
    			"ID: [" + getID() + "], rawID: [" + getRawContactID() + "], " +
    			"Name: [" + getName() + "], Has Name?: [" + hasName() + "], " +
    			"isEmail: [" + isEmailRow() + "], isPhone: [" + isPhoneNumberRow() + "], " +
    			"data: [" + getData() + "], " +
    			"avatar: [" + getAvatarUri() + "]" +
    			")";
    }

    private int getNameSource() {
        return getInt(DISPLAY_NAME_SOURCE);
    }

    private String getMimeType() {
    	return getString(ContactsContract.Data.MIMETYPE);
    }

    private int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    private long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    private String getString(String column) {
    	return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * The only way to create an instance, because the constructor is private.
     */
    public static CursorAdapter of(final Cursor cursor) {
        return new CursorAdapter(cursor);
    }
}
