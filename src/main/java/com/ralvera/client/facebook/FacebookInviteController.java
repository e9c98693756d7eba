/*
 * Records the time of the latest Facebook invite for each ID, and tests whether it falls within a
 * rolling one-day window.
 */
package com.ralvera.client.facebook;

import com.ralvera.Timestamp;
import com.ralvera.client.cache.Cache;

public class FacebookInviteController {

    private static final long INVITE_INTERVAL = 24*60*60; // one day, in seconds

    private final FacebookInviteStorage facebookInviteStorage;

    public FacebookInviteController(Cache cache) {
        this.facebookInviteStorage = new FacebookInviteStorage(cache);
    }

    public boolean isInvitedToday(String facebookID){
        FacebookInvite facebookInvite = facebookInviteStorage.get(facebookID);
        // True only when a stored time is at most 86,400,000 ms old. An invite 23 hours ago
        // counts; one 25 hours ago does not.
        return facebookInvite!= null && facebookInvite.getLastInvite() != null && ((System.currentTimeMillis() - facebookInvite.getLastInvite().toMillis()) <= INVITE_INTERVAL * 1000L);
    }

    public void setInvitedToday(String facebookID) {
        facebookInviteStorage.put(new FacebookInvite(facebookID, Timestamp.now()));
    }
}
