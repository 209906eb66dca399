package com.elbenia.dj.adapter;

import android.support.v4.app.FragmentManager;

import com.elbenia.dj.frament.BaseFragment;

import java.util.List;

/**
 * MainActivity's pager, built with its pages given at once.
 */
public class MainPagerAdapter extends FirstPagerAdapter {

	public MainPagerAdapter(FragmentManager fragmentManager, List<BaseFragment> fragments) {
		super(fragmentManager);
		getList().addAll(fragments);
	}
}
