// Stand-in for xUtils 2's HttpHandler: runs one download on a background thread and posts its
// events to the main looper. The bytes go into a part file beside the target (its name plus
// ".tmp"), which is moved onto the target only when the transfer is complete. With autoResume an
// existing part file is continued by a Range request; pause and cancel stop the transfer, resume
// starts it again. One transfer per target at a time: a newer handler of the same target stops
// the older one, whose events are dropped, and goes on from the part file once it has ended.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpHandler {
	/** The handler that last started each target. */
	private static final Map<File, HttpHandler> running = new HashMap<File, HttpHandler>();
	private final String url;
	private final File target;
	private final File part;
	private final boolean autoResume;
	private final int soTimeout;
	private final int retryCount;
	private final RequestCallBack<File> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Raised by every start and stop; a transfer or event of an older run is dropped. */
	private volatile int run;
	private volatile Thread thread;

	public HttpHandler(String url, File target, boolean autoResume, int soTimeout, int retryCount,
			RequestCallBack<File> callBack) {
		this.url = url;
		this.target = target;
		this.part = new File(target.getPath() + ".tmp");
		this.autoResume = autoResume;
		this.soTimeout = soTimeout;
		this.retryCount = retryCount;
		this.callBack = callBack;
	}

	public boolean supportPause() {
		return true;
	}

	public boolean supportResume() {
		return true;
	}

	public synchronized void pause() {
		run++;
	}

	public void cancel() {
		pause();
	}

	public synchronized void resume() {
		HttpHandler older;
		synchronized (running) {
			older = running.put(target.getAbsoluteFile(), this);
		}
		final Thread olderThread = older != null && older != this ? older.thread : null;
		if (olderThread != null) {
			older.pause();
		}
		final int current = ++run;
		final Thread previous = thread;
		thread = new Thread() {
			@Override
			public void run() {
				try {
					if (previous != null) {
						previous.join();
					}
					if (olderThread != null) {
						olderThread.join();
					}
				} catch (InterruptedException e) {
					return;
				}
				transfer(current);
			}
		};
		thread.start();
	}

	private void transfer(final int current) {
		post(current, new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		for (int attempt = 0; ; attempt++) {
			try {
				download(current);
				post(current, new Runnable() {
					@Override
					public void run() {
						callBack.onSuccess(new ResponseInfo<File>(target));
					}
				});
				return;
			} catch (HttpException e) {
				fail(current, e);
				return;
			} catch (IOException e) {
				if (attempt >= retryCount || current != run) {
					fail(current, new HttpException(e));
					return;
				}
			}
		}
	}

	private void download(int current) throws IOException, HttpException {
		long start = autoResume && part.exists() ? part.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(soTimeout);
		conn.setReadTimeout(soTimeout);
		if (start > 0) {
			conn.setRequestProperty("Range", "bytes=" + start + "-");
		}
		try {
			int code = conn.getResponseCode();
			if (code >= 300) {
				throw new HttpException(code + " " + conn.getResponseMessage());
			}
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				start = 0;
			}
			final long total = start + conn.getContentLengthLong();
			File dir = target.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part, start > 0);
			try {
				byte[] buffer = new byte[8192];
				long loaded = start;
				long last = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (current != run) {
						return;
					}
					out.write(buffer, 0, n);
					loaded += n;
					long now = System.currentTimeMillis();
					if (now - last >= 500) {
						last = now;
						progress(current, total, loaded);
					}
				}
				if (loaded < total) {
					throw new IOException("connection closed at " + loaded + " of " + total + " bytes");
				}
				progress(current, total, loaded);
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(target)) {
				throw new IOException("cannot move " + part + " to " + target);
			}
		} finally {
			conn.disconnect();
		}
	}

	private void progress(int current, final long total, final long loaded) {
		post(current, new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, loaded, false);
			}
		});
	}

	private void fail(int current, final HttpException e) {
		post(current, new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(e, e.getMessage());
			}
		});
	}

	private void post(final int current, final Runnable event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (current == run) {
					event.run();
				}
			}
		});
	}
}
