/*
 * Concrete chat screen that callers launch through its IntentBuilder. It copies the four intent
 * extras into the ChatActivity fields, and it runs initViews once the content view is set. During
 * onCreate the extras are read first, then the parent's onCreate runs, and only then is the layout
 * set, so the fields are filled before initViews reads them. It also posts header updates to the
 * main looper.
 */
package com.ralvera.android.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import android.support.v4.app.ActivityCompat;
import com.ralvera.AddressBookItem;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.Contact;
import com.ralvera.ViewFinder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class ChatActivity_ extends ChatActivity implements ViewFinder, InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(ChatActivity_.class);

    private final ViewInjector viewHelper = new ViewInjector();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static IntentBuilder builder(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Each field changes only if its key is present, so missing extras keep their defaults: false,
     * 0 or null. A chatId of 0 later becomes a null chat key.
     */
    private void injectExtras() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("com.ralvera.android.wipe_chat")) {
                this.wipeChat = extras_.getBoolean("com.ralvera.android.wipe_chat");
            }

            if (extras_.containsKey("com.ralvera.android.accountID")) {
                this.chatId = extras_.getLong("com.ralvera.android.accountID");
            }

            if (extras_.containsKey("com.ralvera.android.showKeyboard")) {
                this.showKeyboard = extras_.getBoolean("com.ralvera.android.showKeyboard");
            }

            if (extras_.containsKey("com.ralvera.android.messageID")) {
                this.messageId = extras_.getString("com.ralvera.android.messageID");
            }
        }
    }

    @Override
    public final void updateContactView(final Contact contact, final Optional<AddressBookItem> addressBookItem) {
        // Posting to the main looper lets archive observers call this from any thread. The update
        // runs later, not inside the call.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                ChatActivity_.super.updateContactView(contact, addressBookItem);
            }
        });
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // Runs on every setContentView call below, so each new content view runs initViews again.
        initViews();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // This activity's injector is installed only while the parent's onCreate runs, and the
        // previous one is restored afterwards.
        ViewInjector previous = ViewInjector.replaceNotifier(this.viewHelper);
        this.injectExtras();
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        ViewInjector.replaceNotifier(previous);
        // Setting the layout triggers onViewChanged and so initViews, after the extras are already
        // in the fields.
        this.setContentView(R.layout.activity_chat);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On platform levels below 5 the back key is turned into onBackPressed by hand.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handledSuper = true;
        // The home arrow plays the exit transition and finishes, and counts as handled.
        if (item.getItemId() == android.R.id.home) {
            exitTransition.apply();
            finish();
        } else {
            handledSuper = super.onOptionsItemSelected(item);
        }

        return  handledSuper;
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.viewHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        this.viewHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.viewHelper.notifyViewChanged(this);
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacing intent updates the extra fields as well, but does not run initViews again.
        this.injectExtras();
    }

    public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, ChatActivity_.class);
        }

        public final IntentBuilder withWipeChat() {
            // These extra keys must match the keys read in injectExtras.
            return super.extra("com.ralvera.android.wipe_chat", true);
        }

        public final IntentBuilder withChatId(long accountID) {
            return super.extra("com.ralvera.android.accountID", accountID);
        }

        public final IntentBuilder withMessageId(String messageID) {
            return super.extra("com.ralvera.android.messageID", messageID);
        }

        public final IntentBuilder withShowKeyboard(boolean showKeyboard) {
            return super.extra("com.ralvera.android.showKeyboard", showKeyboard);
        }

        @Override
        public final void startForResult(int requestCode) {
            // A launch is sent through the first of these that is available: support fragment,
            // platform fragment, activity context, or else a plain startActivity that cannot
            // return a result. The options bundle is passed only on level 16 and above.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(intent,requestCode);
            } else if (this.fragment != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    fragment.startActivityForResult(intent,requestCode,lastOptions);
                } else {
                    fragment.startActivityForResult(intent,requestCode);
                }
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            } else if (Build.VERSION.SDK_INT >= 16) {
                context.startActivity(intent,lastOptions);
            } else {
                context.startActivity(intent);
            }
        }
    }

}
