package com.ralvera.android.ui.groups.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Wiring subclass: it reads the intent extras into fields.
 */
public final class GroupInfoActivity_ extends GroupInfoActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        injectExtras();
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras();
    }

    private void injectExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getString("com.ralvera.android.groupID");
        }
    }
}
