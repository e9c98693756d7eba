package com.ralvera;

import com.ralvera.android.app.WiperApplication;

/**
 * Sound plays only when the delegate and the app's own storage both allow it.
 */
public final class WalletSoundSettings implements SoundSettings {
	private final WiperApplication application;
	private final SoundSettings delegate;

	public WalletSoundSettings(WiperApplication application) {
		this.application = Checks.checkNotNull(application);
		delegate = SoundSettingsProvider.createListener(application);
	}

	@Override
	public boolean isSoundEnabled() {
		return delegate.isSoundEnabled() && application.storage.isSoundEnabled();
	}

	@Override
	public boolean isSoundEnabledFor(final int soundCode) {
		// Code 0 uses the primary-sound setting. Every other code uses "sound_other", which
		// defaults to true.
		return delegate.isSoundEnabledFor(soundCode) &&
			(soundCode == 0 ? application.storage.isPrimarySoundEnabled() : application.storage.preferences.getBoolean("sound_other", true));
	}
}
