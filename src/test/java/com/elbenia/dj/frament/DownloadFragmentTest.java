/*
 * Drives the downloads page of the account tab from a queue of two songs. The running list's order
 * button starts all, and a second press pauses the first song mid-transfer. A tap on the second
 * song finishes it into the done list, where a tap or the play-all button starts the player
 * service with it. A local HTTP server sends the first song only 8192 bytes until a latch opens
 * and answers Range requests with the rest. A tap on the paused entry must therefore resume and
 * produce a file equal to the random source bytes. Destroying the screen must leave no
 * download-view receiver behind.
 */
package com.elbenia.dj.frament;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.MyDownLoad;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.activity.ManagerActivity;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.service.ElbeniaService;
import com.elbenia.dj.service.PlayerList;
import com.elbenia.dj.utils.Utils;
import com.elbenia.dj.view.DownloadAView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import backend.DjBackend;

public class DownloadFragmentTest extends AppTestCase {

	@Test
	public void runningAndFinishedListsOfTheDownloadsPage() throws Exception {
		// The first song's first transfer stops after 8 KB until the test lets it end; a Range request gets the rest.
		byte[] whole = new byte[130603];
		// Seed 1 gives the same bytes on every run, and the final comparison checks all 130603 of
		// them.
		new Random(1).nextBytes(whole);
		CountDownLatch released = new CountDownLatch(1);
		HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gate.setExecutor(Executors.newCachedThreadPool());
		gate.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Every non-digit is stripped from the Range header, so a header of bytes=8192- gives
			// 8192; with no header the transfer starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (whole.length - 1) + "/" + whole.length);
			// The declared length is always the remaining bytes, 130603 on a fresh request, yet
			// only 8192 are written then, so the client sees a cut-short transfer; a ranged
			// request gets status 206 and the full remainder, e.g. 122411 bytes from 8192.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, whole.length - from);
			ex.getResponseBody().write(whole, from, from > 0 ? whole.length - from : 8192);
			ex.getResponseBody().flush();
			try {
				// Every response, ranged or not, stays open until the latch is released.
				released.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			ex.close();
		});
		gate.start();
		SongEntry gated = song("1", "夜色霓虹");
		gated.setRemote("http://127.0.0.1:" + gate.getAddress().getPort() + "/song/1.mp3");
		// The second song keeps the test backend's media address, so its transfer is not held.
		MyDownLoad.instance(app).addAll(Arrays.asList(gated, song("2", "醉在今宵")));
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		main.findViewById(R.id.tab_fourth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.frament_first).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadFragment page = (DownloadFragment) main.getSupportFragmentManager().findFragmentById(R.id.fourth_frament);
		// Page 0 of the pager holds the finished list and page 1 the running one.
		View done = page.mViewPager.getChildAt(0), running = page.mViewPager.getChildAt(1);
		ListView doneList = done.findViewById(R.id.listView), runningList = running.findViewById(R.id.listView);
		TextView order = running.findViewById(R.id.text_order);
		assertEquals(2, runningList.getCount());
		assertEquals("全部开始", order.getText().toString());

		running.findViewById(R.id.order).performClick();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// One main-looper task at a time, so that pause all comes between a progress event and the end.
		for (int i = 0; i < 2000 && !(MyDownLoad.instance(app).getCurrent() != null
				&& MyDownLoad.instance(app).getCurrent().getDownload_current() > 0); i++) {
			// When nothing is queued on the main looper, the test sleeps 5 ms so background work
			// can post more; at most 2000 rounds are run.
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
		}
		// This second press pauses all, and the label goes back to the text it showed before
		// anything started.
		running.findViewById(R.id.order).performClick();
		looper.idle();
		assertEquals("全部开始", order.getText().toString());
		TextView step = runningList.getAdapter().getView(0, null, runningList).findViewById(R.id.step);
		assertEquals(View.VISIBLE, step.getVisibility());
		// The step text must show two plain numbers in kilobytes joined by a slash, the received
		// and total sizes.
		assertTrue(step.getText().toString().matches("[0-9.]+K/[0-9.]+K"));

		// Position 1 is the second song, whose address is not on the held server, so only it can
		// finish now.
		runningList.performItemClick(null, 1, 1);
		waitFor(() -> doneList.getCount() == 1);
		assertEquals(1, runningList.getCount());
		assertEquals("醉在今宵", ((SongEntry) doneList.getItemAtPosition(0)).getName());

		doneList.performItemClick(null, 0, 0);
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(ElbeniaService.class.getName(), play.getComponent().getClassName());
		assertEquals("醉在今宵", ((SongEntry) play.getSerializableExtra("song")).getName());
		// Playing from the done list puts only that one song into the play list.
		assertEquals(1, PlayerList.instance().getPlayList().size());
		done.findViewById(R.id.order).performClick();
		assertEquals("醉在今宵", ((SongEntry) shadowOf(app).getNextStartedService().getSerializableExtra("song")).getName());

		main.findViewById(R.id.manager).performClick();
		Intent manager = shadowOf(main).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), manager.getComponent().getClassName());
		// The manager screen is opened with index 0.
		assertEquals(0, manager.getIntExtra("index", -1));

		// A tap on the paused song goes on from where it stopped and ends with the whole file.
		runningList.performItemClick(null, 0, 0);
		// Releasing the latch lets both held responses close; the resumed request is the one that
		// carried a Range header.
		released.countDown();
		waitFor(() -> doneList.getCount() == 2);
		// The downloaded file is named after the song inside the app's download folder.
		assertArrayEquals(whole, Files.readAllBytes(new File(Utils.getDownload(app), "夜色霓虹").toPath()));
		gate.stop(0);

		screen.destroy();
		assertEquals(0, receivers(DownloadAView.class));
	}

	/**
	 * Builds an entry whose remote address is the test backend's media path for this id.
	 */
	private static SongEntry song(String id, String name) {
		SongEntry song = new SongEntry();
		song.setId(id);
		song.setName(name);
		song.setRemote(DjBackend.MEDIA + "/song/" + id + ".mp3");
		return song;
	}
}
