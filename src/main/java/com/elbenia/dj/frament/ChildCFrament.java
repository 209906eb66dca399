/*
 * Shows a paged grid of songs fetched from a POST endpoint, with pull-to-refresh and load-more,
 * and opens WebActivity for the tapped SongEntry. onAttach records the host activity and screen
 * width, onCreateView builds the root view once and reuses it, and setUserVisibleHint starts
 * loadData while no data has been loaded. onRefresh resets mCurPage to 1 and onLoadMore advances
 * it before calling loadData. result parses the reply into SongEntry objects and either replaces
 * the adapter list (page 1) or appends to it. mCurPage and mPullToRefreshLayout are shared between
 * the gesture callbacks and the network callbacks, which read them to decide which finish call to
 * make.
 */
package com.elbenia.dj.frament;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.elbenia.dj.activity.WebActivity;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.entry.SongEntry;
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

public class ChildCFrament extends BaseFragment  implements PullToRefreshLayout.OnRefreshListener {
	protected final String TAG = "ChildCFrament";

	@ViewInject(R.id.gridView)
	PullableGridView mGridView;
	private MyAdapter mAdapter;
	private View rootView;
	private Context mContext;
	private FragmentActivity mActivity;
	private RemoteImage mRemoteImage;
	/**
	 * Screen width in pixels, set in onAttach; getView sizes every image from it.
	 */
	private int mWith;
	/**
	 * Page number sent with each request, starting at 1; onLoadMore raises it before loading and
	 * the error path lowers it again.
	 */
	private int mCurPage = 1;
	/**
	 * Set only by onRefresh and onLoadMore, so a load started from setUserVisibleHint before any
	 * gesture finds it null and skips the finish calls.
	 */
	private PullToRefreshLayout mPullToRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = inflater.getContext();
		// The root view is kept across view recreations, for example when returning from the back
		// stack; it must be detached from its old parent first, since Android refuses to add a
		// view that already has a parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {

			rootView = inflater.inflate(R.layout.frament_child_b, container, false);
			// Fills the @ViewInject fields such as mGridView from rootView; initView uses
			// mGridView, so this must run first.
			ViewUtils.inject(this, rootView);
			// mActivity comes from onAttach, which runs before onCreateView, so it is set by this
			// point.
			mRemoteImage = new RemoteImage(mActivity);
			mRemoteImage.initOptionOne(R.drawable.playerbar_default_pic);
			initView();
		}
		return rootView;
	}

	private void initView() {

		PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(this);
		mAdapter = new MyAdapter(mContext);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(onItemClickListener);
		// Universal Image Loader pauses image loading while the grid is scrolled or flung and
		// resumes it when scrolling stops.
		mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		mGridView.setFocusable(false);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isLoadData only turns true after page 1 yields at least one song, so each time the tab
		// becomes visible before that, another load is attempted.
		if (isVisibleToUser && !isLoadData) {
			loadData();
		}
	}

	private void loadData() {

		// The request is queued under TAG below, and any earlier request filed under the same TAG
		// is cancelled here first.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.dj-music.example/dj.html", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				// The page number tells which gesture to end: above 1 it is a load-more, otherwise
				// a refresh. Success passes 0 here; the error path passes 1.
				if (mCurPage > 1) {
					if (mPullToRefreshLayout != null) {
						mPullToRefreshLayout.loadmoreFinish(0);
					}
				} else {
					if (mPullToRefreshLayout != null) {
						mPullToRefreshLayout.refreshFinish(0);
					}
				}

				// An empty body still ends the gesture above but leaves the list as it was.
				if (response == null || response.length() == 0) {
					return;
				}
				result(response);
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

			// 在这里设置需要post的参数
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("interfaceNo", "0004");
				// Volley calls getParams when it builds the POST body, so the page is read at that
				// moment rather than when the request object is created.
				params.put("page", String.valueOf(mCurPage));
				params.put("size", "20");
				return params;
			}

		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(mActivity, WebActivity.class);
			// The grid position indexes the adapter list directly.
			intent.putExtra("song", mAdapter.getList().get(position));
			startActivity(intent);
		}

	};

	/**
	 * Accepts only a reply whose "status" is the string "200" and whose "data" holds a JSON array
	 * of songs as text. A JSONException from any element drops the whole batch, because nothing
	 * reaches the adapter until the loop finishes.
	 */
	private void result(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (PreferencesUtils.isNull(jsonObject, "status").equals("200")) {
				String data = PreferencesUtils.isNull(jsonObject, "data");
				if (data != null && data.length() != 0) {
					List<SongEntry> list = new ArrayList<SongEntry>();
					JSONArray childJsonArray = new JSONArray(data);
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
						// duration is read with getInt and stored as a number; every other field
						// is kept as a string.
						int duration = PreferencesUtils.getInt(childJsonArray.getJSONObject(j), "duration");
						entry.setDuration(duration);
						list.add(entry);
					}
					// An empty page changes nothing: no list is set or appended, and mCurPage
					// keeps its value.
					if (list.size() > 0) {
						// Later pages are appended to the existing list; page 1 replaces it and
						// sets isLoadData, which stops setUserVisibleHint from reloading.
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
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class MyAdapter extends FjcAdpter<SongEntry> {
		public MyAdapter(Context _context) {
			super(_context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SongEntry data = mList.get(position);
			Holder holder;
			if (convertView != null) {
				holder = (Holder) convertView.getTag();

			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_mv, null);
				holder.imageView1 = (ImageView) convertView.findViewById(R.id.image);
				holder.textView1 = (TextView) convertView.findViewById(R.id.content);

				// Sizing happens only when a cell is first inflated; recycled cells keep the
				// layout params set here.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView1.getLayoutParams();
				// Two images per row with 30dp of total margin: on a 1080-pixel screen where 30dp
				// is 90 pixels, width is (1080 - 90) / 2 = 495 and height 495 * 7 / 10 = 346 after
				// integer division.
				params.width = (mWith - PreferencesUtils.dip2px(mActivity, 30)) / 2;
				params.height = params.width * 7 / 10;

				convertView.setTag(holder);
			}

			mRemoteImage.displayImage(data.getLargeImage(), holder.imageView1);
			holder.textView1.setText(data.getName());

			return convertView;
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast requires the host to be a FragmentActivity.
		mActivity = (FragmentActivity) activity;
		WindowManager wm = mActivity.getWindowManager();
		mWith = wm.getDefaultDisplay().getWidth();
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Keeping the layout lets the network callbacks end this refresh; resetting to page 1
		// makes result replace the list instead of appending.
		mPullToRefreshLayout = pullToRefreshLayout;
		mCurPage = 1;
		loadData();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page is raised before loading; if the request fails, onErrorResponse lowers it back.
		mPullToRefreshLayout = pullToRefreshLayout;
		mCurPage += 1;
		loadData();
	}
}
