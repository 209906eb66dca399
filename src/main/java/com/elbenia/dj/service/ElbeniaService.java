package com.elbenia.dj.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.elbenia.dj.Constant;
import com.elbenia.dj.R;
import com.elbenia.dj.broadcast.PhoneChageBroadcastAdapter;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;

import java.io.File;

/**
 * The playing service. Every list, the popup and the notification start it with a PLAY_EXCUE_*
 * action; it owns the player and the parts that follow it.
 */
public class ElbeniaService extends Service {
	private static final int NOTIFICATION_ID = 1;
	private NinePlayer mNinePlayer;
	private NineAudioManager mNineAudioManager;
	private PhoneChageBroadcastAdapter mPhoneChageBroadcastAdapter;
	private ElbeNiaNotification mElbeNiaNotification;
	private FileDownload mFileDownload;
	private PlayerListener mPlayerListener = new PlayerListener();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNinePlayer = new NinePlayer(this);
		mNineAudioManager = new NineAudioManager(this, mNinePlayer);
		mPhoneChageBroadcastAdapter = new PhoneChageBroadcastAdapter(this, mNinePlayer);
		mElbeNiaNotification = new ElbeNiaNotification(this);
		mFileDownload = new FileDownload(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.PLAY_ON_PREPARED);
		intentFilter.addAction(Constant.PLAY_ON_START);
		intentFilter.addAction(Constant.PLAY_ON_RESTART);
		intentFilter.addAction(Constant.PLAY_ON_COMPLETION);
		registerReceiver(mPlayerListener, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (Constant.PLAY_EXCUE_PLAY.equals(action)) {
			play((SongEntry) intent.getSerializableExtra("song"));
		} else if (Constant.PLAY_EXCUE_PAUSE.equals(action)) {
			mNinePlayer.pause();
			mFileDownload.pause();
			// Only a pause the user asks for marks the notification paused, which stores
			// active_pause; calls, headsets and focus losses pause without it and restart later.
			mElbeNiaNotification.setPlayImage(false);
			showNotification();
		} else if (Constant.PLAY_EXCUE_RESTART.equals(action)) {
			mNinePlayer.restart();
			mFileDownload.resume();
		} else if (Constant.PLAY_EXCUE_NEXT.equals(action)) {
			play(moveOn(true));
		} else if (Constant.PLAY_EXCUE_LAST.equals(action)) {
			play(moveOn(false));
		} else if (Constant.PLAY_EXCUE_SEEK.equals(action)) {
			mNinePlayer.seek(intent.getIntExtra("position", 0));
		} else if (Constant.PLAY_EXCUE_STOP.equals(action)) {
			mNinePlayer.stop();
			stopForeground(true);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mPlayerListener);
		mPhoneChageBroadcastAdapter.unregisterBroadcast();
		mNinePlayer.close();
	}

	/**
	 * model_play 1 is the popup's 随机.
	 */
	private SongEntry moveOn(boolean next) {
		if (PreferencesUtils.getSharePreInt(this, Constant.MODEL_PLAY) == 1) {
			return PlayerList.instance().random();
		}
		return next ? PlayerList.instance().next() : PlayerList.instance().last();
	}

	/**
	 * A downloaded file plays from disk. Otherwise the song streams and is cached, unless the
	 * network is mobile while wifi_switch is on (its default, as SettingActivity reads it). Only a
	 * song that starts becomes the current one.
	 */
	private void play(SongEntry song) {
		if (song == null) {
			return;
		}
		String local = Utils.getDownload(this) + File.separator + song.getName();
		if (Utils.fileIsExists(local)) {
			PlayerList.instance().setCurrentSong(song);
			mNineAudioManager.requestAudioFocus();
			mNinePlayer.play(local, true);
			return;
		}
		boolean wifiOnly = getSharedPreferences(getString(R.string.app_dir), MODE_PRIVATE)
				.getBoolean(Constant.WIFI_SWITCH, true);
		if (wifiOnly && Utils.getNetworkType(this) == 2) {
			PreferencesUtils.showMsg(this, "当前为非Wi-Fi网络,可在设置中关闭Wi-Fi开关后播放");
			return;
		}
		PlayerList.instance().setCurrentSong(song);
		mNineAudioManager.requestAudioFocus();
		mNinePlayer.play(song.getRemote(), false);
		mFileDownload.start(song, Utils.getCacheDir(this) + File.separator + song.getName());
	}

	private void showNotification() {
		startForeground(NOTIFICATION_ID, mElbeNiaNotification.getNotification());
	}

	protected class PlayerListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Constant.PLAY_ON_PREPARED)) {
				mElbeNiaNotification.playOnPrepared();
			} else if (action.equals(Constant.PLAY_ON_START) || action.equals(Constant.PLAY_ON_RESTART)) {
				mElbeNiaNotification.playOnStart();
			} else if (action.equals(Constant.PLAY_ON_COMPLETION)) {
				mElbeNiaNotification.playOnComplete();
				play(moveOn(true));
			}
			showNotification();
		}
	}
}
