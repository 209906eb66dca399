/*
 * Splash screen that shows a full-screen image on white and routes by the "first_sign" preference.
 * When that preference is set, MainActivity opens after a one-second delay; otherwise
 * WelComeActivity opens at once. Either way the splash finishes itself, so Back does not return to
 * it.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;

public class StartActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView welcomeImage = new ImageView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);   
        welcomeImage.setLayoutParams(layoutParams);   
        welcomeImage.setBackgroundColor(Color.WHITE);   
        welcomeImage.setImageResource(R.drawable.start);   
        setContentView(welcomeImage);  
        boolean sign = PreferencesUtils.getSharePreBoolean(this, "first_sign");
        if(sign){
            login();
        }else{
            Intent intent = new Intent(this, WelComeActivity.class);
            this.startActivity(intent);
            finish();
        }
    }


    public void login(){
        // The Handler is created on the main thread during onCreate, so the Runnable runs there
        // after 1000 ms.
        new Handler().postDelayed(new splashhandler(), 1000); 
    }

    class splashhandler implements Runnable{ 
        public void run(){ 
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            StartActivity.this.startActivity(intent);
            finish();
        } 
    }

}
