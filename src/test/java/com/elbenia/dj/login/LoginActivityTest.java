/*
 * Tests logging in and out and the empty-field checks of the three account forms. Login from the
 * account page must finish the login screen, show the phone number and the log-out label, and
 * store user id 1. Pressing the same button again logs out and clears the stored id. A wrong
 * password keeps the screen open with the backend's message. Each empty field is refused by its
 * own toast before anything is started.
 */
package com.elbenia.dj.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void logInFromTheAccountPageThenLogOut() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_fourth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both views are read once from the account page and checked again after login, so the
		// page must update these same views in place.
		TextView account = main.findViewById(R.id.account), login = main.findViewById(R.id.login);
		login.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity activity = submit(Robolectric.buildActivity(LoginActivity.class, next).setup().get(),
				"13800138000", "123456");
		waitFor(activity::isFinishing);
		// Idling the looper lets the account page apply the login result before its views are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800138000", account.getText().toString());
		assertEquals("退出登录", login.getText().toString());
		assertEquals("1", PreferencesUtils.getSharePreStr(app, "USER_ID"));

		// The same button now logs out straight away, as the checks right after the click show.
		login.performClick();
		assertEquals("未登录", account.getText().toString());
		assertEquals("", PreferencesUtils.getSharePreStr(app, "USER_ID"));
	}

	@Test
	public void wrongPasswordShowsTheBackendsAnswer() throws Exception {
		LoginActivity activity = submit(Robolectric.buildActivity(LoginActivity.class).setup().get(),
				"13800138000", "654321");
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertEquals("", PreferencesUtils.getSharePreStr(app, "USER_ID"));
	}

	@Test
	public void emptyFieldsAreRefusedByEachForm() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each submit fills both fields, so only the emptied one can cause its toast.
		submit(login, "", "123456");
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		submit(login, "13800138000", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		// Asking for a code with no phone is refused with a toast.
		find.findViewById(R.id.timer).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		find.mEditPhone.setText("13800138000");
		// With a phone but no code, enter is refused by its own toast.
		assertEquals("请填写验证码", clickEnter(find));
		// The change form, built without extras, refuses an empty password.
		assertEquals("密码不能为空", clickEnter(Robolectric.buildActivity(ChangePwdActivity.class).setup().get()));
		assertFalse(find.isFinishing());
		// Nothing was started from the reset form.
		assertEquals(null, shadowOf(find).getNextStartedActivity());
	}

	/**
	 * Fills phone and password, presses enter and returns the same activity so the caller can
	 * chain waits on it.
	 */
	private static LoginActivity submit(LoginActivity activity, String phone, String password) {
		((EditText) activity.findViewById(R.id.phone)).setText(phone);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.enter).performClick();
		return activity;
	}

	/**
	 * Presses enter and returns the latest toast text; String.valueOf turns a missing toast into
	 * the text "null".
	 */
	private static String clickEnter(Activity activity) {
		activity.findViewById(R.id.enter).performClick();
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}
}
