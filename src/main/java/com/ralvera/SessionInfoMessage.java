/*
 * Signaling message of event type SessionInfo; Jackson builds it from the version and data
 * properties, and SignalingMessageBase exposes the payload fields.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.Event;

public final class SessionInfoMessage extends SignalingMessageBase {
  public SessionInfoMessage(@JsonProperty("version") String version,
                           @JsonProperty("data") SignalingMessagePayload data) {
    super(version, data);
  }

  @Override
  public Event.Type getType() {
    return Event.Type.SessionInfo;
  }
}
