/*
 * Settings screen that toggles a Wi-Fi preference, turns the shared sleep timer on or off and
 * picks its length, and shows and clears the image cache folder. Most state lives outside the
 * activity: the Wi-Fi flag is in shared preferences under "wifi_switch", and the timer switch,
 * selected minutes and run time are in MyApplication. onCreate injects the annotated views and
 * click handlers, registers the timer broadcast receiver and then fills the views in initView.
 * onDestroy unregisters that same receiver. The initial fill and every timer broadcast compute the
 * remaining time with the same formula.
 */
package com.elbenia.dj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;
import com.elbenia.dj.view.TimerPopwindow;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SettingActivity extends Activity
{
    @ViewInject(R.id.switch_wifi)
    CheckBox	mWifiCheckBox;
    @ViewInject(R.id.switch_timer)
    CheckBox	mTimerCheckBox;
    @ViewInject(R.id.timer_text)
    TextView	mTimerTextView;
    @ViewInject(R.id.cache)
    TextView	mSizeTextView;
    private SharedPreferences	sp;
    private TimerPopwindow	mTimerPopwindow;
    /**
     * The receiver is kept in a field so that registerBroadcast and onDestroy register and
     * unregister the same instance.
     */
    private TimerListener	playerListener = new TimerListener();
    private Handler	handler;
    private Runnable	runnable;
    /**
     * Callback handed to the timer popup; the chosen value is stored in MyApplication, and
     * initView and TimerListener read it back as minutes.
     */
    private TimerPopwindow.TimerSel timerSel = new TimerPopwindow.TimerSel()
        {
            @Override
            public void sel(int left)
            {
                MyApplication.instance().setSelTimer(left);	

            }
        };
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.activity_setting);
        // Injection must follow setContentView, because the annotated fields and handlers bind to
        // views in that layout; initView relies on them being non-null.
        ViewUtils.inject(this);
        registerBroadcast();
        initView();
    }

    @OnClick(R.id.back)
    public void back(View v){
        finish();
    }

    private void initView()
    {
        // sp is assigned only here and is reused by switch_wifi, so initView must run before any
        // click handler.
        sp =getSharedPreferences(getResources().getString(R.string.app_dir), MODE_PRIVATE);
        // A missing key counts as enabled.
        boolean isWifi = sp.getBoolean("wifi_switch", true);
        if(isWifi){
            mWifiCheckBox.setChecked(true);
        }else{
            mWifiCheckBox.setChecked(false);
        }
        if(MyApplication.instance().isTimerSwitch()){
            mTimerCheckBox.setChecked(true);
        }else{
            mTimerCheckBox.setChecked(false);
        }
        // The stored minutes are widened to long before multiplying, so the default 10 gives
        // 600,000 ms; the end of initView replaces this text with the remaining time.
        long time =  sp.getInt("timer_long", 10);
        mTimerTextView.setText(PreferencesUtils.formatLongTime(time * 1000 * 60));

        mTimerTextView.setVisibility(View.VISIBLE);	
        // A failure while measuring the folder is only logged, and the size label keeps its layout
        // text.
        try
        {
            long total = Utils.getFolderSize(Utils.getImageDir(this));
            mSizeTextView.setText(Utils.getFormatSize(total));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        int left = MyApplication.instance().getSelTimer();
        // Selected minutes become milliseconds in int arithmetic, so 30 gives 1,800,000, and
        // getRunTimer is subtracted from that to get the time left; TimerListener uses the same
        // formula.
        mTimerTextView.setText(PreferencesUtils.formatLongTime(left*1000*60-MyApplication.instance().getRunTimer()));
    }

    @OnClick(R.id.switch_wifi)
    public void switch_wifi(View v){
        // The decision uses the stored flag, not the checkbox. When the flag is enabled, the box
        // is forced back to checked and the change waits for the dialog; when it is disabled, the
        // flag is set back to true at once.
        boolean isWifi = sp.getBoolean("wifi_switch", true);
        if(isWifi){
            mWifiCheckBox.setChecked(true);
            showWifiDialog();	
        }else{
            PreferencesUtils.putSharePre(this, "wifi_switch", true);
        }
    }

    @OnClick(R.id.switch_timer)
    public void switch_timer(View v){
        // Flipping the switch and starting or closing the timer happen together, so
        // MyApplication's flag and timer stay in step.
        if(MyApplication.instance().isTimerSwitch()){
            MyApplication.instance().setTimerSwitch(false);
            MyApplication.instance().closeTimer();
        }else{
            MyApplication.instance().setTimerSwitch(true);
            MyApplication.instance().startTimer();
        }
    }

    @OnClick(R.id.clear_cache)
    public void clear_cache(View v){
        try
        {
            long total = Utils.getFolderSize(Utils.getImageDir(this));
            if(total ==0){
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("提醒");
        builder.setMessage("除缓存后将无法收听离线文件，确定要清除吗?");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the deletion the label is set to a fixed zero text rather than
                        // measured again.
                        Utils.deleteDirectory(Utils.getImageDir(SettingActivity.this));
                        mSizeTextView.setText("0M");
                    }
                }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        }).create();
        builder.show(); 
    }


    private void showWifiDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("提醒");
        builder.setMessage("当网络非Wi-Fi,继续播放音乐可能会被运营商收取流量费用。");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming turns the preference off and unchecks the box; cancelling
                        // restores both to on.
                        PreferencesUtils.putSharePre(SettingActivity.this, "wifi_switch", false);
                        mWifiCheckBox.setChecked(false);
                    }
                }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                mWifiCheckBox.setChecked(true);
                                PreferencesUtils.putSharePre(SettingActivity.this, "wifi_switch", true);
                            }
                        }).create();
        builder.show(); 
    }

    @OnClick(R.id.linear_timer)
    public void linear_timer(View v){
        // The popup is built on the first tap and reused, so the same timerSel callback stays
        // attached.
        if(mTimerPopwindow == null){
            mTimerPopwindow =  new TimerPopwindow(this, timerSel);
        }
        View view = findViewById(R.id.main_root);
        mTimerPopwindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with registerBroadcast in onCreate.
        unregisterReceiver(playerListener);
    }

    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elbenia.dj.timer.start");
        registerReceiver(playerListener, intentFilter);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can set the TextView
     * directly; each time the timer start action arrives, it refreshes the remaining time.
     */
    protected class TimerListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elbenia.dj.timer.start")) {
                int left = MyApplication.instance().getSelTimer();
                String time = PreferencesUtils.formatLongTime(left*1000 * 60 - MyApplication.instance().getRunTimer());
                mTimerTextView.setText(time);
            }
        }
    }

}
