package com.ralvera.android.ui.chats;

import android.content.Intent;
import android.os.Bundle;

/**
 * Wiring subclass: it reads the intent extras into fields.
 */
public final class ForwardMessageActivity_ extends ForwardMessageActivity {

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
            command = extras.getParcelable("com.ralvera.android.forward.command");
        }
    }
}
