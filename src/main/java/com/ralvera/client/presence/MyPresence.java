/*
 * Holds this instance's own presence, lets callers replace it, pushes it to the server, and
 * notifies observers of changes.
 */
package com.ralvera.client.presence;

import com.google.common.base.Supplier;
import com.ralvera.utils.observers.Observable;

public interface MyPresence extends Supplier<InstancePresence>, Observable<InstancePresence> {

	boolean forceSet(InstancePresence myPresence);
	InstancePresence get();
	boolean set(InstancePresence myPresence);
	void syncWithServer();
	
}
