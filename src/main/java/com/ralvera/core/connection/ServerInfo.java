package com.ralvera.core.connection;

import com.google.common.base.Optional;

import java.net.URI;
import java.util.List;

public interface ServerInfo {

  /**
   * Says which avatar address layout the server uses.
   */
  enum AvatarLayoutType {
    Legacy,
    CDN
  }

  URI getApiUrl();

  URI getJsonApiUrl();

  URI getAvatarDownloadUrl();

  AvatarLayoutType getAvatarLayout();

  URI getUserAlbumUrl();
  URI getRoomAlbumUrl();
  URI getFileStorageUrl();
  URI getXmppUrl();

  String getDomain();

  /**
   * Optional, as a server may report no limit.
   */
  Optional<Long> getMaxAttachmentSizeMb();

  /**
   * Lists the STUN servers from the server config; getTurnServers gives the TURN servers.
   */
  List<URI> getStunServers();

  List<URI> getTurnServers();

  int getPort();

  int getMaxRetries();

  String getLocale();
}
