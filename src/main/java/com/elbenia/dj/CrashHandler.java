package com.elbenia.dj;

import android.content.Context;
import android.util.Log;

import com.elbenia.dj.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends each uncaught exception to crash.log in the app's folder, then hands it to the handler
 * that was set before, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String dir = Utils.getExternDir(mContext.getString(R.string.app_dir));
			PrintWriter writer = new PrintWriter(new FileWriter(dir + File.separator + "crash.log", true));
			writer.println(new Date() + " " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "写入崩溃日志失败", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
