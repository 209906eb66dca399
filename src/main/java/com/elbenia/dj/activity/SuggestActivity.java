/*
 * Feedback form that sends a category-prefixed suggestion and contact details as a form POST
 * through the app's request queue. The three category handlers set mCheck. The submit click checks
 * both fields and calls the private submit, whose response callback parses JSON and either shows
 * the server's message or thanks the user and closes. A loading dialog covers the time from
 * sending until a response or error arrives. onResume and onPause report the screen to the
 * statistics service.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.mobstat.StatService;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.view.Loading;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestActivity extends Activity
{
    private final String TAG = "SuggestActivity";
    /**
     * Index into mCheckStrings, 0 to 2, set only by the three category handlers; it starts at 0,
     * so the first category applies if none is tapped.
     */
    private int mCheck = 0;
    private String[] mCheckStrings = {"产品建议","程序错误","缺少内容"};
    @ViewInject(R.id.main_radiogroup)
    RadioGroup	mRadioGroup;
    @ViewInject(R.id.suggest)
    EditText mSuggestEditText;
    @ViewInject(R.id.contact)
    EditText mContacEditText;
    private Loading mLoading;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        setContentView(R.layout.activity_suggest);
        ViewUtils.inject(this);
        // Created once here, then shown and dismissed around each request.
        mLoading  = new Loading(this, R.style.dialog); 
    }

    @OnClick(R.id.suggest_first)
    public void suggest_first(View v){
        mCheck = 0;
    }
    @OnClick(R.id.suggest_second)
    public void suggest_second(View v){
        mCheck = 1;
    }
    @OnClick(R.id.suggest_third)
    public void suggest_third(View v){
        mCheck = 2;
    }

    private void submit(String suggestType,final String suggest,final String contact){
        mLoading.show();
        // Called with the same TAG that the new request is queued under below.
        MyApplication.instance().cancelPendingRequests(TAG);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/ApiHandler.php?action=user",
                new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLoading.dismiss();
                // An empty or null body closes the dialog but shows nothing to the user.
                if (null == response || response.length() == 0) {
                    return;
                }
                Log.i(TAG, response);
                submitResutlt(response);
            }

        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                mLoading.dismiss();
            }
        }){ 
            // Volley calls getParams when it builds the POST body and sends these entries as form
            // fields; suggest and contact are final so that this anonymous class can capture them.
            @Override 
            protected Map<String, String> getParams() { 
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "suggest");
                params.put("content", suggest);
                params.put("contact", contact);	
                params.put("tag", "android");	
                Log.i(TAG, params.toString());
                return params; 
            } 
        }; 
        MyApplication.instance().addToRequestQueue(stringRequest, TAG);
    }
    private void submitResutlt(String response){
        try
        {
            JSONObject dataJsonObject = new JSONObject(response);
            String status = PreferencesUtils.isNull(dataJsonObject, "status");
            // Only a status of "200" counts as success. Any other status shows the server's "data"
            // text and keeps the form open for another try, and a malformed body is only logged.
            if(!status.equals("200")){
                String data = PreferencesUtils.isNull(dataJsonObject, "data");
                PreferencesUtils.showMsg(this, data);	
            }else{
                PreferencesUtils.showMsg(this, "您的反馈已经收到,感谢您的使用");
                finish();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    @OnClick(R.id.back)
    public void back(View v){
        finish();
    }

    @OnClick(R.id.submit)
    public void submit(View v){
        String suggestString = mSuggestEditText.getText().toString();
        String contactString = mContacEditText.getText().toString();
        // The suggestion is checked before the contact, so when both are empty only the suggestion
        // prompt appears.
        if(suggestString.length() == 0){
            PreferencesUtils.showMsg(this, "请您填写建议内容");
        }else if(contactString.length() == 0){
            PreferencesUtils.showMsg(this, "请您填写您的联系方式");
        }else{
            // For example, mCheck 1 and the text "crash" yield the second label, a colon, then
            // "crash".
            String suggest = mCheckStrings[mCheck] + ":" + suggestString;
            submit("", suggest, contactString);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The statistics calls are made in pairs, one here and one in onPause, so that each
        // visible period of the screen is counted.
        StatService.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        StatService.onPause(this);	
    }
}
