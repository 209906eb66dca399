/*
 * Tests the song lists of the home page tabs and holds helpers that other page tests reuse. The
 * tests check the first page of each list, and that a drag up at the end appends the next page
 * while a drag down at the top replaces the list with page one. A network failure or a reply whose
 * status is not success must keep the list. Closing the main screen mid-load must leave no
 * receiver, and a list already loaded is not requested again when its tab is shown once more. page
 * taps a tab by title, fragment finds a fragment by type, and drag feeds a finger gesture to a
 * list's parent.
 */
package com.elbenia.dj.frament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.FirstFrament;
import com.elbenia.dj.activity.FourthFrament;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.activity.ThirdFrament;
import com.elbenia.dj.adapter.SongAdapter;
import com.elbenia.dj.pagerindicator.TabPageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.DjBackend;

public class SongListTest extends AppTestCase {

	@Test
	public void hotShoutAndRankListsShowTheirSongs() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ChildAFrament hot = (ChildAFrament) page(main, "热门");
		waitFor(() -> hot.mListView.getChildCount() > 1);
		assertEquals(20, songs(hot).getCount());
		assertEquals("霸气天下", songs(hot).getItem(0).getName());
		// Child 1 is the second row, matching item 1 only while the list sits at its top.
		assertEquals("江湖路远", ((TextView) hot.mListView.getChildAt(1).findViewById(R.id.song_name)).getText().toString());

		ChildAFrament shout = (ChildAFrament) page(main, "喊麦");
		waitFor(() -> songs(shout).getCount() == 9);
		assertEquals("江湖路远", songs(shout).getItem(0).getName());

		ChildAFrament rank = (ChildAFrament) page(main, "排行榜");
		waitFor(() -> songs(rank).getCount() == 20);
		assertEquals("霸气天下", songs(rank).getItem(0).getName());
	}

	@Test
	public void loadMoreAppendsRefreshReplacesAndAFailureKeepsTheList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ChildAFrament hot = (ChildAFrament) page(main, "热门");
		waitFor(() -> songs(hot).getCount() == 20);

		// A drag of -200 scrolls to the last row and pulls up, which loads page 2 and appends its
		// 8 songs to the 20.
		drag(hot.mListView, -200);
		waitFor(() -> songs(hot).getCount() == 28);
		assertEquals("霸气天下", songs(hot).getItem(0).getName());
		assertEquals("高速路上", songs(hot).getItem(20).getName());

		// A drag of +200 at the top pulls down, a refresh that drops page 2 and leaves the first
		// 20.
		drag(hot.mListView, 200);
		waitFor(() -> songs(hot).getCount() == 20);
		assertEquals("霸气天下", songs(hot).getItem(0).getName());

		DjBackend.stop();
		drag(hot.mListView, -200);
		waitFor(() -> main.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, songs(hot).getCount());
		restartBackend();
		drag(hot.mListView, -200);
		waitFor(() -> songs(hot).getCount() == 28);
		assertEquals("高速路上", songs(hot).getItem(20).getName());
		drag(hot.mListView, 200);
		waitFor(() -> songs(hot).getCount() == 20);

		DjBackend.stop();
		// This server answers any path with a status 500 payload holding one song that must never
		// be shown.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			byte[] body = "{\"status\":\"500\",\"data\":[{\"id\":\"99\",\"name\":\"不该出现\"}]}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		busy.start();
		// With the backend stopped, the page's next request is expected to be answered by this
		// server through the http.proxyPort setting.
		System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
		drag(hot.mListView, -200);
		// The loading footer must show its finished text while the count stays 20, so the status
		// 500 payload adds nothing.
		waitFor(() -> views(hot.getView(), TextView.class).stream().anyMatch(t -> "加载成功".contentEquals(t.getText())));
		assertEquals(20, songs(hot).getCount());
		busy.stop(0);
	}

	@Test
	public void closingTheMainScreenWhileAListLoadsShowsTheFailureAndLeavesNoReceiver() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Requests to the held server stay open until the latch is counted down.
		HttpServer held = holdRequests(release);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.tab_third).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One receiver is registered for the third page while its load waits.
		assertEquals(1, receivers(ThirdFrament.class));
		// The screen is torn down while the request is still held, so the failure reaches the app
		// only after destroy.
		controller.pause().stop().destroy();
		release.countDown();
		waitFor(() -> main.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		held.stop(0);
		// No receiver may remain for the list page or for the third and fourth pages.
		assertEquals(0, receivers(ChildAFrament.class) + receivers(ThirdFrament.class) + receivers(FourthFrament.class));
	}

	@Test
	public void aPagedListIsNotLoadedAgainAndTheRankTabAsksForItsOwnList() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ChildAFrament hot = (ChildAFrament) page(main, "热门");
		waitFor(() -> songs(hot).getCount() == 20);
		drag(hot.mListView, -200);
		waitFor(() -> songs(hot).getCount() == 28);

		// sent collects request bodies from here on, so the hot list's earlier requests are not
		// counted.
		List<String> sent = sentBodies();
		ChildAFrament rank = (ChildAFrament) page(main, "排行榜");
		assertEquals(1, sent.size());
		// The rank tab's single request carries its own interface number, 0006.
		assertTrue(sent.get(0), sent.get(0).contains("interfaceNo=0006"));
		waitFor(() -> songs(rank).getCount() == 20);

		page(main, "热门");
		// Going back to the hot tab sends nothing, and its 28 songs stay.
		assertEquals(1, sent.size());
		assertEquals(28, songs(hot).getCount());
	}

	/** A load-more that fails on the network asks for page 2 again when the list is pulled up once more. */
	public static void failedLoadMoreAsksForTheSamePage(Context main, AbsListView list) throws Exception {
		DjBackend.stop();
		drag(list, -200);
		// The failure must show as the network error toast before the backend is restarted.
		waitFor(() -> main.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		restartBackend();
		List<String> sent = sentBodies();
		drag(list, -200);
		// Exactly one request follows the second pull, and it must ask for page 2, the page that
		// failed.
		waitFor(() -> sent.size() == 1);
		assertTrue(sent.get(0), sent.get(0).contains("page=2"));
	}

	/** Taps the tab with this title in the home page's tab bar and returns its page. */
	static Fragment page(MainActivity main, String title) {
		FirstFrament first = fragment(main.getSupportFragmentManager(), FirstFrament.class);
		// Only text views whose grandparent is the TabPageIndicator count as tabs, so a song title
		// with the same text elsewhere is not clicked.
		for (TextView tab : views(first.getView(), TextView.class))
			if (tab.getParent().getParent() instanceof TabPageIndicator && tab.getText().toString().equals(title))
				tab.performClick();
		// The tap switches pages through posted work, so the looper is idled before the child
		// fragments are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Child fragments are matched by their BaseFragment title rather than by type; an
		// AssertionError names a title that was not found.
		for (Fragment f : first.getChildFragmentManager().getFragments())
			if (f != null && title.equals(((BaseFragment) f).getTitle()))
				return f;
		throw new AssertionError(title);
	}

	/**
	 * Returns the first fragment of the given type in fm or fails with an AssertionError naming
	 * the type; null entries never pass isInstance.
	 */
	public static <T> T fragment(FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError(type);
	}

	private static SongAdapter songs(ChildAFrament page) {
		return (SongAdapter) page.mListView.getAdapter();
	}

	/** Scrolls the list to its end (dy < 0) or top, then draws a finger over it by dy pixels, down positive. */
	public static void drag(AbsListView list, int dy) {
		// The last row is selected for a pull-up and the first for a pull-down, so the list sits
		// at the edge the gesture needs; the idle second lets the selection settle.
		list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The touch events are sent to the parent view rather than to the list itself.
		View layout = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		// All four events share time t and x 10 and start at mid-height, e.g. a 400-pixel layout
		// with dy -200 goes down at 200, moves to 100 and then 0, and lifts at 0.
		int y = layout.getHeight() / 2;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y + dy / 2 },
				{ MotionEvent.ACTION_MOVE, y + dy }, { MotionEvent.ACTION_UP, y + dy } })
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}
}
