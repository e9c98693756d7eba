package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

/**
 * Group info screen: the room's members, opened by room id (ChatMapNavigator.navigateToGroupInfo).
 */
@SuppressLint("Registered")
public class GroupInfoActivity extends WiperActivity {
    // INTENT EXTRAS
    protected String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
    }
}
