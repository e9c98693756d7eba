/*
 * Keeps a sorted, immutable list of visible contacts built from the client's contacts and, when an
 * address book is present, from social contacts, leaving out any ID the user has hidden. Hidden
 * IDs live in a volatile immutable set that the background executor restores from a JSON file and
 * merges with any IDs hidden before that restore ends. Every change to contacts, social contacts
 * or the hidden set calls rebuildLocalContacts, which replaces the list and notifies observers.
 * Opening a chat, or sending or receiving a message, un-hides that opponent. All writes share the
 * instance lock.
 */
package com.ralvera.android.app;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.ralvera.android.app.social.chats.SocialChatsFactory;
import com.ralvera.android.app.social.contacts.SocialContact;
import com.ralvera.android.app.social.contacts.SocialContacts;
import com.ralvera.client.DataView;
import com.ralvera.client.WiperClient;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.Chats;
import com.ralvera.client.chat.IncomingMessageListener;
import com.ralvera.client.chat.OutgoingMessageListener;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.contact.Contacts;
import com.ralvera.core.SyncState;
import com.ralvera.core.Syncable;
import com.ralvera.core.struct.TAccount;
import com.ralvera.AccountId;
import com.ralvera.Either;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalContacts implements DataView<Contact, LocalContacts>, Syncable {
	private static final Logger log = LoggerFactory.getLogger(LocalContacts.class);
	
	/**
	 * immutableSortedCopy sorts by Contact's own compareTo, so Contact must be Comparable.
	 */
	private static final Ordering<Contact> ORDERING = Ordering.natural();
	
	private final ObservableSupport<LocalContacts> observableSupport = new ObservableSupport<>(this);
	private final Contacts contacts;
	private final JSONPersistentStore<String> persistentStore;
    private Optional<SocialContacts> socialContacts = Optional.absent();
	
	/**
	 * The whole list is replaced on each rebuild, and volatile lets size, get and iterator read it
	 * without the lock; an iterator keeps walking the snapshot it started on.
	 */
	private volatile ImmutableList<Contact> localContacts = ImmutableList.of();
	private volatile ImmutableSet<String> hiddenContacts = ImmutableSet.of();
	/**
	 * Read and written only under the instance lock; it stays false until the stored set has been
	 * read, so saves cannot overwrite the file with a partial set.
	 */
	private boolean hiddenContactsRestored;
	
	public LocalContacts(WiperClient wiperClient) {
		this.contacts = wiperClient.getContacts();

        // Without an address book, socialContacts stays absent and only the client's contacts are
        // listed.
        if (wiperClient.getAddressBook().isPresent()) {
            final AddressBook addressBook = wiperClient.getAddressBook().get();
            final SocialChatsFactory scFactory = new SocialChatsFactory(wiperClient.getContext());
            this.socialContacts = Optional.of(new SocialContacts(addressBook, wiperClient.getAccountController().getAccountStorage(), wiperClient.getChats(), scFactory));

            final SocialContactsListener socialContactsListener = new SocialContactsListener();
            this.socialContacts.get().addObserver(socialContactsListener);
        }

		persistentStore = new JSONPersistentStore<>(whereToStore(wiperClient), String.class);
        
        wiperClient.getContext().getBackgroundExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// This takes the same lock as the synchronized methods. Merging keeps IDs hidden
				// before the restore finished: a file with {a} plus an earlier delete of b gives
				// {a, b}.
				synchronized (LocalContacts.this) {
					hiddenContacts = ImmutableSet.<String>builder()
							.addAll(ImmutableSet.copyOf(persistentStore.restore()))
							.addAll(hiddenContacts).build();
					hiddenContactsRestored = true;
				}
				// That earlier delete skipped its save, so this save writes the merged set; the
				// rebuild then applies the IDs that came from the file.
				saveHiddenContacts();
				rebuildLocalContacts();
			}
		});
        
		contacts.addObserver(new Observer<Contacts>() {
			@Override
			public void handleUpdate(Contacts updatedObject) { rebuildLocalContacts(); }			
		});
		
		Chats chats = wiperClient.getChats();
		MessagingListener listener = new MessagingListener();
		chats.addIncomingMessageListener(listener);
		chats.addOutgoingMessageListener(listener);
		
		// This first build runs before the restore finishes, so IDs hidden only in the file still
		// show until the rebuild at the end of the restore.
		rebuildLocalContacts();
	}

	public void chatOpenedWith(Either<AccountId, String> opponentID) {
		// The opponent is matched against the hidden set by its toString form.
		undelete(opponentID.toString());
	}
	
	public void onDestroy() {
		saveHiddenContacts();
	}
	
	/**
	 * Only the set and the stored file are reset; the list is not rebuilt here.
	 */
	public synchronized void clear() {
		hiddenContacts = ImmutableSet.of();
		try {
			persistentStore.cleanup();
		} catch (Exception ex) {
			log.error("Failed to clear contacts list! ", ex);
		}		
	}
	
	/**
	 * Persist failures are only logged, and the in-memory set stays as it is.
	 */
	private synchronized void saveHiddenContacts() {
		if (!hiddenContactsRestored) {
			return;
		}
		try {
			persistentStore.persist(hiddenContacts);
		} catch (Exception ex) {
			log.error("Failed to store contacts list! ", ex);
		}		
	}

	public synchronized void delete(Contact contact) {
		// A new set replaces the field, so readers see either the old set or the new one, never a
		// half-built one; the builder drops a duplicate ID.
		hiddenContacts = ImmutableSet.<String>builder().addAll(hiddenContacts).add(contact.getID().toString()).build();
		saveHiddenContacts();
		rebuildLocalContacts();
	}
	
	/**
	 * Copies every hidden ID except contactID. The result is not saved here; it is stored on the
	 * next delete, restore or onDestroy.
	 */
	private synchronized void undelete(final String contactID) {
		ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder();
		
		for (String hidden : hiddenContacts) {
			if (!contactID.equals(hidden)) {
				builder.add(hidden);
			}
		}
		
		hiddenContacts = builder.build();
		rebuildLocalContacts();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public int size() {
		return this.localContacts.size();
	}

	@Override
	public Contact get(int index) {
		return this.localContacts.get(index);
	}

	/**
	 * Returns null for a hidden ID. A right-side ID goes to social contacts when they exist; every
	 * other ID goes to the client's contacts.
	 */
	public Contact get(Either<AccountId, String> accountID) {
		return hiddenContacts.contains(accountID.toString()) ? null
			: accountID.right.isPresent() && socialContacts.isPresent() ? socialContacts.get().get(accountID)
			: contacts.get(accountID);
	}

	/**
	 * A left-side ID is checked against the client's contacts. A right-side ID counts only if
	 * social contacts exist and return a non-null contact.
	 */
	public boolean hasContact(Either<AccountId, String> accountID) {
		return !hiddenContacts.contains(accountID.toString())
			&& (accountID.left.isPresent() ? contacts.hasContact(accountID.left.get())
			: socialContacts.isPresent() && socialContacts.get().get(accountID) != null);
	}

	private boolean isHidden(Contact contact) {
		return hiddenContacts.contains(contact.getID().toString());
	}
	
	private synchronized void rebuildLocalContacts() {
		ImmutableList.Builder<Contact> builder = ImmutableList.builder();
		final boolean hasSocial = socialContacts.isPresent();

		for (Contact contact : contacts) {
      		// Entries with a null contact or ID are skipped, as are hidden ones and those of type
      		// deleted.
      		if ((contact != null) && (contact.getID() != null)) {
      			if (    !isHidden(contact)
					&& (contact.getType() != TAccount.Type.deleted)) {

					builder.add(contact);
					// The social ID of each kept contact is added to the filter before
					// addSocialContacts reads the filtered list.
					addToFilter(hasSocial, contact);
      			}
      		}
		}

		builder = addSocialContacts(builder);
		
		localContacts = ORDERING.immutableSortedCopy(builder.build());
		
		notifyObservers();
	}

	private void addToFilter(boolean hasSocial, Contact contact) {
		final String socialID = contact.getSocialID();

		if (hasSocial && StringUtils.isNotEmpty(socialID) ) {
			socialContacts.get().addToFilter(socialID);
		}

	}

	/**
	 * Adds only SocialContact entries that are not Wiper users, have a non-empty social ID and are
	 * not hidden; anything else in the list is ignored.
	 */
	private ImmutableList.Builder<Contact> addSocialContacts(ImmutableList.Builder<Contact> builder) {
		if (socialContacts.isPresent()) {
			final List<Contact> socialContactsList = socialContacts.get().getFilteredSocialContactsList();

			for (Contact contact : socialContactsList) {
				if (contact instanceof SocialContact) {
					final SocialContact socialContact = (SocialContact)contact;
					if (	!socialContact.isWiperUser()
						&&	StringUtils.isNotEmpty(socialContact.getSocialID())
						&& 	!isHidden(contact)) {
						builder.add(contact);
					}
				}
			}

		}

		return builder;
	}
	
	/**
	 * A message in either direction un-hides the chat's opponent.
	 */
	private class MessagingListener implements IncomingMessageListener, OutgoingMessageListener {

		@Override
		public void onIncomingMessage(Chat chat, ChatMessage chatMessage) {
			undelete(chat.getOpponentID().toString());
		}

		@Override
		public void onOutgoingMessage(Chat chat, ChatMessage chatMessage) {
			undelete(chat.getOpponentID().toString());
		}
		
	}

	private class SocialContactsListener implements Observer<SocialContacts> {
		@Override
		public void handleUpdate(SocialContacts updatedObject) {
			rebuildLocalContacts();
		}
	}
	
	private File whereToStore(WiperClient wiperClient) {
		File cacheRoot = wiperClient.getContext().getCacheLayout().getDatabaseCacheDir();
		// The file is contacts.dat, placed directly in the database cache directory.
		return new File(cacheRoot.getAbsolutePath() + File.separator + "contacts.dat");
	}	
	
	@Override
	public Iterator<Contact> iterator() {
		return this.localContacts.iterator();
	}

	@Override
	public void addObserver(Observer<? super LocalContacts> observer) {
		observableSupport.addObserver(observer);
	}

	@Override
	public void addSyncStateListener(SyncState.Listener listener) {
		// Sync state comes only from the client's contacts; social contacts are not part of it.
		contacts.addSyncStateListener(listener);
	}

	@Override
	public SyncState getSyncState() {
		return contacts.getSyncState();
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
	public void removeObserver(Observer<? super LocalContacts> observer) {
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();		
	}

	@Override
	public void removeSyncStateListener(SyncState.Listener listener) {
		contacts.removeSyncStateListener(listener);
	}	
	
}
