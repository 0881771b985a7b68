/*
 * Maps hardware media button presses onto the shared audio player service: previous, next, play,
 * pause and play/pause. It acts only on key-down events and only when a service instance exists.
 * While receiveEvents is true, the broadcast is aborted whether or not the key was handled.
 */
package com.syvitix.androidgvnu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
	/**
	 * A process-wide static switch. When false, events are only logged and are neither handled nor
	 * consumed.
	 */
	public static boolean receiveEvents=true;

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent e=intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Log.d("vk", "MEDIA BUTTON code="+e.getKeyCode()+"; action="+e.getAction());
		if(receiveEvents){
			if(e.getAction()==KeyEvent.ACTION_DOWN && AudioPlayerService.sharedInstance!=null){
				switch(e.getKeyCode()){
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					AudioPlayerService.sharedInstance.prevTrack();
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					AudioPlayerService.sharedInstance.nextTrack();
					break;
				// PLAY and PAUSE check the current state first, so the toggle runs only when it
				// would change something.
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if(!AudioPlayerService.sharedInstance.isPlaying())
						AudioPlayerService.sharedInstance.togglePlayPause();
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if(AudioPlayerService.sharedInstance.isPlaying())
						AudioPlayerService.sharedInstance.togglePlayPause();
					break;
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					AudioPlayerService.sharedInstance.togglePlayPause();
					break;
				}
			}
			//Keep other receivers from handling the media button
			abortBroadcast();
		}
	}

}
