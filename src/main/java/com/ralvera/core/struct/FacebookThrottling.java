/*
 * Throttling settings read from JSON: whether bulk invites are on, and the wait between invites in
 * minutes. There are getters but no setters. Jackson can fill the annotated fields after calling
 * the no-arg constructor, so a key missing from the input keeps its default.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter @EqualsAndHashCode @ToString @FieldDefaults(level = AccessLevel.PRIVATE)
public final class FacebookThrottling {
    @JsonProperty("bulk_invite")
    boolean bulkInviteEnabled;
    
    /** Timeout between invites in minutes. */
    @JsonProperty("request_timeout")
    long inviteTimeoutMinutes;
    
    
    public static FacebookThrottling withDefaults() {
        return new FacebookThrottling();
    }
    
    public FacebookThrottling() {
        // The defaults are bulk invites off and a timeout of one day, which is 1440 minutes.
        this(false, TimeUnit.DAYS.toMinutes(1));
    }
    
    /**
     * inviteTimeoutMinutes is stored as given, with no conversion.
     */
    public FacebookThrottling(boolean bulkInviteEnabled, long inviteTimeoutMinutes) {
        this.bulkInviteEnabled = bulkInviteEnabled;
        this.inviteTimeoutMinutes = inviteTimeoutMinutes;
    }
}
