/*
 * Covers three settings in SettingActivity. Turning off the Wi-Fi-only switch waits for a
 * confirming dialog before the box unchecks and the preference is saved, while turning it back on
 * needs no confirmation. The sleep timer takes its length from a popup list and counts down only
 * while enabled, starting again from the full length when re-enabled. The image cache size is
 * shown from the bytes on disk and cleared after confirmation.
 */
package com.elbenia.dj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.Constant;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

public class SettingActivityTest extends AppTestCase {

	@Test
	public void wifiSwitchAsksBeforeAllowingMobileData() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(setting.mWifiCheckBox.isChecked());
		setting.mWifiCheckBox.performClick();
		// Still checked: the change waits for the dialog's answer.
		assertTrue(setting.mWifiCheckBox.isChecked());
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(setting.mWifiCheckBox.isChecked());
		// Reads the ElbeniaDJ preferences file directly, defaulting to true, so only a saved false
		// passes.
		assertFalse(app.getSharedPreferences("ElbeniaDJ", 0).getBoolean(Constant.WIFI_SWITCH, true));

		setting.mWifiCheckBox.performClick();
		// Turning the switch back on takes effect at once, with no dialog.
		assertTrue(setting.mWifiCheckBox.isChecked());
		assertTrue(PreferencesUtils.getSharePreBoolean(setting, Constant.WIFI_SWITCH));
	}

	@Test
	public void sleepTimerCountsDownFromTheChosenLength() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("10:00", setting.mTimerTextView.getText().toString());
		setting.findViewById(com.elbenia.dj.R.id.linear_timer).performClick();
		ListView lengths = views(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class).get(0);
		// Item 1 of the length list stores 20 as TIMER_LONG.
		lengths.performItemClick(lengths.getAdapter().getView(1, null, lengths), 1, 1);
		assertEquals(20, PreferencesUtils.getSharePreInt(setting, Constant.TIMER_LONG));

		setting.mTimerCheckBox.performClick();
		assertTrue(MyApplication.instance().isTimerSwitch());
		// idleFor moves the looper clock on 60 s, so 20:00 minus one minute shows 19:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("19:00", setting.mTimerTextView.getText().toString());

		setting.mTimerCheckBox.performClick();
		assertFalse(MyApplication.instance().isTimerSwitch());
		// While disabled, 30 s pass with no tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("19:00", setting.mTimerTextView.getText().toString());
		setting.mTimerCheckBox.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// 19:59 one second after re-enabling shows the count restarted from 20:00, not from 19:00.
		assertEquals("19:59", setting.mTimerTextView.getText().toString());
	}

	@Test
	public void imageCacheSizeIsShownAndCleared() throws Exception {
		File cached = new File(Utils.getImageDir(app), "cover");
		RandomAccessFile file = new RandomAccessFile(cached, "rw");
		// 1536 × 1024 bytes is 1.5 × 1024 × 1024, shown with two decimals as 1.50M.
		file.setLength(1536 * 1024);
		file.close();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("1.50M", setting.mSizeTextView.getText().toString());
		setting.findViewById(com.elbenia.dj.R.id.clear_cache).performClick();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// An empty cache is shown as 0M, with no decimals.
		assertEquals("0M", setting.mSizeTextView.getText().toString());
		assertFalse(cached.exists());
	}

	private static void clickLatestDialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Fails if the action did not open a dialog.
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Runs whatever the button click posted to the main looper before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
