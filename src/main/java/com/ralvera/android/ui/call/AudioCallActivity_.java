/*
 * Adds view binding, extra reading and main thread posting to the audio call activity. onCreate
 * installs its own ViewInjector and reads the target user id and UUID extras before the superclass
 * builds its call handler. It then sets the layout, and the resulting view notification binds
 * every widget in onViewChanged and calls startCall. IntentBuilder writes the same extra keys the
 * activity reads.
 */
package com.ralvera.android.ui.call;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.call.widget.AudioCallActiveView;
import com.ralvera.android.ui.call.widget.AudioCallControlView;
import com.ralvera.android.ui.call.widget.CallInfoView;

import android.support.v4.app.ActivityCompat;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AudioCallActivity_
    extends AudioCallActivity
    implements ViewFinder, InjectionTarget
{
    private static final Logger log = LoggerFactory.getLogger(AudioCallActivity_.class);

    private final ViewInjector injector = new ViewInjector();
    /**
     * Bound to the main looper, so runnables posted here run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public static AudioCallActivity_.IntentBuilder builderFor (Context context)
    {
        return new AudioCallActivity_.IntentBuilder(context);
    }


    /**
     * Each field changes only when its key is present, so a missing extra keeps the earlier value.
     * The UUID key is the same one used for saved state.
     */
    private void readExtras ()
    {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null)
        {
            if (extras_.containsKey("com.ralvera.android.call.callTargetUserID")) {
                this.callTargetUserId = extras_.getLong("com.ralvera.android.call.callTargetUserID");
            }

            if (extras_.containsKey("com.ralvera.android.call.UUID")) {
                this.callUuid = extras_.getString("com.ralvera.android.call.UUID");
            }
        }
    }


    @Override
    public final void onViewChanged (ViewFinder finder)
    {
        // An id missing from the layout leaves its field null, and a view of another type makes
        // its cast throw.
        this.curtainView = finder.findViewById(R.id.curtain_view);
        this.openChatView = finder.findViewById(R.id.open_chat);
        this.callControlView = (AudioCallControlView) finder.findViewById(R.id.call_control_view);
        this.callActiveView = (AudioCallActiveView) finder.findViewById(R.id.call_active_view);
        this.callInfoView = (CallInfoView) finder.findViewById(R.id.call_info_view);
        this.parentLayout = finder.findViewById(R.id.parent_layout);
        this.buttonsView = finder.findViewById(R.id.buttons_view);
        this.reconnectingView = finder.findViewById(R.id.reconnecting_view);

        // The chat link is optional in a layout. Clicking it leaves the call screen for the chat.
        if (this.openChatView != null)
        {
            this.openChatView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick (View view)
                                        {
                                            endCall();
                                        }
                                    });
        }
        // Runs after every setContentView, including the re-inflation on a configuration change,
        // so the control callback is set and startCallView is called again each time.
        startCall();
    }


    @Override
    public final void showActiveView ()
    {
        // Posting moves the view work onto the main thread, whichever thread calls it, and delays
        // it until the current message has finished. AudioCallActivity_.super reaches the parent
        // implementation from inside the Runnable.
        this.handler.post(new Runnable() {
            @Override
            public final void run ()
            {
                AudioCallActivity_.super.showActiveView();
            }
        });
    }


    @Override
    public final void onCreate (Bundle bundle)
    {
        // The previous notifier is restored after super.onCreate, so this injector is the notifier
        // only during registration and superclass creation.
        ViewInjector previousInjector_ = ViewInjector.replaceNotifier(this.injector);
        ViewInjector.registerOnViewChangedListener(this);

        // Must come before super.onCreate, because AudioCallActivity.onCreate builds the call
        // handler from callUuid and callTargetUserId.
        readExtras();
        super.onCreate(bundle);
        ViewInjector.replaceNotifier(previousInjector_);
        // Setting the layout after the notifier is restored sets off view binding and with it
        // startCall.
        setContentView(R.layout.activity_audio_call);
    }


    @Override
    public final boolean onKeyDown (int keyCode, KeyEvent keyEvent)
    {
        // Below SDK level 5, the first non-repeated back press goes to onBackPressed, which
        // CallActivity ignores while back is blocked.
        if ((SdkVersionHelper.getSdkInt() < 5) && (keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }


    @Override
    public final void setContentView (int layoutResID)
    {
        // Each overload notifies the injector after the content is set, which binds the views
        // again.
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }


    @Override
    public final void setContentView (View view)
    {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }


    @Override
    public final void setContentView (View view, ViewGroup.LayoutParams layoutParams)
    {
        super.setContentView(view, layoutParams);
        this.injector.notifyViewChanged(this);
    }


    @Override
    public final void setIntent (Intent intent)
    {
        // A new intent overwrites the target id and UUID only for the keys it carries.
        super.setIntent(intent);
        readExtras();
    }


    public static final class IntentBuilder
        extends ActivityIntentBuilder<IntentBuilder>
    {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;


        public IntentBuilder (Context context)
        {
            super(context, AudioCallActivity_.class);
        }


        public final IntentBuilder setCallTargetUserId (long callTargetUserId)
        {
            // These keys must match the ones readExtras checks.
            return super.extra("com.ralvera.android.call.callTargetUserID", callTargetUserId);
        }


        public final IntentBuilder setUuid (String uuid)
        {
            return super.extra("com.ralvera.android.call.UUID", uuid);
        }


        @Override
        public final void startForResult(int requestCode)
        {
            // Tries the support fragment, then the framework fragment with options from SDK 16 on,
            // then an activity context through ActivityCompat. Any other context falls back to
            // startActivity, which drops the request code.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else if (Build.VERSION.SDK_INT >= 16) {
                context.startActivity(intent, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }
    }

}
