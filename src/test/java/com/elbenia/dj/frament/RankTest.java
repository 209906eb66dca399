/*
 * Opens the rank tab of the second bottom page, picks the second rank and checks its song list.
 * The list shows 20 songs at first, a load-more fails while the backend is stopped, and a retry
 * appends songs to make 28 with the first song unchanged. Back then pops the song page, leaving
 * none of its receivers and a single child in the second page's container.
 */
package com.elbenia.dj.frament;

import static com.elbenia.dj.frament.SongListTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.activity.SecondFrament;
import com.elbenia.dj.adapter.SongAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.DjBackend;

public class RankTest extends AppTestCase {

	@Test
	public void aRankListsItsSongsInPagesAndBackReturnsToTheRanks() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_second).performClick();
		SecondFrament second = fragment(main.getSupportFragmentManager(), SecondFrament.class);
		// The tab is found by its text among every text view of the page.
		for (TextView tab : views(second.getView(), TextView.class))
			if (tab.getText().toString().equals("排行榜"))
				tab.performClick();
		ChildEFrament ranks = fragment(second.getChildFragmentManager(), ChildEFrament.class);
		waitFor(() -> ranks.mGridView.getChildCount() == 4);
		assertEquals("新歌榜", ((TextView) ranks.mGridView.getChildAt(1).findViewById(R.id.title)).getText());

		// The view, the position and the id all point at the second cell.
		ranks.mGridView.performItemClick(ranks.mGridView.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ChildFFrament songs = fragment(main.getSupportFragmentManager(), ChildFFrament.class);
		assertEquals("新歌榜", songs.mTitleTextView.getText().toString());
		SongAdapter list = (SongAdapter) songs.mListView.getAdapter();
		waitFor(() -> list.getCount() == 20);
		assertEquals("逆风飞翔", list.getItem(0).getName());
		// With the backend stopped, the next page request fails with the network error toast while
		// the 20 loaded songs stay.
		DjBackend.stop();
		SongListTest.drag(songs.mListView, -200);
		waitFor(() -> main.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
		restartBackend();
		SongListTest.drag(songs.mListView, -200);
		// 28 means the retry added 8 songs to the 20 rather than replacing them, and the first
		// item is unchanged.
		waitFor(() -> list.getCount() == 28);
		assertEquals("逆风飞翔", list.getItem(0).getName());

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(songs.isAdded());
		assertEquals(0, receivers(ChildFFrament.class));
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.second_frament)).getChildCount());
	}
}
