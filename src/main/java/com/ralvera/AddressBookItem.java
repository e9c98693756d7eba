/*
 * Defines the contract of an address book entry, which has names, emails, phones, photos and an
 * optional account. Shared Guava functions and predicates over it let callers filter, transform
 * and look up items without writing their own adapters. Items are Comparable, so lists of them can
 * be sorted.
 */
package com.ralvera;

import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Predicate;
import com.google.common.base.Function;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;

import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.ImmutablePair;

public interface AddressBookItem extends Comparable<AddressBookItem> {

	Function<AddressBookItem, Set<String>> EMAIL_SET_FUNCTION = new EmailsGetter();
	Function<AddressBookItem, Set<String>> PHONE_SET_FUNCTION = new PhonesGetter();
	Predicate<ImmutablePair<String, AddressBookItem>> PAIR_ADDRESS_MATCHER = new PairAddressMatcher();
	Predicate<AddressBookItem> HAS_ACCOUNT_PREDICATE = new HasAccountPredicate();
	Function<AddressBookItem, Optional<FlakeId>> AVATAR_GETTER = new AvatarGetter();
	Function<AddressBookItem, Optional<Uri>> PHOTO_URI_GETTER = new PhotoUriOrDefaultGetter();
	Function<AddressBookItem, Optional<Uri>> PHOTO_URI_FIELD_GETTER = new PhotoUriGetter();
	Function<AddressBookItem, Optional<String>> BITCOIN_ADDRESS_GETTER = new BitcoinAddressGetter();
	/**
	 * True when getBitcoinAddress returns a present value.
	 */
	Predicate<AddressBookItem> HAS_BITCOIN_ADDRESS_FILTER = Predicates.compose(OptionalUtils.isPresentPredicate,
			BITCOIN_ADDRESS_GETTER);

	Function<AddressBookItem, String> DISPLAY_NAME_GETTER = new DisplayNameGetter();
	Function<AddressBookItem, Optional<String>> NICKNAME_GETTER = new NicknameGetter();
	Function<AddressBookItem, Optional<TAccountFull>> ACCOUNT_GETTER = new AccountGetter();

    /**
     * Keeps items with at least one email by negating an is-empty test on the email set;
     * PHONE_FILTER does the same for phones.
     */
    Predicate<AddressBookItem> EMAIL_FILTER = Predicates.not(
            Predicates.compose(PredicateFactories.<String>isEmpty(), EMAIL_SET_FUNCTION));

    Predicate<AddressBookItem> PHONE_FILTER = Predicates.not(
            Predicates.compose(PredicateFactories.<String>isEmpty(), PHONE_SET_FUNCTION));

	/**
	 * Collects the account's email, phone and Facebook id into a set and drops the empty ones. For
	 * example, an account with email a@x, an empty phone and an empty Facebook id gives {a@x}.
	 */
	Function<TAccountFull, Set<String>> ACCOUNT_IDENTIFIERS_FUNCTION = new Function<TAccountFull, Set<String>>()
	{
		@Override
		public final Set<String> apply(@Nonnull TAccountFull account)
		{
			return ArrayUtils.filter(ArrayUtils.toSet(new String[]{account.getEmail(), account.getPhone(), account.getFacebookId()}),
					PredicateFactories.nonEmptyString);
		}
	};

	/**
	 * True when the item accepts the pair's string through hasIdentifier.
	 */
	final class PairAddressMatcher implements Predicate<ImmutablePair<String, AddressBookItem>>
	{
		@Override
		public final boolean apply(ImmutablePair<String, AddressBookItem> pair)
		{
			final String address = pair.getLeft();
			final AddressBookItem item = pair.getRight();
			return item.hasIdentifier(address);
		}
	}

	final class EmailsGetter implements Function<AddressBookItem, Set<String>>
	{
		@Override
		public final Set<String> apply(@Nonnull AddressBookItem item)
		{
			return item.getEmails();
		}
	}

	final class PhonesGetter implements Function<AddressBookItem, Set<String>>
	{
		@Override
		public final Set<String> apply(@Nonnull AddressBookItem item)
		{
			return item.getPhones();
		}
	}

	/**
	 * Prefers getDefaultPhotoUri and falls back to getPhotoUri; the result is absent only when
	 * both are absent.
	 */
	final class PhotoUriOrDefaultGetter implements Function<AddressBookItem, Optional<Uri>>
	{
		@Override
		public final Optional<Uri> apply(AddressBookItem item)
		{
			return item.getDefaultPhotoUri().or(item.getPhotoUri());
		}
	}

	final class AvatarGetter implements Function<AddressBookItem, Optional<FlakeId>>
	{
		@Override
		public final Optional<FlakeId> apply(AddressBookItem item)
		{
			return item.getAvatarId();
		}
	}

	final class PhotoUriGetter implements Function<AddressBookItem, Optional<Uri>>
	{
		@Override
		public final Optional<Uri> apply(AddressBookItem item)
		{
			return item.getPhotoUri();
		}
	}

	final class HasAccountPredicate implements Predicate<AddressBookItem>
	{
		@Override
		public final boolean apply(AddressBookItem item)
		{
			return item.hasAccount();
		}
	}

	final class BitcoinAddressGetter implements Function<AddressBookItem, Optional<String>>
	{
		@Override
		public final Optional<String> apply(AddressBookItem item)
		{
			return item.getBitcoinAddress();
		}
	}

	final class DisplayNameGetter implements Function<AddressBookItem, String>
	{
		@Override
		public final String apply(AddressBookItem item)
		{
			return item.getDisplayName();
		}
	}

	final class NicknameGetter implements Function<AddressBookItem, Optional<String>>
	{
		@Override
		public final Optional<String> apply(AddressBookItem item)
		{
			return item.getNickname();
		}
	}

	final class AccountGetter implements Function<AddressBookItem, Optional<TAccountFull>>
	{
		@Override
		public final Optional<TAccountFull> apply(@Nonnull AddressBookItem item)
		{
			return item.getAccount();
		}
	}

	Optional<String> getBitcoinAddress();

	boolean hasIdentifier(String identifier);

	Optional<FlakeId> getAvatarId();

	/**
	 * MappingBuilder also indexes items under a non-empty label; null or empty means the item has
	 * no label entry.
	 */
	String getLabel();

	String getDisplayName();

	Optional<String> getNickname();

	Set<String> getEmails();

	Set<String> getPhones();

	/**
	 * In AbstractAddressBookItem this is the account's identifiers when an account is linked, and
	 * the local identifiers otherwise.
	 */
	Set<String> getAddresses();

	Set<String> getLocalIdentifiers();

	Optional<Uri> getPhotoUri();

	Optional<Uri> getDefaultPhotoUri();

	boolean hasAccount();

	Optional<TAccountFull> getAccount();

}
