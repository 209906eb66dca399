/*
 * Final step of the password reset. It takes the phone number and verification code passed in by
 * FindPasswordActivity, reads a new password, and posts all three to the user API. A status "200"
 * reply sets result code 101 and closes the screen, which the caller treats as the signal to close
 * itself too. Any other status shows the server's data text.
 */
package com.elbenia.dj.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

public class ChangePwdActivity extends Activity{

	@ViewInject(R.id.password)
	EditText mPwdEditText;
	private String mPhone;
	private String mValidate;
	private String mNewPassword;
	private Loading mLoading;
	private final String TAG = "ChangePwdActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can only be requested before
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_pwd);
		ViewUtils.inject(this);
		mPhone = getIntent().getStringExtra("phone");
		mValidate = getIntent().getStringExtra("validate");
		mLoading = new Loading(this, R.style.dialog);
		// The dialog title is set once here; chagePassword only shows and dismisses the dialog.
		mLoading.showTitle("修改密码");
	}
	
	@OnClick(R.id.btn_back)
	public void back(View view){
		finish();
	}
	@OnClick(R.id.enter)
	public void onOk(View view){
		String password = mPwdEditText.getText().toString();
		// Only an empty password is rejected; no other rule is checked here.
		if(password.length() == 0){
			PreferencesUtils.showMsg(this, "密码不能为空");
			return;
		}
		chagePassword(password);
	}
	
	
	
	private void chagePassword(final String pwd){
		mLoading.show();
		// Cancels a submit that is still pending, so repeated taps leave only the latest one in
		// flight.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api2015.djmusic.example/ApiHandler.php?action=user",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The dialog is dismissed before any parsing, so it also closes on empty
						// or malformed replies, which otherwise pass without a message.
						mLoading.dismiss();
						if(response == null || response.length() == 0)
							return;
						Log.i(TAG, response.toString());
						try {
							JSONObject dataJsonObject = new JSONObject(response);
							if(PreferencesUtils.isNull(dataJsonObject, "status").equals("200")){
								// 101 is the result code FindPasswordActivity checks, together
								// with request code 100, before finishing itself.
								setResult(101);
								ChangePwdActivity.this.finish();
							}else{
								PreferencesUtils.showMsg(ChangePwdActivity.this, PreferencesUtils.isNull(dataJsonObject, "data"));
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mLoading.dismiss();
						Log.e(TAG, error.getMessage(), error);
						PreferencesUtils.showMsg(ChangePwdActivity.this, "修改失败");
					}
		}
		
		) {
			protected java.util.Map<String, String> getParams() 
    		{
				
	            java.util.Map<String, String> params = new HashMap<String, String>();
	            
	            // The phone number goes as uname and the verification code as code, both exactly
	            // as received in the launching intent.
	            params.put("type", "lostpdw");
	            params.put("uname", mPhone);
	            params.put("code", mValidate);
	            params.put("pwd", pwd);
	            return params;
    		};
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}
}
