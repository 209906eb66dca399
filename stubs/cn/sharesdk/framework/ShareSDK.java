// Stand-in for ShareSDK's ShareSDK (a share/sign-in service): nothing to set up here.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void initSDK(Context context, String appKey) {
	}
}
