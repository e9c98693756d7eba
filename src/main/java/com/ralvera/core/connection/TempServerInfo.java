/*
 * Server info that knows only the API address it was built with. The JSON API URL is derived from
 * that address. The avatar, file storage and XMPP addresses and the domain are null, the
 * attachment size limit is absent, and the STUN and TURN lists are empty. Throttling stays at its
 * defaults.
 */
package com.ralvera.core.connection;

import com.google.common.base.Optional;
import com.ralvera.core.struct.FacebookThrottling;
import com.ralvera.utils.CodeStyle;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class TempServerInfo extends AbstractServerInfo {
    
    /**
     * This field hides the base class's private one, and getFacebookThrottling below returns it,
     * so setServerConfig in the base class cannot change what this class reports.
     */
    private final FacebookThrottling facebookThrottling = FacebookThrottling.withDefaults();
    private final URI serverUri;
    
    public TempServerInfo(URI serverUri) {
        // The address is not checked: a null address is returned as is by getApiUrl and makes
        // getJsonApiUrl throw NullPointerException.
        this.serverUri = serverUri;
    }
    
    @Override
    public URI getApiUrl() {
        return serverUri;
    }

    @Override
    public URI getJsonApiUrl() {
        // URI.resolve replaces the last path segment. A base ending in /api/ gives /api/json/, but
        // a base ending in /api gives /json/.
        return serverUri.resolve("json/");
    }

    @Override
    public URI getAvatarDownloadUrl() {
        return null;
    }

    @Override
    public URI getAvatarUploadUri() {
        return null;
    }

    @Override
    public AvatarLayoutType getAvatarLayout() {
        return (AvatarLayoutType) CodeStyle.stub();
    }

    @Override
    public URI getFileStorageUrl() {
        return null;
    }

    @Override
    public URI getXmppUrl() {
        return null;
    }

    @Override
    public String getDomain() {
        return null;
    }

    @Override
    public Optional<Long> getMaxAttachmentSizeMb() {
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
