/*
 * Shows a page in the app's own web view, set up from the launching intent's extras. initData
 * reads url, showNav, backAction and webTitle into fields, and initViews then uses them to show or
 * hide the title bar, choose a fixed or page-driven title, and load url. Back, from the key or
 * from the bar's button, first closes a showing loading, then may step back in the page, and
 * otherwise finishes.
 */
package com.callator.youyizhuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.yyz.R;

/**
 * 新开的网页（natOpenNewWeb）。
 * Extras: url; showNav 1 shows the title bar with its back button (default 1); backAction 1 makes
 * back go back in the page first and close once there is nothing to go back to, any other value
 * closes at once (default 1); webTitle is the title bar's text, "auto" (the caller's value when
 * the page names none) shows the page's own title.
 */
public class WebActivity extends BaseActivity {

    private String url;
    private int showNav;
    private int backAction;
    private String webTitle;

    @Override
    public boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    public void initData(Bundle bundle) {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        showNav = intent.getIntExtra("showNav", 1);
        backAction = intent.getIntExtra("backAction", 1);
        webTitle = intent.getStringExtra("webTitle");
        // A missing webTitle behaves like "auto", so the page's own title is shown.
        if (webTitle == null) {
            webTitle = "auto";
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_web);
        viewWeb = findViewById(R.id.viewWeb);
        View titleBar = findViewById(R.id.webTitleBar);
        if (showNav == 1) {
            titleBar.setVisibility(View.VISIBLE);
            TextView titleView = findViewById(R.id.webTitle);
            // With "auto" the title view is handed to viewWeb to fill in; any other text is set
            // once here and stays.
            if ("auto".equals(webTitle)) {
                viewWeb.setTitleView(titleView);
            } else {
                titleView.setText(webTitle);
            }
            // The bar's back button goes through onBackPressed, so it follows the loading check
            // and backAction exactly like the back key.
            findViewById(R.id.webBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            titleBar.setVisibility(View.GONE);
        }
        viewWeb.loadUrl(url);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isLoadingShowing()) {
            hideLoading();
            return;
        }
        // Only backAction 1 steps back in the page; with any other value, or with no page history
        // left, the activity finishes.
        if (backAction == 1 && viewWeb != null && viewWeb.canGoBack()) {
            viewWeb.goBack();
            return;
        }
        finishActivity();
    }
}
