package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.core.connection.WiperApiConnection;

/**
 * What a call needs to build the signaling of each of its sessions, over JSON or over Jingle.
 */
public final class SignalingFactory {
    final UserAccountHolder accountSource;
    final JingleIqFactory jingleFactory;
    final ListeningScheduledExecutorService executor;
    final UnsentMessageListener jsonCallRegistry;
    final UnsentMessageListener jingleCallRegistry;
    final WiperApiConnection connection;
    final JingleService jingleClient;

    public SignalingFactory(UserAccountHolder accountSource, JingleIqFactory jingleFactory, ListeningScheduledExecutorService executor,
                            UnsentMessageListener jsonCallRegistry, UnsentMessageListener jingleCallRegistry,
                            WiperApiConnection connection, JingleService jingleClient) {
        this.accountSource = accountSource;
        this.jingleFactory = jingleFactory;
        this.executor = executor;
        this.jsonCallRegistry = jsonCallRegistry;
        this.jingleCallRegistry = jingleCallRegistry;
        this.connection = connection;
        this.jingleClient = jingleClient;
    }
}
