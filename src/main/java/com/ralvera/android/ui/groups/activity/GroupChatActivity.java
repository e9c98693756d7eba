package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.ralvera.FlakeId;
import com.ralvera.GroupChatFragment;
import com.ralvera.RoomArchive;
import com.ralvera.RoomChat;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;

/**
 * Group chat screen, opened by room id (ChatMapNavigator.openGroupChat), titled with the room's name.
 */
@SuppressLint("Registered")
public class GroupChatActivity extends WiperActivity {
    // INTENT EXTRAS
    protected String groupId;

    protected boolean showKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        GroupChatFragment fragment = GroupChatFragment.newInstance(FlakeId.fromString(groupId), null, showKeyboard, false);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        for (RoomArchive archive : WiperApplication.getInstance().getRoomArchiveOptional().asSet()) {
            for (RoomChat room : archive.findRoom(FlakeId.fromString(groupId)).asSet()) {
                setTitle(room.getName());
            }
        }
    }
}
