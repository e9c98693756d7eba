package com.ralvera;

import com.ralvera.android.app.WiperApplication;

/**
 * Sound plays only when the delegate and the app's own storage both allow it.
 */
public final class WalletSoundSettings implements ConnectivityChecker {
	private final WiperApplication application;
	private final ConnectivityChecker delegate;

	public WalletSoundSettings(WiperApplication application) {
		this.application = Checks.checkNotNull(application);
		delegate = SessionCache.createListener(application);
	}

	@Override
	public boolean canVibrate() {
		return delegate.canVibrate() && application.storage.isVibration();
	}

	@Override
	public boolean isAudible(final int soundCode) {
		// Code 0 uses the message-sound setting ("sound_notification"). Every other code uses
		// "sound_other". Both default to true.
		return delegate.isAudible(soundCode) &&
			application.storage.prefs.getBoolean(soundCode == 0 ? "sound_notification" : "sound_other", true);
	}
}
