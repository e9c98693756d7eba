package com.ralvera;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Unknown JSON keys are skipped and null fields are omitted on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode
public class ServerConfig implements Identifiable<Object> {
    @JsonProperty("max_attachment_size")
    public long maxAttachmentSize;

    @JsonProperty("xmpp_ping_time")
    private int xmppPingTime;

    @JsonProperty("xmpp_domain")
    public String xmppDomain;

    @JsonProperty("xmpp_server_list")
    public List<URI> xmppServerList;

    @JsonProperty("avatar_url")
    private String avatarUrl;

    @JsonProperty("ping_timeout")
    private long pingTimeout;

    @JsonProperty("signaling_expiration_timeout")
    public int signalingExpirationTimeout;

    @JsonProperty("signaling_reconnect_timeout")
    public int signalingReconnectTimeout;

    @JsonProperty("media_frontend")
    public String mediaFrontend;

    /**
     * Throttling fields are read from and written to the top level of the config JSON, not a
     * nested object; the default instance keeps this non-null when no such fields arrive.
     */
    @JsonUnwrapped
    public FacebookThrottling facebookThrottling = new FacebookThrottling();

    /**
     * JsonIgnore keeps lastAck out of both reading and writing JSON despite the property name.
     */
    @JsonIgnore
    @JsonProperty("last_ack")
    public String lastAck;

    /**
     * Defaults to an immutable empty list, so when the field is absent callers can iterate without
     * a null check but cannot add to it; a JSON null still replaces it with null.
     */
    @JsonProperty(value = "stun_server", required = false)
    public List<URI> stunServers = Collections.emptyList();

    @JsonProperty(value = "turn_server", required = false)
    public List<URI> turnServers = Collections.emptyList();

    /**
     * Identity is the XMPP domain, so configs are keyed by domain and a config with no domain has
     * a null ID.
     */
    @Override
    public Object getID() {
        return xmppDomain;
    }

    @Override
    public String toString() {
        return "TServerConfig(maxAttachmentSizeMB=" + maxAttachmentSize + ", xmppPingTime=" + xmppPingTime
                + ", xmppDomain=" + xmppDomain + ", xmppServerList=" + xmppServerList + ", avatarPathBase=" + avatarUrl
                + ", pingTimeoutMS=" + pingTimeout + ", signalingExpirationTimeout=" + signalingExpirationTimeout
                + ", signalingReconnectTimeout=" + signalingReconnectTimeout + ", mediaFrontend=" + mediaFrontend
                + ", facebookThrottling=" + facebookThrottling + ", lastAck=" + lastAck + ", stunServers="
                + stunServers + ", turnServers=" + turnServers + ")";
    }
}
