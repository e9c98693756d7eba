/*
 * Runs a fixed splash delay: init posts a task that calls afterSplash 1300 ms later on whatever
 * callback is set at that moment.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.os.Handler;
import android.view.View;

import com.ralvera.android.ui.fragment.base.WiperFragment;

public class WelcomeFragment extends WiperFragment {

	protected View progress;

	private static final int SPLASH_TIME = 1300;

	private Callback callback;

	protected void init() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The callback is read when the task runs, not when it is posted.
				if (callback != null) {
					callback.afterSplash();
				}
			}
		}, SPLASH_TIME);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public static interface Callback {
		public void afterSplash();
	}
}
