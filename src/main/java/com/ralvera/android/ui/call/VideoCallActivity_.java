package com.ralvera.android.ui.call;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.call.widget.CallInfoView;
import com.ralvera.android.ui.call.widget.VideoCallActiveView;
import com.ralvera.android.ui.call.widget.VideoCallControlView;

import org.androidannotations.api.builder.ActivityIntentBuilder;

public final class VideoCallActivity_
    extends VideoCallActivity
    implements ViewFinder, InjectionTarget
{
    private final ViewInjector injector = new ViewInjector();


    public static VideoCallActivity_.IntentBuilder builder (Context context)
    {
        return new VideoCallActivity_.IntentBuilder(context);
    }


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
        this.curtainView = finder.findViewById(R.id.curtain_view);
        this.parentLayout = finder.findViewById(R.id.parent_layout);
        this.localView = (GLSurfaceView) finder.findViewById(R.id.local_video_view);
        this.remoteView = (GLSurfaceView) finder.findViewById(R.id.remote_video_view);
        this.callInfoView = (CallInfoView) finder.findViewById(R.id.call_info_view);
        this.callActiveView = (VideoCallActiveView) finder.findViewById(R.id.call_active_view);
        this.callControlView = (VideoCallControlView) finder.findViewById(R.id.call_control_view);
        startCall();
    }


    @Override
    public final void onCreate (Bundle bundle)
    {
        ViewInjector previousInjector_ = ViewInjector.replaceNotifier(this.injector);
        ViewInjector.registerOnViewChangedListener(this);
        readExtras();
        super.onCreate(bundle);
        ViewInjector.replaceNotifier(previousInjector_);
        setContentView(R.layout.activity_video_call);
    }


    @Override
    public final void setContentView (int layoutResID)
    {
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
        super.setIntent(intent);
        readExtras();
    }


    public static final class IntentBuilder
        extends ActivityIntentBuilder<IntentBuilder>
    {
        public IntentBuilder (Context context)
        {
            super(context, VideoCallActivity_.class);
        }

        public final IntentBuilder setCallTargetUserId (long callTargetUserId)
        {
            return super.extra("com.ralvera.android.call.callTargetUserID", callTargetUserId);
        }

        public final IntentBuilder setUuid (String uuid)
        {
            return super.extra("com.ralvera.android.call.UUID", uuid);
        }

        @Override
        public final void startForResult (int requestCode)
        {
            context.startActivity(intent, lastOptions);
        }
    }
}
