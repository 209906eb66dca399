/*
 * Covers favourites. With a stored user id, collecting a hot song makes it the only entry on the
 * favourites page, where the same button removes it. Without a user id, both the collect button
 * and the favourites entry open the login screen instead. The first test also holds a favourites
 * refresh on a server and leaves the page while it waits. It then checks that no receiver of the
 * page is left and that the late failure still ends in the network error toast.
 */
package com.elbenia.dj.frament;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.login.LoginActivity;
import com.elbenia.dj.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

public class CollectTest extends AppTestCase {

	@Test
	public void collectedSongShowsInFavouritesAndCanBeRemoved() throws Exception {
		// Storing a user id before the main screen is built makes the collect button send a
		// request instead of opening login, as the second test's contrast shows.
		PreferencesUtils.putSharePre(app, "USER_ID", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView hot = hotList(main);
		SongEntry song = (SongEntry) hot.getItemAtPosition(2);
		// getView with a null convertView builds a fresh row for position 2 without needing it on
		// screen, so the clicked button is bound to the same song read just above.
		hot.getAdapter().getView(2, null, hot).findViewById(R.id.collect).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

		main.findViewById(R.id.tab_fourth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.frament_second).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CollectFrament page = (CollectFrament) main.getSupportFragmentManager().findFragmentById(R.id.fourth_frament);
		waitFor(() -> page.mListView.getCount() == 1);
		assertEquals(song.getId(), ((SongEntry) page.mListView.getItemAtPosition(0)).getId());
		page.mListView.getAdapter().getView(0, null, page.mListView).findViewById(R.id.collect).performClick();
		waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));

		// The latch keeps the refresh request open on the held server until the page has been
		// left.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer held = holdRequests(release);
		// A downward drag from the top of the list starts a pull-to-refresh that goes to the held
		// server.
		SongListTest.drag(page.mListView, 200);
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving the page must unregister its receivers even while its request is still pending.
		assertEquals(0, receivers(CollectFrament.class));
		release.countDown();
		waitFor(() -> main.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		held.stop(0);
	}

	@Test
	public void collectAndFavouritesOpenLoginWithoutAUser() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView hot = hotList(main);
		hot.getAdapter().getView(0, null, hot).findViewById(R.id.collect).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tab_fourth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.frament_second).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.fourth_frament));
	}

	/**
	 * Waits for the first list in the window with any item and returns it; the one-slot array lets
	 * the lambda keep the match it finds.
	 */
	private static ListView hotList(MainActivity main) throws InterruptedException {
		ListView[] hot = new ListView[1];
		waitFor(() -> (hot[0] = views(main.getWindow().getDecorView(), ListView.class).stream()
				.filter(l -> l.getCount() > 0).findFirst().orElse(null)) != null);
		return hot[0];
	}
}
