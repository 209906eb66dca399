package com.elbenia.dj.frament;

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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import backend.DjBackend;

public class DownloadFragmentTest extends AppTestCase {

	@Test
	public void runningAndFinishedListsOfTheDownloadsPage() throws Exception {
		MyDownLoad.instance(app).addAll(Arrays.asList(song("1", "夜色霓虹"), song("2", "醉在今宵")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_fourth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.frament_first).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadFragment page = (DownloadFragment) main.getSupportFragmentManager().findFragmentById(R.id.fourth_frament);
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
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
		}
		running.findViewById(R.id.order).performClick();
		looper.idle();
		assertEquals("全部开始", order.getText().toString());
		TextView step = runningList.getAdapter().getView(0, null, runningList).findViewById(R.id.step);
		assertEquals(View.VISIBLE, step.getVisibility());
		assertTrue(step.getText().toString().matches("[0-9.]+K/[0-9.]+K"));

		runningList.performItemClick(null, 1, 1);
		waitFor(() -> doneList.getCount() == 1);
		assertEquals(1, runningList.getCount());
		assertEquals("醉在今宵", ((SongEntry) doneList.getItemAtPosition(0)).getName());

		doneList.performItemClick(null, 0, 0);
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(ElbeniaService.class.getName(), play.getComponent().getClassName());
		assertEquals("醉在今宵", ((SongEntry) play.getSerializableExtra("song")).getName());
		assertEquals(1, PlayerList.instance().getPlayList().size());
		done.findViewById(R.id.order).performClick();
		assertEquals("醉在今宵", ((SongEntry) shadowOf(app).getNextStartedService().getSerializableExtra("song")).getName());

		main.findViewById(R.id.manager).performClick();
		Intent manager = shadowOf(main).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), manager.getComponent().getClassName());
		assertEquals(0, manager.getIntExtra("index", -1));
	}

	private static SongEntry song(String id, String name) {
		SongEntry song = new SongEntry();
		song.setId(id);
		song.setName(name);
		song.setRemote(DjBackend.MEDIA + "/song/" + id + ".mp3");
		return song;
	}
}
