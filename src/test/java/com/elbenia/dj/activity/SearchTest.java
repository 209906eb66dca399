/*
 * Exercises the search page on the third tab. Hot keys start from a built-in list and are replaced
 * by eight from the backend; typed searches, hot-key taps and history taps each fill the results,
 * and history holds one entry per term. Clearing history hides it, and an empty search only raises
 * a toast. A horizontal swipe that starts on a hot key must turn the main pager and record
 * nothing. A second test shows that hot keys and history come back from local storage when a new
 * screen cannot reach the backend.
 */
package com.elbenia.dj.activity;

import static com.elbenia.dj.frament.SongListTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.entry.SearchKey;
import com.elbenia.dj.entry.SongEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.DjBackend;

public class SearchTest extends AppTestCase {

	@Test
	public void searchByTypingSuggestionAndHistoryThenClearIt() throws Exception {
		ThirdFrament search = open();
		// Before the backend answers, the grid already holds a built-in list that starts with 慢摇.
		assertEquals("慢摇", key(search.mGridView, 0));
		waitFor(() -> search.mGridView.getCount() == 8);
		assertEquals("喊麦", key(search.mGridView, 0));

		search.mEditText.setText("江湖");
		search.mEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// History is updated as soon as the search is submitted, before any results arrive.
		assertEquals("江湖", key(search.mHistroyGridView, 0));
		waitFor(() -> search.mListView.getVisibility() == View.VISIBLE);
		assertEquals(1, search.mListView.getCount());
		assertEquals("江湖路远", song(search, 0));
		// The search_sign view is hidden once results are shown.
		assertEquals(View.GONE, search.getView().findViewById(R.id.search_sign).getVisibility());

		search.mEditText.setText("");
		// With the box cleared, the tapped hot key alone decides the search; cell 4 brings back
		// four songs.
		tap(search.mGridView, 4);
		waitFor(() -> search.mListView.getCount() == 4);
		assertEquals("霸气天下", song(search, 0));
		search.mEditText.setText("");
		tap(search.mHistroyGridView, 0);
		waitFor(() -> search.mListView.getCount() == 1);
		// History stays at one entry, so searching a term it already holds adds no duplicate.
		assertEquals(1, search.mHistroyGridView.getAdapter().getCount());

		search.mEditText.setText("");
		search.getView().findViewById(R.id.button_clear).performClick();
		assertEquals(0, search.mHistroyGridView.getAdapter().getCount());
		assertEquals(View.GONE, search.getView().findViewById(R.id.search_history).getVisibility());
		// The box is empty here, so the search stops at the prompt toast.
		search.mEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		// A swipe that starts on a hot key moves the main pager on and searches nothing. Robolectric
		// draws no frames, so the pager's scroll to this page is finished here as a frame would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((MainActivity) search.getActivity()).mPager.computeScroll();
		View cell = search.mGridView.getChildAt(0);
		int[] at = new int[2];
		cell.getLocationInWindow(at);
		// Cell centre in window coordinates, since events are sent through the decor view.
		int x = at[0] + cell.getWidth() / 2, y = at[1] + cell.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		View window = search.getActivity().getWindow().getDecorView();
		// Down, three moves that go further left (40, 150 and 300 px), then up, each 20 ms after
		// the one before; the distance passes the pager's drag threshold.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, -40 },
				{ MotionEvent.ACTION_MOVE, -150 }, { MotionEvent.ACTION_MOVE, -300 }, { MotionEvent.ACTION_UP, -300 } })
			window.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], x + e[1], y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Page 3 is the one after the search page (index 2), so the swipe went to the pager.
		assertEquals(3, ((MainActivity) search.getActivity()).mPager.getCurrentItem());
		// History still empty means the swipe was not taken as a tap on the key.
		assertEquals(0, search.mHistroyGridView.getAdapter().getCount());
	}

	@Test
	public void suggestionsAndHistoryOutlastTheScreen() throws Exception {
		ThirdFrament first = open();
		waitFor(() -> first.mGridView.getCount() == 8);
		first.mEditText.setText("江湖");
		first.mEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// With the backend down, the next screen's requests fail and only stored data can fill it.
		DjBackend.stop();

		ThirdFrament again = open();
		// Any toast means the failed request has been answered, so the checks below see the state
		// after the failure.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Eight keys with 喊麦 first match the earlier backend list, so they came from storage and
		// not from the built-in list.
		assertEquals(8, again.mGridView.getAdapter().getCount());
		assertEquals("喊麦", key(again.mGridView, 0));
		assertEquals("江湖", key(again.mHistroyGridView, 0));
	}

	/**
	 * Builds a new MainActivity each call, so the second test sees only what the first one left
	 * behind in storage.
	 */
	private ThirdFrament open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_third).performClick();
		return fragment(main.getSupportFragmentManager(), ThirdFrament.class);
	}

	private static String key(AdapterView<?> grid, int i) {
		return ((SearchKey) grid.getAdapter().getItem(i)).getName();
	}

	private static String song(ThirdFrament search, int i) {
		return ((SongEntry) search.mListView.getAdapter().getItem(i)).getName();
	}

	private static void tap(AdapterView<?> grid, int i) {
		// Idles first so the grid has laid out the child that performItemClick is given.
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(i), i, i);
	}
}
