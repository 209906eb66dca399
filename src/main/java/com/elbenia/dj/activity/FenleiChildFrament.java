/*
 * Shows one category, read from the "category" argument, as three tabs in a ViewPager linked to a
 * TabPageIndicator. Type 1 categories get three FenleiSongFrament pages and every other type gets
 * FenleiVideoFrament pages, each given a tab title and the same category. The inflated view is
 * kept in rootView, so the tabs are built only on the first onCreateView and later calls return
 * the same view. The back button hands control to the host activity's back handling.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FirstPagerAdapter;
import com.elbenia.dj.entry.CategoryEntry;
import com.elbenia.dj.frament.BackHandledFragment;
import com.elbenia.dj.frament.FenleiSongFrament;
import com.elbenia.dj.frament.FenleiVideoFrament;
import com.elbenia.dj.pagerindicator.TabPageIndicator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FenleiChildFrament extends BackHandledFragment {
	protected final String TAG = "FenleiChildFrament";

	@ViewInject(R.id.title)
	TextView mTitleTextView;

	@ViewInject(R.id.fenlei_indicator)
	TabPageIndicator indicator;

	@ViewInject(R.id.fenlei_viewPager)
	ViewPager mViewPager;
	private FirstPagerAdapter mAdapter;

	private FragmentActivity mActivity;

	private View rootView;
	private CategoryEntry mCategoryEntry;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// Callers must put a CategoryEntry under "category" in the arguments; it is re-read on
		// every call, but only the first call's value reaches initView.
		mCategoryEntry = (CategoryEntry) bundle.getSerializable("category");
		// Reuse the already inflated view, detaching it from its old parent
		if (rootView != null) {
			// A view that still has a parent cannot be added to a new container, so the cached
			// view is detached before being returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.activity_fenlei, container, false);
			// Fields must be bound before initView, which writes to the title, pager and
			// indicator.
			ViewUtils.inject(this, rootView);
			initView();
		}
		return rootView;
	}

	private void initView() {
		mTitleTextView.setText(mCategoryEntry.getTitle());
		// The child fragment manager nests the page fragments inside this fragment, so they are
		// managed with it rather than with the activity.
		mAdapter = new FirstPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);

		// Only type 1 selects song pages; any other value, including 0, falls through to video
		// pages.
		if (mCategoryEntry.getType() == 1) {
			FenleiSongFrament recommendFrament = new FenleiSongFrament();
			recommendFrament.setTitle("推荐");
			recommendFrament.setCategory(mCategoryEntry);
			mAdapter.addFrament(recommendFrament);

			FenleiSongFrament clickFrament = new FenleiSongFrament();
			clickFrament.setTitle("点击");
			clickFrament.setCategory(mCategoryEntry);
			mAdapter.addFrament(clickFrament);

			FenleiSongFrament newestFrament = new FenleiSongFrament();
			newestFrament.setTitle("最新");
			newestFrament.setCategory(mCategoryEntry);
			mAdapter.addFrament(newestFrament);
		} else {
			FenleiVideoFrament recommendFrament = new FenleiVideoFrament();
			recommendFrament.setTitle("推荐");
			recommendFrament.setCategory(mCategoryEntry);
			mAdapter.addFrament(recommendFrament);

			FenleiVideoFrament clickFrament = new FenleiVideoFrament();
			clickFrament.setTitle("点击");
			clickFrament.setCategory(mCategoryEntry);
			mAdapter.addFrament(clickFrament);

			FenleiVideoFrament newestFrament = new FenleiVideoFrament();
			newestFrament.setTitle("最新");
			newestFrament.setCategory(mCategoryEntry);
			mAdapter.addFrament(newestFrament);
		}

		// With three pages, a limit of 3 keeps every page alive, so switching tabs does not
		// rebuild them.
		mViewPager.setOffscreenPageLimit(3);
		// The indicator is attached after all pages are added so that it reads three tab titles;
		// both are then notified so they pick up the added pages.
		indicator.setViewPager(mViewPager);
		mAdapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Assumes the host is a FragmentActivity; any other host makes this cast throw.
		mActivity = (FragmentActivity) activity;
	}

	@OnClick(R.id.frament_f)
	public void frament_f(View v) {
	}

	@OnClick(R.id.back)
	public void back(View v) {
		mActivity.onBackPressed();// 返回上一页面
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
