/*
 * Lists the unfinished downloads, the rows whose isDownload is 0, with per-row progress, and
 * drives the shared MyDownLoad instance. As in DownloadAView, the UI is the inflated mView
 * returned by getView(), with fields and the order click injected by xUtils. Tapping a row cancels
 * the current transfer and starts that song; the header button starts all or cancels, depending on
 * isDownload(). The owner calls start(), cancel(), complete() and fresh() as download events
 * arrive, to resync the header and reload the rows. The list stays empty until complete() or
 * fresh() runs.
 */
package com.elbenia.dj.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbenia.dj.MyDownLoad;
import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.db.DownloadDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

public class DownloadBView extends View {

    private MyAdapter mAdapter;

    @ViewInject(R.id.listView)
    ListView mListView;

    @ViewInject(R.id.image_order)
    ImageView mPauseImageView;

    @ViewInject(R.id.text_order)
    TextView  mOrderTextView;

    @ViewInject(R.id.prompt)
    TextView  mPromptTextView;

    private Context    mContext;
    private View       mView;

    public DownloadBView(Context context) {
        super(context);
        mContext = context;
        mView = LayoutInflater.from(context).inflate(R.layout.frament_download_b,
                null);
        // Injection has to precede initView, which uses the injected views.
        ViewUtils.inject(this, mView);
        initView();
    }

    private void initView() {
        mPromptTextView.setVisibility(View.GONE);
        mAdapter = new MyAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
        // The header shows the download state as it is when the view is constructed.
        updateStatus();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            SongEntry songEntry = mAdapter.getList().get(position);
            // The running transfer is cancelled before the tapped song is passed to download.
            MyDownLoad.instance(mContext).cancel();
            MyDownLoad.instance(mContext).download(songEntry, false);

        }
    };

    @OnClick(R.id.order)
    public void order(View v) {

        // Toggles between the two states: when idle it starts every pending download, and when
        // active it cancels.
        if (!MyDownLoad.instance(mContext).isDownload()) {
            MyDownLoad.instance(mContext).startAll();
        } else {
            MyDownLoad.instance(mContext).cancel();
        }

    }

    private void loadData() {

        try {

            // Selects rows whose isDownload equals 0, the counterpart of the finished list in
            // DownloadAView.
            List<SongEntry> list = DownloadDb.instance(mContext).getDb().findAll(
                    Selector.from(SongEntry.class).where("isDownload", "=", 0));

            if (list != null && list.size() > 0) {
                mAdapter.setList(list);
                mPromptTextView.setVisibility(View.GONE);
            }else{
                // The empty case clears the list in place and shows the prompt instead of rows.
                mAdapter.getList().clear();
                mPromptTextView.setVisibility(View.VISIBLE);
            }

            mAdapter.notifyDataSetChanged();

        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    public View getView() {
        return mView;
    }

    /**
     * The text and icon both follow isDownload(): when idle they show the start-all label and
     * download_pause icon, and when active the pause-all label and download_start icon.
     */
    public void updateStatus() {

        if (!MyDownLoad.instance(mContext).isDownload()) {
            mOrderTextView.setText("全部开始");
            mPauseImageView.setImageResource(R.drawable.download_pause);
        } else {
            mOrderTextView.setText("全部暂停");
            mPauseImageView.setImageResource(R.drawable.download_start);
        }

    }

    public void fresh(){
        loadData();
        mAdapter.notifyDataSetChanged();
    }

    public void cancel() {
        updateStatus();
    }

    public void start() {
        updateStatus();
    }

    public void complete() {
        // After a song finishes, the header goes back to start-all only when isAll() returns
        // false; otherwise the current label stays. The list then reloads so the rows match the
        // database.
        if (!MyDownLoad.instance(mContext).isAll()) {
            mOrderTextView.setText("全部开始");
            mPauseImageView.setImageResource(R.drawable.download_pause);
        }
        loadData();
    }

    private class MyAdapter extends FjcAdpter<SongEntry> {

        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SongEntry songEntry = mList.get(position);

            DownloadHolder holder = null;

            if (convertView != null) {
                holder = (DownloadHolder) convertView.getTag();
            } else {
                holder = new DownloadHolder();

                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_download_progress, null);

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.step = (TextView) convertView.findViewById(R.id.step);
                holder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progressBar);

                convertView.setTag(holder);
            }

            holder.title.setText(songEntry.getName());

            long downloadTotal = songEntry.getDownload_total();
            long downloadCurrent = songEntry.getDownload_current();

            // The progress bar and byte text appear only when both counts are positive, which also
            // keeps the division below from using a zero total.
            if (downloadTotal > 0 && downloadCurrent > 0) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.step.setVisibility(View.VISIBLE);

                // Multiplying before dividing keeps the whole percent in long arithmetic. For
                // example, 1048576 of 4194304 bytes gives 1048576*100/4194304 = 25, with the text
                // "1.00M/4.00M".
                int porgress = (int) (downloadCurrent * 100 / downloadTotal);
                // Progress is shown on the bar's secondary track.
                holder.progressBar.setSecondaryProgress(porgress);
                String curString = Utils.getFormatSize(downloadCurrent);
                String totString = Utils.getFormatSize(downloadTotal);
                holder.step.setText(curString + "/" + totString);

            } else {
                holder.step.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);

            }

            return convertView;

        }

    }

    /**
     * Caches one row's child views in its tag so that getView can skip findViewById on recycled
     * rows.
     */
    private class DownloadHolder {
        public TextView    title;
        public TextView    step;
        public ProgressBar progressBar;
    }
}
