/*
 * Holds the identifiers and milestone timestamps of one call and renders them as two JSON objects,
 * one with contact data and one with connection timing. The constructor fixes the call ID, the
 * initiator flag and the local JID, while the Optional fields start absent and are filled in
 * through setters as the call progresses. Both JSON builders pass every value through
 * addJsonProperty, so absent fields become missing keys rather than nulls. Dates go through the
 * shared DateTransformer and the pattern in TIME_FORMAT.
 */
package com.ralvera.calls.call;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.calls.DropReason;
import com.ralvera.UtcDateFormatThreadLocal;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class CallDetails {

    /**
     * Output is 24-hour time to whole seconds, with no milliseconds and no zone suffix.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Logger log = LoggerFactory.getLogger(CallDetails.class);
    /**
     * Shared across instances and read through get(), so each formatting call goes through
     * whatever per-thread instance UtcDateFormatThreadLocal hands out.
     */
    private static final UtcDateFormatThreadLocal timeFormat = new UtcDateFormatThreadLocal(TIME_FORMAT);

    /**
     * These three are set once in the constructor and are always written by getContactDetails.
     */
    @Getter private final UUID callID;
    @Getter private final boolean initiator;
    @Getter private final String myJID;

    /**
     * An absent value here means the matching JSON key is left out. Clearing a field means setting
     * Optional.absent() again.
     */
    @Getter @Setter private Optional<String> buddyJID = Optional.absent();
    @Getter @Setter private Optional<String> sid = Optional.absent();
    @Getter @Setter private Optional<DropReason> dropReason = Optional.absent();
    @Getter @Setter private Optional<Date> peerConnectionCreated = Optional.absent();
    @Getter @Setter private Optional<Date> ICEGatheringComplete = Optional.absent();
    @Getter @Setter private Optional<Date> JingleStateActive = Optional.absent();
    @Getter @Setter private Optional<Date> ICEConnectionComplete = Optional.absent();
    @Getter @Setter private Optional<Date> ICEConnectionDisconnected = Optional.absent();

    /**
     * One transformer per instance, reused for every date field in getConnectionDetails.
     */
    private final DateTransformer dateTransformer = new DateTransformer();

    /**
     * The annotation gives the parameter names to tools that map bean properties onto constructor
     * arguments.
     */
    @ConstructorProperties({"callID", "initiator", "myJID"}) public CallDetails(UUID callID, boolean initiator, String myJID) {
        this.callID = callID;
        this.initiator = initiator;
        this.myJID = myJID;
    }

    /**
     * Produces cid, sid, initiator, JID and buddyJID. For example, with initiator true and no sid
     * yet, the result has "initiator":"true" and no "sid" key. If a put throws, the error is
     * logged and the partly filled object is returned.
     */
    public JSONObject getContactDetails() {
        JSONObject result = new JSONObject();
        try {
            addJsonProperty(result, "cid", Optional.of(callID.toString()));
            addJsonProperty(result, "sid", sid);
            addJsonProperty(result, "initiator", Optional.of(String.valueOf(initiator)));
            addJsonProperty(result, "JID", Optional.of(myJID));
            addJsonProperty(result, "buddyJID", buddyJID);

        } catch (JSONException e) {
            log.error("Failed to prepare call details. ", e);
        }
        return result;
    }

    /**
     * Several key names differ from the field names: peerConnectionCreated is written as
     * "CreatePeerConnection" and ICEConnectionComplete as "ICEConnectionCompleted". A failed put
     * is logged, and the keys already added are kept.
     */
    public JSONObject getConnectionDetails() {
        JSONObject result = new JSONObject();
        try {
            addJsonProperty(result, "reason", formatDropReason());
            addJsonProperty(result, "CreatePeerConnection", formatDate(peerConnectionCreated));
            addJsonProperty(result, "ICEGatheringComplete", formatDate(ICEGatheringComplete));
            addJsonProperty(result, "JingleStateActive", formatDate(JingleStateActive));
            addJsonProperty(result, "ICEConnectionCompleted", formatDate(ICEConnectionComplete));
            addJsonProperty(result, "ICEConnectionDisconnected", formatDate(ICEConnectionDisconnected));

        } catch (JSONException e) {
            log.error("Failed to prepare call details. ", e);
        }
        return result;
    }

    /**
     * A present date becomes its formatted string. An absent one stays absent and so is skipped by
     * addJsonProperty.
     */
    private Optional<String> formatDate(Optional<Date> date) {
        return date.transform(dateTransformer);
    }

    /**
     * The reason is written as its toString() text.
     */
    private Optional<String> formatDropReason() {
        return dropReason.transform(new Function<DropReason, String>() {
            @Override public String apply(@Nullable DropReason input) {
                return input == null ? "" : input.toString();
            }
        });
    }

    // ----------------------------------------------- Helper functions  -------------------------------------------

    private void addJsonProperty(JSONObject json, String propertyName, Optional<String> property) throws JSONException {
        // Absent values are skipped, so consumers must treat a missing key as "not yet known".
        if (property.isPresent()) {
            json.put(propertyName, property.get());
        }
    }

    /**
     * Static, so it holds no reference to a CallDetails. It reads the shared timeFormat and calls
     * get() for each date formatted.
     */
    private static class DateTransformer implements Function<Date, String> {
        @Override public String apply(@Nullable Date input) {
            return input == null ? "" : timeFormat.get().format(input);
        }
    }

}
