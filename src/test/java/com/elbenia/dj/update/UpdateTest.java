/*
 * Exercises the update check against a backend whose version field each test sets, once from the
 * main screen at start-up and once from the About screen's check button. The start-up check stays
 * silent until it finds a newer version, then shows an alert whose confirm button downloads the
 * package and starts an install view intent. The About check shows a Loading dialog first and ends
 * with a toast when nothing is newer.
 */
package com.elbenia.dj.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.AboutActivity;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.view.Loading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.DjBackend;

public class UpdateTest extends AppTestCase {

	@Test
	public void aNewerVersionFoundOnStartIsDownloadedAndHandedToTheInstaller() throws Exception {
		DjBackend.version = 2;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.修复已知问题\n2.优化播放体验", shadowOf(notice).getMessage().toString());
		// The start-up check shows no Loading dialog and no toast, unlike the check from About.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof Loading);
		assertEquals(0, ShadowToast.shownToastCount());

		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda pass the started activity out of waitFor.
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The saved package must exceed 64 KiB, and the latest dialog must no longer be showing.
		assertTrue(apk.length() > 64 * 1024);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCheckFromAboutShowsLoadingThenSaysTheVersionIsCurrent() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.check_version).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof Loading && loading.isShowing());
		assertEquals("正在检测", ((TextView) loading.findViewById(R.id.tv_loading_title)).getText().toString());
		waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(loading.isShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A version given as a string also brings no update alert.
		DjBackend.version = "1.0.1";
		about.findViewById(R.id.check_version).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		waitFor(() -> !again.isShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
