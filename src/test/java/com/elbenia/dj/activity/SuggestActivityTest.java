/*
 * Checks the about page and the feedback form. The about page shows the version, and its question
 * button opens the form. A filled form is sent to the test backend DjBackend, which records it,
 * and then the form closes with a thank-you toast. A second test shows that an empty suggestion or
 * an empty contact is refused by a toast before any dialog opens or the form closes.
 */
package com.elbenia.dj.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.DjBackend;

public class SuggestActivityTest extends AppTestCase {

	@Test
	public void aboutShowsTheVersionAndFeedbackIsPosted() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", about.mVersionTextView.getText().toString());
		about.findViewById(R.id.question_to_us).performClick();
		Intent form = shadowOf(about).getNextStartedActivity();

		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, form).setup().get();
		// The second category button is pressed before the text is typed; the recorded first field
		// then carries a category prefix ahead of the text.
		suggest.findViewById(R.id.suggest_second).performClick();
		suggest.mSuggestEditText.setText("播放到一半停了");
		suggest.mContacEditText.setText("13800138000");
		suggest.findViewById(R.id.submit).performClick();
		waitFor(suggest::isFinishing);
		// The recorded entry holds three fields in order: the prefixed suggestion, the contact,
		// and the platform name.
		assertArrayEquals(new String[] { "程序错误:播放到一半停了", "13800138000", "android" }, DjBackend.feedback().get(0));
		assertEquals("您的反馈已经收到,感谢您的使用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnythingIsSent() {
		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		suggest.mContacEditText.setText("13800138000");
		suggest.findViewById(R.id.submit).performClick();
		assertEquals("请您填写建议内容", ShadowToast.getTextOfLatestToast());
		suggest.mSuggestEditText.setText("建议");
		suggest.mContacEditText.setText("");
		suggest.findViewById(R.id.submit).performClick();
		assertEquals("请您填写您的联系方式", ShadowToast.getTextOfLatestToast());
		// No latest dialog means the checks stop the submit before any progress dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(suggest.isFinishing());
	}
}
