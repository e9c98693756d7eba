package com.ralvera.android.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.common.base.Supplier;

import org.robolectric.Robolectric;

/** The phone's contacts in a test (Robolectric has no contacts provider): ContactsContract data rows, one phone number each. */
public class PhoneContacts extends ContentProvider {
    private static String[] contacts = {};

    /** Gives the app these contacts: name, phone, name, phone, ... */
    public static void install(String... namesAndPhones) {
        contacts = namesAndPhones;
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Until the signed-in session has read the phone's contacts. */
    public static void awaitRead() {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !WiperApplication.getInstance().addressBook.items.isEmpty();
            }
        });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME, "display_name_source", ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI, ContactsContract.Data.PHOTO_URI});
        for (int i = 0; i < contacts.length; i += 2) {
            long id = i / 2 + 1;
            rows.addRow(new Object[]{id, id, contacts[i], ContactsContract.DisplayNameSources.STRUCTURED_NAME,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, contacts[i + 1], null, null});
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
