/*
 * Answers every ServerInfo call by forwarding it to a delegate held in an atomic reference. It
 * throws the failure given at construction when no delegate is set or the delegate answers null.
 * The reference starts empty, so every getter throws until some code sets it; setting it again
 * swaps the target for later calls.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.connection.ServerInfo;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class DelegatingServerInfo implements ServerInfo {
    /**
     * Public and read afresh on each call, so a swap between two calls can make them answer from
     * different delegates.
     */
    public final AtomicReference<ServerInfo> delegate = new AtomicReference<>();
    /**
     * The same exception instance is thrown on every failure.
     */
    private final RuntimeException failure;

    public DelegatingServerInfo(RuntimeException failure) {
        this.failure = failure;
    }

    /**
     * Passes any non-null value through and throws failure on null; each getter applies it twice,
     * first to the delegate, then to its answer.
     */
    private <T> T orThrow(T obj) {
        if (obj == null) {
            throw failure;
        } else {
            return obj;
        }
    }

    @Override
    public final URI getApiUrl() {
        return orThrow(orThrow(getDelegate()).getApiUrl());
    }

    @Override
    public final URI getJsonApiUrl() {
        return orThrow(orThrow(getDelegate()).getJsonApiUrl());
    }

    @Override
    public final URI getAvatarDownloadUrl() {
        return orThrow(orThrow(getDelegate()).getAvatarDownloadUrl());
    }

    @Override
    public final AvatarLayoutType getAvatarLayout() {
        return orThrow(orThrow(getDelegate()).getAvatarLayout());
    }

    @Override
    public final URI getUserAlbumUrl() {
        return orThrow(orThrow(getDelegate()).getUserAlbumUrl());
    }

    @Override
    public final URI getRoomAlbumUrl() {
        return orThrow(orThrow(getDelegate()).getRoomAlbumUrl());
    }

    @Override
    public final URI getFileStorageUrl() {
        return orThrow(orThrow(getDelegate()).getFileStorageUrl());
    }

    @Override
    public final URI getXmppUrl() {
        return orThrow(orThrow(getDelegate()).getXmppUrl());
    }

    @Override
    public final String getDomain() {
        return orThrow(orThrow(getDelegate()).getDomain());
    }

    @Override
    public final Optional<Long> getMaxAttachmentSizeMb() {
        return orThrow(orThrow(getDelegate()).getMaxAttachmentSizeMb());
    }

    @Override
    public final List<URI> getStunServers() {
        return orThrow(orThrow(getDelegate()).getStunServers());
    }

    @Override
    public final List<URI> getTurnServers() {
        return orThrow(orThrow(getDelegate()).getTurnServers());
    }

    @Override
    public final int getPort() {
        // The int is boxed for orThrow and can never be null, so only a missing delegate throws
        // here; a delegate answer of 0 comes back as 0.
        return orThrow(orThrow(getDelegate()).getPort());
    }

    @Override
    public final int getMaxRetries() {
        // As with getPort, only a missing delegate can throw.
        return orThrow(orThrow(getDelegate()).getMaxRetries());
    }

    @Override
    public final String getLocale() {
        return orThrow(orThrow(getDelegate()).getLocale());
    }

    public final ServerInfo getDelegate() {
        return delegate.get();
    }
}
