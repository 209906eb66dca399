/*
 * Shows the signed-in user's favourite songs in a pull-to-refresh list, fetched page by page from
 * a server by POST and played through a background service. Every load first reads the stored user
 * id; without one it opens the login screen and sends no request. Refresh resets the page to 1 and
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
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.login.LoginActivity;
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

public class CollectFrament extends BackHandledFragment implements PullToRefreshLayout.OnRefreshListener {

    protected final String TAG = "CollectFrament";

    private View rootView;
    private FragmentActivity mActivity;
    private PullToRefreshLayout mPullToRefreshLayout;
    @ViewInject(R.id.listView)
    PullableListView mListView;
    @ViewInject(R.id.title)
    TextView mTitleTextView;
    private SongAdapter mAdapter;
    private int mIndex;
    /**
     * mCurPage is the page the next or current request asks for. Refresh sets it to 1, and
     * load-more raises it by one.
     */
    private int mCurPage = 1;
    private PlayerListener playerListener = new PlayerListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is cached. A repeat call only detaches it from its old parent, while
        // the first call also injects views, sets up the list and registers the receiver once.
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
        // mActivity must be set before onCreateView, because initView and loadData use it.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Until a first page with songs arrives, each time the fragment becomes visible it calls
        // loadData again, which may open the login screen again.
        if (isVisibleToUser && !isLoadData) {
            loadData();
        }
    }

    private void initView() {
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView
                .findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);

        // This uses adapter mode 1, while the category list uses mode 0 with the same layout.
        mAdapter = new SongAdapter(mActivity, 1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);

        // The title is a fixed string, not taken from arguments.
        mTitleTextView.setText("我的收藏");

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
        // The layout is kept for the response handlers. It stays null before the first pull, so
        // the load started by initView closes no indicator.
        mPullToRefreshLayout = pullToRefreshLayout;
        mCurPage = 1;
        loadData();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        mPullToRefreshLayout = pullToRefreshLayout;
        mCurPage++;
        loadData();
    }

    private void loadData() {
        // The stored "USER_ID" is the login check. A null or empty value opens LoginActivity and
        // skips the request, including from refresh and load-more.
        String login = PreferencesUtils.getSharePreStr(mActivity, "USER_ID");
        if (login == null || login.length() == 0) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // Requests still queued under this tag are cancelled, so only the latest page request
        // delivers a result.
        MyApplication.instance().cancelPendingRequests(TAG);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.musicapp.example/dj.html",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A success closes the indicator with code 0 and a failure with code 1.
                        // Which indicator is closed depends on mCurPage when the reply arrives.
                        if (mCurPage > 1) {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.loadmoreFinish(0);
                            }
                        } else {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.refreshFinish(0);
                            }
                        }
                        if (response != null && response.length() != 0) {
                            result(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PreferencesUtils.showMsg(mActivity, mActivity.getString(R.string.net_error));
                        // A failed refresh keeps mCurPage at 1.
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
                params.put("interfaceNo", "0012");
                params.put("uid", login + "");

                params.put("page", String.valueOf(mCurPage));
                params.put("size", "10");
                return params;
            }

        };
        MyApplication.instance().addToRequestQueue(stringRequest, TAG);
    }

    private void result(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Rows are read only when status is "200" and "data" is a non-empty string. That
            // string is parsed again as a JSON array, one SongEntry per element.
            if (PreferencesUtils.isNull(jsonObject, "status").equals("200")) {
                String data = PreferencesUtils.isNull(jsonObject, "data");
                if (data == null || data.length() == 0) {
                    return;
                }
                List<SongEntry> list = new ArrayList<SongEntry>();
                SongEntry entry;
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
                    // Duration is read as an int, and "clickNum" goes into the remark.
                    int duration = PreferencesUtils.getInt(childJsonArray.getJSONObject(j), "duration");
                    entry.setDuration(duration);
                    list.add(entry);
                }
                // An empty page leaves the list unchanged and keeps mCurPage advanced. Page 1
                // replaces the rows and sets the inherited isLoadData flag, while later pages
                // append in place.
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
            // A network type of 0 shows a message and stops before the queue or history is
            // touched.
            if (Utils.getNetworkType(mActivity) == 0) {
                PreferencesUtils.showMsg(mActivity, "请检查网络");
                return;
            }

            // The queue and the history table both receive every loaded favourite. The history
            // database failing is logged and does not stop playback.
            PlayerList.instance().clear();
            PlayerList.instance().addAll(mAdapter.getList());

            try {
                HistoryDb.instance(mActivity).getDb().deleteAll(SongEntry.class);
                HistoryDb.instance(mActivity).getDb().saveAll(mAdapter.getList());
            } catch (DbException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(mActivity, ElbeniaService.class);
            // The service gets the play action and the tapped SongEntry under "song".
            intent.setAction("com.elbenia.dj.excue.play");
            intent.putExtra("song", mAdapter.getList().get(position));
            mActivity.startService(intent);
        }

    };

    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        // The filter holds only the prepared event, and it is registered once per cached view.
        intentFilter.addAction("com.elbenia.dj.on.prepared");
        mActivity.registerReceiver(playerListener, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This unregisters the one receiver that was registered on first view creation.
        mActivity.unregisterReceiver(playerListener);
    }

    @Override
    public boolean onBackPressed() {
        // This always returns false; the fragment adds no back handling.
        return false;
    }

    protected class PlayerListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of all these actions, only the prepared event is registered, and it redraws the
            // rows. The other branches do nothing.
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
