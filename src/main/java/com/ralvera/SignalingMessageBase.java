/*
 * Base for signaling messages: BaseEvent holds the version, this class holds a payload, and the
 * SignalingMessage interface exposes the payload's fields. Each accessor reads the payload. The
 * interface methods for optional fields wrap them in Optional, while the plain getters return the
 * raw values, which may be null. Subclasses supply only the event type.
 */
package com.ralvera;

import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Optional;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import lombok.Getter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = PRIVATE, makeFinal = true)
@Getter
public abstract class SignalingMessageBase extends BaseEvent implements SignalingMessage {
  /**
   * Lombok makes this field private and final and generates getData, which the accessors below
   * call.
   */
  SignalingMessagePayload data;

  public SignalingMessageBase(@JsonProperty("version") String version,
                               @JsonProperty("data") SignalingMessagePayload data) {
    super(version);
    this.data = data;
  }

  @Override
  public ActionType getActionType() {
    // Looks up the ActionType whose JSON type name equals the event type's action name, and
    // returns null when none matches.
    return ActionType.getByJsonTypeName(getType().getActionName()).orNull();
  }

  public SignalingMessagePayload.Candidate getCandidate() {
    return getData().getCandidate();
  }

  @Override
  public String getCid() {
    return getData().getCid();
  }

  @Override
  public Timestamp getCreated() {
    return getData().getCreated();
  }

  @Override
  public Optional<String> getDropReason() {
    return Optional.fromNullable(data.getReason());
  }

  @Override
  public AccountId getFrom() {
    return getData().getFrom();
  }

  @Override
  public Optional<SignalingMessagePayload.Candidate> getIceCandidate() {
    return Optional.fromNullable(data.getCandidate());
  }

  @Override
  public AccountId getInitiator() {
    return getData().getInitiator();
  }

  public String getReason() {
    return getData().getReason();
  }

  @Override
  public AccountId getResponder() {
    return getData().getResponder();
  }

  public String getSdp() {
    return getData().getSdp();
  }

  @Override
  public Optional<String> getSessionDescription() {
    return Optional.fromNullable(data.getSdp());
  }

  @Override
  public String getSid() {
    return getData().getSid();
  }

  public ArrayNode getStats() {
    return getData().getStats();
  }

  @Override
  public AccountId getTo() {
    return getData().getTo();
  }

  public String getVideo() {
    return getData().getVideo();
  }

  @Override
  public boolean isVideoProvided() {
    // True only when the payload's video value is the string "enabled".
    return TextUtils2.equals("enabled", data.getVideo());
  }
}
