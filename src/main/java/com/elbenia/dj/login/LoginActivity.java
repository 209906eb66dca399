package com.elbenia.dj.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.Constant;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.view.Loading;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On success it stores the user id and account, tells FourthFrament by broadcast and closes.
 */
public class LoginActivity extends Activity{

	private final static String TAG = "LoginActivity";

	@ViewInject(R.id.phone)
	EditText mEditPhone;

	@ViewInject(R.id.password)
	EditText mPwdEditText;
	private Loading mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		mLoading = new Loading(this, R.style.dialog);
		mLoading.showTitle("正在登录");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.instance().cancelPendingRequests(TAG);
	}

	@OnClick(R.id.btn_back)
	public void back(View view){
		finish();
	}

	@OnClick(R.id.find_password)
	public void findPassword(View view){
		startActivity(new Intent(this, FindPasswordActivity.class));
	}

	@OnClick(R.id.enter)
	public void onOk(View view){
		String phone = mEditPhone.getText().toString();
		if(phone.length() == 0){
			PreferencesUtils.showMsg(this, "手机号不能为空");
			return;
		}
		String password = mPwdEditText.getText().toString();
		if(password.length() == 0){
			PreferencesUtils.showMsg(this, "密码不能为空");
			return;
		}
		login(phone, password);
	}

	private void login(final String phone, final String pwd){
		mLoading.show();
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constant.HOST_USER,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						mLoading.dismiss();
						if(response == null || response.length() == 0)
							return;
						Log.i(TAG, response);
						try {
							JSONObject dataJsonObject = new JSONObject(response);
							String data = PreferencesUtils.isNull(dataJsonObject, "data");
							if(PreferencesUtils.isNull(dataJsonObject, "status").equals("200")){
								String userId = PreferencesUtils.isNull(new JSONObject(data), "id");
								PreferencesUtils.putSharePre(LoginActivity.this, Constant.USER_ID, userId);
								PreferencesUtils.putSharePre(LoginActivity.this, Constant.ACCOUNT_USERNAME_KEY, phone);
								PreferencesUtils.putSharePre(LoginActivity.this, Constant.ACCOUNT_PASSWORD_KEY, pwd);
								sendBroadcast(new Intent(Constant.LOGIN_EVENT_SUCCESSFUL));
								finish();
							}else{
								PreferencesUtils.showMsg(LoginActivity.this, data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i(TAG, error.getMessage(), error);
						mLoading.dismiss();
						PreferencesUtils.showMsg(LoginActivity.this, getString(R.string.net_error));
					}
		}) {
			protected java.util.Map<String, String> getParams()
			{
				java.util.Map<String, String> params = new HashMap<String, String>();
				params.put("type", "login");
				params.put("uname", phone);
				params.put("pwd", pwd);
				return params;
			};
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}
}
