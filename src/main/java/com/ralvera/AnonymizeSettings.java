/*
 * Gathers three sources of change into one observable. Updates from the TransactionStore, wiped
 * chat messages and a change of the "transaction_anonymize" preference each notify this object's
 * observers through an ObservableDelegate. The constructor registers with all three, so a new
 * instance starts listening at once. The store it was given stays readable through the
 * transactions field.
 */
package com.ralvera;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.utils.observers.Observer;

public class AnonymizeSettings implements Observable<AnonymizeSettings>, Observer {
    private static final Logger log = LoggerFactory.getLogger(AnonymizeSettings.class);
    private final ObservableDelegate<AnonymizeSettings, TransactionStore> observers = new ObservableDelegate<AnonymizeSettings, TransactionStore>(this);
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; a listener
     * made inline could be collected and stop receiving changes.
     */
    private final AnonymizeSettings.PreferenceListener preferenceListener = new AnonymizeSettings.PreferenceListener((byte) 0);
    final TransactionStore transactions;

    public AnonymizeSettings(final TransactionStore transactions, ChatManager chatManager, SharedPreferences preferences) {
        this.transactions = transactions;
        transactions.addObserver(this);
        chatManager.addWipeListener(this.preferenceListener);
        preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    @Override
    public final void handleUpdate(Object source) {
        // The source is cast, so only a TransactionStore may call this; any other source throws
        // ClassCastException.
        this.observers.handleUpdate((TransactionStore) source);
    }

    @Override
    public boolean addObserver(Observer<? super AnonymizeSettings> observer) {
        return this.observers.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super AnonymizeSettings> observer) {
        return this.observers.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        this.observers.notifyObservers();
    }

    final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener, ChatManager.WipeListener {
        private PreferenceListener() {
        }

        @Override
        public final void onMessagesWiped(Chat chat, FlakeId transactionId, boolean deleted) {
            AnonymizeSettings.this.notifyObservers();
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Other preference keys are ignored, so unrelated settings do not notify observers.
            if ("transaction_anonymize".equals(key)) {
                AnonymizeSettings.this.notifyObservers();
            }

        }

        PreferenceListener(byte b) {
            this();
        }
    }
}
