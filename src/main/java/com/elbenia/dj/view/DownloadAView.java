/*
 * Shows the finished downloads, the rows whose isDownload is 1 in the download database, and
 * starts playback from them. Although the class extends View, the visible UI is the layout
 * inflated into mView, which callers obtain from getView(). xUtils injects the fields and the
 * order click handler from that layout. The list stays empty until complete() reloads it from the
 * database. Playing a song replaces the shared PlayerList with the whole shown list and sends a
 * play intent to ElbeniaService; a receiver registered in the constructor redraws rows on the
 * player's prepared and stop broadcasts, and unregisterBroadcast() releases it.
 */
package com.elbenia.dj.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.dj.R;
import com.elbenia.dj.RemoteImage;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.db.DownloadDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.service.ElbeniaService;
import com.elbenia.dj.service.PlayerList;
import com.elbenia.dj.utils.PreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

public class DownloadAView extends View {

    /**
     * The adapter's list feeds the rows and also supplies the songs that both play paths put into
     * PlayerList.
     */
    private MyAdapter mAdapter;

    @ViewInject(R.id.listView)
    ListView mListView;

    @ViewInject(R.id.text_order)
    TextView  mOrderTextView;

    @ViewInject(R.id.prompt)
    TextView  mPromptTextView;

    private Context    mContext;
    private View       mView;
    private int        status;
    private RemoteImage mRemoteImage;
    /**
     * The receiver is created with the object, so registerBroadcast in the constructor has an
     * instance to register; unregisterBroadcast must receive this same instance.
     */
    private PlayerListener playerListener=new PlayerListener();

    public DownloadAView(Context context) {
        super(context);
        mContext = context;
        mRemoteImage=new RemoteImage(context);
        mRemoteImage.initOptionOne(R.drawable.playerbar_default_pic);
        mView = LayoutInflater.from(context).inflate(R.layout.frament_download_a,
                null);
        // Injection has to run before initView, which dereferences the injected views.
        ViewUtils.inject(this, mView);
        initView();
        registerBroadcast();
    }

    private void initView() {

        mPromptTextView.setVisibility(View.GONE);

        mAdapter = new MyAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);

        // Only the label depends on model_play: 0 shows the sequential text and any other value
        // shows the shuffle text. Both cases lead to the same play intent.
        int model=PreferencesUtils.getSharePreInt(mContext,"model_play");

        if(model==0){
            mOrderTextView.setText("顺序播放全部");
        }else{
            mOrderTextView.setText("随机播放全部");
        }

    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // Clearing and refilling the queue makes the service's list match this screen. Because
            // position indexes that same list, the chosen song is always in the queue.
            PlayerList.instance().clear();

            PlayerList.instance().addAll(mAdapter.getList());

            Intent intent = new Intent(mContext, ElbeniaService.class);

            intent.setAction("com.elbenia.dj.excue.play");

            intent.putExtra("song", mAdapter.getList().get(position));

            mContext.startService(intent);
        }
    };

    @OnClick(R.id.order)
    public void order(View v){

        // With no rows nothing happens; otherwise playback starts from the first row.
        if(mAdapter.getList().size()!=0){

            PlayerList.instance().clear();

            PlayerList.instance().addAll(mAdapter.getList());

            Intent intent = new Intent(mContext, ElbeniaService.class);

            intent.setAction("com.elbenia.dj.excue.play");

            intent.putExtra("song", mAdapter.getList().get(0));

            mContext.startService(intent);

        }

    }

    private void loadData() {

        try {

            // Selects only the SongEntry rows whose isDownload column equals 1.
            List<SongEntry> list = DownloadDb.instance(mContext).getDb().findAll(Selector.from(SongEntry.class)
                    .where("isDownload", "=", 1));

            if (list != null && list.size() > 0) {

                mAdapter.setList(list);

                mPromptTextView.setVisibility(View.GONE);

            }else{

                // The empty case clears the adapter's current list in place and shows the prompt
                // instead of rows.
                mAdapter.getList().clear();

                mPromptTextView.setVisibility(View.VISIBLE);

            }


            // One notify covers both branches, so the list redraws whether it was filled or
            // emptied.
            mAdapter.notifyDataSetChanged();

        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    public View getView() {
        return mView;
    }

    public void complete() {

        loadData();

    }

    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elbenia.dj.on.prepared");
        intentFilter.addAction("com.elbenia.dj.on.stop");
        mContext.registerReceiver(playerListener, intentFilter);
    }

    public void unregisterBroadcast() {
        // Balances the registration done in the constructor; it must be called once when the owner
        // is done with this view.
        mContext.unregisterReceiver(playerListener);
    }

    //播放准备完成或停止时刷新列表
    protected class PlayerListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context content, Intent intent) {

            // Both actions only redraw. The songs are unchanged, and only the highlighted playing
            // row needs updating.
            if(intent.getAction().equals("com.elbenia.dj.on.prepared")){

                mAdapter.notifyDataSetChanged();

            }else if(intent.getAction().equals("com.elbenia.dj.on.stop")){

                mAdapter.notifyDataSetChanged();

            }

        }
    }

    public class MyAdapter extends FjcAdpter<SongEntry> {

        public MyAdapter(Context context) {
            super(context);
            this.mContext = context;
        }

        /**
         * Uses the holder pattern: child views are looked up once when a row is inflated and
         * stored in its tag, and recycled rows read them back from the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SongEntry songEntry = mList.get(position);

            Holder holder;

            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {

                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_song, null);

                holder.imageView1 = (ImageView)convertView.findViewById(R.id.play_status);

                holder.textView1 = (TextView)convertView.findViewById(R.id.num);
                holder.textView2 = (TextView)convertView.findViewById(R.id.singer_name);
                holder.textView3 = (TextView) convertView.findViewById(R.id.clickNo);
                holder.textView4 = (TextView) convertView.findViewById(R.id.duration);
                holder.textView5 = (TextView) convertView.findViewById(R.id.song_name);


                View more = convertView.findViewById(R.id.fun);

                // The per-row function button is hidden in this list.
                more.setVisibility(View.GONE);

                convertView.setTag(holder);
            }

            //播放状态时改变图标
            SongEntry currentPlaySong = PlayerList.instance().getCurrentSong();

            // Colours and visibility are reset on every bind because a recycled row may still
            // carry the highlight of a different song.
            holder.textView1.setTextColor(0xFF222246);
            holder.textView5.setTextColor(0xFF222246);

            //设置条目播放状态
            if (currentPlaySong != null && currentPlaySong.getId().equals(songEntry.getId())) {

                // A row whose id matches PlayerList's current song is tinted grey and shows the
                // status icon in place of its number.
                convertView.setBackgroundColor(0x605B5B5B);
                holder.imageView1.setVisibility(View.VISIBLE);
                holder.textView1.setVisibility(View.GONE);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder.imageView1.setVisibility(View.GONE);
                holder.textView1.setVisibility(View.VISIBLE);
            }

            //序号
            holder.textView1.setText(String.valueOf(position+1));

            //名字
            holder.textView2.setText(songEntry.getSingerName());

            //点击次数
            holder.textView3.setText(songEntry.getRemark());

            //歌曲名字
            holder.textView5.setText(songEntry.getName());

            //时长
            String time=PreferencesUtils.formatLongTime(songEntry.getDuration());

            // The duration value is turned into display text by PreferencesUtils.formatLongTime.
            holder.textView4.setText(time);

            return convertView;

        }

    }
}
