package com.ralvera;

/**
 * A client's services (a {@link WiperClientApi}) together with the store of its component.
 */
public interface ComponentScope extends WiperClientApi {

	ComponentBase getScopeComponent();
}
