/*
 * Follows the password reset path. From login, the reset form sends a code for a phone number and
 * counts down 90 seconds on its timer button. With the code the backend issued, it opens the
 * change-password form for a result. A new password ends that form with result 101, which closes
 * the reset form too, and logging in with the new password then stores user id 1. A second test
 * shows that a code the backend does not accept leaves the change form open with an error toast.
 */
package com.elbenia.dj.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.DjBackend;

public class FindPasswordTest extends AppTestCase {

	@Test
	public void codeCountdownThenNewPasswordClosesBoth() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.find_password).performClick();
		FindPasswordActivity find = Robolectric
				.buildActivity(FindPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		find.mEditPhone.setText("13800138000");
		find.mTimerTextView.performClick();
		waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second after the code is sent the label shows 89 seconds left; another 89 seconds
		// restore the original label, so the countdown lasts 90 seconds.
		assertEquals("倒计时89秒", find.mTimerTextView.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
		assertEquals("获取验证码", find.mTimerTextView.getText().toString());

		// The code is read back from the test backend for this phone rather than typed by hand.
		find.mValidaText.setText(DjBackend.lastCode("13800138000"));
		find.findViewById(R.id.enter).performClick();
		ShadowActivity.IntentForResult next = shadowOf(find).getNextStartedActivityForResult();
		ChangePwdActivity change = changePassword(next.intent, "abcdef");
		waitFor(change::isFinishing);
		assertEquals(101, shadowOf(change).getResultCode());
		// Feeding result 101 back to the reset form must make it finish as well.
		shadowOf(find).receiveResult(next.intent, 101, null);
		assertTrue(find.isFinishing());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) again.findViewById(R.id.phone)).setText("13800138000");
		((EditText) again.findViewById(R.id.password)).setText("abcdef");
		again.findViewById(R.id.enter).performClick();
		waitFor(again::isFinishing);
		assertEquals("1", PreferencesUtils.getSharePreStr(app, "USER_ID"));
	}

	@Test
	public void wrongCodeKeepsTheFormOpen() throws Exception {
		// The change form is opened directly with a phone and a code that the backend does not
		// accept.
		ChangePwdActivity change = changePassword(new Intent(app, ChangePwdActivity.class)
				.putExtra("phone", "13800138000").putExtra("validate", "000000"), "abcdef");
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
	}

	/**
	 * Opens the change-password form with the given intent, types the password and submits it,
	 * then returns the form so the caller can wait on it.
	 */
	private static ChangePwdActivity changePassword(Intent intent, String password) {
		ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class, intent).setup().get();
		change.mPwdEditText.setText(password);
		change.findViewById(R.id.enter).performClick();
		return change;
	}
}
