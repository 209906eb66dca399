/*
 * Pauses and resumes a NinePlayer around phone calls and headset plug changes. The constructor
 * registers one receiver for both actions at maximum priority, and the owner must call
 * unregisterBroadcast to release it. Every event is ignored while the active_pause preference is
 * true.
 */
package com.elbenia.dj.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elbenia.dj.service.NinePlayer;
import com.elbenia.dj.utils.PreferencesUtils;

public class PhoneChageBroadcastAdapter {
	private final String TAG = PhoneChageBroadcastAdapter.class.getSimpleName();
	private Context mContext;
	private NinePlayer mPlayer;
	
	public PhoneChageBroadcastAdapter(Context context,NinePlayer player){
		mContext = context;
		this.mPlayer = player;
		registerBroadcast();
	}
	
	public void registerBroadcast(){
		mRemoteListener = new RemoteListener();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		intentFilter.addAction("android.intent.action.HEADSET_PLUG");
		intentFilter.setPriority(Integer.MAX_VALUE);
		mContext.registerReceiver(mRemoteListener, intentFilter);
	}
	
	public void unregisterBroadcast(){
		mContext.unregisterReceiver(mRemoteListener);
	}
	/**
	 * Field initializers run before the constructor body, so this null is assigned before
	 * registerBroadcast stores the receiver and does not erase it.
	 */
	private RemoteListener mRemoteListener = null;
	protected class RemoteListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When active_pause is true, both phone and headset events are skipped entirely.
			boolean bPause = PreferencesUtils.getSharePreBoolean(mContext, "active_pause");
			if(!bPause){
				if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
					String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					// The state comes from TelephonyManager's current call state rather than from
					// the intent, and the incoming number is only logged. Ringing and off-hook
					// both pause playback, and idle calls restart.
					TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					int state = telephony.getCallState();
					switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:
						Log.i(TAG, "[Broadcast]\u7b49\u5f85\u63a5\u7535\ufffd?=" + phoneNumber);
						mPlayer.pause();
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.i(TAG, "[Broadcast]\u901a\u8bdd\ufffd?=" + phoneNumber);
						mPlayer.pause();
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						Log.i(TAG, "[Broadcast]电话挂断=" + phoneNumber);
						mPlayer.restart();
						break;
					}
				} else if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) { 
					// The sticky state delivered at registration is no plug change.
					if (isInitialStickyBroadcast())
						return;
					// A missing state extra is ignored; state 0 pauses, state 1 restarts, and any
					// other value does nothing.
					if (!intent.hasExtra("state")) 
						return;
					int state = intent.getIntExtra("state", 0);
					if (state == 0){
						mPlayer.pause();
					}
					else if (state == 1){
						mPlayer.restart();
					}
				}
			}
		}
	}
}
