/*
 * Drives the device audio around a call. The constructor resets the mode to normal and tries to
 * create a voice-call ToneGenerator; every tone method checks it for null, so tones are skipped
 * without one. onCallEstablished switches to a call mode and starts Bluetooth SCO when available;
 * onCallEnded reverses this, turns the speaker off and schedules the tone generator's release.
 * loud only mirrors the last speakerphone request made through toggleSpeaker.
 */
package com.ralvera.calls.call;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.Try;

public class CallAudioManager {
	
    private final AudioManager audioManager;
    private ToneGenerator toneGenerator;
	private final Context context;
	private boolean loud;
    	
	public CallAudioManager( Context context ) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        toneGenerator = Try.fromSupplier(ToneGeneratorCreator.create).getOrNull();        
	}

	public boolean toggleSpeaker(boolean turnLoud) {
		audioManager.setSpeakerphoneOn(turnLoud);
		this.loud = turnLoud;
		return loud;
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void playBusyTone() {
		// The second argument is the tone length in milliseconds, so the busy tone plays for 3000
		// ms.
		if ( toneGenerator != null)
			toneGenerator.startTone(40, 3000);
	}

	/**
	 * After this runs, toneGenerator stays null, so later busy or reconnecting tones from this
	 * instance are silent.
	 */
	public void onCallEnded() {
		stopBluetoothHeadset();
		toggleSpeaker( false );
		audioManager.setMode(AudioManager.MODE_NORMAL);
		if ( toneGenerator != null) {
			// Released once the 3 s busy tone, which a drop may just have started, has played.
			final ToneGenerator tones = toneGenerator;
			toneGenerator = null;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					tones.release();
				}
			}, 3000);
		}
	}

	public void onCallEstablished() {
	        // SDK_INT above KITKAT_WATCH means API 21 or newer, which uses MODE_IN_COMMUNICATION;
	        // older versions fall back to MODE_IN_CALL.
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
	            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	        } else {
	            this.audioManager.setMode(AudioManager.MODE_IN_CALL);
	        }
	
	        startBluetoothHeadset();
	}

	/**
	 * Plays a different tone for 6000 ms, twice as long as the busy tone.
	 */
	public void onCallReconnecting() {
		if ( toneGenerator != null)
			toneGenerator.startTone(29, 6000);		
	}

	
	@TargetApi(Build.VERSION_CODES.FROYO)
    private void startBluetoothHeadset() {
    	if ( hasBluetooth() && hasBluetoothPermissions())
    		audioManager.startBluetoothSco();
	}
		
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void stopBluetoothHeadset() {
		if ( hasBluetooth() && hasBluetoothPermissions())
			audioManager.stopBluetoothSco();
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private boolean hasBluetooth() {
	    boolean hasBluetoothFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	    if ( hasBluetoothFeature ) {
	        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        return !(bluetoothAdapter == null || (!bluetoothAdapter.isEnabled()));
	    }
	    return false;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
    private boolean hasBluetoothPermissions() {
    	// BLUETOOTH and BROADCAST_STICKY must both be granted.
    	return context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED && 
    			context.getPackageManager().checkPermission(Manifest.permission.BROADCAST_STICKY, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    } 
    	    
    public boolean isLoud() {
    	return loud;
    }

    
	private static class ToneGeneratorCreator implements Supplier<ToneGenerator> {
		
		/**
		 * Shared supplier instance that Try.fromSupplier calls to build the generator.
		 */
		public static final Supplier<ToneGenerator> create = new ToneGeneratorCreator();
		
		private ToneGeneratorCreator() {
			CodeStyle.noop();  // We need some code here
		}
		
		@Override
		public ToneGenerator get() {
			// The generator plays on the voice-call stream at volume 100, the top of
			// ToneGenerator's 0 to 100 scale.
			return new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		}
	}

        
}
