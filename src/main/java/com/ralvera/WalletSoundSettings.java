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
		return delegate.canVibrate() && application.storage.isSoundEnabled();
	}

	@Override
	public boolean isAudible(final int soundCode) {
		// Code 0 uses the primary-sound setting. Every other code uses "sound_other", which
		// defaults to true.
		return delegate.isAudible(soundCode) &&
			(soundCode == 0 ? application.storage.isPrimarySoundEnabled() : application.storage.preferences.getBoolean("sound_other", true));
	}
}
