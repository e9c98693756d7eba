/*
 * Hook that adjusts any Smack connection builder and returns it for chaining.
 */
package com.ralvera;

import org.jivesoftware.smack.ConnectionConfiguration;

public interface ConnectionConfigurator {
    <T extends ConnectionConfiguration.Builder<T, ?>> T configure(T connBuilder);
}
