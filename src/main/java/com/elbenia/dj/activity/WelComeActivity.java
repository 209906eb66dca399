package com.elbenia.dj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.elbenia.dj.Constant;
import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * First-run welcome screen. Entering stores first_sign, so StartActivity skips it afterwards.
 */
public class WelComeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        ViewUtils.inject(this);
    }

    @OnClick(R.id.enter)
    public void enter(View v){
        PreferencesUtils.putSharePre(this, Constant.FIRST_SIGN, true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
