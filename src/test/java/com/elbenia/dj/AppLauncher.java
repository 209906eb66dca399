package com.elbenia.dj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.activity.StartActivity;
import com.elbenia.dj.adapter.SongAdapter;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import backend.DjBackend;

/**
 * The README's start command, not a test (surefire's default patterns skip it): runs the launcher
 * under Robolectric against the backend stand-in and prints the hot list the user would see.
 * mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		int port = DjBackend.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(DjBackend.tunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(DjBackend.ssl().getSocketFactory());
		try {
			// A later run: the welcome guide has been seen, so the splash opens MainActivity after 1 s.
			PreferencesUtils.putSharePre(RuntimeEnvironment.getApplication(), Constant.FIRST_SIGN, true);
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(start).getNextStartedActivity();
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			List<SongEntry> hot = null;
			// Volley answers on its own threads and delivers through the main looper; only the hot list loads.
			for (int i = 0; i < 100 && hot == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				hot = songs(main.getWindow().getDecorView());
			}
			System.out.println(main.getClass().getSimpleName() + " 热门:");
			for (SongEntry song : hot)
				System.out.println("  " + song.getName() + " - " + song.getSingerName());
		} finally {
			DjBackend.stop();
		}
	}

	private static List<SongEntry> songs(View view) {
		if (view instanceof ListView) {
			Adapter adapter = ((ListView) view).getAdapter();
			if (adapter instanceof HeaderViewListAdapter)
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			if (adapter instanceof SongAdapter)
				return ((SongAdapter) adapter).getList();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			List<SongEntry> list = songs(((ViewGroup) view).getChildAt(i));
			if (list != null && !list.isEmpty())
				return list;
		}
		return null;
	}
}
