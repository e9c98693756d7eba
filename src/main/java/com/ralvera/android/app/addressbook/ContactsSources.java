/*
 * Keeps one ContactSource per source type and merges their separate sync states into one combined
 * state held by a shared SyncableMapSupport.
 */
package com.ralvera.android.app.addressbook;

import com.google.common.collect.Maps;
import com.ralvera.core.SyncState;
import com.ralvera.core.SyncableMapSupport;

import java.util.Map;

public  class ContactsSources {
    private final SyncableMapSupport<ContactSource> syncStateMap = new SyncableMapSupport<>();
    private final Map<Type, ContactSource> sources = Maps.newHashMap();
    public void add(Type type, ContactSource source)  { sources.put(type, source); }

    public ContactSource getSource(Type type) { return sources.get(type); }

    /**
     * A type with no registered source is ignored, so its state never reaches the combined result;
     * add must run first for that type.
     */
    public void setSourceSyncState(Type type, SyncState state) {
        ContactSource source = sources.get(type);
        if (source != null)  { syncStateMap.setSyncState(source, state);  }
    }

    public SyncState getSyncState() { return syncStateMap.getSyncState(); }


    public static enum Type {
        ANDROID,
        FACEBOOK

    }

}
