package com.elbenia.dj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import backend.DjBackend;

/**
 * Each test gets the backend stand-in on a free port, reached through the proxy settings with its
 * certificate trusted, a Wi-Fi network, and the app's process-wide singletons as a new process has
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		int port = DjBackend.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(DjBackend.tunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(DjBackend.ssl().getSocketFactory());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		for (String name : new String[] { "service.PlayerList", "MyDownLoad", "db.HistoryDb", "db.DownloadDb" })
			setStatic(Class.forName("com.elbenia.dj." + name), "instance", null);
	}

	@After
	public void stopHost() throws Exception {
		Field queue = MyApplication.class.getDeclaredField("mRequestQueue");
		queue.setAccessible(true);
		if (queue.get(MyApplication.instance()) != null)
			((RequestQueue) queue.get(MyApplication.instance())).stop();
		DjBackend.stop();
	}

	/** Starts the backend stand-in again, on a new port, after a test has stopped it. */
	protected static void restartBackend() throws IOException {
		System.setProperty("http.proxyPort", String.valueOf(DjBackend.start(0)));
		System.setProperty("https.proxyPort", String.valueOf(DjBackend.tunnelPort()));
	}

	/** Points the app at a server that holds each request until release opens, then answers 500. */
	protected static HttpServer holdRequests(CountDownLatch release) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** The bodies of the requests that the app queues from now on, read as Volley queues them. */
	protected static List<String> sentBodies() throws Exception {
		List<String> sent = new ArrayList<String>();
		Field queue = MyApplication.class.getDeclaredField("mRequestQueue");
		queue.setAccessible(true);
		((RequestQueue) queue.get(MyApplication.instance())).addRequestEventListener((request, event) -> {
			try {
				if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
					sent.add(new String(request.getBody(), StandardCharsets.UTF_8));
			} catch (AuthFailureError e) {
				throw new AssertionError(e);
			}
		});
		return sent;
	}

	/** How many receivers of the owner's inner classes are still registered. */
	protected static long receivers(Class<?> owner) {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == owner).count();
	}

	/** The network the phone is on: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Tells Robolectric's media player the length of the file at this path or URL. */
	protected static void mediaInfo(String path, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Runs the main looper while the backend and the app's threads work, until cond holds. */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	/** Every view of this type under root, in layout order. */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
