/*
 * Drives the music service through the main screen under Robolectric. Each test opens
 * MainActivity, taps the first row of the hot song list, then builds ElbeniaService from the start
 * intent the app recorded, because the shadowed app records service starts instead of running
 * them. Later taps on the notification, the play-list popup or the list record more start intents,
 * which deliver() hands to the same service controller before running the main looper. Results are
 * read back through the shared PlayerList singleton, the history database, the service's last
 * foreground notification and, by reflection, its player. The looper only moves when a test calls
 * idle, so time passes only where a test asks for it.
 */
package com.elbenia.dj.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.Constant;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.adapter.SongAdapter;
import com.elbenia.dj.db.HistoryDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;
import com.elbenia.dj.view.PlayListPopWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

public class ElbeniaServiceTest extends AppTestCase {

	private ActivityController<MainActivity> mainScreen;
	private MainActivity main;
	private ServiceController<ElbeniaService> service;
	/**
	 * Hot songs as the adapter holds them; tests index into it to predict which song the service
	 * moves to.
	 */
	private List<SongEntry> hot;
	private ListView list;

	/** Opens the main screen, waits for the hot list and taps its first row; the host runs the service. */
	private void playFirstHotSong() throws Exception {
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainScreen.get();
		// The hot list fills only after loading, so this polls until a ListView with a SongAdapter
		// has rows.
		waitFor(() -> hotList() != null);
		list = hotList();
		hot = ((SongAdapter) list.getAdapter()).getList();
		for (SongEntry song : hot)
			mediaInfo(song.getRemote(), (int) song.getDuration());
		// Each song's path and duration are handed to mediaInfo before this tap, so they are in
		// place by the time the service starts its player.
		list.performItemClick(null, 0, 0);
		// The tap only records a service start; this turns that intent into a created service and
		// runs its start command with start id 1.
		service = Robolectric.buildService(ElbeniaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// idle(0) runs the main-looper tasks already due without moving the clock, so work posted
		// during the start finishes before any assertion.
		idle(0);
	}

	private ListView hotList() {
		// Returns the first ListView under the window whose adapter is a SongAdapter and that has
		// rows; null until then, which is what waitFor polls on.
		for (ListView list : views(main.getWindow().getDecorView(), ListView.class))
			if (list.getAdapter() instanceof SongAdapter && list.getCount() > 0)
				return list;
		return null;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private View notification() {
		// Inflates the content RemoteViews of the last foreground notification into a new view on
		// each call, so its text is current and clicks on it fire its pending intents.
		return shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, null);
	}

	private String notificationText(int id) {
		return ((TextView) notification().findViewById(id)).getText().toString();
	}

	/** Taps a notification button; the host delivers its intent to the running service. */
	private void tapNotification(int id) {
		notification().findViewById(id).performClick();
		deliver();
	}

	private void deliver() {
		// Pops the next recorded start intent and passes it to the same service controller; start
		// id 2 is reused for every delivery.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		idle(0);
	}

	private void tap(View view) {
		view.performClick();
		deliver();
	}

	/** What the phone tells the app: audio focus, the call state, the headset. */
	private void interrupt(int focus, int call, int headset) {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Every call also sends a focus change to the listener of the last focus request, so the
		// service must already have asked for audio focus; tests pass 0 when only the call or
		// headset should change.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(focus);
		// A negative call or headset value skips that signal.
		if (call >= 0) {
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(call);
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
		if (headset >= 0)
			app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", headset));
		idle(0);
	}

	private String current() {
		return PlayerList.instance().getCurrentSong().getId();
	}

	private boolean playing() throws Exception {
		// Reads the private player field by name, so renaming mNinePlayer in the service breaks
		// every test that checks playback.
		Field player = ElbeniaService.class.getDeclaredField("mNinePlayer");
		player.setAccessible(true);
		return ((NinePlayer) player.get(service.get())).isPlaying();
	}

	@Test
	public void tapPlaysSongWithNotification() throws Exception {
		playFirstHotSong();
		SongEntry first = hot.get(0);
		assertEquals(first.getId(), PlayerList.instance().getCurrentSong().getId());
		// The tapped list becomes the whole play list and is stored in history, and the player tab
		// image is animated while a song plays.
		assertEquals(hot.size(), PlayerList.instance().getPlayList().size());
		assertEquals(hot.size(), HistoryDb.instance(app).getDb().findAll(SongEntry.class).size());
		assertNotNull(main.findViewById(R.id.tab_image_player).getAnimation());
		assertEquals(first.getName(), notificationText(R.id.song_name));
	}

	@Test
	public void notificationControlsAndCompletion() throws Exception {
		playFirstHotSong();
		tapNotification(R.id.next);
		assertEquals(hot.get(1).getName(), notificationText(R.id.song_name));
		tapNotification(R.id.play);
		assertFalse(playing());
		tapNotification(R.id.play);
		assertTrue(playing());
		// Advancing the clock by the song's length lets it run to its end, so completion moves on
		// to the third song and refreshes the notification.
		idle(hot.get(1).getDuration());
		assertEquals(hot.get(2).getId(), PlayerList.instance().getCurrentSong().getId());
		assertEquals(hot.get(2).getName(), notificationText(R.id.song_name));
		tapNotification(R.id.close);
		assertFalse(playing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void playListPopupControls() throws Exception {
		playFirstHotSong();
		main.findViewById(R.id.tab_image_player).performClick();
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView list = (ListView) pop.findViewById(R.id.listView);
		assertEquals(hot.size(), list.getCount());
		int marked = main.getResources().getColor(R.color.menu_item_text_color);
		// Only the current row, 0, gets the menu colour; the others are white.
		assertEquals(marked, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.song)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.song)).getCurrentTextColor());

		tap(pop.findViewById(R.id.play));
		assertFalse(playing());
		tap(pop.findViewById(R.id.play));
		assertTrue(playing());
		// Last from the first song wraps round to the end, and next from there wraps back to the
		// first.
		tap(pop.findViewById(R.id.last));
		assertEquals(hot.get(hot.size() - 1).getId(), current());
		tap(pop.findViewById(R.id.next));
		assertEquals(hot.get(0).getId(), current());
		// Row clicks, seeks and deletes reach the service only as start intents, so each is
		// followed by deliver().
		list.performItemClick(null, 3, 3);
		deliver();
		assertEquals(hot.get(3).getId(), current());

		SeekBar seek = (SeekBar) pop.findViewById(R.id.seeker);
		// 60000 ms is one minute; the prefix 01:0 accepts any label from 01:00 to 01:09.
		seek.setProgress(60000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		deliver();
		assertTrue(((TextView) pop.findViewById(R.id.current_time)).getText().toString().startsWith("01:0"));
		assertTrue(playing());

		int size = hot.size();
		// Deletes row 3, the song now playing, so playback moves on to hot index 4, and both the
		// list and history lose one row.
		list.getAdapter().getView(3, null, list).findViewById(R.id.delete).performClick();
		deliver();
		assertEquals(size - 1, list.getCount());
		assertEquals(size - 1, HistoryDb.instance(app).getDb().findAll(SongEntry.class).size());
		assertEquals(hot.get(4).getId(), current());

		TextView order = (TextView) pop.findViewById(R.id.order);
		order.performClick();
		assertEquals("随机", order.getText().toString());
		assertEquals(1, PreferencesUtils.getSharePreInt(app, Constant.MODEL_PLAY));
		// In random order each tap of next is compared with what sequential next would give, and
		// one mismatch in ten taps shows the order is applied; PlayerList.next() only reads the
		// neighbour and does not move the current song.
		boolean jumped = false;
		for (int i = 0; i < 10; i++) {
			SongEntry sequential = PlayerList.instance().next();
			tap(pop.findViewById(R.id.next));
			jumped |= !sequential.getId().equals(current());
		}
		assertTrue(jumped);
		order.performClick();
		assertEquals("顺序", order.getText().toString());

		// Once the screen is destroyed, receivers(PlayListPopWindow.class) must give 0.
		mainScreen.destroy();
		assertEquals(0, receivers(PlayListPopWindow.class));
	}

	@Test
	public void aSongThatKeepsFailingIsTriedOnceMore() throws Exception {
		playFirstHotSong();
		// A 60 s song that is ready after 100 ms and fails 500 ms into playback.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 100);
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hot.get(1).getRemote()), broken);
		list.performItemClick(null, 1, 1);
		deliver();
		// Five seconds leaves room for many failures, yet exactly two PLAY_ON_ERROR broadcasts are
		// expected: the first failure and one retry.
		idle(5000);
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> Constant.PLAY_ON_ERROR.equals(intent.getAction())).count());
	}

	@Test
	public void interruptionsPauseAndRestart() throws Exception {
		playFirstHotSong();
		// A transient focus loss pauses and regaining focus resumes; a ringing call pauses and
		// removes the tab animation, an idle call resumes; unplugging the headset (0) pauses and
		// plugging it in (1) resumes.
		interrupt(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, -1, -1);
		assertFalse(playing());
		interrupt(AudioManager.AUDIOFOCUS_GAIN, -1, -1);
		assertTrue(playing());
		interrupt(0, TelephonyManager.CALL_STATE_RINGING, -1);
		assertFalse(playing());
		assertNull(main.findViewById(R.id.tab_image_player).getAnimation());
		interrupt(0, TelephonyManager.CALL_STATE_IDLE, -1);
		assertTrue(playing());
		interrupt(0, -1, 0);
		assertFalse(playing());
		interrupt(0, -1, 1);
		assertTrue(playing());
	}

	@Test
	public void nothingRestartsAfterTheUsersPause() throws Exception {
		playFirstHotSong();
		tapNotification(R.id.play);
		// After a pause from the notification, focus gain, an idle call and a headset plug sent
		// together must not resume playback.
		interrupt(AudioManager.AUDIOFOCUS_GAIN, TelephonyManager.CALL_STATE_IDLE, 1);
		assertFalse(playing());
		tapNotification(R.id.play);
		// Once playback has resumed, a permanent focus loss pauses it.
		interrupt(AudioManager.AUDIOFOCUS_LOSS, -1, -1);
		assertFalse(playing());
	}

	@Test
	public void wifiSwitchStopsStreamsOnMobile() throws Exception {
		// On a mobile network, before WIFI_SWITCH is set false, a streamed song is refused with a
		// toast and no current song is set.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		playFirstHotSong();
		assertFalse(playing());
		assertEquals("当前为非Wi-Fi网络,可在设置中关闭Wi-Fi开关后播放", ShadowToast.getTextOfLatestToast());
		assertNull(PlayerList.instance().getCurrentSong());
		// An existing file named after the second song in the download folder plays even on
		// mobile.
		File local = new File(Utils.getDownload(app), hot.get(1).getName());
		local.createNewFile();
		mediaInfo(local.getPath(), (int) hot.get(1).getDuration());
		list.performItemClick(null, 1, 1);
		deliver();
		assertTrue(playing());
		// With the switch off, streaming is allowed on mobile.
		PreferencesUtils.putSharePre(app, Constant.WIFI_SWITCH, false);
		list.performItemClick(null, 0, 0);
		deliver();
		assertTrue(playing());
		assertEquals(hot.get(0).getName(), notificationText(R.id.song_name));
	}
}
