/*
 * Row for one account entry in the floating panel: a label with a full-width colon, then its
 * value. ViewFloatWindow creates each row and calls setData, which also hands over the window used
 * for feedback; tapping the value copies it to the clipboard and shows a short toast on that
 * window.
 */
package com.callator.youyizhuan.floatassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.callator.yyz.R;

import lib.common.core.util.StringUtil;

public class ViewInfoItem extends LinearLayout {
    private Context context;
    private TextView labelView, contentView;
    private ViewFloatWindow parentWindow;
    private String label, content;

    public ViewInfoItem(Context context) {
        this(context, null);
    }

    public ViewInfoItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewInfoItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.view_float_info_item, this);
        labelView = findViewById(R.id.label);
        contentView = findViewById(R.id.content);
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setData must have run first, because parentWindow is only set there; duration 0
                // gives the 2 s toast.
                StringUtil.copyText(context, content);
                parentWindow.showToast(String.format("%s复制成功", label), 0);
            }
        });
    }

    public void setData(ViewFloatWindow parentWindow, String label, String content) {
        this.parentWindow = parentWindow;
        this.label = label;
        this.content = content;
        labelView.setText(String.format("%s：", label));
        contentView.setText(content);
    }
}
