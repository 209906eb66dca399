/*
 * Drives the splash screen twice with Robolectric. On a first run it hands straight over to the
 * welcome guide, whose enter button stores the first-run flag and opens the main screen. On a
 * later run, with that flag now in shared preferences, the splash waits about one second before
 * opening the main screen. The two runs share state only through that stored preference, so the
 * welcome step must come before the second splash is built.
 */
package com.elbenia.dj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.Constant;
import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class StartActivityTest extends AppTestCase {

	@Test
	public void firstRunShowsWelcomeThenLaterRunsWaitOnTheSplash() {
		StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent welcome = shadowOf(first).getNextStartedActivity();
		assertEquals(WelComeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(first.isFinishing());

		WelComeActivity guide = Robolectric.buildActivity(WelComeActivity.class, welcome).setup().get();
		guide.findViewById(R.id.enter).performClick();
		assertTrue(PreferencesUtils.getSharePreBoolean(app, Constant.FIRST_SIGN));
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
		ShadowActivity splash = shadowOf(later);
		// Moving the clock 900 ms and then 100 ms more pins the delay: the main screen must not
		// start by 900 ms but must start by 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(splash.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
		assertTrue(later.isFinishing());
	}
}
