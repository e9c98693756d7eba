/*
 * Applies shared settings to any Smack connection builder: an optional custom SSL socket factory,
 * the debugger turned on, and no automatic presence.
 */
package com.ralvera;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;

public final class DefaultConnectionConfigurator implements ConnectionConfigurator {

    /**
     * Built once at class initialization from SslContexts and shared by every instance that
     * installs it.
     */
    private static final SSLSocketFactory socketFactory = SslContexts.getChecked().getSocketFactory();

    private final boolean useDefaultSocketFactory;


    public DefaultConnectionConfigurator(final boolean useDefaultSocketFactory) {
        this.useDefaultSocketFactory = useDefaultSocketFactory;
    }

    @Override
    public final <T extends ConnectionConfiguration.Builder<T,?>> T configure(final T builder) {
        // When the flag is true, the builder keeps whatever socket factory it already has.
        if (!useDefaultSocketFactory) {
            builder.setSocketFactory(socketFactory);
        }

        builder.setDebuggerEnabled(true);

        // Stops Smack from sending presence on its own at login.
        builder.setSendPresence(false);

        return builder;
    }
}
