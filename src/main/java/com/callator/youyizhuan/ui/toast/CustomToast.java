/*
 * A Toast that shows an inflated custom layout in place of the default view. Gravity is fixed at
 * construction, full width by default. inflateContent then installs the layout as the toast view
 * and fills its message, and for the picture layout also its icon.
 */
package com.callator.youyizhuan.ui.toast;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.yyz.R;

/**
 * 使用自定义布局的Toast
 *
 */
class CustomToast extends Toast {
    private Context context;

    CustomToast(Context context) {
        super(context);
        this.context = context;
        // FILL_HORIZONTAL with zero offsets stretches the toast across the screen width.
        setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
    }

    CustomToast(Context context, int gravity) {
        super(context);
        this.context = context;
        setGravity(gravity, 0, 0);
    }

    void inflateContent(String content, int layoutID, int resID) {
        // 获取内容View
        View view = LayoutInflater.from(context).inflate(layoutID, null, false);
        // 为Toast设置布局
        setView(view);
        if (view == null) {
            return;
        }

        // Any layout not listed here is still set as the view but gets no text.
        switch (layoutID) {
            case R.layout.view_native_toast:
            case R.layout.view_native_video_toast:
                TextView native_txt = view.findViewById(R.id.native_toast_msg);
                // Content is parsed as HTML, so tags such as <b> format the message instead of
                // showing as literal text.
                native_txt.setText(Html.fromHtml(content));
                break;
            case R.layout.view_native_toast_pic:
                TextView native_pic_txt = view.findViewById(R.id.native_toast_msg);
                native_pic_txt.setText(Html.fromHtml(content));
                ImageView native_icon = view.findViewById(R.id.native_toast_icon);
                // resID 0 means no icon. INVISIBLE keeps the icon's space in the layout, unlike
                // GONE.
                if (resID != 0) {
                    native_icon.setVisibility(View.VISIBLE);
                    native_icon.setBackgroundResource(resID);
                } else {
                    native_icon.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }
}
