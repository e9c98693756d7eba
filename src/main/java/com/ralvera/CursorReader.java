/*
 * Reads named columns from the current row of a contacts Data cursor without moving it, so
 * AndroidContact.fromCursor controls iteration. Names are read only when the row's display name
 * comes from a structured name; photo URIs come back null when reading or parsing fails.
 */
package com.ralvera;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.common.base.Optional;

public final class CursorReader {

  private final Cursor cursor;

  CursorReader(Cursor cursor) {
    this.cursor = cursor;
  }

  /**
   * Compares the row's display_name_source with STRUCTURED_NAME; any other source makes both name
   * getters return absent.
   */
  private boolean hasStructuredName() {
    final int colIndex = cursor.getColumnIndex("display_name_source");
    return cursor.getInt(colIndex) == ContactsContract.DisplayNameSources.STRUCTURED_NAME;
  }

  final long getLongColumn(final String name) {
    return cursor.getLong(cursor.getColumnIndex(name));
  }

  /**
   * Same as getDisplayName but wraps with fromNullable, so a null name gives absent.
   */
  public final Optional<String> getFallbackName() {
    Optional<String> name = Optional.absent();
    if( hasStructuredName() ){
      name = Optional.fromNullable(getStringColumn(ContactsContract.Data.DISPLAY_NAME));
    }

    return name;
  }

  public final Optional<String> getDisplayName() {
    Optional<String> name = Optional.absent();
    if( hasStructuredName() ){
      name = Optional.of(getStringColumn(ContactsContract.Data.DISPLAY_NAME));
    }

    return name;
  }

  final String getStringColumn(final String name) {
    return cursor.getString(cursor.getColumnIndex(name));
  }

  /**
   * Any exception while reading the column or parsing it is swallowed and yields null, which
   * callers wrap with Optional.fromNullable.
   */
  public final Uri getPhotoThumbUri() {
    Uri uri = null;

    try{
      String s = getStringColumn(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
      uri = Uri.parse(s);
    }catch( Exception e ){}

    return uri;
  }

  public final Uri getPhotoUri() {
    Uri uri = null;
    try{
      String s = getStringColumn(ContactsContract.Data.PHOTO_URI);
      uri = Uri.parse(s);
    }catch( Exception e ){}

    return uri;
  }

  /**
   * True only when the MIME type equals the email item type; fromCursor treats every other row as
   * a phone.
   */
  public final boolean isEmail() {
    return StringUtils2.contentEquals(getStringColumn(ContactsContract.Data.MIMETYPE), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
  }

  @Override
  public final String toString() {
    return this.getClass().getSimpleName() +
        "(" +
        "Position: " + cursor.getPosition() +
        ", ID: [" + getLongColumn(ContactsContract.Data.CONTACT_ID) + "]" +
        ", rawID: [" + getLongColumn(ContactsContract.Data.RAW_CONTACT_ID) + "]" +
        ", Name: [" + getStringColumn(ContactsContract.Data.DISPLAY_NAME) + "]" +
        ", Has Name?: [" + hasStructuredName() + "]" +
        ", isEmail: [" + isEmail() + "]" +
        ", isPhone: [" + StringUtils2.contentEquals(getStringColumn(ContactsContract.Data.MIMETYPE), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) + "]" +
        ", data: [" + getStringColumn(ContactsContract.Data.DATA1) + "]" +
        ", avatar: [" + getPhotoUri() + "]" +
        ")";
  }
}
