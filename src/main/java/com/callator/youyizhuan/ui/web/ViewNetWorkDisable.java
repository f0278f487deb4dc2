/*
 * Holds two failure flags that the page's client sets while a page loads: a general load error and
 * a 404. When the page finishes, updateVisibility either shows this view with the matching message
 * and hides the page, or hides this view and shows the page again. The flags stay set until retry
 * clears them, so any failure noted at any point in a load decides what shows at its finish. A
 * native web view, a ViewWeb or both can be attached, and every visibility change and reload goes
 * to whichever is set.
 */
package com.callator.youyizhuan.ui.web;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.yyz.R;

import app.log.Logger;

/**
 * 页面加载失败时盖在网页上的提示页，点"重新加载"重载网页。
 * A failure (load error or 404) is noted while the page loads; updateVisibility, called when it
 * has finished, shows this view over the page or hides it.
 */
public class ViewNetWorkDisable extends LinearLayout {

    private static final String TAG = "ViewNetWorkDisable";

    private TextView tipView;
    private ViewWebNative nativeWebView;
    private ViewWeb webView;
    /**
     * Set by setWebLoadError and cleared only by retry, so one failed resource in a load is enough
     * to cover the page when that load finishes.
     */
    private boolean loadError;
    private boolean load404;

    public ViewNetWorkDisable(Context context) {
        this(context, null);
    }

    public ViewNetWorkDisable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        // Keeps touches from reaching the page underneath.
        setClickable(true);
        inflate(context, R.layout.view_network_disable, this);
        tipView = findViewById(R.id.noNetworkTip);
        findViewById(R.id.noNetworkRetry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    public void setNativeWebView(ViewWebNative view) {
        nativeWebView = view;
    }

    void setWebView(ViewWeb view) {
        webView = view;
    }

    public void setWebLoadError() {
        loadError = true;
    }

    public void setWebLoad404() {
        load404 = true;
    }

    /**
     * Called when a page has finished: shows this view in place of the page when the load failed,
     * else hides it.
     */
    public void updateVisibility(BaseActivity activity, String url) {
        if (loadError || load404) {
            Logger.d(TAG, "page failed, url:" + url + ",404:" + load404);
            // When both flags are set the 404 message wins, and the page is hidden in either case.
            tipView.setText(load404 ? R.string.web_load_404 : R.string.web_load_error);
            setVisibility(VISIBLE);
            setWebVisible(INVISIBLE);
            // A loading overlay left by the page would cover the retry button.
            if (activity != null) {
                activity.hideLoading();
            }
        } else {
            setVisibility(GONE);
            setWebVisible(VISIBLE);
        }
    }

    private void setWebVisible(int visibility) {
        if (nativeWebView != null) {
            nativeWebView.setWebVisible(visibility);
        }
        if (webView != null) {
            webView.setWebVisible(visibility);
        }
    }

    private void retry() {
        // Both flags are cleared before the reload starts, so the next updateVisibility judges
        // only failures from the new load and not the one that put this view up.
        loadError = false;
        load404 = false;
        // The page's own loading shows while it reloads; updateVisibility decides again after.
        setVisibility(GONE);
        if (nativeWebView != null) {
            nativeWebView.reloadPage();
        }
        if (webView != null) {
            webView.reloadPage();
        }
    }
}
