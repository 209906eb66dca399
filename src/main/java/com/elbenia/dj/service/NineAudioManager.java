/*
 * Requests music-stream audio focus for the service and turns focus changes into pause and restart
 * calls on the given NinePlayer. Any gain restarts playback if it is not playing, and any loss
 * pauses it if it is. When the "active_pause" preference is true, focus changes are ignored, so
 * regaining focus does not undo a pause. ElbeNiaNotification sets that preference to true while it
 * shows the paused state.
 */
package com.elbenia.dj.service;

import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.elbenia.dj.utils.PreferencesUtils;

@SuppressWarnings("deprecation")
public class NineAudioManager implements AudioManager.OnAudioFocusChangeListener{
	private final String TAG="NineAudioManager";
	private AudioManager audioManager = null;
	private NinePlayer mNinePlayer;
	private Service mService;
	public NineAudioManager(Service service,NinePlayer ninePlayer){
		mNinePlayer = ninePlayer;
		mService = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}
	public void requestAudioFocus(){
		if (audioManager != null) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, 
					AudioManager.AUDIOFOCUS_GAIN);
		}
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
		boolean bPause = PreferencesUtils.getSharePreBoolean(mService,"active_pause");		
		if(!bPause){
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (!mNinePlayer.isPlaying()){
					mNinePlayer.restart();
				}
				Log.i(TAG, "AudioManager.AUDIOFOCUS_GAIN");
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				if (!mNinePlayer.isPlaying()){
					mNinePlayer.restart();
				}
				Log.i(TAG, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
				break;
			// Treated like a full gain: playback restarts only if it is not already playing.
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				if (!mNinePlayer.isPlaying()){
					mNinePlayer.restart();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				if (mNinePlayer.isPlaying()) {
					mNinePlayer.pause();
				}
				Log.i(TAG, "AudioManager.AUDIOFOCUS_LOSS");
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.i(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
				if (mNinePlayer.isPlaying()){ 
					mNinePlayer.pause();
				}
				break;
			// Ducking is permitted here, but the player pauses instead of lowering its volume.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mNinePlayer.isPlaying()) {
					mNinePlayer.pause();
				}
				Log.i(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
			}
		}
	}

}
