package com.ralvera.android.ui.chats;

import android.content.Context;

import com.ralvera.android.R;
import com.ralvera.android.ui.groups.view.GroupsListHint;

/**
 * The CHATS list's last footer: the number of archived chats (a tap opens them), or the hint to
 * touch and hold a chat while none is archived. The chats' form of GroupsListHint, with its look.
 */
public class ChatsListHint extends GroupsListHint {

    public ChatsListHint(Context context) {
        super(context);
    }

    @Override
    public void setHintCount(int count) {
        if (count > 0) {
            setText(getResources().getString(R.string.archived_chats) + " (" + count + ")");
        } else {
            setText(R.string.chats_hold_for_options);
        }

        setEnabled(count > 0);
    }
}
