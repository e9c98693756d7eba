/*
 * Signaling message of event type TransportInfo; Jackson builds it from the version and data
 * properties, and SignalingMessageBase exposes the payload fields.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.Event;

public final class TransportInfoMessage extends SignalingMessageBase {
  public TransportInfoMessage(@JsonProperty("version") String version,
                           @JsonProperty("data") SignalingMessagePayload data) {
    super(version, data);
  }

  @Override
  public Event.Type getType() {
    return Event.Type.TransportInfo;
  }
}
