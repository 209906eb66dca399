package com.elbenia.dj.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over mList; subclasses write getView and may keep their rows' views in a Holder.
 */
public abstract class FjcAdpter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mList = new ArrayList<T>();

	public FjcAdpter(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns the backing list itself, so changes made through it change the rows.
	 */
	public List<T> getList() {
		return mList;
	}

	public void setList(List<T> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class Holder {
		public ImageView imageView1;
		public TextView textView1;
		public TextView textView2;
		public TextView textView3;
		public TextView textView4;
		public TextView textView5;
	}
}
