/*
 * Checks PlayerList navigation without Android: next and last wrap round the ends, next does not
 * move the current song, and next, last and random all give null on an empty list.
 */
package com.elbenia.dj.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elbenia.dj.entry.SongEntry;

import org.junit.Test;

import java.util.Arrays;

public class PlayerListTest {

	private static SongEntry song(String id) {
		SongEntry song = new SongEntry();
		song.setId(id);
		return song;
	}

	@Test
	public void nextLastAndRandomAtTheEndsAndWithAnAbsentSong() {
		PlayerList players = new PlayerList();
		assertNull(players.next());
		assertNull(players.last());
		assertNull(players.random());
		SongEntry a = song("1"), b = song("2"), c = song("3");
		// The later entry with id 2 is not added, so the list holds three songs.
		players.addAll(Arrays.asList(a, b, c, song("2")));
		assertEquals(Arrays.asList(a, b, c), players.getPlayList());
		// With no current song, next and last both give the first song.
		assertSame(a, players.next());
		assertSame(a, players.last());
		players.setCurrentSong(c);
		assertSame(a, players.next());
		assertSame(b, players.last());
		players.setCurrentSong(a);
		assertSame(b, players.next());
		assertSame(c, players.last());
		// An id that is not in the list gives the same neighbours as when a was current.
		players.setCurrentSong(song("9"));
		assertSame(b, players.next());
		assertSame(c, players.last());
		for (int i = 0; i < 20; i++)
			assertTrue(players.getPlayList().contains(players.random()));
	}
}
