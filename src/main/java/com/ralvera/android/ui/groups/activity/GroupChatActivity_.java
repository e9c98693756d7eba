package com.ralvera.android.ui.groups.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;

/**
 * Wiring subclass: it reads the intent extras into fields and builds launch intents.
 */
public final class GroupChatActivity_ extends GroupChatActivity {
    private static final String GROUP_ID_EXTRA = "com.ralvera.android.groupID";
    private static final String SHOW_KEYBOARD_EXTRA = "com.ralvera.android.showKeyboard";

    public static IntentBuilder intentBuilder(Context context) {
        return new IntentBuilder(context);
    }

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
            groupId = extras.getString(GROUP_ID_EXTRA);
            showKeyboard = extras.getBoolean(SHOW_KEYBOARD_EXTRA);
        }
    }

    public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {

        public IntentBuilder(Context context) {
            super(context, GroupChatActivity_.class);
        }

        public final IntentBuilder withGroupId(String groupId) {
            return super.extra(GROUP_ID_EXTRA, groupId);
        }

        public final IntentBuilder withShowKeyboard() {
            return super.extra(SHOW_KEYBOARD_EXTRA, true);
        }

        @Override
        public final void startForResult(int requestCode) {
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
        }
    }
}
