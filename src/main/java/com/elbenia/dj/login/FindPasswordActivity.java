/*
 * First step of the password reset. It requests an SMS verification code for the entered phone
 * number, then starts ChangePwdActivity with the phone and the code the user types. IsValidate
 * blocks further code requests from the moment one is sent until it fails or the 90-second
 * countdown shown on the timer button runs out. The countdown is a Runnable that reposts itself
 * each second on a main-thread Handler. closeTimer both stops it and resets the count, and
 * onDestroy calls it and cancels requests so nothing updates the views after the screen is gone.
 */
package com.elbenia.dj.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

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

public class FindPasswordActivity extends Activity{


	private final static String TAG = "FindPasswordActivity";

	@ViewInject(R.id.timer)
	TextView mTimerTextView;
	private Handler handler;
	private Runnable runnable;
	private int runTimer;
	/**
	 * True while a code request is in flight or the countdown is running. It is set before the
	 * request and cleared on a network failure, a non-200 status, bad JSON, or when the countdown
	 * reaches zero.
	 */
	private boolean IsValidate;
	private Loading mLoading;
	
	@ViewInject(R.id.phone)
	EditText mEditPhone;
	
	@ViewInject(R.id.validate)
	EditText mValidaText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_password);
		ViewUtils.inject(this);
		handler = new Handler();
		mLoading = new Loading(this, R.style.dialog);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeTimer();
		MyApplication.instance().cancelPendingRequests(TAG);
	}
	/**
	 * 返回
	 */
	@OnClick(R.id.btn_back)
	public void back(View view){
		finish();
	}
	
	/**
	 * Phone number used for the last code request; onOk reads the input field again instead of
	 * using this value.
	 */
	private String mPhone;
	@OnClick(R.id.timer)
	public void timer(View view){
		mPhone = mEditPhone.getText().toString();
		if(mPhone.length() == 0){
			PreferencesUtils.showMsg(this, "手机号不能为空");
			return;
		}
		
		// Repeated taps during a request or countdown do nothing.
		if(!IsValidate){
			IsValidate = true;
			getValidate(mPhone);
		}
			
	}
	@OnClick(R.id.enter)
	public void onOk(View view){
		String phone = mEditPhone.getText().toString();
		if(phone.length() == 0){
			PreferencesUtils.showMsg(this, "手机号不能为空");
			return;
		}
		String validate = mValidaText.getText().toString();
		if(validate.length() == 0){
			PreferencesUtils.showMsg(this, "请填写验证码");
			return;
		}
		// The code is not checked here; ChangePwdActivity sends it to the server together with the
		// new password.
		Intent intent = new Intent(MyApplication.instance(), ChangePwdActivity.class);
		intent.putExtra("validate", validate);
		intent.putExtra("phone", phone);
		// Request code 100 pairs with onActivityResult, which finishes this screen only when the
		// child returns 101 after a successful change.
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100 && resultCode == 101)
			finish();
	}
	
	private void getValidate(final String phone){
		mLoading.showTitle("获取验证码");
		mLoading.show();
		// Drops any older pending request under this tag before queuing the new one.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api2015.djmusic.example/ApiHandler.php?action=user",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						mLoading.dismiss();
						if(response == null || response.length() == 0)
							return;
						Log.i(TAG, response.toString());
						try {
							JSONObject dataJsonObject = new JSONObject(response);
							if(PreferencesUtils.isNull(dataJsonObject, "status").equals("200")){
								PreferencesUtils.showMsg(FindPasswordActivity.this, "验证码发送成功");
								// The countdown starts only once the server confirms that the
								// message was sent.
								startTimer();
							}else{
								IsValidate = false;
								PreferencesUtils.showMsg(FindPasswordActivity.this, PreferencesUtils.isNull(dataJsonObject, "data"));
							}
							
						} catch (JSONException e) {
							IsValidate = false;
							e.printStackTrace();
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i(TAG, error.getMessage(), error);
						IsValidate = false;
						mLoading.dismiss();
					}
		}
		
		) {
			protected java.util.Map<String, String> getParams() 
    		{
				
	            java.util.Map<String, String> params = new HashMap<String, String>();
	            
	            params.put("type", "sendmsgreg");
	            params.put("uname", phone);
	            params.put("vtype", "1");
	            return params;
    		};
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
    public void onPause() {
		super.onPause();
    }

	
	
	public void startTimer(){
		// closeTimer removes any earlier runnable and resets runTimer to 90, so every new
		// countdown starts from 90.
		closeTimer();
		runnable = new Runnable() {
			
			@Override
			public void run() {
				// The next tick is posted before the count is checked; when the count reaches
				// zero, closeTimer removes that pending tick, so the chain stops. Starting from
				// 90, the first tick after one second shows 89, and the 90th tick restores the
				// button text.
				handler.postDelayed(runnable, 1000);
				runTimer -- ;
				if(runTimer <= 0){
					closeTimer();
					IsValidate = false;
					mTimerTextView.setText("获取验证码");
					mTimerTextView.setTextColor(getResources().getColor(R.color.color_bar_bg));
				}else{
					mTimerTextView.setText("倒计时"+ String.valueOf(runTimer)+"秒");
					mTimerTextView.setTextColor(0xff999999);
				}
				
			}
		};
		
		handler.postDelayed(runnable, 1000);
		
	}
	
	public void closeTimer(){
		if(runnable!=null)
			handler.removeCallbacks(runnable);
		// The count is reset here rather than in startTimer, so stopping the timer also prepares
		// it for the next countdown.
		runTimer = 90;
	}
}
