package com.elbenia.dj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pulls down when scrolled to the top and up when scrolled to the end; an empty list does both.
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		return atTop(this);
	}

	@Override
	public boolean canPullUp() {
		return atEnd(this);
	}

	static boolean atTop(AbsListView view) {
		return view.getCount() == 0
				|| view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop();
	}

	static boolean atEnd(AbsListView view) {
		int last = view.getChildCount() - 1;
		return view.getCount() == 0 || view.getLastVisiblePosition() == view.getCount() - 1
				&& view.getChildAt(last).getBottom() <= view.getHeight() - view.getPaddingBottom();
	}
}
