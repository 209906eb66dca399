/*
 * Shows a three-column grid of CategoryEntry items, each with an image and a title, paged from the
 * same POST service with interfaceNo 0003 and 15 items a page. Loading follows the same pattern as
 * ChildAFrament. It runs on first visibility; pull-to-refresh resets mCurPage to 1, load-more
 * raises it, and result then replaces or appends the adapter list. Tapping a cell swaps a
 * ChildFFrament into the first_frament container and adds it to the back stack. Cell size is
 * worked out in MyAdapter from the screen width read in onAttach.
 */
package com.elbenia.dj.frament;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.RemoteImage;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.entry.CategoryEntry;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.view.PullToRefreshLayout;
import com.elbenia.dj.view.PullableGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildBFrament extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {

    protected final String TAG = "ChildBFrament";

    private View rootView;

    private FragmentActivity mActivity;

    private MyAdapter mAdapter;

    @ViewInject(R.id.gridView)
    PullableGridView mGridView;

    /**
     * 刷新view
     */
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * 分页的时候，当前页数
     */
    private int mCurPage = 1;

    /**
     * Taken from the inflater on every onCreateView. MyAdapter uses it to inflate cells and
     * convert dp.
     */
    private Context mContext;

    /**
     * 屏幕宽度
     */
    private int mWith;

    /**
     * 远程图片读取Util
     */
    private RemoteImage mRemoteImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.frament_child_b, container, false);
            ViewUtils.inject(this, rootView);

            // Built once with the cached root, using the default picture given to initOptionOne.
            // getView loads every cell image through it.
            mRemoteImage = new RemoteImage(mActivity);
            mRemoteImage.initOptionOne(R.drawable.playerbar_default_pic);

            initView();
        }

        return rootView;
    }

    private void initView() {
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);

        // mContext was set at the top of onCreateView, before this call.
        mAdapter = new MyAdapter(mContext);
        mGridView.setAdapter(mAdapter);
        // The three columns must match the division by 3 in MyAdapter.getView, so change both
        // together.
        mGridView.setNumColumns(3);
        mGridView.setOnItemClickListener(onItemClickListener);
        // With both flags true, the ImageLoader pauses during scroll and fling and resumes when
        // the grid comes to rest.
        mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mGridView.setFocusable(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // As in ChildAFrament, loads only until a first non-empty page has set isLoadData.
        if (isVisibleToUser && !isLoadData) {
            loadData();
        }
    }

    private void loadData() {
        MyApplication.instance().cancelPendingRequests(TAG);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://api.songs.example/dj.html",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Same finish handling as the song list: 0 on success, 1 on error, and
                        // nothing while the layout is still null.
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
                params.put("interfaceNo", "0003");
                params.put("page", String.valueOf(mCurPage));
                // Example: a second load-more sends page=3 and size=15.
                params.put("size", "15");
                return params;
            }
        };

        MyApplication.instance().addToRequestQueue(stringRequest, TAG);
    }

    private void result(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = PreferencesUtils.isNull(jsonObject, "status");
            // Responses with any other status are dropped silently.
            if (status.equals("200")) {
                String dataString = PreferencesUtils.isNull(jsonObject, "data");
                if (dataString == null || dataString.length() == 0) {
                    return;
                }

                // Entries reach the adapter only after every item parses; one bad item discards
                // the page.
                List<CategoryEntry> list = new ArrayList<CategoryEntry>();
                JSONArray childJsonArray = new JSONArray(dataString);
                for (int j = 0; j < childJsonArray.length(); j++) {
                    CategoryEntry categoryEntry = new CategoryEntry();
                    // Keys map as follows: singerId to id, picLarge to pic, albumId to note, and
                    // singer to title, which is the text under each cell.
                    categoryEntry.setId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "singerId"));
                    categoryEntry.setPic(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "picLarge"));
                    categoryEntry.setNote(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "albumId"));
                    categoryEntry.setTitle(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "singer"));
                    list.add(categoryEntry);
                }

                // An empty page leaves the grid unchanged, and on page 1 it keeps isLoadData false
                // so the next visibility triggers a load.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;

        WindowManager wm = mActivity.getWindowManager();
        // The width is read once per attach and kept for every cell size computed later.
        mWith = wm.getDefaultDisplay().getWidth();
    }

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

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle args = new Bundle();
            // The tapped entry is passed as a Serializable, together with a fixed interfaceNo of
            // 0009.
            args.putSerializable("category", mAdapter.getList().get(position));
            args.putString("interfaceNo", "0009");

            ChildFFrament songListFrament = new ChildFFrament();
            songListFrament.setArguments(args);

            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.replace(R.id.first_frament, songListFrament);
            // Being on the back stack, the grid comes back when the user presses back.
            tx.addToBackStack(null);
            tx.commit();
        }
    };

    private class MyAdapter extends FjcAdpter<CategoryEntry> {

        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // mList is the list held by FjcAdpter and filled through setList and getList in
            // result.
            CategoryEntry data = mList.get(position);
            Holder holder;
            // A recycled cell brings back its Holder through the tag, so its views are not looked
            // up again.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_album, null);

                holder.imageView1 = (ImageView) convertView.findViewById(R.id.image);
                holder.textView1 = (TextView) convertView.findViewById(R.id.content);

                // The cast requires the image and text to sit in a RelativeLayout in
                // item_gridview_album.
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.imageView1.getLayoutParams();
                // Example: if mWith is 1080 and dip2px returns 120 for 40, each cell is (1080 -
                // 120) / 3 = 320 px wide.
                lp1.width = (mWith - PreferencesUtils.dip2px(mContext, 40)) / 3;
                // The height is set equal to the width, so each image is square.
                lp1.height = lp1.width;

                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) holder.textView1.getLayoutParams();
                // Text width matches the image width, so the title lines up under its picture.
                lp2.width = (mWith - PreferencesUtils.dip2px(mContext, 40)) / 3;

                convertView.setTag(holder);
            }

            // Image and title are set on every call, because a recycled cell still shows the item
            // it held before.
            mRemoteImage.displayImage(data.getPic(), holder.imageView1);
            holder.textView1.setText(data.getTitle());

            return convertView;
        }
    }

}
