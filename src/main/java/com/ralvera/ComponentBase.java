package com.ralvera;

/**
 * The client store of a component scope (see {@link ComponentScope#getScopeComponent()}); the
 * per-client stores extend it in {@link ClientComponent}.
 */
public interface ComponentBase extends ClientStore {

	/** Restored and persisted with the component's stores (as {@link #registerListener}). */
	void register(Syncable storableObject);
}
