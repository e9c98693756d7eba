/*
 * A Runnable that, when run, makes the contact's chat notify its own observers.
 */
package com.ralvera;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ConversationStatusRunnable implements Runnable {

    final ContactArchive archive;
    final Contact contact;

    @Override
    public final void run() {
        contact.getChat().notifyObservers();
    }
}
