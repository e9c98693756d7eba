/*
 * Finds out which address book contacts have server accounts and keeps the answers. CoreHelper, a
 * sync adapter built from a client config, sends the contacts' emails and phones in an exists
 * request. It stores each answer as an AccountSnapshot in friendsByIdentifier, keyed by contact
 * identifier, and adds the accounts it finds to the shared account cache. getFriend resolves an
 * identifier through the snapshots and the cache. Account-cache changes are fed to this provider's
 * observer delegate through a two-second NotificationBouncer.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.ralvera.core.AbstractSyncAdapter;

public class ExistingUsersProvider implements Observable<ExistingUsersProvider>
{
	private static final Logger logger = LoggerFactory.getLogger(ExistingUsersProvider.class);

	final static class ContactsChangeObserver implements Observer<AccountCache>
	{
		private final ExistingUsersProvider owner;

		public ContactsChangeObserver(ExistingUsersProvider provider)
		{
			owner = provider;
		}

		@Override
		public final void handleUpdate(AccountCache cache)
		{
			owner.notifyObservers();
		}
	}

	/**
	 * Reads owner.contacts.items each time it is called and yields one identifier per email and
	 * one per phone, each carrying the item's display name.
	 */
	static final class ContactItemsSupplier implements Supplier<List<UserIdentifier>>
	{
		private final CoreHelper owner;

		public ContactItemsSupplier(CoreHelper helper)
		{
			owner = helper;
		}

		@Override
		public final List<UserIdentifier> get()
		{
			final List<AddressBookItem> items = owner.contacts.items;
			final List<UserIdentifier> list = Lists.newArrayListWithCapacity(items.size());

			for (final AddressBookItem item : items)
			{
				final String contactName = item.getDisplayName();
				for (final String mail : item.getEmails())
				{
					list.add(UserIdentifier.of(contactName, mail, null));
				}

				for (final String phone : item.getPhones())
				{
					list.add(UserIdentifier.of(contactName, null, phone));
				}
			}
			return list;
		}
	}

	/**
	 * Turns a response into its account. Any exception thrown by getAccount becomes null, which
	 * the caller then removes with a notNull filter.
	 */
	final static class AccountExtractor implements Function<ExistsCommands.AccountResponse, TAccountFull>
	{
		private static final AccountExtractor INSTANCE = new AccountExtractor();

		@Override
		public TAccountFull apply(ExistsCommands.AccountResponse response)
		{
			return extractAccount(response);
		}

		private static TAccountFull extractAccount(ExistsCommands.AccountResponse accountResponse)
		{
			try
			{
				return accountResponse.getAccount();
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	public final class CoreHelper extends AbstractSyncAdapter
	{
		public final ContactsChangeObserver syncObserver = new ContactsChangeObserver(ExistingUsersProvider.this);
		public final WiperClient2 config;
		public final AccountCache friendsSource;
		private final ContactItemsSupplier itemsSupplier = new ContactItemsSupplier(this);
		private final AddressBook contacts;

		public CoreHelper(WiperClient2 config, AddressBook book)
		{
			super(config.api.getCallbackExecutor());
			this.config = config;
			contacts = book;

			// Registers this helper as the callback for syncs of the WiperApi resource.
			this.config.api.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, this);
			friendsSource = config.accountManager.accountCache;

			// Coalesce account cache notifications over two seconds
			final NotificationBouncer bouncer = new NotificationBouncer(
					config.api.getBackgroundExecutor(), 2L, TimeUnit.SECONDS);

			friendsSource.addObserver(bouncer);
			bouncer.addObserver(observerHelper);
		}

		@Override
		protected final ListenableFuture<Boolean> doSync()
		{
			// Clears every snapshot first, so identifiers the server stops reporting no longer
			// count. Until the response arrives, getFriend falls back to the account cache alone.
			friendsByIdentifier.clear();
			final List<UserIdentifier> contacts = itemsSupplier.get();

			logger.error("Sending friends request {} ", contacts.size());
			final ListenableFuture<Void> listen = sendFriendsRequest(contacts);

			return Futures.transform(listen, Functions.constant(Boolean.TRUE));
		}

		@Override
		public final String toString()
		{
			return "ExistingUsersProvider.CoreHelper";
		}

		/**
		 * While disconnected, returns Futures.emptyFuture() without sending anything. An empty
		 * list completes at once without a request.
		 */
		public ListenableFuture<Void> sendFriendsRequest(final List<UserIdentifier> contacts)
		{
			final WiperApiConnection apiConnection = config.api.getWiperApiConnection();
			if (apiConnection.isConnected())
			{
				return contacts.isEmpty()
						? Futures.immediateFuture(GeneralUtils.nullVoid)
						: Futures.transform(apiConnection.executeRequest(new ExistsCommands.ExistsRequest(contacts,
										config.api.getLocaleSupplier().get())),
								extractTransformer);
			}
			else
			{
				return Futures.emptyFuture();
			}
		}

		/**
		 * Adds every non-null extracted account to the cache. It then records one snapshot per
		 * returned identifier, keyed by its contact string, including identifiers with no account,
		 * so the ContactFilter treats those as already known. Only snapshots that hold an account
		 * are counted as found.
		 */
		private final Function<ExistsCommands.ExistsResult, Void> extractTransformer = new Function<ExistsCommands.ExistsResult, Void>()
		{
			@Override
			public Void apply(ExistsCommands.ExistsResult result)
			{
				final Iterable<TAccountFull> accounts = CollectionUtils.filter(
						CollectionUtils.transform(result.getData(), AccountExtractor.INSTANCE),
						Predicates.notNull());

				friendsSource.addAll(accounts);
				int foundFriends = 0;

				for (final Map.Entry<UserIdentifier, ExistsCommands.AccountResponse> entry : result.getDataMap()
						.entrySet())
				{
					final AccountSnapshot snapshot = new AccountSnapshot(entry.getKey(), entry.getValue());

					friendsByIdentifier.put(entry.getKey().getContact(), snapshot);
					if (snapshot.accountOption.isPresent())
					{
						++foundFriends;
					}
				}
				logger.error("found {} friends in wiper ", foundFriends);

				return GeneralUtils.nullVoid;
			}
		};

	}

	/**
	 * Absent until assigned; while it is absent, syncItems fails and getFriend uses snapshot
	 * accounts only.
	 */
	public Optional<CoreHelper> coreHelper = Optional.absent();
	private final ObservableDelegate<ExistingUsersProvider, Object> observerHelper = ObservableValue.<ExistingUsersProvider, Object>delegate(this);
	/**
	 * The same object as observerHelper, used here through its ObservableValue type.
	 */
	private final ObservableValue<ExistingUsersProvider> observers = observerHelper;

	private static final BinaryFunction<CoreHelper, String, Optional<TAccountFull>> contactLookup = new AccountEmailLookup();

	static final class AccountEmailLookup implements BinaryFunction<CoreHelper, String, Optional<TAccountFull>>
	{
		@Override
		public final Optional<TAccountFull> apply2(CoreHelper core, String identifier)
		{
			// Looks the identifier up in the account cache's accountIndex; a missing entry gives
			// absent.
			return Optional.fromNullable(core.friendsSource.accountIndex.get(identifier));
		}
	}

	private static final BinaryFunction<CoreHelper, AccountId, Optional<TAccountFull>> accountLookup = new AccountIdLookup();

	static final class AccountIdLookup implements BinaryFunction<CoreHelper, AccountId, Optional<TAccountFull>>
	{
		@Override
		public final Optional<TAccountFull> apply2(CoreHelper core, AccountId id)
		{
			return Optional.fromNullable(core.friendsSource.getAccountByKey(id));
		}
	}

	public final AddressBook contacts;
	/**
	 * Insertion-ordered. It is written by the sync response and by AddressBook.updateContact, and
	 * cleared at the start of every doSync.
	 */
	final Map<String, AccountSnapshot> friendsByIdentifier = Maps.newLinkedHashMap();
	final ContactFilter contactFilter = new ContactFilter();
	private final FriendIdentifierPredicate friendIdentifierFilter = new FriendIdentifierPredicate();

	public final Predicate<String> hasFriendPredicate = new Predicate<String>() {
		@Override
		public final boolean apply(String identifier) {
			return getFriend(identifier) != null;
		}
	};

	/**
	 * True when any of the contact's emails or phones already has a snapshot, whether or not that
	 * snapshot holds an account.
	 */
	final class ContactFilter implements Predicate<AndroidContact>
	{
		@Override
		public final boolean apply(AndroidContact contact) {
			return CollectionUtils.any(contact.getEmailsAndPhones(), friendIdentifierFilter);
		}
	}

	final class FriendIdentifierPredicate implements Predicate<String>
	{
		@Override
		public final boolean apply(String identifier) {
			return friendsByIdentifier.containsKey(identifier);
		}
	}

	public ExistingUsersProvider(AddressBook book)
	{
		this.contacts = Preconditions.checkNotNull(book);
	}

	/**
	 * The supplier is called only when a helper exists; offline, a failed future is returned and
	 * no request is built.
	 */
	public final ListenableFuture<Void> syncItems(final Supplier<List<UserIdentifier>> items)
	{
		return coreHelper.isPresent()
				? coreHelper.get().sendFriendsRequest(items.get())
				: Futures.immediateFailedFuture(Exceptions.unsupported("Can't request items while offline"));
	}

	/**
	 * With no snapshot account, the identifier is looked up in the cache index. With one, the
	 * cache's copy for the same account id wins and the snapshot account is the fallback. When no
	 * helper exists, the result is the snapshot account or null.
	 */
	public final TAccountFull getFriend(String identifier)
	{
		final AccountSnapshot snapshot = friendsByIdentifier.get(identifier);
		TAccountFull account = snapshot == null ? null : snapshot.accountOption.orNull();

		return account == null
				? OptionalUtils.flatten(coreHelper.transform(FunctionCombinators.bindSecond(contactLookup, identifier))).orNull()
				: OptionalUtils.flatten(coreHelper.transform(FunctionCombinators.bindSecond(accountLookup, account.getID()))).or(account);
	}

	@Override
	public boolean addObserver(Observer<? super ExistingUsersProvider> observer)
	{
		return observers.addObserver(observer);
	}

	@Override
	public boolean removeObserver(Observer<? super ExistingUsersProvider> observer)
	{
		return observers.removeObserver(observer);
	}

	@Override
	public void notifyObservers()
	{
		observers.notifyObservers();
	}
}
