/*
 * Hosts the four main pages in a ViewPager under a custom bottom tab bar, and drives the center
 * player icon from playback broadcasts. mCursel holds the selected page index. Tab clicks and page
 * swipes both update it and both call setImgBk, so the tab bar always matches the pager.
 * PlayerListener reacts to player actions by starting or clearing the icon animation and by
 * loading the current song's large image into the icon. onResume refills the shared PlayerList
 * from the history database when it is empty. Back presses go first to whichever
 * BackHandledFragment last registered itself.
 */
package com.elbenia.dj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.elbenia.dj.R;
import com.elbenia.dj.RemoteImage;
import com.elbenia.dj.adapter.MainPagerAdapter;
import com.elbenia.dj.db.HistoryDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.frament.BackHandledFragment;
import com.elbenia.dj.frament.BackHandledInterface;
import com.elbenia.dj.frament.BaseFragment;
import com.elbenia.dj.service.PlayerList;
import com.elbenia.dj.update.Update;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.view.PlayListPopWindow;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements BackHandledInterface
{
	private RemoteImage mRemoteImage;
	/**
	 * Set by fragments through setSelectedFragment and asked first in onBackPressed; null means no
	 * fragment handles back.
	 */
	private BackHandledFragment mBackHandedFragment;
	@ViewInject(R.id.tab_image_first)
	ImageView img_first;
	@ViewInject(R.id.tab_image_second)
	ImageView img_second;
	@ViewInject(R.id.tab_image_third)
	ImageView img_third;
	@ViewInject(R.id.tab_image_fourth)
	ImageView img_fourth;
	@ViewInject(R.id.tab_text_first)
	TextView text_first;
	@ViewInject(R.id.tab_text_second)
	TextView text_second;
	@ViewInject(R.id.tab_text_third)
	TextView text_third;
	@ViewInject(R.id.tab_text_fourth)
	TextView text_fourth;
	@ViewInject(R.id.tab_first)
	RelativeLayout relative_first;
	@ViewInject(R.id.tab_second)
	RelativeLayout relative_second;
	@ViewInject(R.id.tab_third)
	RelativeLayout relative_third;
	@ViewInject(R.id.tab_fourth)
	RelativeLayout relative_fourth;
	@ViewInject(R.id.mainPager)
	ViewPager mPager;

	@ViewInject(R.id.tab_image_player)
	ImageView playerImageView;
	/**
	 * Loaded in onCreate; the receiver starts it on start and restart and clears it on completion,
	 * error, pause and stop.
	 */
	private Animation operatingAnim;
	/**
	 * Selected page index, 0 to 3, matching both the order of fragmentList in initView and the
	 * cases in setImgBk.
	 */
	private int mCursel = 0;
	/**
	 * Created on the first tap of the player icon and reused afterwards; onDestroy only
	 * unregisters it if it exists.
	 */
	private PlayListPopWindow mPlayListPopWindow;
	/**
	 * Built with the activity so onDestroy unregisters the same instance that registerBroadcast
	 * registered.
	 */
	private PlayerListener playerListener = new PlayerListener();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Injection reads views from the layout just set, and initView below depends on the
		// injected fields being filled.
		ViewUtils.inject(this);
		initView();
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the animation speed constant, with no easing at the start or
		// end of each cycle.
		operatingAnim.setInterpolator(lin);
		mRemoteImage = new RemoteImage(this);
		mRemoteImage.initOptionTwo(R.drawable.playerbar_default_pic);
		// Registered only after operatingAnim and mRemoteImage exist, because the receiver uses
		// both as soon as a broadcast arrives.
		registerBroadcast();
		ShareSDK.initSDK(this);
		// Statistics settings; the onResume and onPause overrides report this activity's visits.
		StatService.setSessionTimeOut(30);
		StatService.setLogSenderDelayed(0);
		StatService.setSendLogStrategy(this, SendStrategyEnum.SET_TIME_INTERVAL,
				1, true);
		// 检查版本更新
		Update update = new Update(this, false);
		update.check();
	}

	private void initView()
	{
		// List order fixes the page index: 0 first, 1 second, 2 third, 3 fourth.
		ArrayList<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
		FirstFrament first = new FirstFrament();
		fragmentList.add(first);
		SecondFrament second = new SecondFrament();
		fragmentList.add(second);
		ThirdFrament third = new ThirdFrament();
		fragmentList.add(third);
		FourthFrament fourth = new FourthFrament();
		fragmentList.add(fourth);

		mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragmentList));
		// Paints the tab bar directly, because setting the pager to the page it already shows does
		// not call onPageSelected; the listener is also attached only afterwards.
		setImgBk(mCursel);
		mPager.setCurrentItem(mCursel);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	@OnClick(R.id.tab_image_player)
	public void playList(View view)
	{
		if (this.mPlayListPopWindow == null)
		{
			mPlayListPopWindow = new PlayListPopWindow(this);
		}
		// Shown with bottom gravity, lifted by 80 dp converted to pixels so the popup sits above
		// the tab bar.
		mPlayListPopWindow.showAtLocation((View) this.findViewById(R.id.tab_image_player), Gravity.BOTTOM, 0, PreferencesUtils.dip2px(this, 80));
	}

	@OnClick(R.id.tab_first)
	public void tabFirstClick(View view)
	{
		// Tapping the tab already selected does nothing. Otherwise setCurrentItem also triggers
		// onPageSelected, which stores the same index again.
		if (mCursel != 0)
		{
			mCursel = 0;
			setImgBk(mCursel);
			mPager.setCurrentItem(mCursel);
		}
	}

	@OnClick(R.id.tab_second)
	public void tabSecondClick(View view)
	{
		if (mCursel != 1)
		{
			mCursel = 1;
			setImgBk(mCursel);
			mPager.setCurrentItem(mCursel);
		}
	}

	@OnClick(R.id.tab_third)
	public void tabThirdClick(View view)
	{
		if (mCursel != 2)
		{
			mCursel = 2;
			setImgBk(mCursel);
			mPager.setCurrentItem(mCursel);
		}
	}

	@OnClick(R.id.tab_fourth)
	public void tabFourthClick(View view)
	{
		if (mCursel != 3)
		{
			mCursel = 3;
			setImgBk(mCursel);
			mPager.setCurrentItem(mCursel);
		}
	}

	/**
	 * Each case sets all four icons and backgrounds, so exactly one tab is pressed with an opaque
	 * 0xff333333 background and the rest are normal and transparent. A value outside 0 to 3 leaves
	 * the bar unchanged.
	 */
	public void setImgBk(int sel)
	{
		switch (sel)
		{
		case 0:
			img_first.setImageResource(R.drawable.tab_first_pressed);
			img_second.setImageResource(R.drawable.tab_second_normal);
			img_third.setImageResource(R.drawable.tab_third_normal);
			img_fourth.setImageResource(R.drawable.tab_fourth_normal);
			relative_first.setBackgroundColor(0xff333333);
			relative_second.setBackgroundColor(Color.TRANSPARENT);
			relative_third.setBackgroundColor(Color.TRANSPARENT);
			relative_fourth.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 1:
			img_first.setImageResource(R.drawable.tab_first_normal);
			img_second.setImageResource(R.drawable.tab_second_pressed);
			img_third.setImageResource(R.drawable.tab_third_normal);
			img_fourth.setImageResource(R.drawable.tab_fourth_normal);
			relative_first.setBackgroundColor(Color.TRANSPARENT);
			relative_second.setBackgroundColor(0xff333333);
			relative_third.setBackgroundColor(Color.TRANSPARENT);
			relative_fourth.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			img_first.setImageResource(R.drawable.tab_first_normal);
			img_second.setImageResource(R.drawable.tab_second_normal);
			img_third.setImageResource(R.drawable.tab_third_pressed);
			img_fourth.setImageResource(R.drawable.tab_fourth_normal);
			relative_first.setBackgroundColor(Color.TRANSPARENT);
			relative_second.setBackgroundColor(Color.TRANSPARENT);
			relative_third.setBackgroundColor(0xff333333);
			relative_fourth.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 3:
			img_first.setImageResource(R.drawable.tab_first_normal);
			img_second.setImageResource(R.drawable.tab_second_normal);
			img_third.setImageResource(R.drawable.tab_third_normal);
			img_fourth.setImageResource(R.drawable.tab_fourth_press);
			relative_first.setBackgroundColor(Color.TRANSPARENT);
			relative_second.setBackgroundColor(Color.TRANSPARENT);
			relative_third.setBackgroundColor(Color.TRANSPARENT);
			relative_fourth.setBackgroundColor(0xff333333);
			break;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver registered in onCreate; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(playerListener);
		if (mPlayListPopWindow != null)
		{
			mPlayListPopWindow.unregisterBroadcast();
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{

		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}

		@Override
		public void onPageSelected(int index)
		{
			// Keeps mCursel equal to the swiped-to page, so the guard in the tab click handlers
			// compares against the page actually shown.
			mCursel = index;
			setImgBk(mCursel);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With an empty fragment back stack, Back opens the home screen instead of finishing this
		// activity, so the activity stays alive; the Menu key is consumed and ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected class PlayerListener extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// tab_image_player is the same view as playerImageView. Completion and stop clear the
			// animation and restore the default icon, error and pause only clear the animation and
			// keep the cover, and start and restart begin the animation.
			if (intent.getAction().equals("com.elbenia.dj.on.completion"))
			{
				findViewById(R.id.tab_image_player).clearAnimation();
				playerImageView.setImageResource(R.drawable.tab_image_center);
			} else if (intent.getAction().equals("com.elbenia.dj.on.prepared"))
			{
				// getCurrentSong may give null; the icon then keeps whatever image it had.
				SongEntry entry = PlayerList.instance().getCurrentSong();
				if (entry != null)
				{
					mRemoteImage.displayImage(entry.getLargeImage(), playerImageView);
				}
			} else if (intent.getAction().equals("com.elbenia.dj.on.start"))
			{
				findViewById(R.id.tab_image_player).startAnimation(operatingAnim);
			} else if (intent.getAction().equals("com.elbenia.dj.on.error"))
			{
				findViewById(R.id.tab_image_player).clearAnimation();
			} else if (intent.getAction().equals("com.elbenia.dj.on.pause"))
			{
				findViewById(R.id.tab_image_player).clearAnimation();
			} else if (intent.getAction().equals("com.elbenia.dj.on.stop"))
			{
				findViewById(R.id.tab_image_player).clearAnimation();
				playerImageView.setImageResource(R.drawable.tab_image_center);
			} else if (intent.getAction().equals("com.elbenia.dj.on.restart"))
			{
				findViewById(R.id.tab_image_player).startAnimation(operatingAnim);
			} else if (intent.getAction().equals("com.elbenia.dj.on.bufferingupdate"))
			{
				// buffering updates leave the player icon as it is
			}
		}
	}

	/**
	 * 注册广播
	 */
	public void registerBroadcast()
	{
		// The receiver has branches only for some of these actions; any other registered action
		// arrives and changes nothing.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elbenia.dj.on.prepared");
		intentFilter.addAction("com.elbenia.dj.on.start");
		intentFilter.addAction("com.elbenia.dj.on.bufferingupdate");
		intentFilter.addAction("com.elbenia.dj.on.seekcomplete");
		intentFilter.addAction("com.elbenia.dj.on.completion");
		intentFilter.addAction("com.elbenia.dj.on.error");
		intentFilter.addAction("com.elbenia.dj.on.pause");
		intentFilter.addAction("com.elbenia.dj.on.stop");
		intentFilter.addAction("com.elbenia.dj.on.restart");
		intentFilter.addAction("com.elbenia.dj.on.interval");
		registerReceiver(playerListener, intentFilter);
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment)
	{
		this.mBackHandedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed()
	{
		// The fragment gets first chance and returning true consumes the press. Otherwise the top
		// fragment transaction is popped, and only with an empty back stack does the default
		// behaviour run.
		if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed())
		{
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			{
				super.onBackPressed();
			} else
			{
				getSupportFragmentManager().popBackStack();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onResume(this);
		// Loads history only when the shared list is empty, so resuming with songs already queued
		// does not add them again.
		if (PlayerList.instance().getPlayList().size() <= 0)
		{
			try
			{
				List<SongEntry> list = HistoryDb.instance(this).getDb()
						.findAll(SongEntry.class);
				// findAll can return null, for example when nothing has been stored yet, so the
				// list is added only when present.
				if (list != null)
				{
					PlayerList.instance().addAll(list);
				}
			} catch (DbException e)
			{
				// A database failure is only logged, and the play list stays empty until the next
				// resume retries.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

}
