package com.ralvera.client.calls;

import com.ralvera.core.type.UAccountID;
import com.ralvera.core.type.UFlakeID;
import com.ralvera.utils.Either;

/**
 * A call participant; the ID's right side marks a group, which calls reject.
 */
public interface Person {

    public Either<UAccountID, String> getID();
    /**
     * May be null when the participant's resource is unknown.
     */
    public String getFullJID();
    public String getBareJID();
    public String getName();
    public UFlakeID getAvatarID();

} // Person
