/*
 * Requests and gives up Android audio focus on the voice-call stream, but only while the app holds
 * MODIFY_AUDIO_SETTINGS. Without that permission a request reports failure and a release does
 * nothing. One listener object lives as long as the helper and is passed to both requestAudioFocus
 * and abandonAudioFocus, because the platform matches a release to its request by that listener.
 */
package com.ralvera.calls.controller;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import com.ralvera.utils.CodeStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests and releases audio focus for voice calls.
 */
public class AudioFocusHelper {
    
    private static final Logger log = LoggerFactory.getLogger(AudioFocusHelper.class);
    
    
    private final AudioManagerFocusListener audioManagerFocusListener = new AudioManagerFocusListener();
    private final AudioManager audioManager;
    private final Context context;
    
    
    // Actions
    public AudioFocusHelper(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean setAudioFocus() {
        // Without the permission no request is made, and the caller gets the same false as for a
        // refused request.
        if (!hasAudioFocusPermission()) {
            return false;
        }
        
        int result = audioManager.requestAudioFocus(audioManagerFocusListener, 
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        
        // Any result other than AUDIOFOCUS_REQUEST_FAILED counts as success.
        return result != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public void releaseAudioFocus() {
        if (!hasAudioFocusPermission()) {
            return;
        }
        
        audioManager.abandonAudioFocus(audioManagerFocusListener);
    }
    
    
    private boolean hasAudioFocusPermission() {
        // The check is made against this app's own package name.
        return context.getPackageManager().checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, 
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
    
    
    // Nested classes
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static class AudioManagerFocusListener implements AudioManager.OnAudioFocusChangeListener {
        
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are ignored, so a call keeps playing when another app takes focus.
            CodeStyle.noop();
        }
        
    }
}
