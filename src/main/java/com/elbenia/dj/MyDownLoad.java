/*
 * Downloads songs one at a time into the download directory and keeps a row per song in DownloadDb
 * up to date. download starts an HttpUtils transfer whose callbacks write the progress into the
 * row and broadcast the DOWNLOAD_* actions; a file that already exists skips the network. In
 * all-mode, each success or failure calls startAll, which picks the next undownloaded row not in
 * mFailedIds and hands it back to download, so the chain runs until no row is left. mHandler is
 * non-null while a transfer is in flight.
 */
package com.elbenia.dj;

import android.content.Context;
import android.content.Intent;

import com.elbenia.dj.db.DownloadDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyDownLoad {
    /**
     * Created by the first instance call and kept for the process; later calls ignore their
     * context.
     */
    private static MyDownLoad instance;
    
    private HttpUtils httpUtils;
    
    /**
     * The current transfer; cleared on success, failure and cancel, so isDownload reports whether
     * one is in flight.
     */
    private HttpHandler mHandler;
    
    private Context mContext;
    
    private boolean isAll;
    
    /**
     * Set when a transfer starts and cleared in onSuccessful, so it stays null for files found
     * already on disk.
     */
    private SongEntry mCurSongEntry;
    
    //本轮全部下载中失败的条目，startAll跳过它们
    private List<String> mFailedIds = new ArrayList<String>();
     
    public MyDownLoad(Context context){
        mContext = context;
        httpUtils = new HttpUtils();
        
        // Socket timeout of 5000 ms, and up to 2 retries of a failed request before onFailure.
        httpUtils.configSoTimeout(5000);
        httpUtils.configRequestRetryCount(2);
    }
    
    public static MyDownLoad instance(Context context){
        if(instance == null){
            instance = new MyDownLoad(context);
        }
        return instance;
    }
    
    public boolean isDownload(){
        return mHandler != null;
    }
    
    public SongEntry getCurrent(){
        return mCurSongEntry;
    }
    
    public void addSong(SongEntry entry){
        try {
            DownloadDb.instance(mContext).getDb().save(entry);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    
    public void addAll(List<SongEntry> entryList){
        try {
            DownloadDb.instance(mContext).getDb().saveAll(entryList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    
    public boolean isAll(){
        return isAll;
    }
    
    /**
     * When all is true, every success or failure starts the next undownloaded entry; an entry that
     * failed is not tried again in the same chain. A null entry, which startAll passes when no such
     * row is found, ends the chain.
     */
    public synchronized void download(final SongEntry songEntry, boolean all){
        if(songEntry != null){
            // The target path comes from the song's own name, so it is checked against the
            // directory first; a rejected name returns before isAll or the chain changes, which
            // ends an all-mode chain.
            final String dir = String.valueOf(Utils.getDownload(mContext));
            final String path = dir + File.separator + songEntry.getName();
            if(!isInsideDir(dir, path)){
                return;
            }
            this.isAll = all;
            
            //当文件存在的时候，直接执行onSuccessful方法
            if(Utils.fileIsExists(path)){
                onSuccessful(path,songEntry);
            }else{
                mHandler = httpUtils.download(songEntry.getRemote(), path, true, true, new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        //更新数据库
                        songEntry.setDownload_total(total);
                        // Every onLoading call writes the row, so readers of the database see
                        // progress without listening for the broadcast.
                        songEntry.setDownload_current(current);
                        
                        try {
                            DownloadDb.instance(mContext).getDb().update(songEntry);
                        } catch (DbException e) {
                           e.printStackTrace();
                        }
                        
                        //发送广播
                        Intent intent = new Intent(Constant.DOWNLOAD_PROGRESS);
                        mContext.sendBroadcast(intent);
                    }

                    @Override
                    public void onStart() {
                        mCurSongEntry = songEntry;
                        
                        //发送下载开始的广播
                        Intent intent = new Intent(Constant.DOWNLOAD_START);
                        mContext.sendBroadcast(intent);
                    }

                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        // Cleared before startAll, so the next entry can start a new transfer.
                        mHandler = null;
                        
                        if(isAll){
                            // Recording the id keeps startAll from choosing this row again in the
                            // same chain, so a song that keeps failing does not loop forever.
                            mFailedIds.add(songEntry.getId());
                            startAll();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> response) {
                        onSuccessful(path,songEntry);
                    }
                    
                });
                mHandler.supportPause();
                mHandler.supportResume();
            }
        }
    }
    
    //判断文件路径是否位于下载目录之内
    private static boolean isInsideDir(String dir, String path){
        // Adding a trailing separator to the canonical base stops a sibling such as dl2 passing as
        // inside dl. With dir /sd/dl and name ../a.mp3, the target becomes /sd/a.mp3, which does
        // not start with /sd/dl/, so the result is false.
        try {
            String base = new File(dir + File.separator).getCanonicalPath();
            if(!base.endsWith(File.separator)){
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            // The length check rejects a path that resolves to the directory itself, as with an
            // empty name.
            return target.startsWith(base) && target.length() > base.length();
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so download does nothing for it.
            return false;
        }
    }
    
    //下载成功时调用的方法
    private void onSuccessful(String path,SongEntry songEntry){
        // Also reached for files already on disk, so the row is marked done without a
        // DOWNLOAD_START broadcast.
        songEntry.setDownload(true);
        songEntry.setLocal(path);
        
        //更新数据库
        try {
            DownloadDb.instance(mContext).getDb().update(songEntry);
        } catch (DbException e) {
            e.printStackTrace();
        }
        
        //发送广播
        Intent intent = new Intent(Constant.DOWNLOAD_COMPLETE);
        mContext.sendBroadcast(intent);
        
        //置空
        mCurSongEntry = null;
        // Both are cleared before startAll, because the next download in the chain may assign them
        // again straight away.
        mHandler = null;
        
        if(isAll){
            startAll();
        }
    }
    
    //取消下载
    public void cancel(){
        if(mHandler != null){
            mHandler.cancel();
            mHandler = null;
        }
        // Forgets the failures, so the next startAll tries those songs again.
        mFailedIds.clear();
        //发送广播
        Intent intent = new Intent(Constant.DOWNLOAD_CANCEL);
        mContext.sendBroadcast(intent);
    }
    
    //全部下载
    public void startAll(){
        try {
            // Each recorded failure adds one condition; with failed ids 3 and 7 the query is
            // isDownload = 0 and id != 3 and id != 7, returning the first matching row.
            Selector selector = Selector.from(SongEntry.class).where("isDownload", "=", 0);
            for(String id : mFailedIds){
                selector.and("id", "!=", id);
            }
            SongEntry curEntry = DownloadDb.instance(mContext).getDb().findFirst(selector);
            // With no row left, the failure list is reset for the next round, and download(null,
            // true) then does nothing, which ends the chain.
            if(curEntry == null){
                mFailedIds.clear();
            }
            download(curEntry,true);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
