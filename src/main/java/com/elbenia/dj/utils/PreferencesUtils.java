package com.elbenia.dj.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.elbenia.dj.R;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Settings kept in the preferences file named by R.string.app_dir, the same file SettingActivity
 * opens, plus small formatting helpers.
 */
public class PreferencesUtils {

	private static SharedPreferences getSharePre(Context context) {
		return context.getSharedPreferences(context.getString(R.string.app_dir), Context.MODE_PRIVATE);
	}

	public static boolean getSharePreBoolean(Context context, String key) {
		return getSharePre(context).getBoolean(key, false);
	}

	public static String getSharePreStr(Context context, String key) {
		return getSharePre(context).getString(key, "");
	}

	public static int getSharePreInt(Context context, String key) {
		return getSharePre(context).getInt(key, 0);
	}

	public static void putSharePre(Context context, String key, boolean value) {
		getSharePre(context).edit().putBoolean(key, value).commit();
	}

	public static void putSharePre(Context context, String key, String value) {
		getSharePre(context).edit().putString(key, value).commit();
	}

	public static void putSharePre(Context context, String key, int value) {
		getSharePre(context).edit().putInt(key, value).commit();
	}

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Milliseconds as "mm:ss", for example 90000 gives "01:30".
	 */
	public static String formatLongTime(long time) {
		long second = time / 1000;
		return String.format(Locale.CHINA, "%02d:%02d", second / 60, second % 60);
	}

	/**
	 * The value as text, nested objects and arrays as their JSON text; "" when missing or null.
	 */
	public static String isNull(JSONObject jsonObject, String key) {
		return jsonObject.isNull(key) ? "" : jsonObject.optString(key);
	}

	public static int getInt(JSONObject jsonObject, String key) {
		return jsonObject.optInt(key);
	}

	public static void showMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
