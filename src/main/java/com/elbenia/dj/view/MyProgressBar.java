package com.elbenia.dj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The Loading dialog's spinner, shown while the dialog is.
 */
public class MyProgressBar extends ProgressBar {

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param determinate false spins without end, true shows the bar's progress
	 */
	public void start(boolean determinate) {
		setIndeterminate(!determinate);
		setVisibility(VISIBLE);
	}

	public void stop() {
		setVisibility(GONE);
	}
}
