package com.ralvera;

/**
 * Where the session's wallet keeps its local data: the client component of the session (its
 * stores), handed to the wallet service (ChatDataSource) when the session is built.
 */
public final class WalletContext {
    public final ClientComponent component;

    public WalletContext(final ClientComponent component) {
        this.component = Preconditions.checkNotNull(component);
    }
}
