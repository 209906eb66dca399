/*
 * Shows a paged list of songs fetched by POST and starts playback when one is tapped. Loading
 * starts the first time the fragment becomes visible, and again on pull-to-refresh or load-more.
 * mCurPage, mIndex and mPullToRefreshLayout are shared between those triggers and the Volley
 * callbacks, which parse the JSON in result and either replace or extend the SongAdapter list. A
 * tap copies the whole list into PlayerList and the history database, then sends the chosen song
 * to ElbeniaService. A receiver registered on first view creation and unregistered in onDestroy
 * redraws the list.
 */
package com.elbenia.dj.frament;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.adapter.SongAdapter;
import com.elbenia.dj.db.HistoryDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.service.ElbeniaService;
import com.elbenia.dj.service.PlayerList;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;
import com.elbenia.dj.view.PullToRefreshLayout;
import com.elbenia.dj.view.PullableListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildAFrament extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {

    /**
     * Passed both when queueing and when cancelling requests, so loads are grouped under this
     * fragment's own tag.
     */
    protected final String TAG = "ChildAFrament";

    /**
     * Kept across onCreateView calls so the inflated list, its adapter and the receiver
     * registration outlive view recreation.
     */
    private View rootView;

    /**
     * Set in onAttach. It is used for the adapter, messages, the history database and starting the
     * service.
     */
    private FragmentActivity mActivity;

    private SongAdapter mAdapter;

    @ViewInject(R.id.listView)
    PullableListView mListView;

    /**
     * 刷新view
     */
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * 页面索引，决定请求的接口号
     */
    private int mIndex;

    /**
     * 分页的时候，当前页数
     */
    private int mCurPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a cached root must be detached from its old
        // container before it is returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.frament_child_a, container, false);
            // Fills the @ViewInject fields, so mListView is only usable after this line, and
            // initView depends on it.
            ViewUtils.inject(this, rootView);

            initView();

            // Runs once per fragment instance, matching the single unregister in onDestroy.
            registerBroadcast();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so mActivity is already set when initView builds the
        // adapter.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only until a first page has been shown, since isLoadData is set in result when
        // page 1 brings at least one song. Swiping back to this tab after that loads nothing.
        if (isVisibleToUser && !isLoadData) {
            loadData();
        }
    }

    private void initView() {
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);

        mAdapter = new SongAdapter(mActivity, 0);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        mPullToRefreshLayout = pullToRefreshLayout;
        // Resetting to 1 makes result replace the adapter list instead of appending to it.
        mCurPage = 1;
        loadData();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        mPullToRefreshLayout = pullToRefreshLayout;
        // Example: after page 1, the first load-more asks for page 2, and result appends its
        // songs.
        mCurPage++;
        loadData();
    }

    private void loadData() {
        // The arguments must carry an "index", which selects the interfaceNo sent in getParams.
        // It is read here because the pager may ask for the first load before onCreateView.
        mIndex = getArguments().getInt("index");
        // Called with the same TAG the new request is queued under, just before queueing it.
        MyApplication.instance().cancelPendingRequests(TAG);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://api.songs.example/dj.html",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The layout is told the load ended: the success path passes 0 and the
                        // error path passes 1. Page 1 uses refreshFinish and later pages use
                        // loadmoreFinish.
                        if (mCurPage > 1) {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.loadmoreFinish(0);
                            }
                        } else {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.refreshFinish(0);
                            }
                        }
                        // An empty body only ends the pull state and leaves the list as it is.
                        if (response != null && response.length() != 0) {
                            result(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PreferencesUtils.showMsg(mActivity, mActivity.getString(R.string.net_error));
                if (mCurPage > 1) {
                    // The failed page is asked for again on the next load-more.
                    mCurPage--;
                    if (mPullToRefreshLayout != null) {
                        mPullToRefreshLayout.loadmoreFinish(1);
                    }
                } else {
                    if (mPullToRefreshLayout != null) {
                        mPullToRefreshLayout.refreshFinish(1);
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Index 0, 1 and 4 each pick one of the interfaceNo values below. Any other index
                // sends no interfaceNo, only page and size.
                if (mIndex == 0) {
                    params.put("interfaceNo", "0001");
                } else if (mIndex == 1) {
                    params.put("interfaceNo", "0002");
                } else if (mIndex == 4) {
                    params.put("interfaceNo", "0006");
                }

                params.put("page", String.valueOf(mCurPage));
                // Example: the third page sends page=3 and size=20.
                params.put("size", "20");
                return params;
            }
        };

        MyApplication.instance().addToRequestQueue(stringRequest, TAG);
    }

    private void result(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = PreferencesUtils.isNull(jsonObject, "status");
            // A status other than "200" is dropped with no message shown.
            if (status.equals("200")) {
                // data arrives as a string holding a JSON array, which is parsed a second time
                // below.
                String dataString = PreferencesUtils.isNull(jsonObject, "data");
                if (dataString == null || dataString.length() == 0) {
                    return;
                }

                // Songs are collected first and handed to the adapter only after the whole array
                // parses. A JSONException in any item therefore discards the page.
                List<SongEntry> list = new ArrayList<SongEntry>();
                JSONArray childJsonArray = new JSONArray(dataString);
                for (int j = 0; j < childJsonArray.length(); j++) {
                    SongEntry songEntry = new SongEntry();
                    // Server keys map onto SongEntry: picSmall and picLarge to the images, singer
                    // to the singer name, fileUrl to remote and clickNum to remark.
                    songEntry.setId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "id"));
                    songEntry.setName(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "name"));
                    songEntry.setAlbumId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "albumId"));
                    songEntry.setSmallImage(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "picSmall"));
                    songEntry.setLargeImage(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "picLarge"));
                    songEntry.setSingerName(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "singer"));
                    songEntry.setRemote(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "fileUrl"));
                    songEntry.setRemark(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "clickNum"));
                    // The duration is read as an int and widened to long.
                    int duration = PreferencesUtils.getInt(childJsonArray.getJSONObject(j), "duration");
                    songEntry.setDuration(duration);
                    list.add(songEntry);
                }
                // An empty page changes nothing. On page 1 it also leaves isLoadData false, so the
                // tab loads again the next time it becomes visible.
                if (list.size() > 0) {
                    if (mCurPage > 1) {
                        mAdapter.getList().addAll(list);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mAdapter.setList(list);
                        isLoadData = true;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When getNetworkType returns 0, only a message is shown; the queue, history and
            // service are left alone.
            if (Utils.getNetworkType(mActivity) == 0) {
                PreferencesUtils.showMsg(mActivity, "请检查网络");
            } else {
                // The play queue is replaced by the full list on screen, not just the tapped song.
                PlayerList.instance().clear();
                PlayerList.instance().addAll(mAdapter.getList());

                // 保存播放记录
                try {
                    // Deleting before saving leaves the history table holding exactly the list
                    // last played. A DbException is only logged, so playback still starts.
                    HistoryDb.instance(mActivity).getDb().deleteAll(SongEntry.class);
                    HistoryDb.instance(mActivity).getDb().saveAll(mAdapter.getList());
                } catch (DbException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(mActivity, ElbeniaService.class);
                // The service is told which action to run through the intent action, and the song
                // itself rides along as the "song" extra.
                intent.setAction("com.elbenia.dj.excue.play");
                // The tapped song is chosen by position.
                intent.putExtra("song", mAdapter.getList().get(position));
                mActivity.startService(intent);
            }
        }
    };

    /**
     * Only "com.elbenia.dj.on.prepared" is added to the filter, so only that branch can run. It
     * redraws the list.
     */
    protected class PlayerListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elbenia.dj.on.completion")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.prepared")) {
                mAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("com.elbenia.dj.on.start")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.error")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.pause")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.stop")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.restart")) {

            } else if (intent.getAction().equals("com.elbenia.dj.on.bufferingupdate")) {

            }

        }

    }

    /**
     * Created with the fragment, so the same receiver object is registered and later unregistered.
     */
    private PlayerListener playerListener = new PlayerListener();

    public void registerBroadcast() {
        // 注册监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elbenia.dj.on.prepared");
        mActivity.registerReceiver(playerListener, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadcast, which runs only on the first onCreateView. Unregistering
        // here, not in onDestroyView, matches that once-per-instance registration.
        mActivity.unregisterReceiver(playerListener);
    }

}
