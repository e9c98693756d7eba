/*
 * Marks account profiles managed by this app; adds nothing to UserProfile.
 */
package com.ralvera.android.app.account;

import com.ralvera.core.connection.UserProfile;

public interface WiperAccount extends UserProfile {

}
