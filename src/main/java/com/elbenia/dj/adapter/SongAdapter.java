/*
 * Binds SongEntry rows into a list layout and wires each row's download, share and collect buttons
 * to that row's song. getView highlights the song that PlayerList reports as current and numbers
 * every row. The type value, fixed at construction, decides whether the collect button calls
 * collect or cancel. download checks the local database and the file before handing the song to
 * MyDownLoad. collect and cancel need a stored USER_ID and post a form request through the
 * application's Volley queue under TAG, showing the server's msg when the reply succeeds.
 */
package com.elbenia.dj.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.MyDownLoad;
import com.elbenia.dj.R;
import com.elbenia.dj.db.DownloadDb;
import com.elbenia.dj.entry.SongEntry;
import com.elbenia.dj.login.LoginActivity;
import com.elbenia.dj.service.PlayerList;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SongAdapter extends FjcAdpter<SongEntry> {
	protected final String TAG = "SongAdapter";
	/**
	 * A value of 0 makes the collect button call collect and take the first label; any other value
	 * calls cancel and takes the second label.
	 */
	private int type;

	public SongAdapter(Context context,int type) {
		super(context);
		mContext = context;
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// mList and mContext come from FjcAdpter; position indexes mList directly, so it must lie
		// within the list.
		final SongEntry data = mList.get(position);
		Holder holder = null;
		// When the list hands back a recycled row, the Holder stored as its tag is reused;
		// otherwise the layout is inflated and its views are cached in a new Holder.
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_song,null);
			holder.imageView1 = (ImageView) convertView.findViewById(R.id.play_status);
			holder.textView1 = (TextView) convertView.findViewById(R.id.num);
			holder.textView2 = (TextView) convertView
					.findViewById(R.id.singer_name);
			holder.textView3 = (TextView) convertView
					.findViewById(R.id.clickNo);
			holder.textView4 = (TextView) convertView
					.findViewById(R.id.duration);
			holder.textView5 = (TextView) convertView
					.findViewById(R.id.song_name);
			TextView collecTextView = (TextView) convertView
					.findViewById(R.id.text_collect);
			// The label is set only on inflation, because type never changes after construction
			// and a recycled row already carries the right text.
			if(type==0){
				collecTextView.setText("收藏");
			}else{
				collecTextView.setText("取消");
			}
			convertView.setTag(holder);
		}
		// Bound on every call so recycled rows act on their current song
		convertView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				download(data);
			}
		});
		convertView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				share(data);
			}
		});
		convertView.findViewById(R.id.collect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(type==0){
					collect(data);
				}else{
					cancel(data);
				}
			}
		});
		// Both branches set the same four attributes because a recycled row may still show a
		// previous song's highlight. The current row shows the fun panel, a tinted background and
		// the play_status icon in place of its number.
		SongEntry songEntry = PlayerList.instance().getCurrentSong();
		if (songEntry != null && songEntry.getId().equals(data.getId())) {
			convertView.findViewById(R.id.fun).setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(0x605b5b5b);
			holder.imageView1.setVisibility(View.VISIBLE);
			holder.textView1.setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.fun).setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.imageView1.setVisibility(View.GONE);
			holder.textView1.setVisibility(View.VISIBLE);
		}
		// Numbers are one-based: position 0 shows "1".
		holder.textView1.setText(String.valueOf(position + 1));
		holder.textView2.setText(data.getSingerName());
		holder.textView3.setText(data.getRemark());
		holder.textView5.setText(data.getName());
		String time = PreferencesUtils.formatLongTime(data.getDuration());
		holder.textView4.setText(time);
		return convertView;
	}
	
	/**
	 * The download is skipped only when the database holds a record with isDownload = 1 for this
	 * id and a file named after the song exists in the download directory. A record without the
	 * file, or a DbException, falls through and downloads again.
	 */
	public void download(SongEntry songEntry){
		try {
			SongEntry sEntry = DownloadDb.instance(mContext).getDb().findFirst(Selector.from(SongEntry.class).where("isDownload", "=", 1).and("id", "=", songEntry.getId()));
			String path = Utils.getDownload(mContext)+File.separator+songEntry.getName();
			if(sEntry!=null && Utils.fileIsExists(path)){
				PreferencesUtils.showMsg(mContext, "已下载");
				return;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Every path that reaches here adds the song to MyDownLoad, starts its download and then
		// tells the user.
		MyDownLoad.instance(mContext).addSong(songEntry);
		MyDownLoad.instance(mContext).download(songEntry,false);
		PreferencesUtils.showMsg(mContext, "开始下载");
	}
	
	public void share(SongEntry songEntry){
		// Initializes ShareSDK on every call, then builds a one-key share from the song's name,
		// singer, stream URL and large image, plus a play page built from the song id.
		ShareSDK.initSDK(mContext, "YOUR_SHARESDK_APP_KEY");
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(songEntry.getName());
        oks.setText(songEntry.getSingerName());
        oks.setMusicUrl(songEntry.getRemote());
        oks.setImageUrl(songEntry.getLargeImage());
        oks.setUrl("http://m.musicsite.example/play/"+songEntry.getId()+".htm");
        oks.setSiteUrl("http://m.musicsite.example/dj/");
        oks.setSilent(true);
        oks.show(mContext);
	}
	
	
	
	/**
	 * Without a stored USER_ID the user is sent to LoginActivity and nothing is posted; the id is
	 * final so that getParams can read it when the request is sent.
	 */
	public void collect(final SongEntry songEntry){
		final String login = PreferencesUtils.getSharePreStr(mContext, "USER_ID");
		if(login==null || login.length()==0){
			Intent intent = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(intent);
			return;
		}
		// Pending requests under TAG are cancelled before this one is queued under the same tag,
		// so collect and cancel calls from this adapter share that tag.
		MyApplication.instance().cancelPendingRequests(TAG);
		final String url = "http://api.musicsite.example/dj.html";
		StringRequest stringRequest=new StringRequest(Request.Method.POST,url,
				new Response.Listener<String>() {
					// The server's msg is shown only when the body parses, status is "200" and
					// data is non-empty; any other reply is dropped silently. The early returns
					// also skip the final log line, which a JSONException still reaches.
					@Override
					public void onResponse(String string) {
						if (string == null || string.length() == 0)
							return;
						try {
							JSONObject jsonObject = new JSONObject(string);
							if (!PreferencesUtils.isNull(jsonObject, "status").equals("200"))
								return;
							String data = PreferencesUtils.isNull(jsonObject, "data");
							if (data == null || data.length() == 0)
								return;
							PreferencesUtils.showMsg(mContext, PreferencesUtils.isNull(jsonObject, "msg"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i(TAG, string);
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On any Volley error, the net_error string is shown instead.
						PreferencesUtils.showMsg(mContext, mContext.getString(R.string.net_error));
					}
				}
		){
			// Volley calls this to build the POST form. Besides interfaceNo, it sends the user id,
			// the song's id and name, the album id as singer_id, and the singer name.
			protected Map<String,String> getParams() {
				Map<String,String> map = new HashMap<String,String>();
				map.put("interfaceNo", "0013");
				map.put("uid", login);
				map.put("music_id",songEntry.getId());
				map.put("music_name",songEntry.getName());
				map.put("singer_id",songEntry.getAlbumId());
				map.put("singer_name", songEntry.getSingerName());
				return map;
			};
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}
	
	/**
	 * Uses the same login check, cancel-by-tag and reply handling as collect, but the form carries
	 * only interfaceNo, uid and music_id.
	 */
	public void cancel(final SongEntry songEntry){
		final String login = PreferencesUtils.getSharePreStr(mContext, "USER_ID");
		if(login==null || login.length()==0){
			Intent intent = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(intent);
			return;
		}
		MyApplication.instance().cancelPendingRequests(TAG);
		final String url = "http://api.musicsite.example/dj.html";
		StringRequest stringRequest=new StringRequest(Request.Method.POST,url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String string) {
						if (string == null || string.length() == 0)
							return;
						// The body is logged here, before parsing, and again at the end unless an
						// early return is taken.
						Log.i(TAG, string);
						try {
							JSONObject jsonObject = new JSONObject(string);
							if (!PreferencesUtils.isNull(jsonObject, "status").equals("200"))
								return;
							String data = PreferencesUtils.isNull(jsonObject, "data");
							if (data == null || data.length() == 0)
								return;
							PreferencesUtils.showMsg(mContext, PreferencesUtils.isNull(jsonObject, "msg"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i(TAG, string);
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						PreferencesUtils.showMsg(mContext, mContext.getString(R.string.net_error));
					}
				}
		){
			protected Map<String,String> getParams() {
				Map<String,String> map = new HashMap<String,String>();
				map.put("interfaceNo", "0014");
				map.put("uid", login);
				map.put("music_id",songEntry.getId());
				return map;
			};
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}
}
