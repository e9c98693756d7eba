/*
 * Builds one address-book contact from a run of adjacent rows in a contacts-data cursor, and
 * merges contacts together. read consumes rows as long as they share the first row's contact ID or
 * its display name, ignoring case. Emails and phone numbers go into de-duplicated sets. Names and
 * avatar URIs keep the first value found. read leaves the cursor on the first row it did not use,
 * so a caller can call it again to get the next contact. merge folds another contact into this one
 * in the same first-value-wins way, except that a display name made only of phone characters gives
 * way to one with letters. Lombok generates the accessors, equals/hashCode and toString.
 */
package com.ralvera.android.app.addressbook.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.ralvera.PhoneNumberHelper;
import com.ralvera.utils.Function2;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.collect.Iterables.getFirst;
import static com.google.common.collect.Sets.newHashSet;
import static java.util.Locale.ENGLISH;
import static org.apache.commons.lang3.StringUtils.containsOnly;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.trim;

@ToString
@EqualsAndHashCode
@Setter
@Getter
@Slf4j
public class AndroidContact {
	/**
	 * Exposes the instance merge as a Function2 so callers can fold contacts pairwise; the first
	 * argument is mutated and returned.
	 */
	private static class Merge implements Function2<AndroidContact, AndroidContact, AndroidContact> {

		@Override
		public AndroidContact apply(AndroidContact one, AndroidContact another) {
			log.debug("About to merge {} with {}", one.getDisplayName(), another.getDisplayName());
			return one.merge(another);
		}
		
	}
	
	private static String normalizeContactData(String contactData) {
		return trim(lowerCase(contactData, ENGLISH));
	}
	
	/**
	 * Lets rows with a different contact ID join the current contact when a name is already known
	 * and the row's display name equals it ignoring case.
	 */
	private static boolean hasSameDisplayNameAs(Optional<String> another, CursorAdapter cursorAdapter) {
		return another.isPresent() && StringUtils.equalsIgnoreCase(cursorAdapter.getName(), another.get());
	}
	
	/**
	 * The cursor must already be on a valid row. Grouping works only because the reader sorts by
	 * display name and then contact ID, which puts related rows next to each other.
	 */
	public static AndroidContact read(Context context, Cursor cursor) {
		final CursorAdapter cursorAdapter = CursorAdapter.of(cursor);
		final long ID = cursorAdapter.getID();

		// Seed values come from the first row; the loop below fills in only those that are still
		// absent.
		Optional<String> displayName = cursorAdapter.getNameOption();
		Optional<String> realName = cursorAdapter.getRealName();
		Optional<Uri> avatarPreviewUri = fromNullable(cursorAdapter.getAvatarPreviewUri());
		Optional<Uri> avatarUri = fromNullable(cursorAdapter.getAvatarUri());

		final AndroidContact item = new AndroidContact();

		// do-while so the current row is always consumed. Rows (5,"Ann"), (5,"Ann"), (9,"ann"),
		// (12,"Bob") give one contact from the first three rows, and the cursor stops on Bob's
		// row, or after the last row.
		do {
            item.rawIDs.add(cursorAdapter.getRawContactID());
			
			final String data = cursorAdapter.getData();
			
			// Any row that is not an email is treated as a phone; the reader's query returns only
			// email and phone rows.
			if (cursorAdapter.isEmailRow()) {
                item.emails.add(normalizeContactData(data));
            } else {
            	final String phoneNumber = normalizeContactData(data);
            	
            	// Skip blank entries and special command numbers
            	final boolean isValid = isNotBlank(phoneNumber) && !PhoneNumberHelper.isSpecialCode(phoneNumber);
            	
            	if (isValid) {
            		item.phones.add(phoneNumber);
            	}
            }
			
			// Optional.or keeps an existing value, so a later row only fills a gap and never
			// overrides an earlier one.
			avatarPreviewUri = avatarPreviewUri.or(fromNullable(cursorAdapter.getAvatarPreviewUri()));
			avatarUri = avatarUri.or(fromNullable(cursorAdapter.getAvatarUri()));

			displayName = displayName.or(cursorAdapter.getNameOption());
			realName = realName.or(cursorAdapter.getRealName());
		} while (cursor.moveToNext() && (cursorAdapter.getID() == ID || hasSameDisplayNameAs(displayName, cursorAdapter)));

		item.setID(ID);
		item.setDisplayName(displayName);
		item.setRealName(realName);
		item.setAvatarPreviewUri(avatarPreviewUri);
		item.setAvatarUri(avatarUri);

		return item;
	}

	/**
	 * Characters that mark a display name as phone-like in merge; a name made only of these has no
	 * letters.
	 */
	public static final String PHONE_CHARS = "+0123456789";
	
	public static Function2<AndroidContact, AndroidContact, AndroidContact> merge = new Merge();
	
	private long ID;
	/**
	 * Sets, so rows or merges that repeat a raw ID, email or phone add no duplicate.
	 */
	private final Set<Long> rawIDs = newHashSet();
	private Optional<String> displayName = absent();
	private Optional<String> realName = absent();
	
	private final Set<String> emails = newHashSet();
	private final Set<String> phones = newHashSet();
	
	private final Set<String> emailsAndPhones = Sets.union(emails, phones);

	private Optional<Uri> avatarPreviewUri = absent();
	private Optional<Uri> avatarUri = absent();
	
	/**
	 * Falls back from display name to real name to the first email or phone, and finally to "".
	 */
	public String getName() {
		return getDisplayName().or(getRealName()).or(getFirst(getEmailsAndPhones(), ""));
	}
	
	public Set<String> getEmailsAndPhones() {
		// Builds a fresh copy on each call; ImmutableSet keeps insertion order, so emails come
		// before phones.
		return ImmutableSet.<String>builder().addAll(getEmails()).addAll(getPhones()).build();
	}
	
	/**
	 * A contact whose rows were all blank or special-code numbers has neither and is dropped by
	 * the reader.
	 */
	public boolean isValid() {
		return !emails.isEmpty() || !phones.isEmpty();
	}
	
	/**
	 * Passing null leaves this contact unchanged. Otherwise the sets are unioned and absent
	 * Optionals are filled from the other contact.
	 */
	public AndroidContact merge(AndroidContact another) {
		if (another == null) {
			return this;
		}
		
		this.rawIDs.addAll(another.getRawIDs());
		
		this.emails.addAll(another.emails);
		this.phones.addAll(another.phones);
	
		this.avatarPreviewUri = avatarPreviewUri.or(another.avatarPreviewUri);
		this.avatarUri = avatarUri.or(another.avatarUri);
		
		this.realName = realName.or(another.realName);
		this.displayName = displayName.or(another.displayName);
		
		// When both had display names, one with letters wins: "+15551234" merged with "Ann"
		// becomes "Ann", while "Ann" merged with "+15551234" stays "Ann".
		if (displayName.isPresent() && another.displayName.isPresent()) {
			final String thisName = displayName.get(), anotherName = another.displayName.get();
			final String permittedChars = PHONE_CHARS;
			
			final boolean thisHasNoLetters = containsOnly(thisName, permittedChars);
			final boolean anotherHasNoLetters = containsOnly(anotherName, permittedChars);
			
			if (thisHasNoLetters && !anotherHasNoLetters) {
				this.displayName = another.displayName;
			}
		}
		
		return this;
	}
	
	/**
	 * Returns an email if there is one, otherwise a phone, otherwise "".
	 */
	public String getFirstOfContactDetails() {
		return getFirst(getEmailsAndPhones(), "");
	}
	
}
