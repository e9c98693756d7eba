package com.ralvera.core.connection;

import com.google.common.base.Optional;
import com.ralvera.core.struct.FacebookThrottling;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a replaceable ServerInfo and throws the configured exception instead of returning null,
 * whether the adaptee is unset or the value is missing.
 */
public class ThrowingServerInfoAdapter implements ServerInfo {
    
    /**
     * Atomic so a new adaptee set on one thread is visible to readers on others.
     */
    private final AtomicReference<ServerInfo> adapteeRef = new AtomicReference<>();
    private final RuntimeException EX;
    
    public ThrowingServerInfoAdapter(RuntimeException desiredException) {
        EX = desiredException;
    }
    
    public void setAdaptee(ServerInfo serverInfo) {
        adapteeRef.set(serverInfo);
    }
    
    public ServerInfo getAdaptee() {
        return adapteeRef.get();
    }

    @Override
    public URI getWiperServerUri() {
        // The inner check covers an unset adaptee and the outer one a null value from it.
        return tryToGet(tryToGet(getAdaptee()).getWiperServerUri());
    }

    @Override
    public URI getUnisonApiUri() {
        return tryToGet(tryToGet(getAdaptee()).getUnisonApiUri());
    }

    @Override
    public URI getAvatarDownloadUri() {
        return tryToGet(tryToGet(getAdaptee()).getAvatarDownloadUri());
    }

    @Override
    public URI getAvatarUploadUri() {
        return tryToGet(tryToGet(getAdaptee()).getAvatarUploadUri());
    }

    @Override
    public AvatarLayoutType getAvatarLayoutType() {
        return tryToGet(tryToGet(getAdaptee()).getAvatarLayoutType());
    }

    @Override
    public URI getFileStorageUri() {
        return tryToGet(tryToGet(getAdaptee()).getFileStorageUri());
    }

    @Override
    public URI getXmppServerUri() {
        return tryToGet(tryToGet(getAdaptee()).getXmppServerUri());
    }

    @Override
    public String getXmppDomain() {
        return tryToGet(tryToGet(getAdaptee()).getXmppDomain());
    }

    @Override
    public Optional<Long> getMaxAttachmentSizeMB() {
        return tryToGet(tryToGet(getAdaptee()).getMaxAttachmentSizeMB());
    }

    @Override
    public List<URI> getStunServers() {
        return tryToGet(tryToGet(getAdaptee()).getStunServers());
    }

    @Override
    public List<URI> getTurnServers() {
        return tryToGet(tryToGet(getAdaptee()).getTurnServers());
    }
    

    @Override
    public FacebookThrottling getFacebookThrottling() {
        return tryToGet(tryToGet(getAdaptee()).getFacebookThrottling());
    }
    
    /**
     * The same exception instance is thrown every time, so its stack trace shows where it was
     * created.
     */
    private <T> T tryToGet(T something) {
        if(something == null) {
            throw EX;
        }
        else {
            return something;
        }
    }

}
