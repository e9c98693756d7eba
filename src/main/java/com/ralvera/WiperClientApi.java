package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Supplier;
import com.google.common.base.Optional;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.concurrent.Executor;

public interface WiperClientApi extends Clearable {
    /** Returns cache responsible for data persisting */
    ClientStore getClientStore();

    /**
     * Implementations may return null for facets they do not support.
     */
    ConnectionSettings getConnectionSettings();

    Executor getCallbackExecutor();

    ListeningScheduledExecutorService getDiskExecutor();

    ListeningScheduledExecutorService getBackgroundExecutor();

    /**
     * Tells the components whether the client runs on a mobile device.
     */
    boolean isMobile();

    ConnectionControl getConnectionControl();

    WiperApiConnection getWiperApiConnection();

    AvatarRepository getAvatarRepository();

    FileApi getFileApi();

    XmppConnectionHandler getXmppConnectionHandler();

    ServerClock getServerClock();

    ServerInfo getServerInfo();

    SyncManager getSyncManager();

    /** Basic check for connectivity */
    ConnectivityState getConnectivityState();

    /** Registry of all event listeners */
    EventListenerRegistry getEventListenerRegistry();

    /** Returns instance of {@code EventPoster} */
    EventPoster getEventPoster();

    /** Largest attachment the server takes, in MB (from ServerInfo.getMaxAttachmentSizeMb()); absent while unknown. */
    Optional<Long> getMaxAttachmentSizeMb();

    /** How does implementation handles standard callback's exceptions */
    ErrorHandler getErrorHandler();

    Supplier<Optional<String>> getLocaleSupplier();
}
