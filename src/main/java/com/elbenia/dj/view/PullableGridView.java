package com.elbenia.dj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pulls down when scrolled to the top and up when scrolled to the end; an empty grid does both.
 */
public class PullableGridView extends GridView implements Pullable {

	public PullableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		return PullableListView.atTop(this);
	}

	@Override
	public boolean canPullUp() {
		return PullableListView.atEnd(this);
	}
}
