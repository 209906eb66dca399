/*
 * Gives the app one DbUtils handle on a database named "download". The context passed to instance
 * is used only to build the expected file path, Utils.getDbDir plus the name. The constructor
 * opens the database through MyApplication.instance(). It uses MyApplication.mVersion as its
 * version and turns transactions off.
 */
package com.elbenia.dj.db;

import android.content.Context;

import com.elbenia.dj.MyApplication;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.DbUtils;

import java.io.File;

/**
 * xutils DbUtils 操作类
 * @ClassName: DownloadDb
 */
public class DownloadDb {

    /**
     * 数据库名称
     */
    private static final String dbName = "download";

    /**
     * xutils dbUtils
     */
    private DbUtils mDbUtils;

    /**
     * 本类实例
     */
    private static DownloadDb instance;

    public DownloadDb() {
        initDb(MyApplication.instance());
    }

    /**
     * 获得实例
     *
     * @return DownloadDb
     */
    public static DownloadDb instance(Context context) {
        String path = Utils.getDbDir(context) + File.separator + dbName;
        // A new instance is built when none exists yet or when no file is found at the path.
        // Callers therefore get a freshly opened DbUtils after the database file has been removed.
        if (instance == null || !Utils.fileIsExists(path)) {
            instance = new DownloadDb();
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
