/*
 * Shows downloads on two pages of a ViewPager with a tab indicator: finished songs on the first
 * page and songs still downloading on the second. The first onCreateView call inflates the layout,
 * injects views, builds both pages and registers a receiver for four download broadcasts. Later
 * calls reuse the cached root view. The receiver routes each broadcast to one or both page views
 * so they refresh while the fragment lives. onAttach must run before onCreateView, because page
 * construction and receiver registration both use mActivity.
 */
package com.elbenia.dj.frament;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbenia.dj.R;
import com.elbenia.dj.activity.ManagerActivity;
import com.elbenia.dj.adapter.DownloadPager;
import com.elbenia.dj.pagerindicator.TabPageIndicator;
import com.elbenia.dj.view.DownloadAView;
import com.elbenia.dj.view.DownloadBView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class DownloadFragment extends BackHandledFragment {
    @ViewInject (R.id.title)
    TextView mTitleTextView;

    private FragmentActivity mActivity;
    private Context mContext;

    private DownloadPager mAdapter;
    private DownloadAView completeView;
    private DownloadBView downloadingView;
    @ViewInject (R.id.second_pager)
    ViewPager mViewPager;
    @ViewInject (R.id.indicator)
    TabPageIndicator indicator;

    /**
     * Created together with the fragment; it is registered only on the first view creation and
     * unregistered in onDestroy.
     */
    private DownloadListener downloadListener = new DownloadListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        // The root view outlives view recreation, so it is detached from its old parent first;
        // Android throws when adding a view that still has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.frament_download, container, false);
            ViewUtils.inject(this, rootView);
            initView();
            registerBroadcast();
        }
        return rootView;
    }

    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;
    }

    @OnClick(R.id.back)
    public void back(View view) {
        mActivity.onBackPressed();
    }


    @OnClick(R.id.manager)
    public void manager(View view) {
        Intent intent = new Intent(mActivity, ManagerActivity.class);
        // The page index follows the addView order in initView: 0 is the finished list and 1 is
        // the in-progress list.
        intent.putExtra("index", mViewPager.getCurrentItem());
        startActivity(intent);
    }

    @OnClick(R.id.frament_a)
    public void frament_a(View view) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void initView() {
        mTitleTextView.setText("下载歌曲");

        mAdapter = new DownloadPager();
        mViewPager.setAdapter(mAdapter);

        completeView = new DownloadAView(mActivity);
        mAdapter.addView(completeView.getView(), "已下载");

        downloadingView = new DownloadBView(mActivity);
        mAdapter.addView(downloadingView.getView(), "下载中");

        // There are only two pages, so a limit of 2 keeps both built while the user switches tabs.
        mViewPager.setOffscreenPageLimit(2);

        indicator.setViewPager(mViewPager);
        mAdapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();

        // Fills both lists once at startup, before any download broadcast arrives.
        completeView.complete();
        downloadingView.complete();
    }


    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elbenia.dj.download.complete");
        intentFilter.addAction("com.elbenia.dj.download.progress");
        intentFilter.addAction("com.elbenia.dj.download.cancel");
        intentFilter.addAction("com.elbenia.dj.download.start");
        mActivity.registerReceiver(downloadListener, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registrations made when the view is first created.
        mActivity.unregisterReceiver(downloadListener);
        completeView.unregisterBroadcast();
    }

    protected class DownloadListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished download touches both pages, so both are refreshed. Progress, cancel and
            // start only affect the in-progress page.
            if (intent.getAction().equals("com.elbenia.dj.download.complete")) {
                completeView.complete();
                downloadingView.complete();
            } else if (intent.getAction().equals("com.elbenia.dj.download.progress")) {
                downloadingView.fresh();
            } else if (intent.getAction().equals("com.elbenia.dj.download.cancel")) {
                downloadingView.cancel();
            } else if (intent.getAction().equals("com.elbenia.dj.download.start")) {
                downloadingView.start();
            }
        }
    }
}
