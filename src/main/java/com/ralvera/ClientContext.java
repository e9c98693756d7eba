/*
 * A component scope that also gives access to the client component and its stores.
 */
package com.ralvera;

public interface ClientContext extends ComponentScope {

	ClientComponent getComponent();

}
