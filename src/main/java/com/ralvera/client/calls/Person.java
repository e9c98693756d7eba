/*
 * Call participant: an Either ID whose left side is an account ID, plus JIDs, display name and
 * avatar.
 */
package com.ralvera.client.calls;

import com.ralvera.Either;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;

public interface Person {

    public Either<AccountId, String> getID();
    public String getFullJID();
    public String getBareJID();
    public String getName();
    public FlakeId getAvatarID();

} // Person
