/*
 * Provides a spinner overlay that is added to the activity's content area on its first show and
 * stays there afterwards. show turns it on and sets whether it takes touches and whether back may
 * close it; hide turns it off, and isCancelable tells the back handling whether to close it.
 */
package com.callator.youyizhuan.ui.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 加载中遮罩：盖在页面内容上的一个转圈进度条，首次显示时加入 activity 的内容区。
 */
public class LoadingView extends FrameLayout {

    private final Activity activity;
    private boolean cancelable;

    public LoadingView(Activity activity) {
        super(activity);
        this.activity = activity;
        ProgressBar progressBar = new ProgressBar(activity);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    /**
     * @param intercept  the overlay takes the touches, so the page under it can't be used
     * @param cancelable the back key closes the loading (see isCancelable) instead of acting
     */
    public void show(boolean intercept, boolean cancelable) {
        // The overlay is attached lazily to android.R.id.content; if that view is not there yet,
        // show does nothing.
        if (getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        this.cancelable = cancelable;
        // A clickable overlay consumes the touches, so the page under it gets none.
        setClickable(intercept);
        // Brought to the front again on every show, so it covers views added after it was first
        // attached.
        bringToFront();
        setVisibility(VISIBLE);
    }

    public void hide() {
        // Clearing cancelable keeps isCancelable false until the next show sets it again.
        cancelable = false;
        setVisibility(GONE);
    }

    /**
     * True while the loading shows and the back key is to close it.
     */
    public boolean isCancelable() {
        return getVisibility() == VISIBLE && cancelable;
    }
}
