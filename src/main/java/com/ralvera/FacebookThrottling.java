package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class FacebookThrottling
{
    @JsonProperty("bulk_invite")
    private boolean bulkInviteEnabled = false;

    /** Invite request timeout, in minutes. */
    @JsonProperty("request_timeout")
    private long inviteTimeoutMinutes = 60 * 24;
}
