/*
 * Shows the intent's url in a web view that fills the window and has a transparent background.
 * Back dismisses a loading indicator first, then steps back through the page's history, and closes
 * the screen only when neither applies.
 */
package com.callator.youyizhuan.video.yl;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.yyz.R;

import lib.common.core.event.EventDispatcher;

/**
 * 弹窗形式的网页（签到页）：页面透明地铺在前一页上。Extra: url. The page closes it with
 * natExitJumpSign, which also sends event 16; closing it with the back key sends the same event.
 */
public class DialogWebActivity extends BaseActivity {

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
        setContentView(R.layout.activity_dialog_web);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewWeb = findViewById(R.id.viewWeb);
        viewWeb.setWebBackgroundColor(Color.TRANSPARENT);
        viewWeb.loadUrl(url);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Each back press does exactly one of these steps, so closing can take several presses
        // when the page has history.
        if (isLoadingShowing()) {
            hideLoading();
            return;
        }
        if (viewWeb != null && viewWeb.canGoBack()) {
            viewWeb.goBack();
            return;
        }
        finishActivity();
        EventDispatcher.getInstance().sendEvent(16, 0, 0, null);
    }
}
