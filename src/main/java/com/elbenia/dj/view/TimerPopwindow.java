/*
 * Shows a full-screen popup that lists fixed minute counts for a timer and reports the one the
 * user picks. A tap on a row stores the minutes under the "timer_long" preference, passes them to
 * the TimerSel given to the constructor, and then dismisses the popup. A tap on the timer_root
 * view dismisses it without a choice. The rows are filled once during construction.
 */
package com.elbenia.dj.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.utils.PreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class TimerPopwindow extends PopupWindow {
    private ListView mListView;
    private Context mContext;
    private LayoutInflater mInflater;
    private View mView;
    private MyAdapter mAdapter;
    /**
     * Called on every row tap without a null check, so the constructor needs a non-null callback.
     */
    private TimerSel mSel;

    public TimerPopwindow(Context context,TimerSel sel) {
        super(context);
        this.mContext = context;
        this.mSel=sel;
        initPopUpWindow();
    }

    private void initPopUpWindow() {
        mInflater = LayoutInflater.from(mContext);
        mView = mInflater.inflate(R.layout.dialog_timer,null);
        // Binds timer_root() as the click handler; the field mListView is not injected, so it is
        // looked up by hand below.
        ViewUtils.inject(this,mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mView);
        ViewUtils.inject(this, mView);
        setAnimationStyle(R.style.mypopwindow_anim_style);
        // A low-alpha black that dims the screen behind the list, since the popup fills the whole
        // window.
        ColorDrawable dw = new ColorDrawable(0x20000000);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
        setFocusable(true);
        mListView = (ListView) mView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(onItemClickListener);
        mAdapter = new MyAdapter(mContext);
        mListView.setAdapter(mAdapter);
        initData();
    }

    @OnClick(R.id.timer_root)
    public void timer_root(View v){
        dismiss();
    }

    /**
     * The choices are 10, 20, 30, 60 and 90, in that order.
     */
    private void initData() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(10);
        list.add(20);
        list.add(30);
        list.add(60);
        list.add(90);
        mAdapter.setList(list);
    }

    public interface TimerSel{
        public void sel(int mindute);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Unboxes the row's Integer. The same value is both stored and passed to the callback,
            // so they always match.
            int minit=mAdapter.getList().get(position);
            PreferencesUtils.putSharePre(mContext, "timer_long", minit);
            mSel.sel(minit);
            dismiss();
        }
    };

    private class MyAdapter extends FjcAdpter<Integer> {

        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Integer data = mList.get(position);
            Holder holder = null;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.item_timer, null);
                holder.textView1 = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            }
            // Each row shows the number followed by a fixed suffix, for example 30 becomes
            // "30分钟后".
            holder.textView1.setText(String.valueOf(data)+"分钟后");
            return convertView;
        }
    }

}
