/*
 * Queries the Android contacts Data table for email and phone rows, leaving out given values such
 * as the user's own email and phone. The rows are sorted by display name and contact ID so that
 * AndroidContact.read can group neighbouring rows into contacts. As a Callable, the reader can run
 * on an executor and produce the list in one call. The constructor registers a ContentObserver on
 * the Data URI, so any change to contact data is passed on to this reader's observers through
 * ObservableSupport. Static helpers build the placeholder selection, dump any table's rows to the
 * log and concatenate arrays.
 */
package com.ralvera.android.app.addressbook.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.addressbook.UserContactData;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Lists.newArrayList;

public class AndroidContactsReader implements Observable<AndroidContactsReader>, Callable<List<AndroidContact>> {

    /**
     * A Function that removes the key from the wrapped map and returns the value that was removed,
     * or null.
     */
    @RequiredArgsConstructor
    private static class RemoveFromMap<Key, Value> implements Function<Key, Value> {
        private final Map<Key, Value> map;

        public static <Key, Value> Function<Key, Value> with(Map<Key, Value> map) {
            return new RemoveFromMap<Key, Value>(map);
        }

        @Override
        public Value apply(Key input) {
            return map.remove(input);
        }

    }

    /**
     * Called on the handler's thread when the Data URI changes; it only relays the change to this
     * reader's observers.
     */
    private class DataObserver extends ContentObserver {
        public DataObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            observableSupport.notifyObservers();
        }

    }


    private static final Logger log = LoggerFactory.getLogger(AndroidContactsReader.class);
    private static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

    private final ObservableSupport<AndroidContactsReader> observableSupport = new ObservableSupport<AndroidContactsReader>(this);
    private final Context context;
    private final UserContactData userContactData;

    public AndroidContactsReader(Context context, UserContactData userContactData) {
        this.context = context;
        this.userContactData = userContactData;

        // Registration happens at construction, so changes are reported from then on. With false,
        // changes to descendant URIs are not delivered.
        context.getContentResolver().registerContentObserver(CONTENT_URI, false, new DataObserver(WiperApplication.getInstance().getExecutor().handler));
    }

    @Override
    public List<AndroidContact> call() {
        // Leaves the user's own email and phone out of the result; null values are removed in
        // read.
        return read(context, userContactData.getEmail(), userContactData.getPhone());
    }

    /**
     * Excluded values are matched exactly against DATA1, the column that holds the email address
     * or phone number.
     */
    public static List<AndroidContact> read(Context context, String ... excludedData) {
        final List<String> emailPhoneMimeTypes = newArrayList(
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

        final List<String> excludedValues = newArrayList(excludedData);

        // Dropping nulls keeps placeholders and bound arguments in step, because each remaining
        // value gets exactly one "?".
        Iterables.removeAll(excludedValues, Collections.singleton(null));

        // Two mime types and one excluded value give "(mimetype=? OR mimetype=?) AND (data1!=?)".
        // With no exclusions, the second group is "(1)", which matches every row.
        String where = "(" + where(ContactsContract.Data.MIMETYPE, emailPhoneMimeTypes.size(), true) + ") AND (" + where(ContactsContract.Data.DATA1, excludedValues.size(), false) + ")";

        // Arguments are bound in placeholder order, so the mime types must come before the
        // excluded values.
        String[] whereArgs = Iterables.toArray(Iterables.concat(emailPhoneMimeTypes, excludedValues), String.class);

        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            // AndroidContact.read depends on this sort order to find all rows of one contact next
            // to each other.
            cursor = resolver.query(CONTENT_URI, null, where, whereArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC, " + ContactsContract.Data.CONTACT_ID + " ASC");
            log.error("AddressBook has {} query matches for raw contacts", cursor.getCount());

            final List<AndroidContact> androidContacts = newArrayList();

            // AndroidContact.read advances the cursor itself
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                final AndroidContact nextContact = AndroidContact.read(context, cursor);

                // Contacts left with no email or phone after filtering are skipped.
                if (nextContact.isValid()) {
                    androidContacts.add(nextContact);
                }
            }

            log.error("AddressBook size: {} people", androidContacts.size());

            return androidContacts;
        } finally {
            // The cursor is closed even when reading throws.
            if (cursor != null)  {
                cursor.close();
            }
        }

    }

    /**
     * Writes every column of every row of any URI at debug level, joining columns as "name: value
     * | name: value".
     */
    public static void logAllRows(Context context, Uri contentUri, String orderBy, String loggingContext) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = resolver.query(contentUri, null, null, null, orderBy);

            for (
                    cursor.moveToFirst();
                    !cursor.isAfterLast();
                    cursor.moveToNext()
                ) {
                final StringBuilder stringBuilder = new StringBuilder();

                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    if (column > 0) {
                        stringBuilder.append(" | ");
                    }

                    stringBuilder.append(cursor.getColumnName(column)).append(": ").append(cursor.getString(column));
                }

                log.debug("{}: {}", loggingContext, stringBuilder.toString());
            }
        } catch (Exception e) {
            // failures of this debug dump are ignored
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }


    /**
     * Equality clauses are joined with OR, so any value matches; inequality clauses are joined
     * with AND, so no value matches. For example, where("data1", 2, false) gives "data1!=? AND
     * data1!=?". A count of zero or less gives "1".
     */
    private static String where(String columnName, int valueCount, boolean forEqual) {
        final String where;

        if (valueCount <= 0) {
            where = "1";
        } else if (valueCount == 1) {
            where = columnName + equalsSign(forEqual) + "?";
        } else {
            final String delimeter = forEqual ? " OR " : " AND ";
            where = StringUtils.join(Collections.nCopies(valueCount, columnName + equalsSign(forEqual) + "?"), delimeter);
        }

        return where;
    }

    private static String equalsSign(boolean forEqual) {
        return forEqual ? "=" : "!=";
    }
    
    /**
     * Copies the arrays one after another into a single new array, whose runtime type is Object[];
     * inputs of length 2 and 3 give length 5, with the second starting at index 2.
     */
    public static <T, U extends T> T[] copyArrays(U[]... arrays) {
    	int arraySize = 0;
    	
    	for (U[] array: arrays) {
    		arraySize += array.length;
    	}
    	
    	final T[] result = (T[]) new Object[arraySize];
    	int pos = 0;
    	
    	for (U[] array: arrays) {
    		System.arraycopy(array, 0, result, pos, array.length);
    		pos += array.length;
    	}
    	
    	return result;
    }

    @Override
    public void addObserver(Observer<? super AndroidContactsReader> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super AndroidContactsReader> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

}
