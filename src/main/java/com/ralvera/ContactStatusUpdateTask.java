/*
 * Runnable that stores one account's conversation status locally: it builds a contact carrying
 * only the id and the status, and putContact merges that into any held contact, so the contact's
 * other fields keep their values.
 */
package com.ralvera;

import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.struct.TContactEJ;

final class ContactStatusUpdateTask implements Runnable {
    final ContactsManager manager;
    final AccountId accountId;
    final ConversationStatus status;

    ContactStatusUpdateTask(ContactsManager manager, AccountId accountId, ConversationStatus status) {
        this.manager = manager;
        this.accountId = accountId;
        this.status = status;
    }

    @Override
    public final void run() {
        TContactEJ contact = new TContactEJ();
        contact.setID(accountId);
        contact.setStatus(status);
        manager.contactList.putContact(contact.getID(), contact);
    }
}
