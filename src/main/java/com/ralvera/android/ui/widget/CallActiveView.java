package com.ralvera.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.calls.Call;

/**
 * Controls of a call in progress: mute, speaker and hang up. Hanging up with no call left closes
 * the screen.
 */
public class CallActiveView extends LinearLayout {
    private Activity activity;
    private Call call;
    private CompoundButton muteButton;
    private CompoundButton speakerButton;

    public CallActiveView(Context context) {
        super(context);
    }

    public CallActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        inflate(getContext(), R.layout.view_call_active, this);
        muteButton = (CompoundButton) findViewById(R.id.mute);
        speakerButton = (CompoundButton) findViewById(R.id.speaker);
        muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (call != null) {
                    call.setAudioEnabled(checked);
                }
            }
        });
        speakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (call != null) {
                    call.setSpeakerRequested(checked);
                }
            }
        });
        findViewById(R.id.callEndButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (call != null) {
                    WiperApplication.getInstance().getCallsHandler().dropCall(call);
                } else if (activity != null) {
                    activity.finish();
                }
            }
        });
        super.onFinishInflate();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCall(Call call) {
        if (call != this.call) {
            this.call = null;
            muteButton.setChecked(false);
        }
        this.call = call;
        if (call != null) {
            speakerButton.setChecked(call.isAudioEnabled());
        }
    }
}
