/*
 * Covers two things in MainActivity: the four bottom tabs and the pager must agree on the current
 * page whether the change comes from a tab click or from the pager itself, and Back must send the
 * user to the home screen without finishing. It also checks that an empty play list is filled from
 * saved history when the activity starts, and that a later pause and resume does not add the songs
 * again.
 */
package com.elbenia.dj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.db.HistoryDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.service.PlayerList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestCase {

	@Test
	public void tabClicksAndSwipesKeepTheHighlightInStepAndBackGoesHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View[] tabs = { main.relative_first, main.relative_second, main.relative_third, main.relative_fourth };
		assertHighlight(tabs, 0);
		main.relative_third.performClick();
		assertEquals(2, main.mPager.getCurrentItem());
		assertHighlight(tabs, 2);
		// Changing the pager directly stands in for a swipe, which must move the highlight without
		// a tab click.
		main.mPager.setCurrentItem(1);
		assertHighlight(tabs, 1);
		main.relative_third.performClick();
		assertEquals(2, main.mPager.getCurrentItem());
		assertHighlight(tabs, 2);

		// True means MainActivity consumed Back instead of letting the default handling finish it.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
	}

	private static void assertHighlight(View[] tabs, int selected) {
		for (int i = 0; i < tabs.length; i++)
			assertEquals(i == selected ? 0xff333333 : Color.TRANSPARENT, ((ColorDrawable) tabs[i].getBackground()).getColor());
	}

	@Test
	public void resumingWithAnEmptyPlayListRestoresItFromHistoryOnce() throws Exception {
		for (String id : new String[] { "s1", "s2" }) {
			SongEntry song = new SongEntry();
			song.setId(id);
			song.setName("歌" + id);
			HistoryDb.instance(app).getDb().save(song);
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Index 1 holding s2 shows the history rows came into the play list in the order they were
		// saved.
		assertEquals("歌s2", PlayerList.instance().getPlayList().get(1).getName());
		main.pause().resume();
		// Still two after a second resume, so the restore runs only while the list is empty.
		assertEquals(2, PlayerList.instance().getPlayList().size());
	}
}
