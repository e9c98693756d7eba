/*
 * Base for connection factories: it keeps one configurator and lets subclasses pass a Smack
 * configuration builder through it before building.
 */
package com.ralvera;

import org.jivesoftware.smack.ConnectionConfiguration;

public abstract class BaseConnectionFactory implements ConnectionFactory {
    private final ConnectionConfigurator configurator;

    public BaseConnectionFactory(final ConnectionConfigurator configurator) {
        this.configurator = Preconditions.checkNotNull(configurator);
    }

    /**
     * The self-typed builder comes back as its own type, so subclasses can still call build on it.
     */
    protected final <T extends ConnectionConfiguration.Builder<T,?>> T configure(final T builder) {
        return configurator != null ? configurator.configure(builder) : builder;
    }

}
