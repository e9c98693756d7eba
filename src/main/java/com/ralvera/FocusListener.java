/*
 * Callbacks for gaining and losing focus; VoicePlayer hands one to AudioFocusManager.
 */
package com.ralvera;

public interface FocusListener {

    void onGainFocus();

    void onLoseFocus();

}
