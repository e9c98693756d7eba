package com.ralvera;

import com.ralvera.android.app.WiperApplication;

/**
 * Sound policy that layers the user's stored preferences over a delegate built by
 * SessionCache.createSoundPolicy: vibration and each sound stream are enabled only when both the
 * delegate and the matching stored flag allow them, with storage read through the application.
 */
public final class WalletSoundSettings implements SoundPolicy {
	private final WiperApplication application;
	private final SoundPolicy delegate;

	public WalletSoundSettings(WiperApplication application) {
		this.application = Checks.checkNotNull(application);
		delegate = SessionCache.createSoundPolicy(application);
	}

	@Override
	public boolean isVibrationEnabled() {
		return delegate.isVibrationEnabled() && application.storage.isVibration();
	}

	@Override
	public boolean isStreamEnabled(final int soundCode) {
		// Code 0 uses the message-sound setting ("sound_notification"). Every other code uses
		// "sound_other". Both default to true.
		return delegate.isStreamEnabled(soundCode) &&
			application.storage.prefs.getBoolean(soundCode == 0 ? "sound_notification" : "sound_other", true);
	}
}
