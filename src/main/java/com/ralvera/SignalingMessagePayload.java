/*
 * Immutable payload of a signaling message, which Jackson reads from and writes to JSON. The
 * explicit creator maps each JSON property to the field of the same name, and a property missing
 * from the input leaves its field null. Serialisation omits null fields, so only the fields that
 * were set are written. Lombok adds getters, a builder named PayloadBuilder, and field-by-field
 * equality.
 */
package com.ralvera;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = PRIVATE, makeFinal = true)
@Value
@Builder(builderClassName = "PayloadBuilder")
@EqualsAndHashCode
@ToString
@JsonInclude(NON_NULL)
public final class SignalingMessagePayload {
  String cid;
  String sid;
  AccountId initiator;
  AccountId responder;
  AccountId from;
  AccountId to;
  Timestamp created;
  /**
   * Kept as a raw Jackson array node; its contents are not parsed into typed values here.
   */
  ArrayNode stats;

  String sdp;
  /**
   * SignalingMessageBase counts video as provided only when this holds "enabled".
   */
  String video;
  Candidate candidate;
  String reason;

  @JsonCreator
  public SignalingMessagePayload(@JsonProperty("cid") String cid,
                           @JsonProperty("sid") String sid,
                           @JsonProperty("initiator") AccountId initiator,
                           @JsonProperty("responder") AccountId responder,
                           @JsonProperty("from") AccountId from,
                           @JsonProperty("to") AccountId to,
                           @JsonProperty("created") Timestamp created,
                           @JsonProperty("stats") ArrayNode stats,
                           @JsonProperty("sdp") String sdp,
                           @JsonProperty("video") String video,
                           @JsonProperty("candidate") Candidate candidate,
                           @JsonProperty("reason") String reason){
    this.cid = cid;
    this.sid = sid;
    this.initiator = initiator;
    this.responder = responder;
    this.from = from;
    this.to = to;
    this.created = created;
    this.stats = stats;
    this.sdp = sdp;
    this.video = video;
    this.candidate = candidate;
    this.reason = reason;
  }

  @Value
  @EqualsAndHashCode
  @ToString
  public static final class Candidate {
    String id;
    /**
     * This is a primitive, so with Jackson's default settings a label missing from the JSON
     * becomes 0 rather than null.
     */
    int label;
    String description;

    @JsonCreator
    public Candidate(@JsonProperty("id") String id,
                      @JsonProperty("label") int label,
                      @JsonProperty("description") String description) {
      this.id = id;
      this.label = label;
      this.description = description;
    }
  }
}
