/*
 * Holds the addresses for one backend. The API, JSON, file storage and avatar URIs follow from the
 * base URI given at construction. The XMPP servers, XMPP domain, avatar path, attachment limit and
 * STUN and TURN lists come from a server config that setServerConfig may replace later. A null
 * config is ignored, so earlier values stay.
 */
package com.ralvera.core.connection;

import com.google.common.base.Optional;
import com.ralvera.core.struct.TServerConfig;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import com.ralvera.GeneralUtils;

/**
 * Information about Wiper backend servers, its addresses, types.
 */
public class WiperServerInfo extends AbstractServerInfo {
	private final URI wiperServerUri;
	private final URI avatarDownloadUri;
	private final ServerInfo.AvatarLayoutType avatarLayoutType;
	/**
	 * Static, so every instance shares one generator for picking XMPP servers.
	 */
	private static Random random = new Random(); 
	
	private final AtomicReference<String> avatarPath = new AtomicReference<>(); 
	private final AtomicReference<List<URI>> xmppServersList = new AtomicReference<>();
	private final AtomicReference<String> xmppDomain = new AtomicReference<>();
	private Optional<Long> maxAttachmentSizeMB = Optional.absent();
	/**
	 * Empty until a config is set; after that these hold whatever lists the config returned.
	 */
	private List<URI> stunServers = Collections.emptyList();
	private List<URI> turnServers = Collections.emptyList();

	public WiperServerInfo(URI wiperServerUri, TServerConfig serverConfig) {
		// Validate.notNull throws NullPointerException for a null URI before anything is derived
		// from it.
		this.wiperServerUri = GeneralUtils.rootIfEmpty(Validate.notNull(wiperServerUri));
		setServerConfig(serverConfig);
		// The avatar URI and the layout come from the same host test, so they always agree: the
		// fixed CDN URI with the CDN layout, or "avatar/" under the API URI with the Legacy
		// layout.
		this.avatarDownloadUri = selectAvatarServerUriForServer(this.wiperServerUri);
		this.avatarLayoutType = detectAvatarLayoutType(this.wiperServerUri);
	}

	@Override
	public final void setServerConfig(TServerConfig serverConfig) {
		if (serverConfig != null) {
			this.avatarPath.set(serverConfig.getAvatarPathBase());
			// The config may supply a null list; getXmppUrl then returns null.
			this.xmppServersList.set(serverConfig.getXmppServerList());
			this.xmppDomain.set(serverConfig.getXmppDomain());
			this.maxAttachmentSizeMB = Optional.fromNullable(serverConfig.getMaxAttachmentSizeMB());
			this.stunServers = serverConfig.getStunServers();
			this.turnServers = serverConfig.getTurnServers();
			super.setServerConfig(serverConfig);
		} 
	}

	@Override
	public final URI getAvatarUploadUri() {
		// URI.resolve depends on the trailing slash: a base path ending in /api/ gives
		// /api/avatar/, while /api without the slash gives /avatar/.
		return getApiUrl().resolve("avatar/");
	}

    @Override
	public URI getApiUrl() { return wiperServerUri; }

	@Override
	public URI getJsonApiUrl() { return getApiUrl().resolve("json/"); }

	@Override
	public URI getFileStorageUrl() { return getApiUrl().resolve("filestorage/"); }

	@Override
	public URI getXmppUrl() {
		List<URI> xmppServers = xmppServersList.get();
        // Picks a random server on each call. For example, with three servers nextInt(3) yields 0,
        // 1 or 2, so successive calls may return different servers.
        return xmppServers == null || xmppServers.isEmpty() ? null : xmppServers.get(random.nextInt(xmppServers.size()));
    }

	@Override
	public String getDomain() { return xmppDomain.get(); }

	@Override
	public Optional<Long> getMaxAttachmentSizeMb() { return maxAttachmentSizeMB; }

	private static boolean needsCDNAvatarServer(URI wiperServerUri) {
		// An exact, case-sensitive host match; StringUtils.equals treats a URI without a host as
		// no match.
		return StringUtils.equals(wiperServerUri.getHost(), "wiper.example");
	}
	
	private static URI selectAvatarServerUriForServer(URI wiperServerUri) {
		return needsCDNAvatarServer(wiperServerUri) ?
				URI.create("https://cdn.wiper.example/avatars/") :
				wiperServerUri.resolve("avatar/");
	}
	
	private static ServerInfo.AvatarLayoutType detectAvatarLayoutType(URI wiperServerUri) {
		return needsCDNAvatarServer(wiperServerUri) ? 
				ServerInfo.AvatarLayoutType.CDN 
				: ServerInfo.AvatarLayoutType.Legacy;
	}
	
	@Override
	public URI getAvatarDownloadUrl() { return avatarDownloadUri; }

	@Override
	public ServerInfo.AvatarLayoutType getAvatarLayout() { return avatarLayoutType; }

	@Override
	public List<URI> getStunServers() { return stunServers; }

	@Override
	public List<URI> getTurnServers() { return turnServers; }
}
