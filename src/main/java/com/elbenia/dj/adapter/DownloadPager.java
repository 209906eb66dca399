package com.elbenia.dj.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager whose pages are the added views, titled in the order they were added.
 */
public class DownloadPager extends PagerAdapter {
	private List<View> mViews = new ArrayList<View>();
	private List<String> mTitles = new ArrayList<String>();

	public void addView(View view, String title) {
		mViews.add(view);
		mTitles.add(title);
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}
}
