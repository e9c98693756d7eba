/*
 * Wraps a replaceable ServerInfo and turns missing values into a chosen exception. Every getter
 * that returns a reference throws that exception when no adaptee is set or when the adaptee
 * returns null. The int getters throw it only when no adaptee is set. Each getter reads the
 * adaptee once per call, so replacing it during a call cannot mix values from two adaptees.
 */
package com.ralvera.core.connection;

import com.google.common.base.Optional;
import com.ralvera.core.struct.FacebookThrottling;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ThrowingServerInfoAdapter implements ServerInfo {
    
    /**
     * The atomic reference makes an adaptee set on one thread visible to getters running on other
     * threads.
     */
    private final AtomicReference<ServerInfo> adapteeRef = new AtomicReference<>();
    /**
     * The same instance is thrown on every failure. Its stack trace is recorded when it is
     * created, not at the getter that throws it. If the instance is null, the throw raises
     * NullPointerException.
     */
    private final RuntimeException missingValueException;
    
    public ThrowingServerInfoAdapter(RuntimeException desiredException) {
        missingValueException = desiredException;
    }
    
    public void setAdaptee(ServerInfo serverInfo) {
        // Passing null clears the adaptee, so every getter throws afterwards.
        adapteeRef.set(serverInfo);
    }
    
    public ServerInfo getAdaptee() {
        return adapteeRef.get();
    }

    @Override
    public URI getApiUrl() {
        // Two checks happen here. With no adaptee, the inner tryToGet throws. With an adaptee
        // whose getApiUrl returns null, the outer one throws.
        return tryToGet(tryToGet(getAdaptee()).getApiUrl());
    }

    @Override
    public URI getJsonApiUrl() {
        return tryToGet(tryToGet(getAdaptee()).getJsonApiUrl());
    }

    @Override
    public URI getAvatarDownloadUrl() {
        return tryToGet(tryToGet(getAdaptee()).getAvatarDownloadUrl());
    }

    /**
     * Only the legacy server infos know the avatar upload address; for any other adaptee this
     * throws as for a missing value.
     */
    public URI getAvatarUploadUri() {
        final ServerInfo adaptee = tryToGet(getAdaptee());
        // A TempServerInfo passes the instanceof check but returns null here, so this getter
        // throws for it as well.
        return tryToGet(adaptee instanceof AbstractServerInfo ? ((AbstractServerInfo) adaptee).getAvatarUploadUri() : null);
    }

    @Override
    public AvatarLayoutType getAvatarLayout() {
        return tryToGet(tryToGet(getAdaptee()).getAvatarLayout());
    }

    @Override
    public URI getFileStorageUrl() {
        return tryToGet(tryToGet(getAdaptee()).getFileStorageUrl());
    }

    @Override
    public URI getXmppUrl() {
        return tryToGet(tryToGet(getAdaptee()).getXmppUrl());
    }

    @Override
    public String getDomain() {
        return tryToGet(tryToGet(getAdaptee()).getDomain());
    }

    @Override
    public Optional<Long> getMaxAttachmentSizeMb() {
        // Optional.absent() is not null, so an adaptee with no size limit, such as TempServerInfo,
        // passes through without throwing.
        return tryToGet(tryToGet(getAdaptee()).getMaxAttachmentSizeMb());
    }

    @Override
    public List<URI> getStunServers() {
        // An empty list is not null, so it is returned and not treated as missing.
        return tryToGet(tryToGet(getAdaptee()).getStunServers());
    }

    @Override
    public List<URI> getTurnServers() {
        return tryToGet(tryToGet(getAdaptee()).getTurnServers());
    }
    

    @Override
    public URI getUserAlbumUrl() {
        return tryToGet(tryToGet(getAdaptee()).getUserAlbumUrl());
    }

    @Override
    public URI getRoomAlbumUrl() {
        return tryToGet(tryToGet(getAdaptee()).getRoomAlbumUrl());
    }

    @Override
    public int getPort() {
        // A primitive int cannot be null, so only the adaptee itself is checked.
        return tryToGet(getAdaptee()).getPort();
    }

    @Override
    public int getMaxRetries() {
        return tryToGet(getAdaptee()).getMaxRetries();
    }

    @Override
    public String getLocale() {
        return tryToGet(tryToGet(getAdaptee()).getLocale());
    }

    /**
     * Only the legacy server infos carry the throttling; for any other adaptee this throws as for
     * a missing value.
     */
    public FacebookThrottling getFacebookThrottling() {
        final ServerInfo adaptee = tryToGet(getAdaptee());
        // A TempServerInfo returns its default throttling here, so the call succeeds for it.
        return tryToGet(adaptee instanceof AbstractServerInfo ? ((AbstractServerInfo) adaptee).getFacebookThrottling() : null);
    }
    
    private <T> T tryToGet(T something) {
        if(something == null) {
            // The object is only compared with null; empty strings and empty collections count as
            // present.
            throw missingValueException;
        }
        else {
            return something;
        }
    }

}
