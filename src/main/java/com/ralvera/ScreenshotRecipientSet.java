package com.ralvera;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.collect.ImmutableSet;
import com.google.common.base.Function;

/**
 * Recipients still owed a screenshot notification, kept so pending sends survive a restart.
 */
public final class ScreenshotRecipientSet implements Syncable, Iterable<AccountId> {

    /**
     * Copy-on-write lets iteration run while add or remove happens; restore() merges the loaded
     * entries into the set.
     */
    private Set<AccountId> recipients = new CopyOnWriteArraySet<AccountId>();
    private final AsyncPersister<AccountId> store;

    public ScreenshotRecipientSet(ClientComponent component) {
        store = component.getScreenshotRecipientStore();
        component.registerListener(this);
    }

    @Override
    public final ListenableFuture<Void> restore() {
        // Merges the loaded entries into the in-memory set; entries added before the load finishes
        // are kept.
        return Futures.transform(store.load(), new Function<Iterable<AccountId>, Void>() {
            @Override
            public final Void apply(@Nonnull Iterable<AccountId> input) {
                recipients.addAll(ImmutableSet.copyOf(input));
                return GeneralUtils.nullVoid;
            }
        });
    }

    @Override
    public final ListenableFuture<Void> persist() {
        return store.save(recipients);
    }

    /**
     * Every change saves the whole set at once; the returned save result is not waited on.
     */
    public final void addRecipient(AccountId id) {
        recipients.add(id);
        persist();
    }

    public final void removeRecipient(AccountId id) {
        recipients.remove(id);
        persist();
    }

    @Override
    public final Iterator<AccountId> iterator() {
        return recipients.iterator();
    }
}
