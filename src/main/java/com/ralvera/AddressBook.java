/*
 * Keeps the device's contacts as a sorted list of address book items, each paired with a matching
 * server account when the existing-users provider knows one, plus an index from identifiers and
 * labels to items for lookups. Contact changes from the ContactsSource reach SyncObserver, which
 * asks the server about contacts not yet known and rebuilds the items. Account updates from
 * ExistingUsersProvider reach UserUpdateObserver, which rebuilds the items and the two friends
 * lists. The sync state moves to Synchronizing on a contact change and to Synchronized after a
 * rebuild publishes, and observers are notified on the main thread once it does.
 */
package com.ralvera;

import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Collections2;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.SyncState;
import com.ralvera.core.struct.TAddressBookRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressBook extends AbstractSyncStateNotifier	implements PagedIterable<AddressBookItem, ContactResolver>, ContactResolver, SyncStateObservable {
	final static Logger logger = LoggerFactory.getLogger(AddressBook.class);

	/**
	 * Stateless and shared; buildIndex runs it on the background executor to produce the
	 * identifier index.
	 */
	private static final Function<List<AddressBookItem>, Multimap<String, AddressBookItem>> MAPPER = new MappingBuilder();
	/**
	 * Uses each item's compareTo; for AndroidAddressBookItem that puts real names first and empty
	 * or address-like names last.
	 */
	private static final Ordering<AddressBookItem> NATURAL_ORDER = Ordering.natural();

	final ContactsSource addressBook;
	public final SyncStateHolder syncTracker = new SyncStateHolder();

	/**
	 * Observers registered here receive this address book itself as the updated value.
	 */
	private final ObservableValue<ContactResolver> observers = new ObservableValue<ContactResolver>(this);

	public final UserContactInfo contactSource = new UserContactInfo();

	/**
	 * Built with this address book before the constructor body runs. While its coreHelper is
	 * absent, its syncItems returns a failed future and no server request is made.
	 */
	public final ExistingUsersProvider existingUsers = new ExistingUsersProvider(this);
	public final Function<Contact, Optional<AddressBookItem>> byAddressBookRecord = new Function<Contact, Optional<AddressBookItem>>(){
		@Override
		public final Optional<AddressBookItem> apply(@Nonnull Contact record) {
		    return findByRecord(record);
		}
	};

	public final Function<TAccountFull, Optional<AddressBookItem>> byAccount = new Function<TAccountFull, Optional<AddressBookItem>>(){
		@Override
		public final Optional<AddressBookItem> apply(@Nonnull TAccountFull account) {
			return findByAccount(account);
		}
	};

	/**
	 * These lists are replaced as a whole, never changed in place. items is set by buildIndex when
	 * its mapping is the latest one, and the friends lists are set after a UserUpdateObserver
	 * rebuild.
	 */
	public ImmutableList<AddressBookItem> items = ImmutableList.of();
	public ImmutableList<AddressBookItem> friends = ImmutableList.of();
	public ImmutableList<AddressBookItem> friendsWithWallet = ImmutableList.of();

	/**
	 * Starts as an empty multimap, so lookups made before the first build return empty collections
	 * instead of failing.
	 */
	private Multimap<String, AddressBookItem> identifierIndex = Multimaps.forMap(Collections.<String, AddressBookItem>emptyMap());
	/**
	 * Volatile so that the completion callback, which may run on another thread, sees the newest
	 * submission when it decides whether to publish.
	 */
	private volatile ListenableFuture<Multimap<String, AddressBookItem>> latestMapping;

	final ItemBuilder friendItemFactory = new ItemBuilder();

	/**
	 * Registers with the contacts source. State changes are forwarded to this object's listeners,
	 * and contact list updates start SyncObserver.
	 */
	public AddressBook(Context context) {
		SyncStateListener syncListener = new SyncStateListener();

		addressBook = new ContactsSource(context, contactSource);
		addressBook.addListener(syncListener);
		addressBook.addObserver(new SyncObserver());
		addressBook.setDebug(false);
		existingUsers.addObserver(new UserUpdateObserver());
	}

	/**
	 * Maps the list on the background executor while sorting it on the calling thread. The sorted
	 * items and the index are published together only once the mapping finishes, so readers never
	 * see items from one build paired with an index from another. A build that finishes after a
	 * newer one has started publishes nothing, so an older list never replaces a newer one.
	 */
	private ListenableFuture<Void> buildIndex(final List<AddressBookItem> list)
	{
		final ListeningExecutorService executor = WiperApplication.getInstance().executor;

		logger.debug("Started building mapping...");
		final ListenableFuture<Multimap<String, AddressBookItem>> mapping =
				executor.submit(FunctionCombinators.deferredApply(MAPPER, list));
		// Recorded before sorting starts, so a later call overwrites it and an older callback then
		// finds mapping != latestMapping and skips publishing.
		latestMapping = mapping;
		logger.debug("Started sorting...");
		final ImmutableList<AddressBookItem> sorted = NATURAL_ORDER.immutableSortedCopy(list);
		logger.debug("Sorted contacts!");
		return Futures.transform(mapping, new Function<Multimap<String, AddressBookItem>, Void>() {
			@Override
			public final Void apply(Multimap<String, AddressBookItem> result) {
				if (mapping == latestMapping) {
					items = sorted;
					identifierIndex = result;
				}
				logger.debug("Got map!");
				return GeneralUtils.nullVoid;
			}
		});
	}

	@Override
	public final AddressBookItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public final int getItemCount() {
		return items.size();
	}

    public final Optional<AddressBookItem> findByAnyIdentifier(String... identifiers) {
        return findByIdentifiers(Arrays.asList(identifiers));
    }

    /**
     * Gathers every indexed item for each id, in id order. It prefers the first item whose
     * hasIdentifier accepts one of the ids, falls back to the first item found at all, and returns
     * absent when nothing is indexed. Example: for ids [a@x, 555], where a@x indexes item A with
     * no account and 555 indexes item B whose account phone is 555, B is returned even though A
     * came first.
     */
    public final Optional<AddressBookItem> findByIdentifiers(final Iterable<String> ids) {
		final Iterable<AddressBookItem> contacts = CollectionUtils2.flatMap(ids, lookup);

		return CollectionUtils2.firstOrAbsent(Iterables.filter(contacts, new ContainsAnyFilter(ids)))
				.or(CollectionUtils2.firstOrAbsent(contacts));
    }

	public final Optional<AddressBookItem> findByRecord(Contact addressBookRecord) {
		// The contact's email and phone are used here as the identifiers to search for.
		return findByAnyIdentifier(addressBookRecord.getEmail(), addressBookRecord.getPhone());
	}

	public final Optional<AddressBookItem> findByAccount(TAccountFull account) {
		return findByAnyIdentifier(account.getEmail(), account.getPhone());
	}

	/**
	 * The snapshot is keyed by its accountName, so getFriend and the contact filter of
	 * existingUsers see it at once. A later snapshot under the same name replaces the earlier one.
	 * No rebuild or notification follows.
	 */
	@Override
	public final void updateContact(TAddressBookRecord contact, UserAccount account) {
		final AccountSnapshot snapshot = new AccountSnapshot(contact.identifier, account);
		existingUsers.friendsByIdentifier.put(snapshot.accountName, snapshot);
	}

	/**
	 * An unknown id yields an empty collection from the index, so flatMap just skips it.
	 */
	public final class ContactLookup implements Function<String, Collection<AddressBookItem>>
	{
		@Override
		public final Collection<AddressBookItem> apply(String id) {
			return identifierIndex.get(id);
		}
	}

	/**
	 * Uses only the first item indexed under the address. Returns absent when the address is
	 * unknown or that item has no nickname.
	 */
	@Override
	public final Optional<String> findContactName(String address) {
		return OptionalUtils.flatMapOptional(CollectionUtils2.firstOrAbsent(identifierIndex.get(address)), AddressBookItem.NICKNAME_GETTER);
	}

	public final ContactLookup lookup = new ContactLookup();

	/**
	 * A contact of the address book joined (the UserJoined push names one of its emails or
	 * phones): the server is asked about that identifier again, and when the answer arrives
	 * the items are rebuilt, so the contact shows as a Wiper user. Identifiers the address
	 * book does not hold are ignored.
	 */
	public final ListenableFuture<Void> refreshIdentifier(final String identifier) {
		final Collection<AddressBookItem> matches = lookup.apply(identifier);
		if (matches.isEmpty()) {
			return Futures.immediateFuture(null);
		}
		// The display name of the first matching item is the name sent with the identifier.
		final String name = AddressBookItem.DISPLAY_NAME_GETTER.apply(Iterables.getFirst(matches, null));
		// An '@' anywhere in the string marks it as an email; anything else is sent as a phone.
		final boolean email = identifier.indexOf('@') >= 0;
		return existingUsers.syncItems(Suppliers.<List<UserIdentifier>>ofInstance(ImmutableList.of(
				email ? UserIdentifier.of(name, identifier, null) : UserIdentifier.of(name, null, identifier))));
	}

    @Override
    public boolean addObserver(Observer<? super ContactResolver> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super ContactResolver> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

	@Override
	public final SyncState getState() {
		return syncTracker.getState();
	}

	/**
	 * Runs the rebuild on the task runner rather than on the notifying thread. The rebuild
	 * re-pairs every contact in addressBook.contacts with whatever accounts existingUsers knows
	 * now.
	 */
	final class UserUpdateObserver implements Observer<ExistingUsersProvider>
	{
		@Override
		public final void handleUpdate(ExistingUsersProvider sender) {
			WiperApplication.getInstance().taskRunner.get().execute(new Runnable()
			{
				@Override
				public final void run() {
					logger.debug("Existing users updated - rebuilding items!");
					final ListenableFuture<Void> future =
							buildIndex(ImmutableList.copyOf(CollectionUtils2.flatMap(addressBook.contacts, friendItemFactory)));

					future.addListener(new Runnable() {
						@Override
						public final void run() {
							// Filtered from the items of the newest build indexed.
							friends = ImmutableList.copyOf(Collections2.filter(items, AddressBookItem.HAS_ACCOUNT_PREDICATE));
							friendsWithWallet = ImmutableList.copyOf(Collections2.filter(friends, AddressBookItem.HAS_BITCOIN_ADDRESS_FILTER));

							ErrorReporter.setInt("Address book size", items.size());
							ErrorReporter.setInt("Friends", friends.size());
							ErrorReporter.setInt("Friends with wallet", friendsWithWallet.size());
							notifyObservers();
							syncTracker.setState(SyncState.Synchronized);
						}
					}, MainThreadExecutor.getInstance());

					logger.debug("Rebuilding done!");
					// Fires as soon as the build has started, before the new items publish;
					// observers hear again from the main-thread listener once the build completes.
					notifyObservers();
				}
		   	});
		}
	}

	/**
	 * Turns one contact into one item per distinct account found among its emails and phones, or
	 * into a single item with no account when none match. Example: two emails that both resolve to
	 * account X plus a phone that resolves to account Y give two items, (contact, X) and (contact,
	 * Y), because ImmutableSet collapses equal accounts.
	 */
	final class ItemBuilder implements Function<AndroidContact, List<AddressBookItem>>
	{
		@Override
		public final List<AddressBookItem> apply(AndroidContact item) {
			final Map<String, TAccountFull> map = Maps.newHashMap();
			for (final String id : item.getEmailsAndPhones()) {
				final TAccountFull account = existingUsers.getFriend(id);
				if (account != null) {
					map.put(id, account);
				}
			}
			final Set<TAccountFull> set = ImmutableSet.copyOf(map.values());

			return set.isEmpty() ? Collections.<AddressBookItem>singletonList(new AndroidAddressBookItem(item))
					: ImmutableList.copyOf(Collections2.transform(set, FunctionCombinators.bindFirst(AndroidAddressBookItem.FACTORY, item)));
		}
	}

	/**
	 * Iterates the stored ids once for every item tested, so the iterable passed in must be
	 * re-iterable.
	 */
	static final class ContainsAnyFilter implements Predicate<AddressBookItem>
	{
		private final Iterable<String> identifiers;

		ContainsAnyFilter(Iterable<String> ids) {
			identifiers = ids;
		}

		@Override
		public final boolean apply(AddressBookItem item) {
			for (final String id : identifiers) {
				if (item.hasIdentifier(id)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Indexes each item under every local email and phone, and under its label when that is
	 * non-empty. An identifier shared by several contacts maps to all of them in list order.
	 * AndroidAddressBookItem returns a null label, so only its identifiers are indexed.
	 */
	static final class MappingBuilder implements Function<List<AddressBookItem>, Multimap<String, AddressBookItem>>
	{
		@Override
		public final Multimap<String, AddressBookItem> apply(final @Nonnull List<AddressBookItem> list) {
			logger.debug("Building mapping...");
			final ImmutableMultimap.Builder<String, AddressBookItem> builder = ImmutableMultimap.builder();

			for (final AddressBookItem item : list) {
				for (final String identifier : item.getLocalIdentifiers()) {
					builder.put(identifier, item);
				}

				final String name = item.getLabel();

				if (StringUtils2.isNotEmpty(name)) {
					builder.put(name, item);
				}
			}

			logger.debug("Map created!");
			return builder.build();
		}
	}

	/**
	 * Ignores the state that the source reports and forwards the tracker's own state instead.
	 */
	final class SyncStateListener implements SyncState.StateListener
	{
		@Override
		public final void onStateChanged(SyncState state) {
			notifyListeners(syncTracker.getState());
		}
	}

	final class SyncObserver implements Observer<List<AndroidContact>>
	{
		@Override
		public final void handleUpdate(final List<AndroidContact> contacts) {
			syncTracker.setState(SyncState.Synchronizing);
			// Drops contacts with any email or phone already present in friendsByIdentifier, so
			// only contacts not yet known are sent to the server.
			final List<AndroidContact> filtered = ImmutableList.copyOf(Collections2.filter(contacts, Predicates.not(existingUsers.contactFilter)));
			if (filtered.isEmpty()) {
				Futures.emptyFuture();
			} else {
				// The request is not awaited. The rebuild below starts at once with the accounts
				// known at that moment.
				existingUsers.syncItems(new Supplier<List<UserIdentifier>>() {
					@Override
					public final List<UserIdentifier> get() {
						final List<UserIdentifier> items = Lists.newArrayListWithCapacity(filtered.size());

						for (final AndroidContact contact : filtered) {
							// The name falls back from display name to real name, then to the
							// first email or phone, then to the empty string.
							final String fallback = Iterables.getFirst(contact.getEmailsAndPhones(), "");
							final String name = contact.displayName.or(contact.realName).or(fallback);
							for (final String email : contact.emails) {
								items.add(UserIdentifier.of(name, email, null));
							}

							for (final String phone : contact.phones) {
								items.add(UserIdentifier.of(name, null, phone));
							}
						}
						return items;
					}
				});
			}
			// The rebuild covers all contacts, not only the filtered ones sent to the server.
			final ListenableFuture<Void> future = buildIndex(ImmutableList.copyOf(CollectionUtils2.flatMap(contacts, friendItemFactory)));
			future.addListener(new Runnable() {
				@Override
				public final void run() {
					notifyObservers();
					syncTracker.setState(SyncState.Synchronized);
				}
			}, MainThreadExecutor.getInstance());
		}
	}


	/**
	 * Walks the items of the last published build; a later publish does not change an iterator
	 * that has already been taken.
	 */
	@Override
	public Iterator<AddressBookItem> iterator() {
		return items.iterator();
	}
}
