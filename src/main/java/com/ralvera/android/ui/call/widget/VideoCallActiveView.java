/*
 * Hosts the in-call mute, speaker and video toggle buttons and keeps them in step with a Call. A
 * tap runs a toggle method, which changes the call, refreshes the buttons through updateButtons
 * and logs an analytics event. Call events arrive through CallStateListener, which refreshes the
 * buttons as well. While local or remote video is active the view is in video mode: the parent
 * shrinks to one button's space along the bar's axis and the speaker fades out, and leaving video
 * mode reverses this. initLayout must run after the buttons are bound, and setCall after that,
 * because both touch the buttons.
 */
package com.ralvera.android.ui.call.widget;

import static com.ralvera.AnalyticsEvents.MUTE_ACTIVATED;
import static com.ralvera.AnalyticsEvents.MUTE_DEACTIVATED;
import static com.ralvera.AnalyticsEvents.SPEAKER_ACTIVATED;
import static com.ralvera.AnalyticsEvents.SPEAKER_DEACTIVATED;
import static com.ralvera.AnalyticsEvents.VIDEO_DEACTIVATED;
import static com.ralvera.AnalyticsEvents.videoActivated;
import static com.ralvera.MixpanelTracker.ignoreContext;
import static com.ralvera.MixpanelTracker.noOp;
import static com.ralvera.ViewUtils.setInvisible;
import static com.ralvera.android.app.tracking.Properties.ActivationMethod.VIDEO_BUTTON;
import static com.ralvera.client.calls.Call.State.InCall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.ralvera.AndroidHelpers;
import com.ralvera.ExecutorObserver;
import com.ralvera.MainThreadExecutor;
import com.ralvera.MixpanelTracker;
import com.ralvera.android.R;
import com.ralvera.client.calls.Call;

@SuppressLint("Registered")
public class VideoCallActiveView extends RelativeLayout {

    /**
     * Registered only on the current call. setCall moves it between calls, and attaching to or
     * detaching from the window adds or removes it.
     */
    private final CallStateListener callStateListener = new CallStateListener();
    private final MixpanelTracker tracker = new MixpanelTracker();
    private DragAreaHost callback;
    /**
     * Whether the device reports any camera. The video button is enabled only when it does.
     */
    private boolean hasCamera;
    /**
     * In landscape the parent's width is resized; otherwise its height.
     */
    private boolean horizontal;

    protected ToggleButton speakerButton;

    protected ToggleButton videoButton;
    private Call call;
    protected ToggleButton muteButton;
    /**
     * Records the mode already applied, so setVideoMode animates only on a real change.
     */
    private boolean videoMode;

    public VideoCallActiveView(Context context) {
        super(context);
        ignoreContext(context);
    }

    public VideoCallActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ignoreContext(context);
    }

    /**
     * With no call, every toggle is disabled and unchecked. With a call, mute shows checked when
     * audio is off, speaker and video mirror the call, and video stays disabled without a camera.
     */
    private void updateButtons(Call call) {
        if (call == null) {
            muteButton.setEnabled(false);
            speakerButton.setEnabled(false);
            videoButton.setEnabled(false);
            muteButton.setChecked(false);
            speakerButton.setChecked(false);
            videoButton.setChecked(false);
        } else {
            muteButton.setEnabled(true);
            speakerButton.setEnabled(true);
            videoButton.setEnabled(hasCamera);
            muteButton.setChecked(!call.isAudioEnabled());
            speakerButton.setChecked(call.isSpeakerOn());
            videoButton.setChecked(call.isVideoActive());
        }
    }

    /**
     * Space for one button along the vertical axis: top and bottom padding plus the button size
     * dimension. For example, 16 + 16 + 64 gives 96 pixels.
     */
    private static int getVerticalSpace(View view) {
        return view.getPaddingBottom() + view.getPaddingTop()
                + (int) view.getResources().getDimension(R.dimen.video_call_button_size);
    }

    private static int getHorizontalSpace(View view) {
        return view.getPaddingLeft() + view.getPaddingRight()
                + (int) view.getResources().getDimension(R.dimen.video_call_button_size);
    }

    /**
     * Entering video mode also requests the speaker, and leaving it withdraws the request. A call
     * with the mode already applied returns at once. The method uses the stored call and parent
     * directly.
     */
    private void setVideoMode(boolean enable) {
        if (videoMode == enable) return;

        videoMode = enable;

        call.setSpeakerRequested(enable);

        if (enable) {

            // Shrink the parent down to a single button
            final View parent = (View) getParent();

            final int start = horizontal ? getHorizontalSpace(parent) :
                    getVerticalSpace(parent);
            // delta is how far the parent shrinks, from its current measured size down to one
            // button. A measured size of 400 with start 120 gives delta 280.
            final int delta = (horizontal ? parent.getMeasuredWidth() : parent.getMeasuredHeight()) - start;

            Animation anim = new Animation() {
                @Override
                protected final void applyTransformation(float interpolatedTime, Transformation t) {
                    // The size at time t is start + delta × (1 − t). With the numbers above that
                    // is 400 at t = 0, 260 at t = 0.5 and 120 at t = 1.
                    int size = start + delta - (int) (delta * interpolatedTime);
                    if (horizontal) {
                        parent.getLayoutParams().width = size;
                    } else {
                        parent.getLayoutParams().height = size;
                    }
                    parent.requestLayout();
                }

                @Override
                public final boolean willChangeBounds() {
                    return true;
                }
            };
            anim.setDuration(500);
            parent.startAnimation(anim);

        } else {

            // Speaker button is shown transparent and faded in below
            speakerButton.setAlpha(0f);
            speakerButton.setVisibility(VISIBLE);

            // Expand the parent back to the full buttons size
            final View parent = (View) getParent();
            final int start = horizontal ? parent.getMeasuredWidth() : parent.getMeasuredHeight();
            // Grows from the current measured size to the full buttons dimension. For example,
            // going from 120 to 400 gives delta 280 and a size of 120 + 280t.
            final int delta = (int) parent.getResources().getDimension(R.dimen.video_call_buttons_size) - start;

            Animation anim = new Animation() {
                @Override
                protected final void applyTransformation(float interpolatedTime, Transformation t) {
                    int size = start + (int) (delta * interpolatedTime);
                    if (horizontal) {
                        parent.getLayoutParams().width = size;
                    } else {
                        parent.getLayoutParams().height = size;
                    }
                    parent.requestLayout();
                }

                @Override
                public final boolean willChangeBounds() {
                    return true;
                }
            };
            anim.setDuration(500);
            parent.startAnimation(anim);

        }

        // The speaker fades to transparent when entering video mode and back to opaque when
        // leaving it, alongside the 500 ms resize. On entry it stays visible, only transparent.
        float endAlphaValue = enable ? 0f : 1f;
        ObjectAnimator speakerAnimator = ObjectAnimator.ofFloat(speakerButton, View.ALPHA, endAlphaValue);
        speakerAnimator.setDuration(500);
        speakerAnimator.start();
    }

    protected final void initLayout() {
        // Read once here, so a device with no camera keeps video disabled for this view's whole
        // lifetime.
        hasCamera = Camera.getNumberOfCameras() > 0;

        horizontal = AndroidHelpers.isLandscapeActivity(getContext());

        // The buttons start disabled until setCall supplies a call.
        updateButtons(null);

        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        // Layout passes without a call are ignored and the listener stays
                        // registered. The initial sizing therefore waits for the first layout
                        // after a call is set.
                        if (call != null) {
                            if (call.isVideoActive() || call.isRemoteVideoActive()) {
                                // Applies video mode directly rather than through setVideoMode. No
                                // animation runs and the speaker request is left unchanged, but
                                // later setVideoMode(true) calls will return early.
                                videoMode = true;
                                setInvisible(speakerButton, true);

                                View parent = (View) getParent();
                                int size = horizontal ? getHorizontalSpace(parent) :
                                        getVerticalSpace(parent);

                                if (horizontal) {
                                    parent.getLayoutParams().width = size;
                                } else {
                                    parent.getLayoutParams().height = size;
                                }
                                parent.requestLayout();
                            }

                            // The host is told only after this sizing step, so it sees the final
                            // size of the button bar.
                            if (callback != null) {
                                callback.onLayoutReady();
                            }

                            // Removed after the first layout pass that has a call, so this sizing
                            // runs once.
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );
    }

    /**
     * Flips audio, refreshes the buttons, then logs the event for the new state. Turning audio
     * back on logs MUTE_DEACTIVATED.
     */
    protected final void toggleMute() {
        if (call == null) return;
        call.setAudioEnabled(!call.isAudioEnabled());
        updateButtons(call);

        if (call.isAudioEnabled()) {
            tracker.onEvent(MUTE_DEACTIVATED);
        } else {
            tracker.onEvent(MUTE_ACTIVATED);
        }
    }

    protected final void toggleSpeaker() {
        if (call == null) return;
        call.setSpeakerOn(!call.isSpeakerOn());
        updateButtons(call);

        if (call.isSpeakerOn()) {
            tracker.onEvent(SPEAKER_ACTIVATED);
        } else {
            tracker.onEvent(SPEAKER_DEACTIVATED);
        }
    }

    protected final void toggleVideo() {
        // A ToggleButton flips its own checked state when tapped. It is reset to unchecked when
        // there is no call or the call is not InCall.
        if (call == null || call.getState() != InCall) {
            videoButton.setChecked(false);
            return;
        }

        boolean enable = !call.isVideoActive();
        call.setVideoEnabled(enable);

        if (enable) {
            tracker.onEvent(videoActivated(VIDEO_BUTTON));
        } else {
            tracker.onEvent(VIDEO_DEACTIVATED);
        }
        // Video mode stays on while the remote side still sends video, even after local video is
        // turned off.
        setVideoMode(enable || call.isRemoteVideoActive());


        updateButtons(call);
    }

    /**
     * Fades alpha to 0 and then sets the view GONE. Cancelling first stops an earlier alpha
     * animation from competing with this one. A view that is already GONE is left alone.
     */
    public final void fadeOut() {
        if (getVisibility() != GONE) {
            animate().cancel();
            animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-registers the listener when the view returns to a window with a call already set.
        if (call != null) {
            call.addListener(callStateListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (call != null) {
            call.removeListener(callStateListener);
        }
        super.onDetachedFromWindow();
        noOp();
    }

    public void setCall(Call call) {

            // Unregisters from the old call first, so its events stop refreshing these buttons.
            if (this.call != null) {
                this.call.removeListener(callStateListener);
            }

            this.call = call;

            if (this.call != null) {
                this.call.addListener(callStateListener);
            }

            updateButtons(call);

    }

    public void setCallback(DragAreaHost callback) {
        this.callback = callback;
    }

    public interface DragAreaHost {
        void onLayoutReady();
    }

    /**
     * An ExecutorObserver built on the main-thread executor. The ended and started callbacks do
     * nothing, and handle does all of the refreshing.
     */
    final class CallStateListener extends ExecutorObserver<Call> implements Call.Listener {

        public CallStateListener() {
            super(MainThreadExecutor.getInstance());
        }

        @Override
        public final void onCallEnded(Call call) {
        }

        @Override
        public final void onCallStarted(Call call) {
        }

        @Override
        public final void handle(Call event) {
            // The buttons refresh from the event's call, but video mode follows the call currently
            // set on this view.
            updateButtons(event);
            if (VideoCallActiveView.this.call != null) {
                setVideoMode(VideoCallActiveView.this.call.isRemoteVideoActive() || VideoCallActiveView.this.call.isVideoActive());
            }
        }
    }

}
