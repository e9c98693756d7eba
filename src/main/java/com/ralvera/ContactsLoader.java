/*
 * Loads the address book as AndroidContact objects and tells its observers whenever the result may
 * have changed. call queries the contacts Data table for email and phone rows, leaves out rows
 * whose data equals the user's own name or phone, groups rows with AndroidContact.fromCursor and
 * keeps only contacts with at least one email or phone. Observers are notified from two sources:
 * the contacts provider's content observer and updates of the UserContactInfo.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.google.common.collect.Lists;
import com.ralvera.android.app.WiperApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads local addressbook contacts, based on UserContactInfo provided.
 */
public class ContactsLoader implements Observable<ContactsLoader>, Callable {

  private static final Logger LOG = LoggerFactory.getLogger(ContactsLoader.class);

  private static final Uri CONTACT_DATA_URI = ContactsContract.Data.CONTENT_URI;

  private final Context context; //Context, to be used for data querying.
  private final UserContactInfo source;

  private final ObservableValue<ContactsLoader> observers = ObservableValue.of(this);

  public ContactsLoader(final Context context, final UserContactInfo source) {

    this.context = context;
    this.source = source;

    // Change callbacks run on the application executor's handler; false watches only this URI, not
    // its descendants.
    context.getContentResolver().
        registerContentObserver(CONTACT_DATA_URI, false, new ContactsObserver(WiperApplication.getInstance().getExecutor().handler));
    // The user's own name and phone are left out of the query, so a change of them (as at login)
    // loads the contacts again.
    source.addObserver(new Observer<UserContactInfo>() {
      @Override
      public void handleUpdate(final UserContactInfo changed) {
        observers.notifyObservers();
      }
    });
  }

  /**
   * Zero or fewer values give "1", which matches every row; one gives "field=?" or "field!=?";
   * three with in false give "data1!=? AND data1!=? AND data1!=?", and with in true the terms are
   * joined by OR.
   */
  private static String buildWhereClause(final String field, final int valCount, final boolean in) {

    final String clause;
    if( valCount <= 0 ){
      clause = "1";
    }else if( valCount == 1 ){
      clause = field + comparisonOperator(in) + "?";
    }else{
      final String binder = (in) ? " OR " : " AND ";
      final List<String> placeholders = Collections.nCopies(valCount, field + comparisonOperator(in) + "?");
      clause = StringUtils2.join(placeholders, binder);
    }

    return clause;
  }

  private static String comparisonOperator(final boolean in) {
    return (in) ? "=" : "!=";
  }

  private static List<AndroidContact> queryContacts(final Context context, final String... toExclude) {

    final List<String> targetMimeTypes = Lists.newArrayList(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

    final List<String> excluded = Lists.newArrayList(toExclude);
    // Drops every null value, so an unset name or phone adds no placeholder and the bind arguments
    // still match the clause.
    excluded.removeAll(Checks.notNull(Collections.singleton((String)null)));

    final String clause = "("
        + buildWhereClause(ContactsContract.CommonDataKinds.Contactables.MIMETYPE, targetMimeTypes.size(), true)
        + ")"
        + " AND "
        + "("
        + buildWhereClause(ContactsContract.CommonDataKinds.Contactables.DATA1, excluded.size(), false)
        + ")";
    // Bind arguments follow the clause order: the two MIME types first, then the excluded values.
    final String[] args = CollectionUtils.toArray(CollectionUtils.concat(targetMimeTypes, excluded), String.class);

    // Sorting by name, then id, puts next to each other the rows that fromCursor groups.
    final String sortOrder = ContactsContract.Data.DISPLAY_NAME + " ASC" + ", " +
        ContactsContract.Data.CONTACT_ID + " ASC";

    Cursor cursor = null;
    try{
      cursor = context.getContentResolver().query(CONTACT_DATA_URI, null, clause, args, sortOrder);

      final List<AndroidContact> contacts = new ArrayList<>();
      // fromCursor advances the cursor past all rows of one contact
      for( cursor.moveToFirst(); !cursor.isAfterLast(); ) {

        final AndroidContact contact = AndroidContact.fromCursor(cursor);

        // A contact can end up empty when its only phone entries were stripped to nothing or were
        // special codes.
        final boolean noContacts = contact.emails.isEmpty() && contact.phones.isEmpty();
        if( !noContacts ){
          contacts.add(contact);
        }
      }

      return contacts;

    }finally{
      // Closes the cursor even when reading throws.
      if( cursor != null ){
        cursor.close();
      }
    }
  }

  @Override
  public List<AndroidContact> call() {
    return queryContacts(context, source.name, source.phone);
  }

  @Override
  public boolean addObserver(final Observer<? super ContactsLoader> observer) {
    return observers.addObserver(observer);
  }

  @Override
  public boolean removeObserver(final Observer<? super ContactsLoader> observer) {
    return observers.removeObserver(observer);
  }

  @Override
  public void notifyObservers() {
    observers.notifyObservers();
  }

  final class ContactsObserver extends ContentObserver {

    public ContactsObserver(final Handler handler) {
      super(handler);
    }

    @Override
    public final void onChange(final boolean selfChange) {
      super.onChange(selfChange);
      observers.notifyObservers();
    }
  }
}
