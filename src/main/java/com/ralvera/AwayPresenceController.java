/*
 * Moves the user's base presence between Online and Away as the app goes to the background and
 * comes back. A background event downgrades Online to Away. A new top activity after a period with
 * none upgrades Away to Online, unless that activity is a call screen. Any other presence type is
 * left alone, and each change carries a fresh timestamp.
 */
package com.ralvera;

import android.app.Activity;

import com.google.common.base.Optional;
import com.ralvera.android.ui.call.CallActivity;
import com.ralvera.client.presence.InstancePresence;

public final class AwayPresenceController implements UserGuiding.UserGuidingCallback {

    private final PresenceState presenceStore;

    public AwayPresenceController(PresenceState presenceStore) {
        this.presenceStore = Checks.notNull(presenceStore);
    }

    @Override
    public final void onBackground() {
        setAwayIfOnline();
    }

    @Override
    public final void onTopActivityChanged(Optional<Activity> previousTopActivity, Activity newTopActivity) {
        // An absent previous activity means the app had no activity on top, so this is a return to
        // the foreground; switches between activities do not restore presence.
        if(!previousTopActivity.isPresent()) {
            restoreOnline(newTopActivity);
        }
    }

    public final void setAwayIfOnline() {
        InstancePresence presence = presenceStore.getBasePresence();
        // Only Online becomes Away, so a user who chose another state keeps it when the app is
        // hidden.
        if(presence.getType() == InstancePresence.Type.Online) {
            presenceStore.applyPresence( presence.withType(InstancePresence.Type.Away).withTimestamp(UnixTime.now()) );
        }
    }

    public final void restoreOnline(Activity activity) {
        boolean isCallActivity = activity instanceof CallActivity;
        InstancePresence presence = presenceStore.getBasePresence();

        // Only an Away state is upgraded, and not when the call screen comes first; the presence
        // then stays Away.
        if(presence.getType() == InstancePresence.Type.Away && !isCallActivity) {
            presenceStore.applyPresence( presence.withType(InstancePresence.Type.Online).withTimestamp(UnixTime.now()) );
        }
    }
}
