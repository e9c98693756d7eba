/*
 * Decides whether sounds and vibration may play by combining the default Android policy from
 * SoundPool with the application's own settings. Both must allow an action. The voice-call stream
 * follows the call-sound setting, and every other stream follows the other-sound setting. Settings
 * are read again on each query, so a change applies at once.
 */
package com.ralvera.android.app;

import android.media.AudioManager;

import com.ralvera.android.utils.sound.SoundPlaybackPolicy;
import com.ralvera.android.utils.sound.SoundPool;

import org.apache.commons.lang3.Validate;

public class WiperSoundPolicy implements SoundPlaybackPolicy {

  private final WiperApplication application;
  private final SoundPlaybackPolicy defaultAndroidPolicy;

  public WiperSoundPolicy(WiperApplication application) {
    this.application = Validate.notNull(application);
    this.defaultAndroidPolicy = SoundPool.defaultPlaybackPolicy(application);
  }

  @Override
  public boolean isPlaybackAllowed(int streamType) {
    // The default policy is checked first, and the && skips the settings lookup when it already
    // refuses.
    return this.defaultAndroidPolicy.isPlaybackAllowed(streamType) && isWiperSettingsAllowPlaybackFor(streamType);
  }

  @Override
  public boolean isVibrationAllowed() {
    return this.defaultAndroidPolicy.isVibrationAllowed() && this.application.getSettings().isVibration();
  }

  private boolean isWiperSettingsAllowPlaybackFor(int streamType) {
    // STREAM_VOICE_CALL is the only stream with its own switch; all other stream types share one
    // setting.
    if(streamType == AudioManager.STREAM_VOICE_CALL) {
      return this.application.getSettings().isCallSoundOn();
    } else {
      return this.application.getSettings().isOtherSoundOn();
    }
  }
}
