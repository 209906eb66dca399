package com.elbenia.dj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.MyDownLoad;
import com.elbenia.dj.R;
import com.elbenia.dj.db.DownloadDb;
import com.elbenia.dj.entry.SongEntry;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.DjBackend;

public class ManagerActivityTest extends AppTestCase {

	@Test
	public void selectAndDeleteFinishedDownloads() throws Exception {
		List<SongEntry> songs = new ArrayList<SongEntry>();
		for (String[] s : new String[][] { { "1", "夜色霓虹" }, { "2", "醉在今宵" } }) {
			SongEntry song = new SongEntry();
			song.setId(s[0]);
			song.setName(s[1]);
			song.setRemote(DjBackend.MEDIA + "/song/" + s[0] + ".mp3");
			songs.add(song);
		}
		MyDownLoad.instance(app).addAll(songs);
		MyDownLoad.instance(app).startAll();
		waitFor(() -> !MyDownLoad.instance(app).isDownload());

		ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class,
				new Intent(app, ManagerActivity.class).putExtra("index", 0)).setup().get();
		assertEquals("已下载", manager.mTitleTextView.getText().toString());
		assertEquals(2, manager.mListView.getCount());
		manager.findViewById(R.id.batch_all).performClick();
		assertEquals("取消", manager.mAllTextView.getText().toString());
		// Pressing select-all twice leaves nothing selected, so the single pick below is the whole
		// selection.
		manager.findViewById(R.id.batch_all).performClick();
		assertEquals("全选", manager.mAllTextView.getText().toString());
		// A fresh row for position 1 is built and its image tapped, which marks that row for
		// deletion.
		manager.mListView.getAdapter().getView(1, null, manager.mListView).findViewById(R.id.image).performClick();
		// Both entries are read before the delete, while their local paths are still recorded.
		SongEntry kept = (SongEntry) manager.mListView.getItemAtPosition(0);
		SongEntry gone = (SongEntry) manager.mListView.getItemAtPosition(1);
		manager.findViewById(R.id.batch_delete).performClick();

		assertTrue(manager.isFinishing());
		List<SongEntry> left = DownloadDb.instance(app).getDb().findAll(Selector.from(SongEntry.class));
		assertEquals(1, left.size());
		assertEquals(kept.getId(), left.get(0).getId());
		assertTrue(new File(kept.getLocal()).exists());
		assertFalse(new File(gone.getLocal()).exists());
	}
}
