/*
 * Shows the play queue in a popup together with a seek bar, time labels and transport buttons, and
 * keeps those controls in step with the player. The constructor registers a receiver for
 * player-event broadcasts, builds the view, and then seeds the controls from the PlayerList
 * singleton's current song, so a track that is already loaded shows at once. Each broadcast action
 * maps to one of the playOn* refreshes, and these read PlayerList, not the intent. Button clicks,
 * row clicks, seek drags and row deletions become started-service intents. The receiver stays
 * registered until unregisterBroadcast is called.
 */
package com.elbenia.dj.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.db.HistoryDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.service.ElbeniaService;
import com.elbenia.dj.service.PlayerList;
import com.elbenia.dj.utils.PreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;


/**
 * Popup with the play list and transport controls. It mirrors player state from broadcasts and
 * sends every command to ElbeniaService as a started-service intent.
 */
public class PlayListPopWindow extends PopupWindow {
    /**
     * Held as one instance so that unregisterBroadcast can pass the same object that was
     * registered.
     */
    private PlayerListener playerListener = new PlayerListener();
    private Context mContext;
    @ViewInject(R.id.current_time)
    TextView mCurrentTextView;
    @ViewInject(R.id.total_time)
    TextView mTotalTextView;
    /**
     * Shows the play-mode label that order() toggles.
     */
    @ViewInject(R.id.order)
    TextView mOrderTextView;
    /**
     * Max is the song's duration, progress is its current position, and secondary progress is the
     * buffered part, all in the units SongEntry uses.
     */
    @ViewInject(R.id.seeker)
    SeekBar mSeekBar;
    /**
     * Its selected state is this popup's record of whether playback is running, and play()
     * branches on it.
     */
    @ViewInject(R.id.play)
    ImageView mPlayerImage;
    @ViewInject(R.id.listView)
    ListView mListView;
    private LayoutInflater mInflater;
    private View mView;
    private MyAdapter mAdapter;

    /**
     * Order matters: the playOn* calls touch injected views, which stay null until initPopUpWindow
     * has run ViewUtils.inject.
     */
    public PlayListPopWindow(Context context) {
        super(context);
        this.mContext = context;
        registerBroadcast();
        initPopUpWindow();
        // When a current song exists, playOnStart runs after playOnPrepared, so the button ends up
        // selected with the play icon, and the labels show formatted times instead of 00:00.
        playOnPrepared();
        playOnStart();
        playOnBuffering();
        playOnInterval();
    }

    private void initPopUpWindow() {
        mInflater = LayoutInflater.from(mContext);
        mView = mInflater.inflate(R.layout.popwindow_play_list, null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(mView);
        // Fills the @ViewInject fields and binds the @OnClick methods from mView, so it must run
        // after the inflate and before mListView is used below.
        ViewUtils.inject(this, mView);
        // Setting a background drawable lets the popup be dismissed by touches outside it.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
        setFocusable(true);
        // The adapter starts empty and gets its rows in showAtLocation.
        mAdapter = new MyAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
        mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * The list is reloaded on every show through this method, so queue changes made while the
     * popup was hidden appear; other show methods do not reload it.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        mAdapter.setList(PlayerList.instance().getPlayList());
        mAdapter.notifyDataSetChanged();
    }

    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elbenia.dj.on.prepared");
        intentFilter.addAction("com.elbenia.dj.on.start");
        intentFilter.addAction("com.elbenia.dj.on.bufferingupdate");
        intentFilter.addAction("com.elbenia.dj.on.seekcomplete");
        intentFilter.addAction("com.elbenia.dj.on.completion");
        intentFilter.addAction("com.elbenia.dj.on.error");
        intentFilter.addAction("com.elbenia.dj.on.pause");
        intentFilter.addAction("com.elbenia.dj.on.stop");
        intentFilter.addAction("com.elbenia.dj.on.restart");
        intentFilter.addAction("com.elbenia.dj.on.interval");
        // Priority only affects ordered broadcasts, where it puts this receiver first.
        intentFilter.setPriority(Integer.MAX_VALUE);
        mContext.registerReceiver(playerListener, intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered, for example by calling this twice, throws
     * IllegalArgumentException.
     */
    public void unregisterBroadcast() {
        mContext.unregisterReceiver(playerListener);
    }

    /**
     * Does nothing when there is no current song. The play button's selected state is left
     * unchanged here; only the icon is set.
     */
    private void playOnPrepared() {
        if (PlayerList.instance().getCurrentSong() != null) {
            SongEntry entry = PlayerList.instance().getCurrentSong();
            mPlayerImage.setImageResource(R.drawable.player_pause);
            mSeekBar.setMax((int) entry.getDuration());
            // The product is formed in long before the division by 100, so the buffered part
            // survives: duration 200000 at 25 percent gives 5000000/100 = 50000. Dividing first
            // would give 25/100 = 0.
            long buffer = entry.getDuration() * entry.getPercent() / 100;
            mSeekBar.setSecondaryProgress((int) buffer);
            long progress = entry.getCurrent();
            mSeekBar.setProgress((int) progress);
            mCurrentTextView.setText("00:00");
            mTotalTextView.setText("00:00");
        }
    }


    /**
     * Same seek bar setup as playOnPrepared, but it also marks playback as running and shows the
     * formatted times.
     */
    private void playOnStart() {
        if (PlayerList.instance().getCurrentSong() != null) {
            SongEntry entry = PlayerList.instance().getCurrentSong();
            mSeekBar.setMax((int) entry.getDuration());
            long buffer = entry.getDuration() * entry.getPercent() / 100;
            mSeekBar.setSecondaryProgress((int) buffer);
            long progress = entry.getCurrent();
            mSeekBar.setProgress((int) progress);
            mPlayerImage.setImageResource(R.drawable.player_play);
            mPlayerImage.setSelected(true);
            String time = PreferencesUtils.formatLongTime(entry.getCurrent());
            mCurrentTextView.setText(time);
            time = PreferencesUtils.formatLongTime(entry.getDuration());
            mTotalTextView.setText(time);
        }
    }


    /**
     * Only the buffered part changes. Progress and max keep the values set by earlier events.
     */
    private void playOnBuffering() {
        if (PlayerList.instance().getCurrentSong() != null) {
            SongEntry entry = PlayerList.instance().getCurrentSong();
            long buffer = entry.getDuration() * entry.getPercent() / 100;
            mSeekBar.setSecondaryProgress((int) buffer);
        }
    }

    /**
     * Runs for both completion and stop, and it does not check for a current song. The button is
     * left unselected, so the next press of play sends restart.
     */
    private void playOnComplete() {
        mPlayerImage.setImageResource(R.drawable.player_pause);
        mPlayerImage.setSelected(false);
        // Max and progress both go to 0, which empties the bar.
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mCurrentTextView.setText("00:00");
        mTotalTextView.setText("00:00");
    }

    /**
     * The periodic tick. It moves progress and both labels but keeps the max set by prepared or
     * start.
     */
    private void playOnInterval() {
        if (PlayerList.instance().getCurrentSong() != null) {
            SongEntry entry = PlayerList.instance().getCurrentSong();
            long progress = entry.getCurrent();
            mSeekBar.setProgress((int) progress);
            String time = PreferencesUtils.formatLongTime(entry.getCurrent());
            mCurrentTextView.setText(time);
            time = PreferencesUtils.formatLongTime(entry.getDuration());
            mTotalTextView.setText(time);
        }
    }


    /**
     * Does nothing when there is no current song, as next() does.
     */
    @OnClick(R.id.last)
    public void last(View v) {
        if (PlayerList.instance().getCurrentSong() != null) {
            Intent intent = new Intent(mContext, ElbeniaService.class);
            intent.setAction("com.elbenia.dj.excue.last");
            mContext.startService(intent);
        }
    }

    @OnClick(R.id.play)
    public void play(View v) {
        // The icon is not changed here. It flips only when the service answers with an on.pause or
        // on.restart broadcast.
        if (mPlayerImage.isSelected()) {
            // Records whether the pause came from the user before the command is sent.
            PreferencesUtils.putSharePre(mContext, "active_pause", true);
            Intent intent = new Intent(mContext, ElbeniaService.class);
            intent.setAction("com.elbenia.dj.excue.pause");
            mContext.startService(intent);
        } else {
            PreferencesUtils.putSharePre(mContext, "active_pause", false);
            Intent intent = new Intent(mContext, ElbeniaService.class);
            intent.setAction("com.elbenia.dj.excue.restart");
            mContext.startService(intent);
        }
    }

    @OnClick(R.id.next)
    public void next(View v) {
        if (PlayerList.instance().getCurrentSong() != null) {
            Intent intent = new Intent(mContext, ElbeniaService.class);
            intent.setAction("com.elbenia.dj.excue.next");
            mContext.startService(intent);
        }
    }

    @OnClick(R.id.order)
    public void order(View v) {
        // Only 0 moves to 1; any other stored value, including 1, is reset to 0. Only the
        // preference and the label change, and no intent is sent.
        int model = PreferencesUtils.getSharePreInt(mContext, "model_play");
        if (model == 0) {
            PreferencesUtils.putSharePre(mContext, "model_play", 1);
            mOrderTextView.setText("随机");
        } else {
            PreferencesUtils.putSharePre(mContext, "model_play", 0);
            mOrderTextView.setText("顺序");
        }
    }


    /**
     * Extras are ignored, and the state is re-read from PlayerList. The seekcomplete and error
     * actions are received but have no effect.
     */
    protected class PlayerListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("com.elbenia.dj.on.prepared")) {
                // Rebinding the rows moves the highlight to the newly prepared song.
                mAdapter.notifyDataSetChanged();
                playOnPrepared();
            } else if (intent.getAction().equals("com.elbenia.dj.on.start")) {
                playOnStart();
            } else if (intent.getAction().equals("com.elbenia.dj.on.bufferingupdate")) {
                playOnBuffering();
            } else if (intent.getAction().equals("com.elbenia.dj.on.seekcomplete")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.completion")) {
                playOnComplete();
            } else if (intent.getAction().equals("com.elbenia.dj.on.error")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.pause")) {
                mPlayerImage.setImageResource(R.drawable.player_pause);
                mPlayerImage.setSelected(false);
            } else if (intent.getAction().equals("com.elbenia.dj.on.stop")) {
                playOnComplete();
            } else if (intent.getAction().equals("com.elbenia.dj.on.restart")) {
                mPlayerImage.setImageResource(R.drawable.player_play);
                mPlayerImage.setSelected(true);
            } else if (intent.getAction().equals("com.elbenia.dj.on.interval")) {
                playOnInterval();
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(mContext, ElbeniaService.class);
            intent.setAction("com.elbenia.dj.excue.play");
            // SongEntry can be put in as an extra only because it is Serializable or Parcelable.
            // The position indexes the adapter's current list.
            intent.putExtra("song", mAdapter.getList().get(position));
            mContext.startService(intent);
        }
    };

    /**
     * A drag sends its end position to the service, which seeks there and resumes.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Intent intent = new Intent(mContext, ElbeniaService.class);
            intent.setAction("com.elbenia.dj.excue.seek");
            // The progress is sent in the same units as the duration that set the bar's max.
            intent.putExtra("position", seekBar.getProgress());
            mContext.startService(intent);
        }
    };

    private class MyAdapter extends FjcAdpter<SongEntry> {

        public MyAdapter(Context context) {
            super(context);
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SongEntry data = mList.get(position);
            Holder holder = null;
            // Recycled rows reuse the holder in their tag, which skips the findViewById calls.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_play_list, null);
                holder.textView1 = (TextView) convertView.findViewById(R.id.song);
                holder.textView2 = (TextView) convertView.findViewById(R.id.singer);
                holder.textView3 = (TextView) convertView.findViewById(R.id.line);
                holder.imageView1 = (ImageView)  convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            }
            // A new listener is set on each bind because a recycled row may now show a different
            // song.
            holder.imageView1.setOnClickListener(new ItemOnclick(data));
            holder.textView1.setText(data.getName());
            holder.textView2.setText((data.getSingerName()));
            // The current song is matched by id, not by object identity. Matching rows use
            // menu_item_text_color, and the rest use white and grey.
            if (PlayerList.instance().getCurrentSong() != null && PlayerList.instance().getCurrentSong().getId().equals(data.getId())) {
                holder.textView1.setTextColor(mContext.getResources().getColor(R.color.menu_item_text_color));
                holder.textView2.setTextColor(mContext.getResources().getColor(R.color.menu_item_text_color));
                holder.textView3.setTextColor(mContext.getResources().getColor(R.color.menu_item_text_color));
            } else {
                holder.textView1.setTextColor(Color.WHITE);
                holder.textView2.setTextColor(0xFF999999);
                holder.textView3.setTextColor(0xFF999999);
            }
            return convertView;
        }
    }

    /**
     * Deletes one song from the popup list, from PlayerList and from the history database, and
     * then keeps playback consistent.
     */
    private class ItemOnclick implements View.OnClickListener {
        private SongEntry songEntry;

        public ItemOnclick(SongEntry s) {
            this.songEntry = s;
        }

        @Override
        public void onClick(View v) {
            // This is read before the removal, while the deleted song is still in the play list.
            SongEntry nextEntry = PlayerList.instance().last();
            mAdapter.getList().remove(songEntry);
            mAdapter.notifyDataSetChanged();
            PlayerList.instance().remove(songEntry);
            try {
                // A database failure is only printed, and the in-memory removals are not undone.
                HistoryDb.instance(mContext).getDb().delete(songEntry);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Checked after the removal, so deleting the last remaining song sends the stop
            // action.
            if (PlayerList.instance().getPlayList().size() == 0) {
                Intent intent = new Intent(mContext, ElbeniaService.class);
                intent.setAction("com.elbenia.dj.dj.excue.stop");
                mContext.startService(intent);
            } else {
                SongEntry playEntry = PlayerList.instance().getCurrentSong();
                // The current song changes only when it was the one deleted. It is set to the
                // entry captured earlier, and the service is then sent the next action.
                if (playEntry != null && playEntry.getId().equals(songEntry.getId())) {
                    PlayerList.instance().setCurrentSong(nextEntry);
                    Intent intent = new Intent(mContext, ElbeniaService.class);
                    intent.setAction("com.elbenia.dj.excue.next");
                    mContext.startService(intent);
                }
            }
        }
    }
}
