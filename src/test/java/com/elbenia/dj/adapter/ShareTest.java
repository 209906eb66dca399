/*
 * Checks that the share button in a row of the main screen's song list starts a system chooser.
 * The chooser wraps a send intent built from that row's song, with the song name as subject and a
 * text that begins with the singer and ends with the song's play page path.
 */
package com.elbenia.dj.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.entry.SongEntry;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareTest extends AppTestCase {

	/**
	 * Returns the first list in the window that uses a SongAdapter and already has rows laid out,
	 * or null while none does, so it can serve as a wait condition.
	 */
	private ListView hotList(MainActivity main) {
		for (ListView list : views(main.getWindow().getDecorView(), ListView.class))
			if (list.getAdapter() instanceof SongAdapter && list.getChildCount() > 0)
				return list;
		return null;
	}

	@Test
	public void shareButtonOpensTheChooser() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> hotList(main) != null);
		ListView list = hotList(main);
		// Item 2 and child 2 match only while the list sits at its top, where child index equals
		// adapter position, so the expected song is the one whose button is clicked.
		SongEntry song = ((SongAdapter) list.getAdapter()).getItem(2);
		list.getChildAt(2).findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(song.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(song.getSingerName()));
		assertTrue(text, text.endsWith("/play/" + song.getId() + ".htm"));
	}
}
