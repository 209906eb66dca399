// Stand-in for Baidu statistics' StatService (an analytics service): records and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void setSessionTimeOut(int seconds) {
	}

	public static void setLogSenderDelayed(int seconds) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval,
			boolean onlyWifi) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
