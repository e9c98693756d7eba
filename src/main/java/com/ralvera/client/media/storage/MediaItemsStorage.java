package com.ralvera.client.media.storage;

import com.ralvera.client.WiperClientContext;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.storage.SimplePersistentStorage;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Set;

/**
 * The media items of one storage type (inbox, outbox, favourites), kept through the cache's media
 * store of that type.
 */
public class MediaItemsStorage extends SimplePersistentStorage<MediaItemsStorage, String, MediaItem> {
    private final ObservableSupport<MediaItemsStorage> observableSupport = ObservableSupport.of(this);


    public MediaItemsStorage(WiperClientContext context, StorageType type) {
        super(context.getCache().getMediaStore(type));

        context.getCache().addListener(this);
    }


    /**
     * Stores the items without telling the observers; notifyDataSetChanged tells them later.
     */
    public void putSilent(Set<MediaItem> items) {
        if (persister != null) {
            persister.putUpdate(items);
        }
        synchronized (this) {
            for (MediaItem item : items) {
                contents.put(item.getID(), item);
            }
        }
    }

    public void notifyDataSetChanged() {
        notifyObservers();
    }

    @Override
    public void addObserver(Observer<? super MediaItemsStorage> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void removeObserver(Observer<? super MediaItemsStorage> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }
}
