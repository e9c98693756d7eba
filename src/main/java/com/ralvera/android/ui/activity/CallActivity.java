/*
 * Shows one active call full-screen, found by the UUID string extra, and keeps the call fragment,
 * a proximity curtain and a back-key guard in step with it. The static helpers start a call
 * through the application's calls handler and then launch this screen. On every resume the call is
 * looked up again: if it is gone, the activity finishes with a cancel result; otherwise a listener
 * is attached and the fragment is created or given the call. On pause the listener is detached and
 * the fragment's call is cleared, so both are bound only while the screen is visible.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ralvera.android.R;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.calls.CallsHandler;
import com.ralvera.android.app.calls.ProximityWatcher;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.CallFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.client.calls.Call;
import com.ralvera.client.contact.Contact;
import com.ralvera.utils.observers.Observer;

import java.util.UUID;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EActivity
@SuppressLint("Registered")
public class CallActivity extends WiperActivity {
// ========================================================================================================
// Constants
// ========================================================================================================
	private static final Logger log = LoggerFactory.getLogger(CallActivity.class);

	/**
	 * String form of the call's UUID, set from the launching intent and restored in onCreate from
	 * saved state under CALL_ID_EXTRA.
	 */
	@Extra
	protected String		callUUID;

	public static final String CALL_ID_EXTRA = "com.ralvera.android.call.UUID";

	/**
	 * Returns true once the call is started and its display launch is requested; when calls are
	 * unavailable, or startCall throws, the connection-lost toast is shown and false is returned.
	 */
	public static boolean actionCallTo(Activity current, Contact contact) {
		WiperApplication application = WiperApplication.getInstance();
		CallsHandler callsHandler = application.getCallsHandler();

		if (callsHandler.isCallsAvailable()) {
			try {
				Call call = callsHandler.startCall(contact);
				// The caller activity is used so the launch stays within its task.
				actionDisplayCall(current, callsHandler.getActiveCalls().idOf(call));
				return true;
			} catch (Exception e) {
				log.error("Failed to start call due to error: ", e);
				Wiper.showConnectionLostToast();
				return false;
			}
		} else {
			Wiper.showConnectionLostToast();
			return false;
		}
	}


	/**
	 * A null id means the call is not in the active set, so nothing is launched. A context that is
	 * not an activity (the incoming-call path passes the application) starts it in a new task.
	 */
	public static void actionDisplayCall(Context context, UUID callID) {
		if (callID != null) {
			// CallActivity_ is the AndroidAnnotations subclass; its builder fills the callUUID
			// extra.
			CallActivity_.intent(context).callUUID(callID.toString())
					.flags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK).start();
		}
	}

// ========================================================================================================
// Fields
// ========================================================================================================
	private final ProximityObserver proximityObserver = new ProximityObserver();
	private final CallListener		callListener = new CallListener();
	private ProximityWatcher		proximityWatcher;
	private CallFragment			callFragment;
	/**
	 * The call whose listener is registered right now; only guardKeysForCall changes it.
	 */
	private Call					call;
	/**
	 * While true, back presses are ignored; updateKeyguardState recomputes it from the call.
	 */
	private boolean 				guarded = true;
// ========================================================================================================
// Views
// ========================================================================================================
	protected View contentView;
	/**
	 * Shown in place of contentView while the proximity watcher reports the device is near the
	 * ear.
	 */
	protected View curtainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		proximityWatcher = new ProximityWatcher(this);
		proximityWatcher.addObserver(proximityObserver);

		getActionBar().hide();

		// After recreation the fragment manager has already re-added the call fragment, so it is
		// reused here and onResume does not add a second one.
		if (savedInstanceState != null) {
			callUUID = savedInstanceState.getString(CALL_ID_EXTRA);
			callFragment = (CallFragment) getFragmentManager().findFragmentById(R.id.content);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The watcher runs only in the foreground; onPause disables it again.
		proximityWatcher.setEnabled(true);

		Call call = getCall();
		// The call may have ended, or calls become unavailable, while the activity was in the
		// background.
		if (call == null) {
			finishActivityWithCancel();
		} else {
			guardKeysForCall(call);
			if (callFragment == null) {
				displayCallFragment(call);
			} else {
				callFragment.setCall(call);
			}
		}
	}

	/**
	 * Moves the listener from the previous call to the new one. Passing the same call does
	 * nothing, so repeated resumes add no duplicate listener; passing null, as onPause does, only
	 * detaches.
	 */
	private void guardKeysForCall(Call call) {
		if (this.call != call) {
			if (this.call != null) {
				this.call.removeListener(callListener);
			}
			this.call = call;
			if (this.call != null) {
				this.call.addListener(callListener);
				updateKeyguardState(this.call);
			}
		}

	}

	@Override
	protected void onPause() {
		guardKeysForCall(null);
		proximityWatcher.setEnabled(false);
		if (callFragment != null) {
			callFragment.setCall(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (callFragment != null) {
			callFragment.setCall(null);
		}
		proximityWatcher.removeObserver(proximityObserver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Saved so that a recreated activity can find the same call again in onCreate.
		state.putString(CALL_ID_EXTRA, callUUID);
		super.onSaveInstanceState(state);
	}

	private Call getCall() {
		CallsHandler handler = WiperApplication.getInstance().getCallsHandler();
		UUID id = UUID.fromString(callUUID);

		// Null when calls are unavailable or the id is not in the active set, which makes onResume
		// finish the activity.
		return handler.isCallsAvailable() ? handler.getActiveCalls().get(id) : null;
	}


	private void finishActivityWithCancel() {
		finishWithResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onAttachedToWindow() {
		//Show "Show when locked" flags
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		super.onAttachedToWindow();
	}

	private void displayCallFragment(Call call) {
		CallFragment callFragment = CallFragment.create(call);
		getFragmentManager().beginTransaction().add(R.id.content, callFragment).commit();
		// Kept so that later resumes only hand the current call to this fragment.
		this.callFragment = callFragment;

	}

	@Override
	public void onBackPressed() {
		if (!guarded) {
			super.onBackPressed();
		}
	}

	/**
	 * Blocked means the curtain is shown, the content is hidden and the window goes full screen;
	 * unblocked reverses all three.
	 */
	private void setScreenBlocked(boolean blocked) {
		Android.setViewVisible(curtainView, blocked);
		Android.setViewVisible(contentView, !blocked);
		if (blocked) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void updateKeyguardState(Call call) {
		// Keys are guarded only for a video call that is still connecting; once the state changes,
		// the listener callbacks run this again and back presses work.
		setKeysGuarded(call.isVideoActive() && call.getState() == Call.State.Connecting);
	}

	private void setKeysGuarded(boolean guard) {
		this.guarded = guard;
	}

	private class ProximityObserver implements Observer<ProximityWatcher> {
		@Override
		public void handleUpdate(ProximityWatcher updatedObject) {
			setScreenBlocked(updatedObject.isNearEar());
		}
	}

	/**
	 * Each callback just recomputes the back-key guard from the call it receives.
	 */
	private class CallListener implements Call.Listener {

		// The calls fire onCallEnded when the call has finished and onCallStarted when it is
		// established.
		@Override
		public void onCallEnded(Call call) {
			updateKeyguardState(call);
		}

		@Override
		public void onCallStarted(Call call) {
			updateKeyguardState(call);
		}

		@Override
		public void handleUpdate(Call updatedObject) {
			updateKeyguardState(updatedObject);
		}
	}
}
