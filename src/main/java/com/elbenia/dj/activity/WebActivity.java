package com.elbenia.dj.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elbenia.dj.R;
import com.elbenia.dj.entry.SongEntry;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Shows the video handed in as the "song" extra: its name as the title and its remote page.
 */
public class WebActivity extends Activity
{
    @ViewInject(R.id.title)
    TextView mTitleTextView;
    @ViewInject(R.id.webview)
    WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        ViewUtils.inject(this);
        SongEntry entry = (SongEntry) getIntent().getSerializableExtra("song");
        mTitleTextView.setText(entry.getName());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(entry.getRemote());
    }

    @OnClick(R.id.back)
    public void back(View v){
        finish();
    }

    @Override
    protected void onDestroy(){
        // Stops the video's sound along with the screen.
        mWebView.destroy();
        super.onDestroy();
    }
}
