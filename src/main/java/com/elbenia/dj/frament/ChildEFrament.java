/*
 * Lists music categories in a two-column grid and, when one is tapped, replaces the second_frament
 * container with a ChildFFrament that gets the chosen CategoryEntry and interfaceNo "0006". While
 * isLoadData is false, each visible hint makes loadData post one request (interfaceNo "0005") for
 * page 1 of 20 items. result turns the reply into CategoryEntry objects that replace the adapter
 * list. The layout is the same frament_child_d as in ChildDFrament; a failed request only shows
 * the net_error message.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.entry.CategoryEntry;
import com.elbenia.dj.utils.PreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildEFrament extends BaseFragment {
	protected final String TAG = "ChildEFrament";

	@ViewInject(R.id.gridView)
	GridView mGridView;
	private MyAdapter mAdapter;
	private View rootView;
	/**
	 * Read from the arguments Bundle in onCreateView.
	 */
	private int mIndex;
	private FragmentActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment must be created with an arguments Bundle; without one getArguments()
		// returns null and this call throws.
		mIndex = this.getArguments().getInt("index");
		// The root view is built once and reused; returning it requires first detaching it from
		// any old parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.frament_child_d, container, false);
			ViewUtils.inject(this, rootView);
			initView();
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FragmentActivity) activity;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !isLoadData) {
			loadData();
		}
	}

	private void initView() {
		// onAttach sets mActivity before onCreateView calls initView, so the adapter gets the host
		// activity as its context.
		mAdapter = new MyAdapter(mActivity);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(onItemClickListener);
	}

	private void loadData() {

		// Cancels any request still pending under TAG before queuing this one under the same tag.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.dj-music.example/dj.html", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (response == null || response.length() == 0) {
					return;
				}
				result(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				PreferencesUtils.showMsg(mActivity, mActivity.getString(R.string.net_error));

			}
		}) {

			// 在这里设置需要post的参数
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("interfaceNo", "0005");
				// The page is fixed at 1, so only the first 20 categories are requested.
				params.put("page", "1");
				params.put("size", "20");
				return params;
			}

		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle args = new Bundle();
			args.putSerializable("category", mAdapter.getList().get(position));
			// The opened fragment gets the category plus the interface number for its own request.
			args.putString("interfaceNo", "0006");
			ChildFFrament songListFrament = new ChildFFrament();
			songListFrament.setArguments(args);
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction tx = fm.beginTransaction();
			tx.replace(R.id.second_frament, songListFrament);
			// Adding to the back stack lets the back button bring this grid back, and onCreateView
			// then reattaches the kept rootView.
			tx.addToBackStack(null);
			tx.commit();
		}

	};

	/**
	 * Accepts only a reply whose "status" is the string "200" and whose "data" holds a JSON array
	 * as text. A JSONException from any element drops the whole batch, and an empty array leaves
	 * the adapter and isLoadData as they were.
	 */
	private void result(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (PreferencesUtils.isNull(jsonObject, "status").equals("200")) {
				String data = PreferencesUtils.isNull(jsonObject, "data");
				if (data != null && data.length() != 0) {
					List<CategoryEntry> list = new ArrayList<CategoryEntry>();
					JSONArray childJsonArray = new JSONArray(data);
					for (int j = 0; j < childJsonArray.length(); j++) {
						CategoryEntry entry = new CategoryEntry();
						entry.setId(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "id"));
						entry.setTitle(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "name"));
						// Here the "order" field is stored in fenlei; no type is read.
						entry.setFenlei(PreferencesUtils.isNull(childJsonArray.getJSONObject(j), "order"));
						list.add(entry);
					}
					if (list.size() > 0) {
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

	private class MyAdapter extends FjcAdpter<CategoryEntry> {

		/**
		 * True on odd rows of the two-column grid.
		 */
		private boolean bSel;

		public MyAdapter(Context _context) {
			super(_context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells reuse the Holder kept as their tag, so findViewById runs only when a
			// cell is first inflated.
			CategoryEntry data = mList.get(position);
			Holder holder;
			if (convertView != null) {
				holder = (Holder) convertView.getTag();

			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_category, null);
				holder.textView1 = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			// Both text and background are set on every call, because a recycled cell still shows
			// its previous item's values.
			holder.textView1.setText(data.getTitle());
			// Cells 0 and 3 get one color and cells 1 and 2 the other. This repeats every four
			// cells, giving a checkerboard in two columns. bSel is taken from the cell's row, so
			// the colors do not depend on the order in which getView is called.
			bSel = (position / 2) % 2 == 1;
			if (position % 2 == 1) {
				if (bSel == false) {
					holder.textView1.setBackgroundColor(0xFF5E5278);
					bSel = true;
				} else {
					holder.textView1.setBackgroundColor(0xFFA289B3);
					bSel = false;
				}
			} else {
				if (bSel == false) {
					holder.textView1.setBackgroundColor(0xFFA289B3);
				} else {
					holder.textView1.setBackgroundColor(0xFF5E5278);
				}
			}

			return convertView;
		}

	}
}
