/*
 * Wraps one MediaPlayer and reports each state change as a broadcast intent. It also writes
 * duration, position and buffering percentage into PlayerList's current song. play() resets the
 * player and starts asynchronous preparation. onPrepared then starts playback and a one-second
 * Handler loop that records the position. stop() releases and nulls the player, and the next
 * play() builds a new one through init(). A seek pauses the player, and the seek-complete callback
 * restarts it.
 */
package com.elbenia.dj.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;

import java.io.IOException;

public class NinePlayer {
	private final String TAG="NinePlayer";
	private MediaPlayer mPlayer;
	private Service mService;
	private long Interval=1000;	
	/**
	 * Static flag: play() clears it, and the first timer tick that sees the player playing sets
	 * it. Completion is broadcast only when it is set, so a track that ends before any tick sends
	 * no on.completion.
	 */
	private static boolean isStart=false;
	private Handler handler;
	private Runnable runnable;
	private AudioManager audioManager;
	private String mPath;
	private boolean bIsExist;
	/** Set once onError has replayed the path; play() clears it, so each play gets one retry. */
	private boolean bRetried;
	MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {	
		@Override
		public void onCompletion(MediaPlayer mp) {	
			if(isStart){
				Intent intent = new Intent("com.elbenia.dj.on.completion");
				mService.sendBroadcast(intent);
			}
		}
	};

	MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {		
			Log.i(TAG, String.valueOf(percent));
			if(PlayerList.instance().getCurrentSong()!=null){
				PlayerList.instance().getCurrentSong().setPercent(percent);
			}
			Intent intent = new Intent("com.elbenia.dj.on.bufferingupdate");
			mService.sendBroadcast(intent);
		}
	};
	MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.e(TAG, "onSeekCompleteListener");
			Intent intent = new Intent("com.elbenia.dj.on.seekcomplete");
			mService.sendBroadcast(intent);
			// Resumes after seek() paused the player, even if playback was already paused before
			// the seek.
			restart();
		}
	};
	MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.e(TAG, "onPrepared");
			mPlayer.start();
			if(PlayerList.instance().getCurrentSong()!=null){
				PlayerList.instance().getCurrentSong().setDuration(mp.getDuration());	
				PlayerList.instance().getCurrentSong().setCurrent(mp.getCurrentPosition());	
			}
			Intent intent = new Intent("com.elbenia.dj.on.start");
			mService.sendBroadcast(intent);
			startTimer();
		}
	};
	
	MediaPlayer.OnErrorListener onErrorListener= new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Retries the same path and isExist flag once when a current song exists.
			Log.e(TAG, "onError");
			if(PlayerList.instance().getCurrentSong()!=null && !bRetried){
				play(mPath, bIsExist);
				bRetried=true;
			}
			Intent intent = new Intent("com.elbenia.dj.on.error");
			mService.sendBroadcast(intent);
			// Returning false tells MediaPlayer the error was not handled, so it also calls
			// onCompletion.
			return false;
		}
	};
	public NinePlayer(Service service) {
		mService = service;
		handler = new Handler();
		init();
	}

	private void init() {
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(onPreparedListener);
		mPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
		mPlayer.setOnCompletionListener(onCompletionListener);
		mPlayer.setOnErrorListener(onErrorListener);
		mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
	}

	public synchronized void play(String path,boolean isExist) {
		try {
			if (path != null && path.length() != 0) {
				// A network type of 0 stops here with a message, even when isExist is true.
				if (Utils.getNetworkType(mService) == 0) {
					PreferencesUtils.showMsg(mService, "没有可用网络");
				} else {
					if (mPlayer == null) {
						init();
					}	
					mPath = path;
					bIsExist=isExist;					
					bRetried=false;
					// reset() puts the player back in the idle state so setDataSource can accept
					// the new path.
					mPlayer.reset();
					mPlayer.setWakeMode(mService, PowerManager.PARTIAL_WAKE_LOCK);
					// A file that already exists marks the current song as fully buffered.
					if(isExist){
						PlayerList.instance().getCurrentSong().setPercent(100);
					}
					mPlayer.setDataSource(path);
					// on.prepared goes out when preparation begins, before onPrepared fires.
					Intent intent = new Intent("com.elbenia.dj.on.prepared");
					mService.sendBroadcast(intent);
					// Stops the old position loop and clears isStart before the new track
					// prepares.
					closeTimer();	
					isStart=false;				
					mPlayer.prepareAsync();	
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mService.sendBroadcast(new Intent("com.elbenia.dj.on.error"));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			mService.sendBroadcast(new Intent("com.elbenia.dj.on.error"));
		}
	}

	/**
	 * Any exception from the player, such as a call in an invalid state, yields false.
	 */
	public boolean isPlaying() {
		boolean isplaying = false;
		try {
			if (mPlayer != null) {
				isplaying = mPlayer.isPlaying();
			}
		} catch (Exception e) {
		}
		return isplaying;
	}

	public void seek(int msec) {
		if (mPlayer != null) {
			pause();
			mPlayer.seekTo(msec);
		}
	}

	public synchronized void pause() {
		if (mPlayer != null) {	
			closeTimer();
			Intent intent = new Intent("com.elbenia.dj.on.pause");
			mService.sendBroadcast(intent);
			mPlayer.pause();
		}
	}

	public synchronized void stop() {
		if (mPlayer != null) {	
			closeTimer();
			Intent intent = new Intent("com.elbenia.dj.on.stop");
			mService.sendBroadcast(intent);
			mPlayer.stop();
			// After release the field is nulled. The null checks elsewhere then skip work until
			// play() creates a new player.
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public synchronized void close(){
		if (mPlayer != null) {
			stop();
		}
	}

	public synchronized void restart() {
		if (mPlayer != null) {		
			startTimer();
			Intent intent = new Intent("com.elbenia.dj.on.restart");
			mService.sendBroadcast(intent);
			mPlayer.start();	
		}
	}

	
	/**
	 * Each tick reposts itself after Interval (1000 ms) and keeps looping even while the player is
	 * paused or null. Only closeTimer stops it. The first run is posted with no delay.
	 */
	public void startTimer(){
		runnable=new Runnable(){
			@Override
			public void run() {  
				if(mPlayer!=null && PlayerList.instance().getCurrentSong()!=null){
					if(mPlayer.isPlaying()){
						isStart=true;
						PlayerList.instance().getCurrentSong().setCurrent(mPlayer.getCurrentPosition());
						Intent intent = new Intent("com.elbenia.dj.on.interval");
						mService.sendBroadcast(intent);
					}            					
				}            			
				handler.postDelayed(runnable, Interval);
			}
		};
		handler.postDelayed(runnable, 0);
	}

	/**
	 * Removes only the runnable that startTimer created most recently.
	 */
	public void closeTimer(){
		if(runnable!=null){
			handler.removeCallbacks(runnable);
		}
	}
}
