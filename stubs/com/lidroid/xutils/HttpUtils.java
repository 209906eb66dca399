// Stand-in for xUtils 2's HttpUtils: file downloads over HttpURLConnection (see HttpHandler).
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {
	private int soTimeout = 15000;
	private int retryCount = 3;

	public void configSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void configRequestRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/** autoRename is not followed: the callers keep using the target path they passed. */
	public HttpHandler download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		HttpHandler handler = new HttpHandler(url, new File(target), autoResume, soTimeout, retryCount, callBack);
		handler.resume();
		return handler;
	}
}
