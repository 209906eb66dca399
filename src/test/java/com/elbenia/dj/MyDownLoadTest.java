package com.elbenia.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.adapter.SongAdapter;
import com.elbenia.dj.db.DownloadDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import backend.DjBackend;

public class MyDownLoadTest extends AppTestCase {

	@Test
	public void downloadButtonOfASongRowStoresTheFile() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView[] hot = new ListView[1];
		// The one-slot array lets the lambda hand out the list it found. The first ListView with
		// rows is the hot list, which is the one list MainActivity loads at start.
		waitFor(() -> (hot[0] = views(main.getWindow().getDecorView(), ListView.class).stream()
				.filter(l -> l.getCount() > 0).findFirst().orElse(null)) != null);
		ListView list = hot[0];
		SongAdapter adapter = (SongAdapter) list.getAdapter();
		SongEntry song = adapter.getList().get(0);
		// getView builds a fresh row bound to position 0, so the click goes through the adapter's
		// own button handling.
		adapter.getView(0, null, list).findViewById(R.id.download).performClick();
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		File file = new File(Utils.getDownload(app), song.getName());
		// Waits until MyDownLoad reports no download in progress, so the row and the file are
		// final.
		waitFor(() -> !MyDownLoad.instance(app).isDownload());
		SongEntry row = DownloadDb.instance(app).getDb().findFirst(Selector.from(SongEntry.class).where("id", "=", song.getId()));
		assertEquals(file.getPath(), row.getLocal());
		// The stored total must equal the bytes written, so a file cut short would fail here.
		assertEquals(row.getDownload_total(), file.length());

		// Same song, fresh row: this time the adapter must answer from the finished download
		// instead of starting another.
		adapter.getView(0, null, list).findViewById(R.id.download).performClick();
		assertEquals("已下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesANameThatLeavesTheDownloadFolder() throws Exception {
		SongEntry song = new SongEntry();
		song.setId("1");
		song.setName("../x");
		song.setRemote(DjBackend.MEDIA + "/song/1.mp3");
		// "../x" would resolve one folder above the download folder; nothing may start and no such
		// file may appear.
		MyDownLoad.instance(app).download(song, false);
		assertFalse(MyDownLoad.instance(app).isDownload());
		assertFalse(new File(Utils.getDownload(app), "../x").exists());
	}

	@Test
	public void downloadAllGoesOnPastAnEntryThatFails() throws Exception {
		// The failing entry is queued first, so the good one is reached only if the batch moves
		// past the failure.
		SongEntry dead = new SongEntry(), good = new SongEntry();
		dead.setId("1");
		dead.setName("gone");
		dead.setRemote(DjBackend.MEDIA + "/gone/1.mp3");
		good.setId("2");
		good.setName("醉在今宵");
		good.setRemote(DjBackend.MEDIA + "/song/2.mp3");
		MyDownLoad.instance(app).addAll(Arrays.asList(dead, good));
		MyDownLoad.instance(app).startAll();
		// Waits for both the file and the idle flag, so the check below sees the batch after it
		// has finished.
		waitFor(() -> new File(Utils.getDownload(app), "醉在今宵").exists() && !MyDownLoad.instance(app).isDownload());
		assertFalse(new File(Utils.getDownload(app), "gone").exists());
	}
}
