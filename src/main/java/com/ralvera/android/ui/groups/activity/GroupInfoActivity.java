package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Optional;
import com.ralvera.FlakeId;
import com.ralvera.GroupMembersFragment;
import com.ralvera.RoomChat;
import com.ralvera.SortedAccountList;
import com.ralvera.UserAccountHolder;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.groups.adapter.MembersAdapter;
import com.ralvera.android.ui.util.activity.WiperActivity;

/**
 * Group info screen: the room's members, opened by room id (ChatMapNavigator.navigateToGroupInfo).
 * Without a session or with an unknown room the screen closes.
 */
@SuppressLint("Registered")
public class GroupInfoActivity extends WiperActivity {
    // INTENT EXTRAS
    protected String groupId;

    private GroupMembersFragment presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        WiperApplication app = WiperApplication.getInstance();
        WiperClient session = app.ensureSession(this);
        Optional<RoomChat> room = session == null ? Optional.<RoomChat>absent()
                : session.accountStore.findRoom(FlakeId.fromString(groupId));
        if (!room.isPresent()) {
            finish();
            return;
        }

        UserAccountHolder myAccount = session.accountManager.accountHolder;
        presenter = new GroupMembersFragment(this, myAccount, session.accountStore, room.get());
        addCallbackHandler(presenter);

        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new MembersAdapter(new SortedAccountList(app.addressBook, myAccount, room.get()), presenter));
    }

    /** The member rows' context menu is the presenter's (GroupMembersFragment.onCreateContextMenu). */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return (presenter != null && presenter.onMenuItemSelected(item)) || super.onContextItemSelected(item);
    }
}
