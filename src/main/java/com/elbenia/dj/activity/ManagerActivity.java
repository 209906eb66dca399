/*
 * Shows either downloaded or still-downloading songs for batch selection and deletion. The "index"
 * extra chooses the mode. Each row's selection lives on its SongEntry through setSel, so the row
 * toggle, the select-all button and onDelete all read the same flags. Delete removes the selected
 * rows and their local files, broadcasts that downloads changed, and closes the screen.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.db.DownloadDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

public class ManagerActivity extends Activity
{
	@ViewInject(R.id.all)
	TextView mAllTextView;
	@ViewInject(R.id.title)
	TextView mTitleTextView;
	@ViewInject(R.id.listView)
	ListView mListView;
	private MyAdapter mAdapter;
	/**
	 * From the "index" extra, defaulting to 0 when absent.
	 */
	private int mIndex;
	/**
	 * Value compared with the isDownload column: 1 when mIndex is 0, else 0.
	 */
	private int mStatus;
	/**
	 * Tracks the select-all button state; toggling single rows does not change it.
	 */
	private boolean bAll;
	private DbUtils mDbUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_batch);
		ViewUtils.inject(this);
		mIndex = getIntent().getIntExtra("index", 0);
		if (mIndex == 0)
		{
			this.mTitleTextView.setText("已下载");
			this.mStatus = 1;
		} else
		{
			this.mTitleTextView.setText("下载中");
			mStatus = 0;
		}
		initView();
	}

	private void initView()
	{
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
		try
		{
			List<SongEntry> list = DownloadDb.instance(this).getDb()
					.findAll(Selector.from(SongEntry.class).where("isDownload", "=", mStatus));
			if (list != null && list.size() > 0)
			{
				this.mAdapter.setList(list);
			}
			// Notifies even with no rows, so the list still refreshes when empty.
			this.mAdapter.notifyDataSetChanged();
		} catch (DbException e)
		{
			e.printStackTrace();
		}
	}

	@OnClick(R.id.batch_back)
	public void back(View view)
	{
		finish();
	}

	@OnClick(R.id.batch_delete)
	public void onDelete(View view)
	{
		// A DbException on one entry is logged and the loop moves on; that entry's file is then
		// left in place, because deleteFile follows delete inside the try.
		for (int i = 0; i < this.mAdapter.getList().size(); i++)
		{
			SongEntry songEntry = this.mAdapter.getList().get(i);
			if (songEntry.isSel())
			{
				try
				{
					DownloadDb.instance(this).getDb().delete(songEntry);
					//删除文件
					Utils.deleteFile(songEntry.getLocal());
				} catch (DbException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Sent even when nothing was selected, so listeners can reload download state.
		Intent intent = new Intent("com.elbenia.dj.download.complete");
		sendBroadcast(intent);
		finish();
	}

	@OnClick(R.id.batch_all)
	public void all(View view)
	{
		// Sets every row to the opposite of bAll, then flips bAll. Starting from false, all rows
		// become selected, bAll becomes true and the label changes; the next tap clears them all.
		for (int i = 0; i < this.mAdapter.getList().size(); i++)
		{
			SongEntry entry = this.mAdapter.getList().get(i);
			entry.setSel(!bAll);
		}
		this.mAdapter.notifyDataSetChanged();
		bAll = !bAll;
		if (!bAll)
		{
			mAllTextView.setText("全选");
		} else
		{
			mAllTextView.setText("取消");
		}
	}

	private class MyAdapter extends FjcAdpter<SongEntry>
	{

		public MyAdapter(Context context)
		{
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			// mList is the adapter's backing list, the same list getList returns to the click
			// handlers.
			SongEntry entry = mList.get(position);
			if (convertView != null)
				holder = (Holder) convertView.getTag();
			else
			{
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_manager, null);

				holder.imageView1 = (ImageView) convertView.findViewById(R.id.image);

				holder.textView1 = (TextView) convertView.findViewById(R.id.song_name);
				holder.textView2 = (TextView) convertView.findViewById(R.id.singer_name);

				convertView.setTag(holder);

			}
			holder.textView1.setText(entry.getName());
			holder.textView2.setText(entry.getSingerName());

			// A fresh listener on every bind captures this row's current position, so a recycled
			// view never toggles the entry it showed before.
			holder.imageView1.setOnClickListener(new ItemOnclick(position));

			if (entry.isSel())
			{
				holder.imageView1.setImageResource(R.drawable.bendi_yihuanchun);
			} else
			{
				holder.imageView1.setImageResource(R.drawable.bendi_weihuanchun);
			}

			return convertView;
		}
	}

	private class ItemOnclick implements View.OnClickListener
	{
		private int pos;

		public ItemOnclick(int position)
		{
			pos = position;
		}

		@Override
		public void onClick(View arg0)
		{

			// Flips the entry's selection, then redraws the list so the row icon shows the new
			// state.
			SongEntry entry = mAdapter.getList().get(pos);
			if (entry.isSel())
			{
				entry.setSel(false);
			} else
			{
				entry.setSel(true);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
}
