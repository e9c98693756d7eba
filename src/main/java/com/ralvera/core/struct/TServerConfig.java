/*
 * Server settings read from JSON by Jackson: unknown keys are ignored on reading, and null fields
 * are left out on writing. As an Identifiable, the config's ID is its XMPP domain, so two configs
 * with the same domain report the same ID.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import com.ralvera.Identifiable;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TServerConfig implements Identifiable<String> {

	@JsonProperty("max_attachment_size") private long maxAttachmentSizeMB;
	@JsonProperty("xmpp_ping_time") private int xmppPingTime;
	@JsonProperty("xmpp_domain")	private String xmppDomain;
	@JsonProperty("xmpp_server_list") private List<URI> xmppServerList;
	@JsonProperty("avatar_url") private String avatarPathBase;
	@JsonProperty("ping_timeout") private long pingTimeoutMS;
	@JsonUnwrapped private FacebookThrottling facebookThrottling = new FacebookThrottling();
	/**
	 * When "stun_server" is absent, the field keeps an empty immutable list, so callers get no
	 * entries rather than null.
	 */
	@JsonProperty(value = "stun_server", required = false)
	private List<URI> stunServers = Collections.emptyList();
	@JsonProperty(value = "turn_server", required = false)
	private List<URI> turnServers = Collections.emptyList();

	
	/**
	 * Returns xmppDomain, which is null if the JSON had no "xmpp_domain".
	 */
	@Override
	public String getID() {
		return getXmppDomain();
	}
}
