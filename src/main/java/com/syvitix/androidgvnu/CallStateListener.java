/*
 * Pauses audio during a phone call and resumes it afterwards. Any non-idle state stops
 * media-button handling and pauses playback, remembering that it did. Returning to idle restores
 * media buttons and resumes only if this listener paused playback.
 */
package com.syvitix.androidgvnu;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener {
	boolean wasPlaying=false;
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.d("vk", "CALL STATE = "+state);
		if(AudioPlayerService.sharedInstance!=null){
			if(state==TelephonyManager.CALL_STATE_IDLE){
				MediaButtonReceiver.receiveEvents=true;
				AudioPlayerService.sharedInstance.registerRemoteControl();
				if(wasPlaying){
					AudioPlayerService.sharedInstance.togglePlayPause();
					wasPlaying=false;
				}
			}else{
				AudioPlayerService.sharedInstance.unregisterRemoteControl();
				MediaButtonReceiver.receiveEvents=false;
				if(AudioPlayerService.sharedInstance.isPlaying()){
					AudioPlayerService.sharedInstance.togglePlayPause();
					wasPlaying=true;
				}
			}
		}
	}
}
