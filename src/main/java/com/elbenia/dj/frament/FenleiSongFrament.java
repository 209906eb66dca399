/*
 * Lists the songs of one category in a pull-to-refresh list, sorted by the key chosen through the
 * "index" argument. A page is loaded the first time the fragment becomes visible, and again on
 * pull-to-refresh or load-more. Each load POSTs the sort key, category id, page number mCurPage
 * and a size of 20 through the app's Volley queue. The parsed songs either replace the adapter
 * list (page 1) or extend it (later pages). Tapping a song copies the whole list into PlayerList
 * and the history table, then asks ElbeniaService to play it. setCategory must be called before
 * any load, and onAttach before onCreateView.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenleiSongFrament extends BackHandledFragment implements PullToRefreshLayout.OnRefreshListener {
    protected final String TAG = "FenleiSongFrament";
    private FragmentActivity mActivity;
    private View rootView;
    @ViewInject (R.id.listView)
    PullableListView myListView;
    private int mIndex;//记录是哪个栏目：推荐、最热、最新
    private SongAdapter mAdapter;
    private CategoryEntry mCategoryEntry;
    /**
     * Page number that starts at 1. Refresh resets it to 1, load-more adds one, and a failed
     * load-more takes one back off.
     */
    private int mCurPage = 1;
    private PlayerListener playerListener = new PlayerListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments holding an "index" int must be set before the view is built. The value picks
        // the sort key in getParams.
        mIndex = getArguments().getInt("index");

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.frament_child_a, container, false);
            ViewUtils.inject(this, rootView);
            initView();
            registerBroadcast();
        }
        return rootView;
    }

    public void setCategory(CategoryEntry categoryEntry) {
        this.mCategoryEntry = categoryEntry;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only while isLoadData is false. That flag is set only when a first page returns at
        // least one song, so an empty or failed first load is retried the next time the page
        // becomes visible.
        if (isVisibleToUser && !isLoadData) {
            loadData();
        }
    }

    private void initView() {
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);
        mAdapter = new SongAdapter(mActivity, 0);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The layout that last fired refresh or load-more, kept so the response callbacks can end its
     * animation. It stays null until the user first pulls, so the load triggered by visibility
     * finishes no animation.
     */
    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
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
        // Drops any pending request with this tag so an older response cannot arrive after the new
        // one. The tag is a fixed string, so pending requests of other instances of this fragment
        // are dropped too.
        MyApplication.instance().cancelPendingRequests("FenleiSongFrament");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.djmusic.example/dj.html",//发起请求
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // mCurPage tells which gesture started the load: above 1 means load-more,
                        // 1 means refresh. The finish calls pass 0 here and 1 in the error
                        // listener.
                        if (mCurPage > 1) {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.loadmoreFinish(0);
                            }
                        } else {
                            if (mPullToRefreshLayout != null) {
                                mPullToRefreshLayout.refreshFinish(0);
                            }
                        }
                        // With an empty body the animation has still been ended, but the list
                        // stays as it was.
                        if (response == null || response.length() == 0) {
                            return;
                        }
                        result(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                PreferencesUtils.showMsg(mActivity, mActivity.getString(R.string.net_error));
                // Example: page 3 is shown and a load-more for page 4 fails, so mCurPage drops
                // back from 4 to 3.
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
                params.put("interfaceNo", "0008");
                // Any index other than 0 or 1 falls through to the addtime order.
                if (mIndex == 0)
                    params.put("order", "djtjtime");//排序方式：addtime-->按添加顺序(最新)、click_num按点击次数-->(最热)  djtjtime-->(推荐)
                else if (mIndex == 1)
                    params.put("order", "click_num");
                else
                    params.put("order", "addtime");
                // Read when Volley builds the request body, so mCategoryEntry must already be set
                // or this line throws.
                params.put("parentId", mCategoryEntry.getId());//类型ID
                params.put("page", String.valueOf(mCurPage));//分页页码
                params.put("size", "20");//每页条数
                return params;
            }
        };
        MyApplication.instance().addToRequestQueue(stringRequest, "FenleiSongFrament");
    }

    private void result(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String resultCode = PreferencesUtils.isNull(jsonObject, "status");
            // Only status "200" is handled. Any other status leaves the list untouched and shows
            // no message.
            if (resultCode.equals("200")) {
                String dataObj = PreferencesUtils.isNull(jsonObject, "data");
                if (dataObj == null || dataObj.length() == 0)
                    return;
                List<SongEntry> list = new ArrayList<SongEntry>();
                // The "data" field arrives as a string and is parsed again as an array of song
                // objects.
                JSONArray childJsonArray = new JSONArray(dataObj);
                for (int j = 0; j < childJsonArray.length(); j++) {
                    SongEntry entry = new SongEntry();
                    entry.setId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "id"));
                    entry.setName(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "name"));
                    entry.setAlbumId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "albumId"));
                    entry.setSmallImage(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "picSmall"));
                    entry.setLargeImage(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "picLarge"));
                    entry.setSingerName(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "singer"));
                    entry.setRemote(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "fileUrl"));
                    entry.setRemark(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "clickNum"));
                    int duration = PreferencesUtils.getInt(childJsonArray.getJSONObject(j), "duration");
                    // The int duration is widened to long with the server's units unchanged.
                    entry.setDuration(duration);
                    list.add(entry);
                }
                // An empty page changes nothing on screen, and mCurPage keeps its raised value.
                // After an empty page 4, the next load-more asks for page 5.
                if (list.size() > 0) {
                    if (mCurPage > 1) {
                        // Later pages are appended to the existing list. Only a first page
                        // replaces the list and marks the fragment as loaded.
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
            // A parse error in any item throws away every item parsed before it, because the list
            // is applied only after the loop.
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When the network type is 0, only a message is shown and nothing is queued or played.
            if (Utils.getNetworkType(mActivity) == 0) {
                PreferencesUtils.showMsg(mActivity, "请检查网络");
            } else {
                // The whole list shown on screen becomes the new play queue, replacing the
                // previous one.
                PlayerList.instance().clear();
                PlayerList.instance().addAll(mAdapter.getList());
                try {
                    // The history table is wiped and refilled with the current list. A DbException
                    // is only printed, and playback still starts.
                    HistoryDb.instance(mActivity).getDb().deleteAll(SongEntry.class);
                    HistoryDb.instance(mActivity).getDb().saveAll(mAdapter.getList());
                } catch (DbException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(mActivity, ElbeniaService.class);
                intent.setAction("com.elbenia.dj.excue.play");
                // The tapped entry is the same object that was just added to PlayerList.
                intent.putExtra("song", mAdapter.getList().get(position));//SongEntry
                mActivity.startService(intent);
            }
        }
    };

    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        // Only the prepared action is registered, so the other branches in PlayerListener never
        // run through this registration.
        intentFilter.addAction("com.elbenia.dj.on.prepared");
        mActivity.registerReceiver(playerListener, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.unregisterReceiver(playerListener);
    }

    protected class PlayerListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch except prepared is empty. On prepared, the rows are redrawn.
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

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
