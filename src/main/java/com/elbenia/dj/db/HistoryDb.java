/*
 * Gives the app one DbUtils handle on a database named "history". It is opened through
 * MyApplication.instance() with MyApplication.mVersion as its version and transactions switched
 * off. ChildAFrament fills it with the last song list played.
 */
package com.elbenia.dj.db;

import android.content.Context;

import com.elbenia.dj.MyApplication;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.DbUtils;

import java.io.File;

/**
 * xutils DbUtils 操作类
 *
 * @ClassName: HistoryDb
 */
public class HistoryDb {

	/**
	 * 数据库名称
	 */
	private static final String dbName = "history";

	/**
	 * xutils dbUtils
	 */
	private DbUtils mDbUtils;

	/**
	 * 本类实例
	 */
	private static HistoryDb instance;

	public HistoryDb() {
		initDb(MyApplication.instance());
	}

	/**
	 * 获得实例
	 *
	 * @return HistoryDb
	 */
	public static HistoryDb instance(Context context) {
		String path = Utils.getDbDir(context) + File.separator + dbName;
		// Re-checked on every call, so HistoryDb is rebuilt whenever the history file is missing
		// at this path.
		if (instance == null || !Utils.fileIsExists(path)) {
			instance = new HistoryDb();
		}
		return instance;
	}

	/**
	 * 初始化数据库
	 */
	private void initDb(Context context) {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
		config.setDbName(dbName);
		config.setDbVersion(MyApplication.mVersion);
		mDbUtils = DbUtils.create(config);
		mDbUtils.configAllowTransaction(false);
	}

	/**
	 * 获得DbUtils
	 *
	 * @return DbUtils
	 */
	public DbUtils getDb() {
		return mDbUtils;
	}

}
