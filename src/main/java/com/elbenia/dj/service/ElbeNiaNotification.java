/*
 * Builds and updates the service's persistent playback notification. Its custom layout shows the
 * current song's name, singer and cover, and has play/pause, next and close buttons. Each button
 * fires a PendingIntent that starts ElbeniaService with its own action string. The playing state
 * comes from the PlayerList singleton, and setPlayImage also stores it in the shared preference
 * "active_pause", which NineAudioManager reads. RemoteViews edits made here reach the screen only
 * when the caller posts getNotification() again.
 */
package com.elbenia.dj.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.elbenia.dj.R;
import com.elbenia.dj.RemoteImage;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.PreferencesUtils;

public class ElbeNiaNotification {
	private RemoteViews mRemoteViews;
	private Notification mNotification;
	private ElbeniaService mService;
	private RemoteImage mRemoteImage;
	public ElbeNiaNotification(ElbeniaService service) {
		mService = service;
		init();
		mRemoteImage = new RemoteImage(service);
		mRemoteImage.initOptionOne(R.drawable.playerbar_default_pic);
	}

	private void init() {
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		// FLAG_NO_CLEAR keeps a clear-all from dismissing the notification.
		mNotification.flags = Notification.FLAG_NO_CLEAR;
		mNotification.when = System.currentTimeMillis();	
		mRemoteViews = new RemoteViews(mService.getPackageName(), R.layout.notification);
 		mRemoteViews.setImageViewResource(R.id.image, R.drawable.playerbar_default_pic);
		mNotification.contentView =  mRemoteViews;	
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.setClass(mService, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mService, 0,
				intent, 0);
		mNotification.contentIntent = contentIntent;
		
		Intent nextIntent = new Intent("com.elbenia.dj.excue.next");
		nextIntent.setClass(mService, ElbeniaService.class);
		// Each button uses its own request code: 100 for next, 101 for close, and 102 or 103 for
		// play. This keeps the button PendingIntents apart.
		PendingIntent next = PendingIntent.getService(mService, 100, nextIntent, 0);
		mRemoteViews.setOnClickPendingIntent(R.id.next, next);
		
		Intent closeIntent = new Intent("com.elbenia.dj.dj.excue.stop");
		closeIntent.setClass(mService, ElbeniaService.class);
		PendingIntent close = PendingIntent.getService(mService, 101, closeIntent, 0);
		mRemoteViews.setOnClickPendingIntent(R.id.close, close);
		
		
	}

	public Notification getNotification() {
		return this.mNotification;
	}
 
	/**
	 * When isPlay is true, playback is running: the button shows playerbar_play, sends the pause
	 * action and stores active_pause as false. Otherwise it shows playerbar_pause, sends restart
	 * and stores active_pause as true. With no current song nothing changes.
	 */
	public void setPlayImage(boolean isPlay) {
		SongEntry entry=PlayerList.instance().getCurrentSong();
		if(entry!=null){
			mRemoteViews.setTextViewText(R.id.song_name, entry.getName());
			mRemoteViews.setTextViewText(R.id.singer_name, entry.getSingerName());
			if (isPlay) {
				PreferencesUtils.putSharePre(mService,"active_pause",false);
				mRemoteViews.setImageViewResource(R.id.play,
						R.drawable.playerbar_play);
				Intent playIntent = new Intent("com.elbenia.dj.excue.pause");
				playIntent.setClass(mService, ElbeniaService.class);
				PendingIntent play = PendingIntent.getService(mService, 102,
						playIntent, 0);
				mRemoteViews.setOnClickPendingIntent(R.id.play, play);
			} else {
				PreferencesUtils.putSharePre(mService,"active_pause",true);
				mRemoteViews.setImageViewResource(R.id.play,
						R.drawable.playerbar_pause);
				Intent playIntent = new Intent("com.elbenia.dj.excue.restart");
				playIntent.setClass(mService, ElbeniaService.class);
				PendingIntent play = PendingIntent.getService(mService, 103,
						playIntent, 0);
				mRemoteViews.setOnClickPendingIntent(R.id.play, play);
			}
		}
	}
 
	public void playOnPrepared() {
		if(PlayerList.instance().getCurrentSong()!=null){
			SongEntry entry=PlayerList.instance().getCurrentSong();
			mRemoteViews.setTextViewText(R.id.song_name, entry.getName());
			mRemoteViews.setTextViewText(R.id.singer_name, entry.getSingerName());
			// The notification therefore shows the paused state until playOnStart calls
			// setPlayImage(true).
			setPlayImage(false);
			// The cover loads synchronously, so the calling thread blocks until the image loader
			// returns. A null bitmap falls back to the default picture.
			Bitmap bitmap=mRemoteImage.getImageLoader().loadImageSync(entry.getSmallImage());
			if(bitmap==null){
				mRemoteViews.setImageViewResource(R.id.image,R.drawable.playerbar_default_pic);
			}else{
				mRemoteViews.setImageViewBitmap(R.id.image,bitmap); 
			}
		}
	}

	/**
	 * Blanks the song fields and restores the default cover, but leaves the play button's image
	 * and action as they were.
	 */
	public void playOnComplete(){ 
		mRemoteViews.setTextViewText(R.id.song_name, "");
		mRemoteViews.setTextViewText(R.id.singer_name, "");
		mRemoteViews.setImageViewResource(R.id.image, R.drawable.playerbar_default_pic);	 
	}
	
	public void playOnStart(){
		if(PlayerList.instance().getCurrentSong()!=null){
			setPlayImage(true);
		}
	}
	
}
