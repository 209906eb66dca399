/*
 * Song search screen: it shows a grid of suggested keywords, a grid of the user's recent searches
 * and a result list that replaces the suggestions once a search returns songs. Suggestions come
 * from stored rows of type 0, or from a string-array resource when none are stored. A POST request
 * then replaces them and rewrites the stored copy. Recent searches are stored rows of type 1.
 * Typed searches (keyboard action) add to that history, while taps on either grid search without
 * recording. Tapping a result queues it in the player list, saves it and starts the playback
 * service. The broadcast receiver and all view setup depend on mActivity, which onAttach sets
 * before onCreateView runs.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.adapter.FjcAdpter;
import com.elbenia.dj.adapter.SongAdapter;
import com.elbenia.dj.db.HistoryDb;
import com.elbenia.dj.entry.SearchKey;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.frament.BaseFragment;
import com.elbenia.dj.service.ElbeniaService;
import com.elbenia.dj.service.PlayerList;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.view.MyGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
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

/**
 * Handles the search field's keyboard action itself, so a typed search is started from
 * onEditorAction.
 */
public class ThirdFrament extends BaseFragment implements
		TextView.OnEditorActionListener {

	/**
	 * Also used as the Volley request tag, so cancelPendingRequests(TAG) drops this fragment's
	 * outstanding suggestion or search request before a new one is queued.
	 */
	protected final String TAG = "ThirdFrament";
	@ViewInject(R.id.gridView)
	MyGridView mGridView;

	@ViewInject(R.id.histroy_gridView)
	MyGridView mHistroyGridView;

	@ViewInject(R.id.search_content)
	EditText mEditText;

	@ViewInject(R.id.listView)
	ListView mListView;

	/**
	 * mSignAdapter backs the suggestion grid (type 0 keys) and mInputAdapter backs the
	 * search-history grid (type 1 keys).
	 */
	private HistroyAdapter mSignAdapter;
	private HistroyAdapter mInputAdapter;
	private FragmentActivity mActivity;
	private SongAdapter mAdapter;
	/**
	 * Trimmed text of the search field, refreshed on every edit; searchSong checks it and
	 * getParams reads it when the request body is built.
	 */
	private String mContentString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached and reused when the view is recreated, so it must first be
		// removed from its old parent because a view can have only one parent. Injection, receiver
		// registration and initView therefore run only once.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.activity_third, container,
					false);
			ViewUtils.inject(this, rootView);
			registerBroadcast();
			initView();
		}
		return rootView;
	}

	private View rootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FragmentActivity or this cast throws; onAttach runs before
		// onCreateView, so initView and registerBroadcast can rely on it.
		mActivity = (FragmentActivity) activity;
	}

	/**
	 * Both adapters are created before updateInput, which writes into mInputAdapter. Stored or
	 * resource suggestions are shown at once, and loadData swaps in the server list when it
	 * answers.
	 */
	private void initView() {
		mSignAdapter = new HistroyAdapter(mActivity);
		mGridView.setAdapter(mSignAdapter);
		mGridView.setOnItemClickListener(onSignClickListener);

		mInputAdapter = new HistroyAdapter(mActivity);
		mHistroyGridView.setAdapter(mInputAdapter);
		mHistroyGridView.setOnItemClickListener(onHistroyClickListener);

		updateInput();

		// findSearchKeys returns null when the query fails and an empty list when nothing is
		// stored; both cases fall back to the resource array.
		List<SearchKey> list = findSearchKeys(0);
		if (list == null || list.size() == 0) {
			list = getLocalList();
		}
		mSignAdapter.setList(list);

		mAdapter = new SongAdapter(mActivity, 0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemClickListener);

		mEditText.setOnEditorActionListener(this);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only a truly empty field brings the suggestion panel back and hides results.
				// Text of just spaces keeps the current view but leaves mContentString empty, so
				// searchSong refuses it.
				mContentString = s.toString().trim();
				if (s == null || s.length() == 0) {
					rootView.findViewById(R.id.search_sign).setVisibility(
							View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		loadData();
	}

	/**
	 * Requests the suggestion list (interfaceNo 0010, first page, up to 100 names). An empty
	 * response, a status other than "200" or an empty data field leaves the current grid as it is.
	 */
	private void loadData() {
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"http://api.musicsite.example/dj.html",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response == null || response.length() == 0) {
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (PreferencesUtils.isNull(jsonObject, "status")
									.equals("200")) {
								String array = PreferencesUtils.isNull(
										jsonObject, "data");
								if (array == null || array.length() == 0) {
									return;
								}
								List<SearchKey> list = new ArrayList<SearchKey>();
								JSONArray childJsonArray = new JSONArray(array);
								for (int j = 0; j < childJsonArray.length(); j++) {
									SearchKey key = new SearchKey();
									key.setName(PreferencesUtils.isNull(
											childJsonArray.getJSONObject(j),
											"name"));
									list.add(key);
								}
								// Only a non-empty list replaces the grid and the stored copy, so
								// an empty server answer never wipes the existing suggestions.
								if (list.size() > 0) {
									mSignAdapter.setList(list);
									mSignAdapter.notifyDataSetChanged();
									// 保存到本地
									try {
										// Type 0 rows are deleted before saveAll so the stored
										// suggestions are replaced rather than appended to; a
										// database error is only logged, and the grid already
										// shows the new list.
										HistoryDb.instance(mActivity).getDb()
												.delete(SearchKey.class,
														WhereBuilder.b("type",
																"=", 0));
										HistoryDb.instance(mActivity).getDb()
												.saveAll(list);
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
								Log.i(TAG, array);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						PreferencesUtils.showMsg(mActivity,
								mActivity.getString(R.string.net_error));
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("interfaceNo", "0010");
				params.put("page", "1");
				params.put("size", "100");
				return params;
			}
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}

	/**
	 * Returns at most 20 keys of the given type, newest createTime first. For example, 25 saved
	 * history entries yield the 20 most recent. On a database error it returns null.
	 */
	private List<SearchKey> findSearchKeys(int type) {
		List<SearchKey> list = null;
		try {
			list = HistoryDb
					.instance(mActivity)
					.getDb()
					.findAll(
							Selector.from(SearchKey.class)
									.where("type", "=", type)
									.orderBy("createTime", true).limit(20));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Each entry of the signs array becomes a key with only its name set.
	 */
	private List<SearchKey> getLocalList() {
		List<SearchKey> list = new ArrayList<SearchKey>();
		String[] stringArray = getResources().getStringArray(R.array.signs);
		for (int i = 0; i < stringArray.length; i++) {
			SearchKey searchKey = new SearchKey();
			searchKey.setName(stringArray[i]);
			list.add(searchKey);
		}
		return list;
	}

	/**
	 * With no saved history the adapter's list is emptied and the whole history section hidden;
	 * otherwise the list is replaced and the section shown.
	 */
	private void updateInput() {
		List<SearchKey> list = findSearchKeys(1);
		if (list == null || list.size() == 0) {
			mInputAdapter.getList().clear();
			rootView.findViewById(R.id.search_history).setVisibility(
					View.GONE);
		} else {
			mInputAdapter.setList(list);
			mInputAdapter.notifyDataSetChanged();
			rootView.findViewById(R.id.search_history).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Bound to the clear button by ViewUtils.inject. It deletes only type 1 rows, so stored
	 * suggestions survive. The refresh then hides the history section.
	 */
	@OnClick(R.id.button_clear)
	public void history_clear(View v) {
		try {
			HistoryDb
					.instance(mActivity)
					.getDb()
					.delete(SearchKey.class,
							WhereBuilder.b("type", "=", 1));
			updateInput();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * type 1 records the query in history before searching, while type 0 (grid taps) searches
	 * without recording. A null activity means the fragment is detached, so nothing is done.
	 */
	private void searchSong(final int type) {
		if (mActivity == null) {
			return;
		}
		if (mContentString == null || mContentString.length() == 0) {
			PreferencesUtils.showMsg(mActivity, "请输入搜索内容");
			return;
		}
		if (type == 1) {
			SearchKey key = new SearchKey();
			key.setName(mContentString);
			key.setType(1);
			// createTime sets the newest-first order used by findSearchKeys.
			key.setCreateTime(System.currentTimeMillis());
			try {
				HistoryDb.instance(mActivity).getDb().save(key);
				updateInput();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		// The keyboard is hidden one second later on the main thread, after the editor action has
		// finished.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			}
		}, 1000);

		// Cancelling first means a slow earlier search or suggestion response can no longer
		// overwrite the list for this query.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"http://api.musicsite.example/dj.html",
				new Response.Listener<String>() {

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
						PreferencesUtils.showMsg(mActivity,
								mActivity.getString(R.string.net_error));
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("interfaceNo", "0011");
				params.put("keyword", mContentString);
				params.put("page", "1");
				params.put("size", "100");
				return params;
			}
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}

	/**
	 * Builds one SongEntry per element of the data array, copying the text fields and reading
	 * duration as an int. Only a non-empty result hides the suggestion panel and shows the list;
	 * zero songs, a non-200 status or bad JSON leave the screen unchanged.
	 */
	private void result(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (PreferencesUtils.isNull(jsonObject, "status").equals("200")) {
				String array = PreferencesUtils.isNull(jsonObject, "data");
				if (array == null || array.length() == 0) {
					return;
				}
				List<SongEntry> list = new ArrayList<SongEntry>();
				JSONArray childJsonArray = new JSONArray(array);
				for (int j = 0; j < childJsonArray.length(); j++) {
					SongEntry entry = new SongEntry();
					entry.setId(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "id"));
					entry.setName(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "name"));
					entry.setAlbumId(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "albumId"));
					entry.setSmallImage(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "picSmall"));
					entry.setLargeImage(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "picLarge"));
					entry.setSingerName(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "singer"));
					entry.setRemote(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "fileUrl"));
					entry.setRemark(PreferencesUtils.isNull(
							childJsonArray.getJSONObject(j), "clickNum"));
					int duration = PreferencesUtils.getInt(
							childJsonArray.getJSONObject(j), "duration");
					entry.setDuration(duration);
					list.add(entry);
				}
				if (list.size() > 0) {
					rootView.findViewById(R.id.search_sign).setVisibility(
							View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// The search action or the Enter key runs a search that is recorded in the history
		// (type 1). The Enter key comes down and up, and only its down event searches.
		if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN)) {
			searchSong(1);
			// Returning true marks the action as consumed; every other action, and the Enter key's
			// up event, returns false and keeps the editor's default handling.
			handled = true;
		}
		return handled;
	}

	/**
	 * setText fires the TextWatcher, which updates mContentString before searchSong reads it; type
	 * 0 keeps suggestion taps out of the history.
	 */
	private AdapterView.OnItemClickListener onSignClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SearchKey content = mSignAdapter.getList().get(position);
			mEditText.setText(content.getName());
			searchSong(0);
		}
	};
	/**
	 * Re-running a past search with type 0 does not add another history row.
	 */
	private AdapterView.OnItemClickListener onHistroyClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SearchKey content = mInputAdapter.getList().get(position);
			mEditText.setText(content.getName());
			searchSong(0);
		}
	};

	/**
	 * The song is queued in the player list and saved before the service is started with the play
	 * action and the song as an extra. A failed save is only logged, and playback still starts.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 添加到列表中
			PlayerList.instance().addSong(mAdapter.getList().get(position));
			try {
				HistoryDb.instance(mActivity).getDb()
						.save(mAdapter.getList().get(position));
			} catch (DbException e) {
				e.printStackTrace();
			}
			// 开始播放
			Intent intent = new Intent(mActivity, ElbeniaService.class);
			intent.setAction("com.elbenia.dj.excue.play");
			intent.putExtra("song", mAdapter.getList().get(position));
			mActivity.startService(intent);
		}
	};

	/**
	 * Shared by both grids; the holder kept in each row's tag lets a recycled row skip
	 * findViewById and only reset its title.
	 */
	private class HistroyAdapter extends FjcAdpter<SearchKey> {

		public HistroyAdapter(Context mContext) {
			super(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchKey item = mList.get(position);
			Holder holder;
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_gridview_category, null);
				holder.textView1 = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			holder.textView1.setText(item.getName());
			return convertView;
		}
	}

	/**
	 * One receiver instance, so the object registered in registerBroadcast is the same one
	 * onDestroy unregisters.
	 */
	private PlayerListener playerListener = new PlayerListener();

	/**
	 * Only the prepared action is added to the filter, and the receiver is registered on the
	 * activity rather than the view.
	 */
	public void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elbenia.dj.on.prepared");
		mActivity.registerReceiver(playerListener, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.unregisterReceiver(playerListener);
	}

	/**
	 * When a song reports prepared, the result list is redrawn so its rows reflect the new player
	 * state.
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

			} else if (intent.getAction()
					.equals("com.elbenia.dj.on.bufferingupdate")) {

			}
		}
	}
}
