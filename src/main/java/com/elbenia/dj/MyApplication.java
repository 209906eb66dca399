/*
 * Publishes the running Application as a static singleton, sends network requests through one
 * lazily built Volley queue, and runs a sleep timer. The timer reposts itself every second on a
 * Handler, adds 1000 ms to runTimer, broadcasts a tick and ends the process once the elapsed time
 * reaches leftTimer minutes. startTimer and closeTimer share handler and runnable, and each start
 * first cancels the previous runnable.
 */
package com.elbenia.dj;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {
    
    private final String TAG = MyApplication.class.getSimpleName();
    
    public static final String HOST = "http://api.music.example/dj.html";
    
    public static int mVersion = 1;
    
    /**
     * Set in onCreate, so instance() returns null until the framework has created the Application.
     */
    private static MyApplication instance;
    
    private RequestQueue mRequestQueue;
    
    private Handler handler;
    
    private Runnable runnable;
    
    /**
     * Milliseconds counted since the last startTimer; it only grows in steps of 1000.
     */
    private long runTimer;
    
    private boolean timerSwitch;
    
    /**
     * Sleep length in minutes, compared against runTimer in milliseconds; the default is 10.
     */
    private int leftTimer = 10;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        Log.i(TAG, "onCreate");
        
        // The singleton is stored before the crash handler is set up, so code run during that
        // setup can already reach instance().
        instance = this;
        
        //程序异常退出处理
        CrashHandler.getInstance().init(this);

    }
    
    //获取单例
    public static MyApplication instance(){
        return instance;
    }
    
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Each request gets a 10000 ms timeout and at most one retry, whatever policy the caller
        // had set.
        req.setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, 1f));
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        
        // The queue is built on the first request, so cancelPendingRequests before any add does
        // nothing.
        if(mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(this);
        }
        mRequestQueue.add(req);
    }
    
    /**
     * Pass the tag given to addToRequestQueue, or TAG if that tag was empty, since requests were
     * tagged that way.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
    
    public void setSelTimer(int timer){
        leftTimer = timer;
    }
    
    public int getSelTimer(){
        return leftTimer;
    }
    
    public boolean isTimerSwitch() {
        return timerSwitch;
    }

    public void setTimerSwitch(boolean timerSwitch) {
        this.timerSwitch = timerSwitch;
    }
    
    public long getRunTimer(){
        return runTimer;
    }

    //开启计时器
    public void startTimer(){
        // Removes any runnable still queued, so a second start does not leave two loops each
        // adding 1000 ms per second.
        closeTimer();
        // Each start counts from zero.
        runTimer = 0;
        if(handler == null){
            handler = new Handler();
        }
        
        runnable = new Runnable() {
            @Override
            public void run() {
                // Reposting before doing the work keeps the tick going every second until
                // closeTimer removes it or the process exits.
                handler.postDelayed(runnable, 1000);
                runTimer += 1000;
                
                Intent intent = new Intent(Constant.TIMER_STRART);
                sendBroadcast(intent);
                
                // leftTimer 10 gives 600000 ms, which is 600 ticks. A length chosen below the
                // time already run ends the app on the next tick.
                if(runTimer >= leftTimer * 1000 * 60){
                    //关掉整个app
                   System.exit(0);
                }
            }
        };
        
        //开启计时器
        handler.postDelayed(runnable, 1000);
    }
    
    /**
     * handler is never null here, because startTimer creates it before runnable is first assigned;
     * runnable is kept afterwards, so repeated calls just remove nothing.
     */
    public void closeTimer(){
        if(runnable != null){
            handler.removeCallbacks(runnable);
        }
    }
}
