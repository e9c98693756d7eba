/*
 * Derives service URLs from one base URI fixed at construction, plus values from a server config
 * that can be replaced later. The avatar address and layout depend on whether the base host is the
 * production host. Getters that read config fields require a non-null config from updateParameters
 * first. On replacement, the config's lastAck carries over from the old one.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.connection.ServerInfo;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerUrls implements ServerInfo {

    private static final Logger LOG = LoggerFactory.getLogger(ServerUrls.class);
    /**
     * One shared generator picks among xmpp servers.
     */
    private static Random random = new Random();

    /**
     * Public and mutable; null until a config is given.
     */
    public ServerConfig serverConfig;

    final URI baseUri;
    private final URI avatarUri;
    private final ServerInfo.AvatarLayoutType avatarLayout;

    public ServerUrls(URI uri) {
        baseUri = GeneralUtils.rootIfEmpty(Checks.notNull(uri));
        // Starts with no config; since none existed before, no lastAck is carried.
        updateParameters((ServerConfig) null);
        URI apiUri = baseUri;
        // A production host gets a fixed avatar address and CDN layout; any other host resolves
        // avatar/ under the base and uses the Legacy layout.
        avatarUri = isProductionHost(baseUri) ? URI.create("https://avatars.chat.example/avatars/")
                : apiUri.resolve("avatar/");
        avatarLayout = isProductionHost(baseUri) ? ServerInfo.AvatarLayoutType.CDN : ServerInfo.AvatarLayoutType.Legacy;
    }

    private static boolean isProductionHost(URI base) {
        return StringUtils2.matches(base.getHost(), "chat.example");
    }

    @Override
    public final URI getApiUrl() {
        return baseUri;
    }

    @Override
    public final URI getJsonApiUrl() {
        // Standard URI resolution: a base ending in /api/ gives /api/json/, while a base of /api
        // gives /json/, because the last segment without a slash is replaced.
        return baseUri.resolve("json/");
    }

    @Override
    public final URI getAvatarDownloadUrl() {
        return avatarUri;
    }

    @Override
    public final ServerInfo.AvatarLayoutType getAvatarLayout() {
        return avatarLayout;
    }

    @Override
    public final URI getUserAlbumUrl() {
        return baseUri.resolve("user_album/");
    }

    @Override
    public final URI getRoomAlbumUrl() {
        return baseUri.resolve("album/room/");
    }

    @Override
    public final URI getFileStorageUrl() {
        return baseUri.resolve("filestorage/");
    }

    @Override
    public final URI getXmppUrl() {
        // Picks a server at random on each call, so repeated calls may differ; a null or empty
        // list yields null.
        final List<URI> uris = serverConfig.xmppServerList;
        final URI result;
        if (uris == null || uris.isEmpty()) {
            result = null;
        } else {
            final int idx = random.nextInt(uris.size());
            result = uris.get(idx);
        }
        return result;
    }

    @Override
    public final String getDomain() {
        return serverConfig.xmppDomain;
    }

    /** Takes the server's configuration (null: none yet). */
    public final void updateParameters(ServerConfig config) {
        // Example: the old config has lastAck "a" and the new one has none, so the new one takes
        // "a"; a new config with its own lastAck keeps it, and a null config drops everything.
        String lastAck = (serverConfig == null) ? null : serverConfig.lastAck;
        LOG.debug("Updating server info: lastAck = {}, new serverConfig = {}", lastAck, config);
        serverConfig = config;
        if (serverConfig != null) {
            // This writes into the config object passed in.
            serverConfig.lastAck = ObjectUtils.defaultIfNull(serverConfig.lastAck, lastAck);
        }
    }

    public final void setServerConfig(ServerConfig config) {
        updateParameters(config);
    }

    public final void setLastAck(String value) {
        LOG.debug("new last ack = {}", value);
        // Ignored while no config is set.
        if (serverConfig != null) {
            serverConfig.lastAck = value;
        }
    }

    @Override
    public final Optional<Long> getMaxAttachmentSizeMb() {
        // A null size becomes absent.
        return Optional.fromNullable(serverConfig.maxAttachmentSize);
    }

    @Override
    public final List<URI> getStunServers() {
        // Null server lists become empty lists.
        return ObjectUtils.defaultIfNull(serverConfig.stunServers, Collections.<URI>emptyList());
    }

    @Override
    public final List<URI> getTurnServers() {
        return ObjectUtils.defaultIfNull(serverConfig.turnServers, Collections.<URI>emptyList());
    }

    @Override
    public final int getPort() {
        return serverConfig.signalingExpirationTimeout;
    }

    @Override
    public final int getMaxRetries() {
        return serverConfig.signalingReconnectTimeout;
    }

    @Override
    public final String getLocale() {
        return serverConfig.mediaFrontend;
    }

    /**
     * Unlike the config getters above, this one returns null instead of throwing when there is no
     * config.
     */
    public final String getLastAck() {
        return (serverConfig == null) ? null : serverConfig.lastAck;
    }
}
