/*
 * Builds the home screen's five tabs in a ViewPager driven by a TabPageIndicator. The tabs are, in
 * order, two ChildAFrament pages, a ChildBFrament, a ChildCFrament and a final ChildAFrament, each
 * given only a title. The inflated view is cached in rootView, so the tabs are created once and
 * later onCreateView calls just detach and return that view.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FirstPagerAdapter;
import com.elbenia.dj.frament.BaseFragment;
import com.elbenia.dj.frament.ChildAFrament;
import com.elbenia.dj.frament.ChildBFrament;
import com.elbenia.dj.frament.ChildCFrament;
import com.elbenia.dj.pagerindicator.TabPageIndicator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class FirstFrament extends BaseFragment {
	protected final String TAG = "FirstFrament";

	@ViewInject(R.id.indicator)
	TabPageIndicator indicator;

	@ViewInject(R.id.viewPager)
	ViewPager mViewPager;
	private FirstPagerAdapter mAdapter;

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
			rootView = inflater.inflate(R.layout.activity_first, container, false);
			ViewUtils.inject(this, rootView);
			initView();
		}
		return rootView;
	}

	private void initView() {
		// Child fragment manager so the pages are nested in this fragment's lifecycle.
		mAdapter = new FirstPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);

		// Tab order follows the order of addFrament calls; the three ChildAFrament pages receive
		// nothing but their titles.
		ChildAFrament hotFrament = new ChildAFrament();
		hotFrament.setTitle("热门");
		mAdapter.addFrament(hotFrament);

		ChildAFrament chorusFrament = new ChildAFrament();
		chorusFrament.setTitle("喊麦");
		mAdapter.addFrament(chorusFrament);

		ChildBFrament albumFrament = new ChildBFrament();
		albumFrament.setTitle("专辑");
		mAdapter.addFrament(albumFrament);

		ChildCFrament videoFrament = new ChildCFrament();
		videoFrament.setTitle("视频");
		mAdapter.addFrament(videoFrament);

		ChildAFrament rankFrament = new ChildAFrament();
		rankFrament.setTitle("排行榜");
		mAdapter.addFrament(rankFrament);

		// Attached only after every page is added so the indicator shows all five titles. No
		// offscreen limit is set, so the ViewPager keeps its default of one page on each side.
		indicator.setViewPager(mViewPager);
		mAdapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires a FragmentActivity host.
		mActivity = (FragmentActivity) activity;
	}
}
