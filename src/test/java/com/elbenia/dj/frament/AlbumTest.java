/*
 * Walks the album tab of the home page. The grid fills with six albums, a failed load-more is
 * retried for the same page, and tapping the first album pushes a song list page titled with that
 * album's name. The page's back button pops it, so the back stack is empty again and the home
 * container holds a single child.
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
import com.elbenia.dj.adapter.SongAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlbumTest extends AppTestCase {

	@Test
	public void anAlbumOpensItsSongsAndBackReturnsToTheGrid() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ChildBFrament albums = (ChildBFrament) SongListTest.page(main, "专辑");
		waitFor(() -> albums.mGridView.getChildCount() == 6);
		assertEquals("MC云飞", ((TextView) albums.mGridView.getChildAt(0).findViewById(R.id.content)).getText());
		SongListTest.failedLoadMoreAsksForTheSamePage(main, albums.mGridView);

		// The click targets the first cell; the song page is added through the activity's fragment
		// manager by posted work, so the looper is idled before the page is looked up.
		albums.mGridView.performItemClick(albums.mGridView.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ChildFFrament songs = fragment(main.getSupportFragmentManager(), ChildFFrament.class);
		assertEquals("MC云飞", songs.mTitleTextView.getText().toString());
		waitFor(() -> songs.mListView.getCount() == 4);
		assertEquals("江湖路远", ((SongAdapter) songs.mListView.getAdapter()).getItem(0).getName());

		songs.getView().findViewById(R.id.back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(songs.isAdded());
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		// A single child in the home container shows the popped page left no view of its own
		// behind.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.first_frament)).getChildCount());
	}
}
