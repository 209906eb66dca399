/*
 * Runs the account tab: it shows login state and offers login or logout, downloads, favorites,
 * settings and about. The labels depend on whether the "account_username" preference is non-empty,
 * while favorites are gated on "USER_ID". A receiver registered on the first view creation listens
 * for the "com.elbenia.dj.login.successful" broadcast and redraws the labels, and onDestroy
 * unregisters it. Downloads and favorites replace the fourth_frament container and go on the back
 * stack, so back returns to this tab.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbenia.dj.R;
import com.elbenia.dj.frament.BaseFragment;
import com.elbenia.dj.frament.CollectFrament;
import com.elbenia.dj.frament.DownloadFragment;
import com.elbenia.dj.login.LoginActivity;
import com.elbenia.dj.utils.PreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FourthFrament extends BaseFragment {
	protected final String TAG = "FourthFrament";

	@ViewInject(R.id.login)
	TextView mLoginTextView;

	@ViewInject(R.id.account)
	TextView mAccouTextView;

	@ViewInject(R.id.remark)
	TextView mRemarkTextView;

	private FragmentActivity mActivity;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuse the already inflated view, detaching it from its old parent
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.activity_fourth, container,
					false);
			ViewUtils.inject(this, rootView);
			// Uses mActivity, which onAttach sets before onCreateView. It sits in the
			// first-inflation branch so the receiver is registered once per instance.
			registerBroadcast();
			initView();
		}
		return rootView;
	}

	private void initView() {
		initLogin();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FragmentActivity) activity;
	}

	@OnClick(R.id.login)
	public void login(View v) {
		// A non-empty username means logged in: the click then logs out by blanking the id,
		// password and username and redrawing the labels. Otherwise it opens LoginActivity, and
		// the receiver redraws the labels when the success action is broadcast.
		String accout = PreferencesUtils.getSharePreStr(mActivity,
				"account_username");
		if (accout.length() > 0) {
			PreferencesUtils.putSharePre(mActivity, "USER_ID", "");
			PreferencesUtils.putSharePre(mActivity, "account_password",
					"");
			PreferencesUtils.putSharePre(mActivity, "account_username",
					"");
			initLogin();
		} else {
			Intent intent = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivity(intent);
		}
	}

	@OnClick(R.id.frament_first)
	public void first(View v) {

		DownloadFragment downloadFragment = new DownloadFragment();
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		// addToBackStack lets back undo the replace and show this tab again.
		tx.replace(R.id.fourth_frament, downloadFragment);
		tx.addToBackStack(null);
		tx.commit();
	}

	@OnClick(R.id.frament_second)
	public void second(View v) {
		String login = PreferencesUtils.getSharePreStr(mActivity,
				"USER_ID");
		// Null and empty ids both count as logged out and send the user to login instead of
		// favorites.
		if (null == login || login.length() == 0) {
			Intent intent = new Intent(mActivity, LoginActivity.class);
			startActivity(intent);
		} else {
			CollectFrament collectFrament = new CollectFrament();
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction tx = fm.beginTransaction();
			tx.replace(R.id.fourth_frament, collectFrament);
			tx.addToBackStack(null);
			tx.commit();
		}
	}

	@OnClick(R.id.frament_third)
	public void third(View v) {
		Intent intent = new Intent(mActivity, SettingActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.frament_fourth)
	public void fourth(View v) {
		Intent intent = new Intent(mActivity, AboutActivity.class);
		startActivity(intent);
	}

	private RemoteListener mRemoteListener = null;

	public void registerBroadcast() {
		mRemoteListener = new RemoteListener();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elbenia.dj.login.successful");
		mActivity.registerReceiver(mRemoteListener, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView so the activity does not keep a receiver for
		// a destroyed fragment.
		unregisterBroadcast();
	}

	public void unregisterBroadcast() {
		mActivity.unregisterReceiver(mRemoteListener);
	}

	// Refreshes the account views once a login succeeds
	protected class RemoteListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Filters on the action again so only the login-success broadcast triggers a refresh.
			if (intent.getAction().equals("com.elbenia.dj.login.successful")) {
				initLogin();
			}
		}
	}

	private void initLogin() {
		String accout = PreferencesUtils.getSharePreStr(mActivity,
				"account_username");
		// Same empty-username test as login(), so the button text always matches what the next
		// click will do.
		if (accout.length() > 0) {
			mAccouTextView.setText(accout);
			mRemarkTextView.setText("已登录");
			mLoginTextView.setText("退出登录");
		} else {
			mAccouTextView.setText("未登录");
			mRemarkTextView.setText("登录后更精彩");
			mLoginTextView.setText("立即登录");
		}
	}
}
