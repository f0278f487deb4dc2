/*
 * Opens url in a ViewWebNative view: initData reads the extra, initViews loads it with this
 * activity passed along, and onDestroy releases the web view before the activity goes away.
 */
package com.callator.youyizhuan.ui;

import android.os.Bundle;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.web.ViewWebNative;
import com.callator.yyz.R;

/**
 * 用系统 WebView 打开的网页（协议链接等）。Extra: url. The page closes it through
 * yyznative.exit() or the back key.
 */
public class WebNativeActivity extends BaseActivity {

    private ViewWebNative viewWebNative;
    private String url;

    @Override
    public boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    public void initData(Bundle bundle) {
        url = getIntent().getStringExtra("url");
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_web_native);
        viewWebNative = findViewById(R.id.viewWebNative);
        viewWebNative.loadUrl(this, url);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // viewWebNative is still null if initViews never ran; the web view is destroyed before
        // super.onDestroy runs.
        if (viewWebNative != null) {
            viewWebNative.destroyWebView();
        }
        super.onDestroy();
    }
}
