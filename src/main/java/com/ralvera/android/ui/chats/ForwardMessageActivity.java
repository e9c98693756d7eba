package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.ralvera.ForwardMessageFragment;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

/**
 * Picks the chat that a message or attachment is forwarded to (ChatMapNavigator.navigateToForward).
 */
@SuppressLint("Registered")
public class ForwardMessageActivity extends WiperActivity {
    // INTENT EXTRAS
    protected ForwardCommand command;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle args = new Bundle();
        args.putParcelable("com.ralvera.android.forward.command", command);
        ForwardMessageFragment fragment = new ForwardMessageFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
