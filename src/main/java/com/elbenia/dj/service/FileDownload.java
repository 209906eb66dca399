/*
 * Downloads a song's remote file to a given path with the xUtils HttpUtils client, using a 5000 ms
 * socket timeout and two retries. Only the latest download's handler is kept, and pause and resume
 * act on that one. Before any start they do nothing. Progress is ignored, and the start, failure
 * and success callbacks only write log lines.
 */
package com.elbenia.dj.service;

import android.content.Context;
import android.util.Log;

import com.elbenia.dj.entry.SongEntry;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class FileDownload {
	private static FileDownload instance;	
	private Context mContext;
	private HttpUtils httpUtils;
	private HttpHandler mHandler; 
	private String cacheDir="";
	public FileDownload(Context context){
		mContext = context;
		httpUtils = new HttpUtils();
		httpUtils.configSoTimeout(5000);
		httpUtils.configRequestRetryCount(2);		
	}
	
	public void  start(SongEntry song,String path){		
		download(path,song);
	}
	
	private void download(String path,final SongEntry song){
		// This overwrites mHandler, so an earlier download can no longer be paused or resumed
		// through this object.
		mHandler = httpUtils.download(song.getRemote(), path, true, true, new RequestCallBack<File>(){
			@Override
			public void onLoading(long total, long current,
					boolean isUploading) {			  
			}
			@Override
			public void onStart() {			
				Log.i("开始缓存", song.getName());
			}
			@Override
			public void onFailure(HttpException error, String msg) {			
				Log.i("下载失败",song.getName());
			}

			@Override
			public void onSuccess(ResponseInfo<File> response) {		
				Log.i("下载成功",song.getName());
			} 			
		});
		mHandler.supportPause();
		mHandler.supportResume();
	}

	public void pause(){
		if(mHandler!=null){
			mHandler.pause();
		} 
	}
	
	public void resume(){
		if(mHandler!=null){
			mHandler.resume();
		} 
	}
}
