/*
 * Combines the six single-method callback interfaces from CallbackContracts into one type, so one
 * object can take every callback.
 */
package com.ralvera;

public interface ActivityCallbacks
        extends CallbackContracts.ActivityResultHandler, CallbackContracts.MenuItemHandler,
        CallbackContracts.ContextListener, CallbackContracts.VisibilityListener,
        CallbackContracts.ToggleListener, CallbackContracts.RefreshListener {
}
