/*
 * A fragment page holding a tab indicator over an inner ViewPager with two child fragments. Its
 * root view is inflated once and kept. Later onCreateView calls detach it from its old parent and
 * return it again, so initView and its child setup run only on the first call.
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
import com.elbenia.dj.frament.ChildDFrament;
import com.elbenia.dj.frament.ChildEFrament;
import com.elbenia.dj.pagerindicator.TabPageIndicator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SecondFrament extends BaseFragment
{

	protected final String TAG = "SecondFrament";

	private View rootView;

	@ViewInject(R.id.second_indicator)
	TabPageIndicator indicator;

	@ViewInject(R.id.secondPager)
	ViewPager mViewPager;

	private FragmentActivity mActivity;

	private FirstPagerAdapter mAdapter;

	/**
	 * 创建Fragment视图
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Reusing the view keeps the pager and its children, but a view can have only one parent,
		// so it is first removed from the old container.
		if (rootView != null)
		{
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
			{
				parent.removeView(rootView);
			}
		} else
		{
			rootView = inflater.inflate(R.layout.activity_second, container, false);
			ViewUtils.inject(this, rootView);
			initView();
		}
		return rootView;
	}

	private void initView()
	{
		// The child fragment manager makes the nested pages belong to this fragment, not to the
		// activity.
		mAdapter = new FirstPagerAdapter(this.getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);
		indicator.setViewPager(mViewPager);

		ChildDFrament categoryFrament = new ChildDFrament();
		categoryFrament.setTitle("分类");
		mAdapter.addFrament(categoryFrament);
		ChildEFrament rankFrament = new ChildEFrament();
		rankFrament.setTitle("排行榜");
		mAdapter.addFrament(rankFrament);
		// A limit of 2 covers both pages, so neither child fragment's view is destroyed while
		// swiping.
		mViewPager.setOffscreenPageLimit(2);
		// The indicator was bound while the adapter was still empty, so both are notified to build
		// tabs from the added titles.
		mAdapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	/**
	 * Fragment所属的Activity重载
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is not a FragmentActivity.
		mActivity = (FragmentActivity) activity;
	}
}
