/*
 * Shows one category's songs in a two-column pull-to-refresh grid, fetched page by page from a
 * remote API in a sort order chosen by the "index" argument. The first load runs when the fragment
 * becomes visible to the user, and is skipped once a page-one load has filled the grid. Pull-down
 * resets to page 1 and pull-up asks for the next page. loadData builds a POST request whose
 * parameters read mIndex, mCategoryEntry and mCurPage at send time, and result turns the JSON
 * reply into SongEntry items that either replace or extend the adapter's list. Tapping a cell
 * opens WebActivity with that song.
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
import com.elbenia.dj.entry.CategoryEntry;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenleiVideoFrament extends BackHandledFragment implements PullToRefreshLayout.OnRefreshListener{
	
	private View rootView;
	/**
	 * Screen width in pixels, read in onAttach and used by the adapter to size each grid cell.
	 */
	private int mWith;
	private RemoteImage  mRemoteImage;
	protected final String TAG = "FenleiVideoFrament";
	private Context mContext;
	private FragmentActivity mActivity;
	/**
	 * Sort selector taken from the "index" argument: 0, 1 or any other value picks one of three
	 * order values in getParams.
	 */
	private int mIndex;
	private MyAdapter mAdapter;
	/**
	 * Set only by onRefresh or onLoadMore, so it is null during the first, visibility-driven load;
	 * both request callbacks check it before ending the refresh or load-more animation.
	 */
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Page to request next; 1 means a full reload that replaces the list, and higher values append
	 * to it.
	 */
	private int mCurPage = 1;
	@ViewInject(R.id.gridView)
	PullableGridView mGridView;
	private CategoryEntry mCategoryEntry;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needs an arguments bundle; a missing "index" key reads as 0.
		mIndex = getArguments().getInt("index");
		mContext = inflater.getContext();
		
		// The inflated view is kept when the fragment's view is recreated. A View can have only
		// one parent, so it is detached from the old one before being returned again, and
		// inflation, injection and setup run only the first time.
		if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.frament_child_b, container, false);
            ViewUtils.inject(this, rootView);
            // mActivity is already set here because onAttach runs before onCreateView.
            mRemoteImage = new RemoteImage(mActivity);
            mRemoteImage.initOptionOne(R.drawable.playerbar_default_pic);
            initView();
        }
        return rootView;
	}
	
	/**
	 * Must be called before the first load, because getParams calls getId on this entry.
	 */
	public void setCategory(CategoryEntry categoryEntry){
		mCategoryEntry = categoryEntry;
	}
	
	
	private void initView() {
		PullToRefreshLayout pullToRefreshLayout = ((PullToRefreshLayout) rootView.findViewById(R.id.refresh_view));
        pullToRefreshLayout.setOnRefreshListener(this);
		mAdapter = new MyAdapter(mContext);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(onItemClickListener);
		// Image loading pauses while the grid is flung, but not during ordinary scrolling.
		mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		mGridView.setFocusable(false);
	}
	
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loads the first time the page is shown, and again on later shows until a page-one load
		// has delivered items.
		if(isVisibleToUser && !isLoadData){
			loadData();
		}
	}
	
	
	private void loadData(){
		// Cancels any request still pending under this tag, so a quick refresh followed by
		// load-more delivers only the latest reply, since Volley does not call back for cancelled
		// requests.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.djmusic.example/dj.html",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 0 = success
						if (mCurPage > 1) {
							if(mPullToRefreshLayout != null)
		    					mPullToRefreshLayout.loadmoreFinish(0);
		                } else {
		                	if(mPullToRefreshLayout != null)
		    					mPullToRefreshLayout.refreshFinish(0);
		                }
						// The animation is stopped before the body is checked, so an empty reply
						// still ends it but leaves the grid unchanged.
						if(response == null || response.length() == 0)
							return;
						result(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						PreferencesUtils.showMsg(mActivity, mActivity.getString(R.string.net_error));
						// 1 = failure
						if (mCurPage > 1) {
							// The failed page is asked for again on the next load-more.
							mCurPage--;
							if(mPullToRefreshLayout != null)
		    					mPullToRefreshLayout.loadmoreFinish(1);
		                } else {
		                	if(mPullToRefreshLayout != null)
		    					mPullToRefreshLayout.refreshFinish(1);
		                }
					}
		}
		) {
			protected java.util.Map<String, String> getParams() 
    		{
				java.util.Map<String, String> params = new HashMap<String, String>();
				params.put("interfaceNo", "0004");
				// Worked case: index 1 on page 3 sends order=click_num, page=3 and size=30, plus
				// the interface number and the category id.
				if(mIndex == 0){
					params.put("order", "tjtime");
	    		}else if(mIndex == 1){
	    			params.put("order", "click_num");
	    		}else{
	    			params.put("order", "addtime");
	    		}
				
				params.put("parentId", mCategoryEntry.getId());
				params.put("page", String.valueOf(mCurPage));
				params.put("size", "30");
    			return params;
    		};
		};
		// Queued under TAG so that the next loadData call can cancel it.
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}
	
	
	
	/**
	 * 处理返回数据
	 */
	private void result(String response){
		// Expects a reply with a status and a data array. Any status other than "200", an empty
		// data field or malformed JSON leaves the grid as it was.
		try {
			JSONObject jsonObject = new JSONObject(response);
			if(PreferencesUtils.isNull(jsonObject, "status").equals("200")){
				String data = PreferencesUtils.isNull(jsonObject, "data");
				if(data != null && data.length() != 0){
					List<SongEntry> list = new ArrayList<SongEntry>();
					JSONArray childJsonArray = new JSONArray(data);
					// Each array element becomes one SongEntry; duration is read as an int, and
					// every other field is read as a string.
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
						entry.setDuration(duration);
						list.add(entry);
					}
					// An empty array changes nothing. On page 1, isLoadData then stays false, so
					// the load is retried the next time the page becomes visible.
					if(list.size() > 0){
						if (mCurPage > 1) {
							mAdapter.getList().addAll(list);
							mAdapter.notifyDataSetChanged();
		
		                } else {
		                	mAdapter.setList(list);
		                	// Only a non-empty page-one load marks the data as loaded, which stops
		                	// setUserVisibleHint from loading again.
		                	isLoadData = true;
		                	mAdapter.notifyDataSetChanged();
		                }
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FragmentActivity)activity;
		WindowManager wm = mActivity.getWindowManager();
		// Pixel width of the display, used in getView to size each cell.
		mWith = wm.getDefaultDisplay().getWidth();
	}
	
	private class MyAdapter extends FjcAdpter<SongEntry>{
		public MyAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SongEntry data = mList.get(position);
			Holder holder = null;
			// Recycled views already carry a Holder tag and sized image params, so the sizing
			// below runs once per newly created cell.
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_mv, null);
				holder.imageView1 = (ImageView)convertView.findViewById(R.id.image);
				holder.textView1 = (TextView)convertView.findViewById(R.id.content);
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.imageView1.getLayoutParams();
				// The two columns share the screen width minus the pixel value dip2px returns for
				// 30.0f, and the height is 70 percent of the width. For example, on a 1080 px
				// screen where dip2px returns 90, width = (1080 - 90) / 2 = 495 and height = 495 *
				// 7 / 10 = 346.
				param.width = (mWith - PreferencesUtils.dip2px(mActivity,30.0f))/2;
				param.height = param.width * 7 /10;
				convertView.setTag(holder);
			}

			mRemoteImage.displayImage(data.getLargeImage(), holder.imageView1);
			holder.textView1.setText(data.getName());
			return convertView;
		}
		
	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		mPullToRefreshLayout = pullToRefreshLayout;
		// Resetting to 1 makes result replace the list rather than append to it.
		mCurPage = 1;
		loadData();
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		mPullToRefreshLayout = pullToRefreshLayout;
		// Incremented before the request; the error listener steps it back, so a failed page is
		// asked for again on the next pull-up.
		mCurPage++;
		loadData();
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(mActivity, WebActivity.class);
			// The position indexes the same list the adapter displays, so the tapped cell's
			// SongEntry is passed on.
			intent.putExtra("song", mAdapter.getList().get(position));
			startActivity(intent);
		}
	};

	@Override
	public boolean onBackPressed() {
		// Returns false, so the back press is not consumed by this fragment.
		return false;
	}
}
