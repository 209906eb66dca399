/*
 * Walks the category screen of the second tab from MainActivity. The category grid must fill to
 * eight cells from the backend. The first cell opens a song category whose three tabs each show
 * their own first row, and whose newest page must ask for the same page again after a failed
 * load-more. Back must unregister that fragment's receivers and empty the back stack. The sixth
 * cell opens a video category. Last, a category closed while its request is held must still show a
 * toast once that request is answered with 500.
 */
package com.elbenia.dj.activity;

import static com.elbenia.dj.frament.SongListTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.frament.ChildDFrament;
import com.elbenia.dj.frament.FenleiSongFrament;
import com.elbenia.dj.frament.SongListTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

public class CategoryTest extends AppTestCase {

	@Test
	public void songAndVideoCategoriesListByTheirTabsOrder() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_second).performClick();
		SecondFrament second = fragment(main.getSupportFragmentManager(), SecondFrament.class);
		GridView categories = views(fragment(second.getChildFragmentManager(), ChildDFrament.class).getView(), GridView.class).get(0);
		// Eight children means the categories arrived from the backend and the grid has laid them
		// out.
		waitFor(() -> categories.getChildCount() == 8);

		FenleiChildFrament songs = open(main, categories, 0);
		assertEquals("喊麦", songs.mTitleTextView.getText().toString());
		assertEquals("奔跑吧少年", first(songs, "推荐"));
		assertEquals("霸气天下", first(songs, "点击"));
		assertEquals("逆风飞翔", first(songs, "最新"));
		AbsListView newest = views(shown(songs).getView(), AbsListView.class).get(0);
		// Load-more behaviour is shared with SongListTest and is checked on the newest page's
		// list.
		SongListTest.failedLoadMoreAsksForTheSamePage(main, newest);

		songs.getView().findViewById(R.id.back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Counts live receivers declared inside FenleiSongFrament; any left after back would still
		// get broadcasts for a closed page.
		assertEquals(0, receivers(FenleiSongFrament.class));
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		FenleiChildFrament videos = open(main, categories, 5);
		assertEquals("现场", videos.mTitleTextView.getText().toString());
		assertEquals("喊麦大赛", first(videos, "推荐"));
		assertEquals("喊麦大赛", first(videos, "点击"));
		assertEquals("夜店现场", first(videos, "最新"));

		videos.getView().findViewById(R.id.back).performClick();
		CountDownLatch release = new CountDownLatch(1);
		// From here HTTP requests go through the held server, which keeps each one until release
		// opens.
		HttpServer held = holdRequests(release);
		// The category is opened and closed at once, so its request is still pending after the
		// page is gone.
		open(main, categories, 5).getView().findViewById(R.id.back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The toast count is taken before release, so only a toast caused by the late 500 answer
		// ends the wait.
		int toasts = ShadowToast.shownToastCount();
		release.countDown();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// stop(0) closes the held server without waiting for exchanges still in progress.
		held.stop(0);
	}

	/**
	 * Clicks grid cell i with i as both position and id, then idles so the fragment transaction
	 * commits before the lookup.
	 */
	private static FenleiChildFrament open(MainActivity main, GridView categories, int i) {
		categories.performItemClick(categories.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
		return fragment(main.getSupportFragmentManager(), FenleiChildFrament.class);
	}

	/** Taps the tab and returns the first row its page shows once loaded. */
	private static String first(FenleiChildFrament category, String title) throws Exception {
		// Finds the tab by its text; no match means no click, and the shown page stays the same.
		for (TextView tab : views(category.indicator, TextView.class))
			if (tab.getText().toString().equals(title))
				tab.performClick();
		Adapter rows = views(shown(category).getView(), AbsListView.class).get(0).getAdapter();
		// The adapter is taken once and waited on, since rows arrive from the backend after the
		// tab switch.
		waitFor(() -> rows.getCount() > 0);
		return ((SongEntry) rows.getItem(0)).getName();
	}

	/**
	 * The shown page is the added child fragment with a visible hint; get() throws if none
	 * qualifies.
	 */
	private static Fragment shown(FenleiChildFrament category) {
		return category.getChildFragmentManager().getFragments().stream()
				.filter(f -> f != null && f.getUserVisibleHint() && f.isAdded()).findFirst().get();
	}
}
