package com.ralvera.core.connection;

import com.google.common.base.Optional;
import com.ralvera.core.struct.FacebookThrottling;
import com.ralvera.utils.CodeStyle;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Server info built from a single base URI; the API endpoint is derived from it and the other
 * endpoints are absent.
 */
public class TempServerInfo implements ServerInfo {
    
    private final FacebookThrottling facebookThrottling = FacebookThrottling.withDefaults();
    private final URI serverUri;
    
    public TempServerInfo(URI serverUri) {
        this.serverUri = serverUri;
    }
    
    @Override
    public URI getWiperServerUri() {
        return serverUri;
    }

    @Override
    public URI getUnisonApiUri() {
        return serverUri.resolve("json/");
    }

    @Override
    public URI getAvatarDownloadUri() {
        // Null here, which a ThrowingServerInfoAdapter wrapping this turns into its configured
        // exception.
        return null;
    }

    @Override
    public URI getAvatarUploadUri() {
        return null;
    }

    @Override
    public AvatarLayoutType getAvatarLayoutType() {
        return (AvatarLayoutType) CodeStyle.stub();
    }

    @Override
    public URI getFileStorageUri() {
        return null;
    }

    @Override
    public URI getXmppServerUri() {
        return null;
    }

    @Override
    public String getXmppDomain() {
        return null;
    }

    /**
     * No size limit is known, so callers get an absent value rather than a number.
     */
    @Override
    public Optional<Long> getMaxAttachmentSizeMB() {
        return Optional.absent();
    }

    @Override
    public List<URI> getStunServers() {
        return Collections.emptyList();
    }

    @Override
    public List<URI> getTurnServers() {
        return Collections.emptyList();
    }
    
    @Override
    public FacebookThrottling getFacebookThrottling() {
        return facebookThrottling;
    }

}
