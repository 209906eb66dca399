/*
 * Supplies a pager with fragments kept in an ordered list that callers fill through addFrament
 * before the pager asks for pages. The page count, the page items and the page titles are all read
 * from that list by position.
 */
package com.elbenia.dj.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elbenia.dj.frament.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class FirstPagerAdapter extends FragmentPagerAdapter{
	private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
	
	private FragmentManager mFragmentManager;
	public FirstPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		this.mFragmentManager = fragmentManager;
	}
	
	public List<BaseFragment> getList(){
		return mFragments;
	}
	
	public void addFrament(BaseFragment fragment){
		this.mFragments.add(fragment);
	}


	/**
	 * Before returning the fragment at this position, gives it a fresh Bundle whose "index" holds
	 * that position, so page 2 receives index 2.
	 */
	@Override
	public Fragment getItem(int positon) {
		Bundle bundle = new Bundle();
		bundle.putInt("index", positon);
		mFragments.get(positon).setArguments(bundle);
		return mFragments.get(positon);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
        return (mFragments.get(position)).getTitle();
    }
}
