/*
 * Shows an about screen with no title bar that displays the app version from Utils.getAppVersion.
 * Its annotated click handlers go back, start an update check through Update, or open
 * SuggestActivity. Resume and pause are forwarded to StatService so the screen's visits are
 * counted.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.elbenia.dj.R;
import com.elbenia.dj.update.Update;
import com.elbenia.dj.utils.Utils;
import com.elbenia.dj.view.Loading;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AboutActivity extends Activity {
	public static final String TAG = "AboutActivity";
	@ViewInject(R.id.new_version_number)
	TextView mVersionTextView;
	private Loading mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		ViewUtils.inject(this);

		mLoading = new Loading(this, R.style.dialog);
		mLoading.showTitle("检查中");

		mVersionTextView.setText(Utils.getAppVersion(this));

	}

	@OnClick(R.id.back)
	public void back(View v) {
		finish();
	}

	@OnClick(R.id.check_version)
	public void newVersion(View v) {
		new Update(this, true).check();
	}

	@OnClick(R.id.question_to_us)
	public void question_to_us(View v) {
		Intent intent = new Intent(this, SuggestActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
