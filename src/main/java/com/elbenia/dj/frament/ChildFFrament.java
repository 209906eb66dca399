/*
 * Shows one category's songs in a pull-to-refresh list, fetched page by page from a server by POST
 * and played through a background service. The category and interface number come from the
 * fragment arguments, and the first page loads when the view is first built and again whenever the
 * fragment becomes visible before any songs have arrived. Refresh resets the page to 1 and
 * replaces the list, while load-more advances the page and appends to it. Tapping a row copies the
 * whole list into the shared play queue and the history table, then asks the service to play that
 * row. A receiver registered on first view creation redraws the rows when the player reports it is
 * prepared.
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
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.adapter.SongAdapter;
import com.elbenia.dj.db.HistoryDb;
import com.elbenia.dj.entry.CategoryEntry;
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
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildFFrament extends BackHandledFragment implements PullToRefreshLayout.OnRefreshListener {

    protected final String TAG = "ChildFFrament";

    private View rootView;
    private FragmentActivity mActivity;
    private PullToRefreshLayout mPullToRefreshLayout;
    @ViewInject(R.id.listView)
    PullableListView mListView;
    @ViewInject(R.id.title)
    TextView mTitleTextView;
    private SongAdapter mAdapter;
    /**
     * mCurPage is the page the next or current request asks for. It starts at 1, refresh resets it
     * to 1 and load-more raises it by one.
     */
    private int mIndex;
    private CategoryEntry mCategoryEntry;
    private int mCurPage = 1;
    /**
     * A single receiver instance is registered in registerBroadcast and unregistered in onDestroy,
     * so both calls must see this same object.
     */
    private PlayerListener playerListener = new PlayerListener();
    private String interfaceNo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The arguments must hold a "category" CategoryEntry and an "interfaceNo" string. Both are
        // read on every call, even when the cached view is reused.
        Bundle bundle = getArguments();
        mCategoryEntry = (CategoryEntry) bundle.getSerializable("category");
        interfaceNo = bundle.getString("interfaceNo");

        // The inflated view is kept across calls. On a repeat call it is detached from its old
        // parent so the container can add it again. Injection, setup and receiver registration run
        // only on the first call, so the receiver is registered once.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.frament_child_f, container, false);
            ViewUtils.inject(this, rootView);
            initView();
            registerBroadcast();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is set here before onCreateView runs, and initView, loadData and the receiver
        // all depend on it.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isLoadData is an inherited flag that result sets only when page 1 returns at least one
        // song. Until then, each time the fragment becomes visible it requests data again.
        if (isVisibleToUser && !isLoadData) {
            loadData();
        }
    }

    private void initView() {
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView
                .findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);

        // The adapter is built with mode 0; the favourites screen uses 1 for the same adapter.
        mAdapter = new SongAdapter(mActivity, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);

        mTitleTextView.setText(mCategoryEntry.getTitle());

        // The first page is requested as soon as the views exist. A later request from
        // setUserVisibleHint cancels this one through the shared tag.
        loadData();
    }

    @OnClick(R.id.frament_f)
    public void frament_f(View v) {

    }

    @OnClick(R.id.back)
    public void back(View v) {
        mActivity.onBackPressed();
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // The layout is kept so the response handlers can close the refresh indicator. It stays
        // null until the user first pulls, so earlier loads finish without touching it.
        mPullToRefreshLayout = pullToRefreshLayout;
        mCurPage = 1;
        loadData();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        mPullToRefreshLayout = pullToRefreshLayout;
        // For example, with pages 1 and 2 shown, this asks for page 3, and result appends its
        // rows.
        mCurPage++;
        loadData();
    }

    private void loadData() {
        // Any request still queued under this fragment's tag is dropped first, so only the newest
        // page request can deliver a result.
        MyApplication.instance().cancelPendingRequests(TAG);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.musicapp.example/dj.html",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The indicator is closed with code 0 on success. mCurPage is read when
                        // the response arrives, not when the request was made.
                        if (mCurPage > 1) {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.loadmoreFinish(0);
                            }
                        } else {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.refreshFinish(0);
                            }
                        }
                        // An empty body skips parsing and leaves the list as it was.
                        if (response != null && response.length() != 0) {
                            result(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PreferencesUtils.showMsg(mActivity, mActivity.getString(R.string.net_error));
                        // Failures close the indicator with code 1. A failed refresh leaves
                        // mCurPage at 1.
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
                params.put("interfaceNo", interfaceNo);

                params.put("parentId", mCategoryEntry.getId());

                // Only interface "0006" adds an "order" parameter taken from the category.
                if (interfaceNo.equals("0006")) {
                    params.put("order", mCategoryEntry.getFenlei());
                }

                params.put("page", String.valueOf(mCurPage));
                // Each page asks for 20 songs.
                params.put("size", "20");
                return params;
            }

        };
        MyApplication.instance().addToRequestQueue(stringRequest, TAG);
    }

    private void result(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Rows are read only when the status field is "200". Any other status changes nothing,
            // and the pull indicator has already been closed.
            if (PreferencesUtils.isNull(jsonObject, "status").equals("200")) {
                String data = PreferencesUtils.isNull(jsonObject, "data");
                if (data == null || data.length() == 0) {
                    return;
                }
                List<SongEntry> list = new ArrayList<SongEntry>();
                SongEntry entry;
                // The "data" field holds a JSON array given as a string, so it is parsed a second
                // time. Each element becomes one SongEntry, and "clickNum" is stored as the
                // remark.
                JSONArray childJsonArray = new JSONArray(data);
                for (int j = 0; j < childJsonArray.length(); j++) {
                    entry = new SongEntry();
                    entry.setId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "id"));
                    entry.setName(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "name"));
                    entry.setAlbumId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j),
                            "albumId"));
                    entry.setSmallImage(PreferencesUtils.isNull(childJsonArray.getJSONObject(j),
                            "picSmall"));
                    entry.setLargeImage(PreferencesUtils.isNull(childJsonArray.getJSONObject(j),
                            "picLarge"));
                    entry.setSingerName(PreferencesUtils
                            .isNull(childJsonArray.getJSONObject(j), "singer"));
                    entry.setRemote(PreferencesUtils.isNull(childJsonArray.getJSONObject(j),
                            "fileUrl"));
                    entry.setRemark(PreferencesUtils
                            .isNull(childJsonArray.getJSONObject(j), "clickNum"));
                    // Duration is the only field read as an int; every other field is read as a
                    // string.
                    int duration = PreferencesUtils.getInt(childJsonArray.getJSONObject(j), "duration");
                    entry.setDuration(duration);
                    list.add(entry);
                }
                // An empty page changes nothing. After a load-more that returns nothing, mCurPage
                // stays advanced, so the next load-more skips ahead by another page.
                if (list.size() > 0) {
                    if (mCurPage > 1) {
                        // Later pages are added to the adapter's own list in place; page 1
                        // replaces the list and marks the data as loaded.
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
            // A network type of 0 stops playback with a message, and the queue, history and
            // service are left untouched.
            if (Utils.getNetworkType(mActivity) == 0) {
                PreferencesUtils.showMsg(mActivity, "请检查网络");
                return;
            }

            // The play queue is rebuilt from every loaded row, not just the tapped song, so the
            // service can move through the list.
            PlayerList.instance().clear();
            PlayerList.instance().addAll(mAdapter.getList());

            try {
                // The history table is cleared and refilled with the same rows. A database error
                // is only logged, and the song still plays.
                HistoryDb.instance(mActivity).getDb().deleteAll(SongEntry.class);
                HistoryDb.instance(mActivity).getDb().saveAll(mAdapter.getList());
            } catch (DbException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(mActivity, ElbeniaService.class);
            intent.setAction("com.elbenia.dj.excue.play");
            // The tapped SongEntry is passed to the service in the intent under "song".
            intent.putExtra("song", mAdapter.getList().get(position));
            mActivity.startService(intent);
        }

    };

    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        // Only the prepared event is subscribed, so the other branches in PlayerListener never run
        // from this registration.
        intentFilter.addAction("com.elbenia.dj.on.prepared");
        mActivity.registerReceiver(playerListener, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is paired with the single registration made on first view creation, on the same
        // activity.
        mActivity.unregisterReceiver(playerListener);
    }

    @Override
    public boolean onBackPressed() {
        // This always returns false; the fragment does no back handling of its own.
        return false;
    }

    protected class PlayerListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "com.elbenia.dj.on.prepared" is added to the filter in registerBroadcast. When it
            // arrives, the rows are redrawn.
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

}
