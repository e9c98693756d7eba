/*
 * Merges device contacts and Facebook contacts into one sorted, observable address book and
 * reports their combined sync state. Each source's observer rebuilds the full list from its fresh
 * items plus the other source's last list. buildContacts then sorts that list and, on a background
 * executor, maps every email, phone and social ID to its item; observers are notified after that.
 * Login callbacks attach account data, start syncs and set up Facebook storage, and updates from
 * ExistingUsersProvider re-sort the list and rebuild the registered subset.
 */
package com.ralvera.android.app.addressbook;

import com.ralvera.GeneralUtils;
import com.ralvera.FlakeId;
import android.content.Context;

import com.facebook.Session;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.impl.AndroidContact;
import com.ralvera.android.app.addressbook.impl.AndroidContactsSource;
import com.ralvera.android.app.addressbook.impl.FacebookContactsSource;
import com.ralvera.android.utils.MemoizeWithConditionSupplier;
import com.ralvera.client.DataView;
import com.ralvera.client.WiperClient;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.account.MyAccount;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.client.addressbook.UserContactData;
import com.ralvera.core.AbstractSyncable;
import com.ralvera.core.SyncState;
import com.ralvera.core.Syncable;
import com.ralvera.core.SyncableMapSupport;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TAddressBookRecord;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAddressBook extends AbstractSyncable implements DataView<AddressBookItem, AddressBook>, AddressBook, Syncable
{
	private static final Logger log = LoggerFactory.getLogger(AndroidAddressBook.class);
	private static final Ordering<AddressBookItem> ORDERING = Ordering.natural();
	private static final GetAvatar getAvatar = new GetAvatar();
	private static class GetAvatar implements Function<TAccountFull, FlakeId> {
		@Override
		public FlakeId apply(TAccountFull input)
		{
			return input.getAvatarID();
		}
	}

	/**
	 * isSatisfied compares a per-instance refresh stamp with a static stamp shared by all
	 * instances, so one call to refresh() marks every cached value stale at once.
	 */
	private static class AccountsMemoizeSupplier<T> extends MemoizeWithConditionSupplier<T> {
		private static volatile long lastUpdatedNanos = System.nanoTime();
		private volatile long refreshedAtTimestamp = System.nanoTime();

		public AccountsMemoizeSupplier(Supplier<T> delegate) {
			super(delegate);
		}

		public static <T> AccountsMemoizeSupplier<T> of(Supplier<T> delegate) {
			return new AccountsMemoizeSupplier<T>(delegate);
		}

		@Override
		protected void onRefresh()
		{
			refreshedAtTimestamp = System.nanoTime();
		}

		public static void refresh() {
			lastUpdatedNanos = System.nanoTime();
		}

		@Override protected boolean isSatisfied() {
			// Strict greater-than, so a value refreshed in the same nanosecond as refresh() still
			// counts as stale.
			return refreshedAtTimestamp > lastUpdatedNanos;
		}
	}

	private final SyncableMapSupport<ContactsSources.Type> syncStateMap = new SyncableMapSupport<ContactsSources.Type>();
	private final ObservableSupport<AddressBook> observableSupport = new ObservableSupport<AddressBook>(this);
	/**
	 * Sorted, immutable merged list behind every read accessor and the iterator; it is replaced
	 * wholesale, never mutated, so a caller holding the old reference keeps a stable snapshot.
	 */
	private List<AddressBookItem> items = Collections.emptyList();
	/**
	 * Rebuilt only when existing users change, not when either contact source reloads.
	 */
	private List<AddressBookItem> registeredItems = Collections.emptyList();
	/**
	 * Last list from each source, kept so that an update from one source can be merged with the
	 * other source's current items.
	 */
	private List<AddressBookItem> addressBookItems = Lists.newCopyOnWriteArrayList();
	private List<AddressBookItem> facebookItems = Lists.newCopyOnWriteArrayList();
	/**
	 * Built by BuildMap; when two items share a detail, the one later in the merged list owns that
	 * key.
	 */
	private Map<String, AddressBookItem> itemsMap = Collections.emptyMap();
	private final UserContactData userContactData = new UserContactData();
	private final ContactsSources contactsSources = new ContactsSources();
	private final ExistingUsersProvider existingUsersProvider = new ExistingUsersProvider(this);

	private final ExtractSocialID extractSocialID = new ExtractSocialID();
	private final UpdateSocialList updateSocialList = new UpdateSocialList();
	private final IsWiperUser isWiperUser = new IsWiperUser();

	private class UpdateSocialList implements Function<Iterable<TAccountFull>, Void> {
		@Override
		public Void apply(Iterable<TAccountFull> input)
		{
			// The transform is lazy, so social IDs are read only when markAsWiper iterates them.
			Iterable<String> socialIDs = Iterables.transform(input, extractSocialID);
			ContactSource contactSource = contactsSources.getSource(ContactsSources.Type.FACEBOOK);
			// The instanceof check makes this a no-op when no Facebook source is registered under
			// that type.
			if (contactSource instanceof FacebookContactsSource) {
				FacebookContactsSource facebookContactsSource = (FacebookContactsSource) contactSource;
				facebookContactsSource.markAsWiper(socialIDs);
			}
			return GeneralUtils.nullVoid;
		}
	}

	private class ExtractSocialID implements Function<TAccountFull,String> {
		@Override
		public String apply(TAccountFull input)
		{
			return input.getFacebookId();
		}
	}

	private class IsWiperUser implements Predicate<String> {
		@Override
		public boolean apply(String input)
		{
			return existingUsersProvider.isWiperUser(input);
		}
	}

	/**
	 * Both sources share one listener that republishes the combined state. The device source syncs
	 * at once, while the Facebook source waits for onWiperClientLoggedIn or
	 * onFacebookClientLoggedIn.
	 */
	public AndroidAddressBook(Context context)
	{
		SyncStateListener syncStateListener = new SyncStateListener();

		AndroidContactsSource androidContactsSource = new AndroidContactsSource(context, userContactData);
		androidContactsSource.addSyncStateListener(syncStateListener);
		androidContactsSource.addObserver(new AndroidContactsObserver());
		androidContactsSource.sync();

		FacebookContactsSource facebookContactsSource = new FacebookContactsSource();
		facebookContactsSource.addSyncStateListener(syncStateListener);
		facebookContactsSource.addSyncStateListener(new FacebookContactsSyncListener());
		facebookContactsSource.addObserver(new FacebookContactsObserver());

		contactsSources.add(ContactsSources.Type.ANDROID, androidContactsSource);
		contactsSources.add(ContactsSources.Type.FACEBOOK, facebookContactsSource);

		existingUsersProvider.addObserver(new ExistingUsersObserver());
	}

	public Iterable<AddressBookItem> getEmailItems() {
		return Iterables.filter(items, AddressBookItem.hasEmails);
	}

	public Iterable<AddressBookItem> getPhoneItems() {
		return Iterables.filter(items, AddressBookItem.hasPhones);
	}

	@Override public boolean isEmpty()
	{
		return items.isEmpty();
	}

	@Override public int size()
	{
		return items.size();
	}

	@Override public AddressBookItem get(int index)
	{
		return items.get(index);
	}

	/**
	 * Matches the exact key stored by BuildMap; the identifier is not normalised, so a differently
	 * formatted phone number will not match.
	 */
	public Optional<AddressBookItem> getItem(String identifier) {
		return Optional.fromNullable(itemsMap.get(identifier));
	}

	/**
	 * Tries the identifiers in order and returns the first match; a null array or no match gives
	 * absent.
	 */
	public Optional<AddressBookItem> getItem(String... identifiers) {
		if (identifiers != null) {
			for (String id : identifiers) {
				Optional<AddressBookItem> item = getItem(id);
				if (item.isPresent()) {
					return item;
				}
			}
		}
		return Optional.absent();
	}

	@Override
	public Optional<String> getName(String value)
	{
		AddressBookItem item = itemsMap.get(value);
		// Absent both when no item matches and when the matched item has no real name; display
		// names and server names are not used here.
		return item == null ? Optional.<String>absent() : item.getRealName();
	}

	public void onWiperClientLoggedIn(WiperClient wiperClient)
	{
		// UserContactData observes MyAccount; seed it with the current state right away
		final MyAccount myAccount = wiperClient.getAccountController().getMyAccount();
		myAccount.addObserver(userContactData);
		userContactData.handleUpdate(myAccount);

		// Device contacts are resynced only after userContactData is seeded, so that sync sees the
		// logged-in user's data.
		existingUsersProvider.onWiperClientLoggedIn(wiperClient);
		contactsSources.getSource(ContactsSources.Type.ANDROID).sync();

		AccountStorage accountStorage = wiperClient.getAccountController().getAccountStorage();
		FacebookContactsSource facebookContactsSource = getFacebookContactsSource();
		facebookContactsSource.initFacebookStorage(wiperClient.getContext().getCache(), accountStorage);
		facebookContactsSource.sync();
	}

	/**
	 * Detaches the observer added on login; the merged lists are left as they are.
	 */
	public void onWiperClientLoggedOut(WiperClient wiperClient)
	{
		wiperClient.getAccountController().getMyAccount().removeObserver(userContactData);
		existingUsersProvider.onWiperClientLoggedOut(wiperClient);
		getFacebookContactsSource().onWiperClientLoggedOut();
	}

	public void onFacebookClientLoggedIn(Session session)
	{
		getFacebookContactsSource().sync(session);
	}

	public FacebookContactsSource getFacebookContactsSource()
	{
		// The constructor registers a FacebookContactsSource under FACEBOOK, so this cast holds
		// for the sources set up there.
		return (FacebookContactsSource) contactsSources.getSource(ContactsSources.Type.FACEBOOK);
	}

	@Override
	public TAccountFull getAccount(String value)
	{
		return existingUsersProvider.getUserAccount(value);
	}

	private class GetItem implements Function<String, AddressBookItem> {
		private static final String SOCIAL_PREFIX = "fb:";

		@Override public AddressBookItem apply(String input)
		{
			// Strips a leading "fb:" in any case, so a prefixed social ID matches the bare ID
			// stored in itemsMap; for example "FB:123" becomes "123", and unprefixed identifiers
			// pass through unchanged.
			return itemsMap.get(StringUtils.removeStartIgnoreCase(input, SOCIAL_PREFIX));
		}
	}

	private final GetItem getItem = new GetItem();
	@Override
	public ListenableFuture<Void> updateExistingUsers(Set<String> items)
	{
		// Identifiers with no item map to null and are dropped; copying evaluates the lazy view
		// now, so a later itemsMap swap cannot change what is queried.
		List<AddressBookItem> itemsToQuery = ImmutableList.copyOf(Iterables.filter(Iterables.transform(items, getItem), Predicates.notNull()));
		return existingUsersProvider.updateExistenceOfItems(itemsToQuery);
	}

	@Override
	public void onUserJoined(TAddressBookRecord abRecord, TAccountFull account)
	{
		existingUsersProvider.onUserJoined(abRecord, account);
	}

	private class ExistingUsersObserver implements Observer<ExistingUsersProvider> {
		@Override
		public void handleUpdate(ExistingUsersProvider updatedObject)
		{
			log.debug("Existing users updated - resorting items!");
			// Marks every item's cached account map stale first, because Item.getName can use a
			// server name and compareTo sorts by name, so the order may change.
			AccountsMemoizeSupplier.refresh();
			// Re-sorts the same item objects, so itemsMap needs no rebuild.
			items = ORDERING.immutableSortedCopy(items);
			log.debug("Sorting done!");
			registeredItems = ImmutableList.copyOf(Iterables.filter(items, AddressBookItem.isWiperOrSocialUser));
			notifyObservers();
		}
	}

	@Override
	public Iterator<AddressBookItem> iterator()
	{
		return items.iterator();
	}

	@Override
	public SyncState getSyncState()
	{
		// Any state other than Synchronized in the per-type map wins; once that map is
		// Synchronized, the sources' own combined state decides.
		SyncState readerSyncState = syncStateMap.getSyncState();
		return readerSyncState == SyncState.Synchronized ? contactsSources.getSyncState() : readerSyncState;
	}

	private void setSyncState(ContactsSources.Type key, SyncState syncState)
	{
		// Fires only when the map's aggregate state changes, and passes on the full combined state
		// rather than the per-type value.
		SyncState lastState = syncStateMap.getSyncState();
		syncStateMap.setSyncState(key, syncState);

		if (syncStateMap.getSyncState() != lastState) {
			onSyncStateChanged(getSyncState());
		}

	}

	/**
	 * Runs on a background thread and reads each item's details, so it must get a list nobody
	 * modifies meanwhile. For example, an item with one email, one phone and a social ID yields
	 * three keys.
	 */
	private static class BuildMap implements Callable<Map<String, AddressBookItem>> {
		private final List<AddressBookItem> items;

		@Override
		public Map<String, AddressBookItem> call()
		{
			log.debug("Building mapping...");
			Map<String, AddressBookItem> map = Maps.newHashMap();
			for (AddressBookItem item : items) {
				for (String contactDetail : item.getEmailsAndPhones()) {
					map.put(contactDetail, item);
				}
				String facebookID = item.getSocialID();
				// Skips blank social IDs, including the null that device items return, so they
				// never share one key.
				if (StringUtils.isNotBlank(facebookID)) {
					map.put(facebookID, item);
				}
			}
			log.debug("Map created!");
			return map;
		}

		private BuildMap(List<AddressBookItem> items)
		{
			this.items = items;
		}

		public static BuildMap of(List<AddressBookItem> items) {
			return new BuildMap(items);
		}
	}

	@SneakyThrows
	private void buildContacts(List<AddressBookItem> newItems)
	{
		ListeningExecutorService executor = WiperApplication.getInstance().getBackgroundTaskExecutor();
		log.debug("Started building mapping...");
		ListenableFuture<Map<String, AddressBookItem>> mappingFuture = executor.submit(BuildMap.of(newItems));
		log.debug("Started sorting...");
		items = ORDERING.immutableSortedCopy(newItems);
		log.debug("Sorted contacts!");
		itemsMap = mappingFuture.get();
		log.debug("Got map!");
	}

	/**
	 * Device-contact item that answers registration and account questions through the enclosing
	 * book's ExistingUsersProvider; it has no social ID and is never a social friend.
	 */
	private class Item extends AndroidAddressBookItem
	{
		private final Supplier<Map<String, TAccountFull>> accountsSupplier = AccountsMemoizeSupplier.of(new AccountsSupplier(this));

		public Item(AndroidContact androidContact)
		{
			super(androidContact);
		}

		@Override
		public String getSocialID()
		{
			return null;
		}

		@Override
		public String getName()
		{
			// Fallback chain: real name, then first server account name, then display name, then
			// first email or phone, then an empty string. For example, a contact holding only
			// phone 555 with no account is named "555", which has no "@" and so sorts among real
			// names.
			return getRealName().or(getNameFromServer()).or(getDisplayName()).or(Iterables.getFirst(getEmailsAndPhones(), ""));
		}

		@Override
		public boolean isSocialFriend()
		{
			return false;
		}

		@Override
		public boolean isWiperUser()
		{
			// Registered if any one of the contact's emails or phones is a known user, so an item
			// with no details is never registered.
			return Iterables.any(getEmailsAndPhones(), AndroidAddressBook.this.isWiperUser);
		}

		@Override
		public boolean isWiperUser(String identifier)
		{
			return existingUsersProvider.isWiperUser(identifier);
		}

		@Override
		public Optional<FlakeId> getAvatarID()
		{
			// Takes the first non-null avatar ID among the accounts; the map's iteration order
			// decides which one when several accounts have an avatar.
			return Iterables.tryFind(Iterables.transform(accounts().values(), getAvatar), Predicates.notNull());
		}

		@Override
		public Map<String, TAccountFull> accounts()
		{
			return accountsSupplier.get();
		}

		private Optional<String> getNameFromServer()
		{
			TAccountFull account = Iterables.getFirst(accounts().values(), null);
			return account == null ? Optional.<String>absent() : Optional.fromNullable(account.getName());
		}
	}

	private class CreateItem implements Function<AndroidContact,AddressBookItem> {
		@Override
		public AddressBookItem apply(AndroidContact input)
		{
			return new Item(input);
		}
	}
	private final CreateItem createItem = new CreateItem();

	private class AccountsSupplier implements Supplier<Map<String,TAccountFull>> {

		private final AddressBookItem item;

		@Override
		public Map<String,TAccountFull> get()
		{
			// Keyed by the item's own identifiers, so one account reached by both an email and a
			// phone appears twice; identifiers with no known account are left out.
			Map<String,TAccountFull> accounts = Maps.newHashMap();
			for (String identifier : item.getEmailsAndPhones()) {
				TAccountFull account = existingUsersProvider.getUserAccount(identifier);
				if (account != null) {
					accounts.put(identifier, account);
				}
			}

			return accounts;
		}

		public AccountsSupplier(AddressBookItem item)
		{
			this.item = item;
		}
	}

	@Override
	public void addObserver(Observer<? super AddressBook> observer)
	{
		observableSupport.addObserver(observer);
	}

	public List<AddressBookItem> getFacebookItems()
	{
		return facebookItems;
	}

	public List<AddressBookItem> getItems()
	{
		return items;
	}

	public List<AddressBookItem> getRegisteredItems()
	{
		return registeredItems;
	}

	@Override
	public void notifyObservers()
	{
		observableSupport.notifyObservers();
	}

	@Override
	public int observersCount()
	{
		return observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super AddressBook> observer)
	{
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers()
	{
		observableSupport.removeObservers();
	}

	private class FacebookContactsSyncListener implements SyncState.Listener {

		@Override
		public void onSyncStateChanged(SyncState newSyncState)
		{
			if (SyncState.Synchronized.equals(newSyncState)) {
				Session fbSession = Session.getActiveSession();
				if (fbSession != null) {
					// Once Facebook contacts are synchronized, fetches registered Facebook friends
					// and marks them in the Facebook source when the future completes. Nothing
					// happens without an active session.
					Futures.transform(existingUsersProvider.requestWiperFriendsInFacebook(fbSession.getAccessToken()), updateSocialList);
				}
			}
		}
	}

	private class AndroidContactsObserver implements Observer<List<AndroidContact>> {
		private final ContactsSources.Type type = ContactsSources.Type.ANDROID;

		@Override
		public void handleUpdate(List<AndroidContact> updatedObject)
		{
			setSyncState(type, SyncState.Synchronizing);

			existingUsersProvider.requestMissingAccounts(updatedObject);
			// Lists.transform is a lazy view that creates new Items on each access; copying it
			// once fixes one Item per contact, so each Item keeps its memoized accounts.
			List<AddressBookItem> newItems = Lists.transform(updatedObject, createItem);
			addressBookItems = ImmutableList.copyOf(newItems);

			// Device items come first here, but Facebook items come first in the Facebook
			// observer, so the source that updated last decides which item owns a shared key.
			List<AddressBookItem> allItems = Lists.newArrayList(addressBookItems);
			allItems.addAll(facebookItems);

			buildContacts(allItems);

			// Observers are notified while this source still reads Synchronizing, before the state
			// is set to Synchronized.
			notifyObservers();

			setSyncState(type, SyncState.Synchronized);
		}
	}

	private class FacebookContactsObserver implements Observer<List<AddressBookItem>> {
		private final ContactsSources.Type type = ContactsSources.Type.FACEBOOK;

		@Override
		public void handleUpdate(List<AddressBookItem> updatedObject)
		{
			setSyncState(type, SyncState.Synchronizing);
			facebookItems = ImmutableList.copyOf(updatedObject);

			List<AddressBookItem> allItems = Lists.newArrayList(updatedObject);
			allItems.addAll(addressBookItems);

			buildContacts(allItems);

			notifyObservers();

			setSyncState(type, SyncState.Synchronized);
		}
	}

	private class SyncStateListener implements SyncState.Listener {
		@Override
		public void onSyncStateChanged(SyncState newSyncState)
		{
			// Recomputes the book's combined state rather than forwarding the source's own value.
			AndroidAddressBook.this.onSyncStateChanged(AndroidAddressBook.this.getSyncState());
		}
	}
}
