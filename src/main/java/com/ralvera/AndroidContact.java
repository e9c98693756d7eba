/*
 * Builds a contact from consecutive rows of an Android contacts Data cursor, collecting raw
 * contact ids, normalised emails and phones, names and photo URIs, and merges two contacts through
 * MERGER. fromCursor reads through a CursorReader and leaves the cursor on the first row it did
 * not consume, so a caller can loop over the whole result. The sets are mutable and MERGER changes
 * its first argument in place, so equals and hashCode, which cover all these fields, give other
 * results after a merge.
 */
package com.ralvera;

import com.google.common.base.CharMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.common.base.Optional;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contact, that combines and merges raw phone-book contacts.
 */
public class AndroidContact {

  private static final Logger log = LoggerFactory.getLogger(AndroidContact.class);

  /**
   * Characters kept in a phone number; MERGER also uses it to tell a name made only of such
   * characters, such as "+4412345", from a real name.
   */
  public static final CharMatcher phoneNumberChars =
      CharMatcher.inRange('0', '9').or(CharMatcher.is('+'));

  /**
   * Shared merger; its apply mutates and returns the first contact.
   */
  public static BinaryFunction<AndroidContact, AndroidContact, AndroidContact> MERGER =
      new ContactMerger();

  private long contactId;
  /**
   * Ids of every raw contact folded into this one, by fromCursor grouping and by merges.
   */
  final Set<Long> rawContactIds = new HashSet<>();
  public Optional<String> displayName = Optional.absent();
  public Optional<String> realName = Optional.absent();
  public final Set<String> emails = new HashSet<>();
  public final Set<String> phones = new HashSet<>();
  private final Set<String> emailsAndPhones =
      ArrayUtils.union(emails, phones);
  public Optional<Uri> avatarPreviewUri = Optional.absent();
  public Optional<Uri> avatarUri = Optional.absent();

  /**
   * Expects the cursor on a valid row, since the loop reads before it moves; rows must be sorted
   * so that rows to group sit next to each other.
   */
  public static AndroidContact fromCursor(final Cursor cursor) {
    final CursorReader reader = new CursorReader(cursor);
    final long cid = reader.getLongColumn(ContactsContract.Data.CONTACT_ID);
    // Values from the first row seed these accumulators; inside the loop each keeps its first
    // present value, so later rows only fill in what is still absent.
    Optional<String> displayName = reader.getDisplayName();
    Optional<String> realName = reader.getFallbackName();
    Optional<Uri> previewAvatar = Optional.fromNullable(reader.getPhotoThumbUri());
    Optional<Uri> photoUri = Optional.fromNullable(reader.getPhotoUri());

    final AndroidContact contact = new AndroidContact();
    do {
      contact.rawContactIds.add( reader.getLongColumn(ContactsContract.Data.RAW_CONTACT_ID) );

      final String contactData = reader.getStringColumn(ContactsContract.Data.DATA1);
      if( reader.isEmail() ){
        contact.emails.add(StringUtils2.trim( StringUtils2.lowerCase(contactData, Locale.ENGLISH) ));
      }else{
        // Keeps only digits and '+', so "+1 (555) 010-0000" becomes "+15550100000"; a number with
        // none of these becomes empty and is dropped below, as is a special code ("*#06#"), which
        // is told by the entry as written.
        final String number = phoneNumberChars.negate().removeFrom(contactData);
        if( StringUtils2.isNotBlank(number) && !PhoneNumberHelper.isSpecialCode(contactData) ){
          contact.phones.add(number);
        }
      }

      previewAvatar = previewAvatar.or( Optional.fromNullable(reader.getPhotoThumbUri()) );
      photoUri = photoUri.or( Optional.fromNullable(reader.getPhotoUri()) );
      displayName = displayName.or( reader.getDisplayName() );
      realName = realName.or( reader.getFallbackName() );

      // Rows of one contact follow each other; rows with the same display name are merged too.
      if( !cursor.moveToNext() || reader.getLongColumn(ContactsContract.Data.CONTACT_ID) != cid
          && !( displayName.isPresent() && StringUtils2.equalsIgnoreCase(reader.getStringColumn(ContactsContract.Data.DISPLAY_NAME), displayName.get()) )
          ){
        // The cursor is left on the next unconsumed row or after the last. Example: rows Ann/7,
        // Ann/9, Bob/9 give one contact with raw ids from both Ann rows, then stop on Bob, since
        // both its id and name differ from 7 and Ann.
        break;
      }
    }while( true );

    // Only the first row's contact id is kept, even when rows of other ids were grouped by name.
    contact.contactId = cid;
    contact.displayName = displayName;
    contact.realName = realName;
    contact.avatarPreviewUri = previewAvatar;
    contact.avatarUri = photoUri;
    return contact;
  }

  /**
   * Calls ArrayUtils.union on every call, so the result is taken from the sets as they are now.
   */
  public final Set<String> getEmailsAndPhones() {
    return ArrayUtils.union(emails, phones);
  }

  /**
   * Equal only when contact id, raw ids, both names, email and phone sets, their union and both
   * photo URIs all match; each null check counts two nulls as equal.
   */
  @Override
  public boolean equals(Object o) {
    if(o == this) return true;
    if(!(o instanceof AndroidContact)) return false;
    AndroidContact other = (AndroidContact)o;
    if(!(this instanceof AndroidContact)) return false;
    if(contactId != other.contactId) return false;

    checkRawIds: {
      Set thisRawIds = this.rawContactIds;
      Set otherRawIds = other.rawContactIds;
      if(thisRawIds == null) {
        if(otherRawIds == null) {
          break checkRawIds;
        }
      } else if(thisRawIds.equals(otherRawIds)) {
        break checkRawIds;
      }

      return false;
    }

    checkDisplayName: {
      Optional thisDisplayName = this.displayName;
      Optional otherDisplayName = other.displayName;
      if(thisDisplayName == null) {
        if(otherDisplayName == null) {
          break checkDisplayName;
        }
      } else if(thisDisplayName.equals(otherDisplayName)) {
        break checkDisplayName;
      }

      return false;
    }

    checkRealName: {
      Optional thisRealName = this.realName;
      Optional otherRealName = other.realName;
      if(thisRealName == null) {
        if(otherRealName == null) {
          break checkRealName;
        }
      } else if(thisRealName.equals(otherRealName)) {
        break checkRealName;
      }

      return false;
    }

    checkEmails: {
      Set thisEmails = this.emails;
      Set otherEmails = other.emails;
      if(thisEmails == null) {
        if(otherEmails == null) {
          break checkEmails;
        }
      } else if(thisEmails.equals(otherEmails)) {
        break checkEmails;
      }

      return false;
    }

    Set thisStrings = this.phones;
    Set otherStrings = other.phones;
    if(thisStrings == null) {
      if(otherStrings != null) {
        return false;
      }
    } else if(!thisStrings.equals(otherStrings)) {
      return false;
    }

    checkEmailsAndPhones: {
      thisStrings = this.getEmailsAndPhones();
      otherStrings = other.getEmailsAndPhones();
      if(thisStrings == null) {
        if(otherStrings == null) {
          break checkEmailsAndPhones;
        }
      } else if(thisStrings.equals(otherStrings)) {
        break checkEmailsAndPhones;
      }

      return false;
    }

    checkAvatarPreview: {
      Optional thisPreviewUri = this.avatarPreviewUri;
      Optional otherPreviewUri = other.avatarPreviewUri;
      if(thisPreviewUri == null) {
        if(otherPreviewUri == null) {
          break checkAvatarPreview;
        }
      } else if(thisPreviewUri.equals(otherPreviewUri)) {
        break checkAvatarPreview;
      }

      return false;
    }

    Optional thisAvatarUri = this.avatarUri;
    Optional otherAvatarUri = other.avatarUri;
    if(thisAvatarUri == null) {
      if(otherAvatarUri != null) {
        return false;
      }
    } else if(!thisAvatarUri.equals(otherAvatarUri)) {
      return false;
    }

    return true;
  }


  /**
   * Uses the same fields as equals, multiplier 59 and 43 for null, and folds the long id by xoring
   * its high and low 32 bits; a contact kept in a hash set or map must not be changed.
   */
  @Override
  public int hashCode() {
    int result = 1;
    long $contactId = this.contactId;
    int result1 = result * 59 + (int)($contactId >>> 32 ^ $contactId);
    Set $rawContactIds = this.rawContactIds;
    result1 = result1 * 59 + ($rawContactIds == null?43:$rawContactIds.hashCode());
    Optional $displayName = this.displayName;
    result1 = result1 * 59 + ($displayName == null?43:$displayName.hashCode());
    Optional $realName = this.realName;
    result1 = result1 * 59 + ($realName == null?43:$realName.hashCode());
    Set $emails = this.emails;
    result1 = result1 * 59 + ($emails == null?43:$emails.hashCode());
    Set $phones = this.phones;
    result1 = result1 * 59 + ($phones == null?43:$phones.hashCode());
    Set $emailsAndPhones = this.getEmailsAndPhones();
    result1 = result1 * 59 + ($emailsAndPhones == null?43:$emailsAndPhones.hashCode());
    Optional $avatarPreviewUri = this.avatarPreviewUri;
    result1 = result1 * 59 + ($avatarPreviewUri == null?43:$avatarPreviewUri.hashCode());
    Optional $avatarUri = this.avatarUri;
    result1 = result1 * 59 + ($avatarUri == null?43:$avatarUri.hashCode());
    return result1;
  }

  /**
   * Lists every field, including the computed union of emails and phones.
   */
  @Override
  public String toString() {
    return "AndroidContact(ID=" + this.contactId + ", rawIDs=" + this.rawContactIds + ", displayName=" + this.displayName + ", realName=" + this.realName + ", emails=" + this.emails + ", phones=" + this.phones + ", emailsAndPhones=" + this.getEmailsAndPhones() + ", avatarPreviewUri=" + this.avatarPreviewUri + ", avatarUri=" + this.avatarUri + ")";
  }

  /**
   * Raw BinaryFunction; apply2 casts both arguments to AndroidContact, so other types fail with
   * ClassCastException.
   */
  static final class ContactMerger implements BinaryFunction {

    @Override
    public final Object apply2(Object v1, Object v2) {
      return this.apply(( AndroidContact ) v1, ( AndroidContact ) v2);
    }

    private ContactMerger() {}

    /**
     * Adds B's raw ids, emails and phones to A, takes B's photo URIs and real name only where A
     * has none, and returns A itself; a null B returns A unchanged and A keeps its contact id.
     */
    public final AndroidContact apply(final AndroidContact contactA, final AndroidContact contactB) {
      //Merge B into A, so that A will look like this:
      //
      //A' = A + B

      log.debug( "About to merge {} with {}", contactA.displayName, contactB != null ? contactB.displayName : null );

      if( contactB != null ){
        contactA.rawContactIds.addAll(contactB.rawContactIds);
        contactA.emails.addAll(contactB.emails);
        contactA.phones.addAll(contactB.phones);
        contactA.avatarPreviewUri = contactA.avatarPreviewUri.or(contactB.avatarPreviewUri);
        contactA.avatarUri = contactA.avatarUri.or(contactB.avatarUri);
        contactA.realName = contactA.realName.or(contactB.realName);

        // A's display name is replaced only when both are present and A's consists solely of
        // digits and '+' while B's does not: A "+15550100000" with B "Ann" gives "Ann"; an empty
        // name counts as number-like, since matchesAllOf holds on empty text.
        if( contactA.displayName.isPresent() && contactB.displayName.isPresent() ){
          final String nameA = contactA.displayName.get();
          final String nameB = contactB.displayName.get();

          if( phoneNumberChars.matchesAllOf(nameA) && !phoneNumberChars.matchesAllOf(nameB) ){
            contactA.displayName = contactB.displayName;
          }
        }
      }

      return contactA;
    }
  }
}
