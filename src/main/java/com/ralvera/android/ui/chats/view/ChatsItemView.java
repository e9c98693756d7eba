package com.ralvera.android.ui.chats.view;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.ralvera.Contact;
import com.ralvera.RelativeTimeFormatter;
import com.ralvera.Timestamp;
import com.ralvera.UnixTime;
import com.ralvera.android.R;
import com.ralvera.client.presence.InstancePresence;

/**
 * The presence line shown under a chat's name: the contact's custom status or "online" while it is
 * online, else when it was last seen; absent when nothing is known.
 */
public final class ChatsItemView {
    private ChatsItemView() {
    }

    public static Optional<CharSequence> getSubtitle(Context context, Contact contact) {
        final InstancePresence presence = contact.getPresence();
        if (presence != null && presence.getType().isKindOfOnline()) {
            return Optional.<CharSequence>of(Strings.isNullOrEmpty(presence.customStatus)
                    ? context.getString(R.string.presence_online) : presence.customStatus);
        }
        final Timestamp lastSeen = contact.getLastEvent();
        if (lastSeen == null || lastSeen.millis <= 0) {
            return Optional.absent();
        }
        return Optional.<CharSequence>of(new RelativeTimeFormatter().apply(UnixTime.ofMillis(lastSeen.millis)));
    }
}
