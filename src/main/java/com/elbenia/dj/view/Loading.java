/*
 * A full-width, cancelable progress dialog with a settable title, whose MyProgressBar animation
 * runs only while the dialog is open: show() starts it after the window appears and dismiss()
 * stops it.
 */
package com.elbenia.dj.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elbenia.dj.R;

public class Loading extends Dialog {

	private LayoutInflater mInflater;
	private TextView mTextView;
	private static Loading instace;
	private static Context mContext;
	private View mView;

	private MyProgressBar pb = null;
	public Loading(Context context, int theme) {
		super(context, theme);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mView = mInflater.inflate(R.layout.loading, null);
		mTextView = (TextView) mView.findViewById(R.id.tv_loading_title);
		pb=(MyProgressBar) mView.findViewById(R.id.progressBar1);
		setContentView(mView);
		// Both back presses and outside touches close the dialog. Android's Dialog cancellation
		// ends in dismiss(), so the animation also stops then.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		Window w = getWindow();
		// The window's width is set to match its parent so the dialog spans the screen.
		w.getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

	}
	
	public void showTitle(String title) {
		mTextView.setText(title);
	}
	
	@Override
	public void show() {

		super.show();
		pb.start(false);

	}
	
	@Override
	public void dismiss() {

		super.dismiss();
		pb.stop();

	}

}
