/*
 * Keeps at most one CommonDialog for a BaseActivity and fills it through text, color, gravity and
 * visibility setters. Callers first call createDialog, then apply a preset or single setters, then
 * call show. Every setter does nothing while no dialog exists. Each setter finds its view by a
 * fixed id, so that view must exist in the layout chosen by the type given to createDialog.
 */
package com.callator.youyizhuan.ui.dialog;

import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.fc.tjlib.base.DisplayUtils;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.yyz.R;

public class DialogController {

    private BaseActivity activity;
    /**
     * Replaced by each createDialog call without cancelling the old dialog, so later calls only
     * reach the newest one.
     */
    private CommonDialog dialog;

    public DialogController(BaseActivity activity) {
        this.activity = activity;
    }

    private void applyDialogWidth() {
        // The window attributes are read, changed and written back with setAttributes so the
        // window takes the new width.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // 290 dp converted to pixels by DisplayUtils.dp2px; the height in the params is left as it
        // was.
        params.width = DisplayUtils.dp2px(290.0F);
        dialog.getWindow().setAttributes(params);
    }

    /******************以下为通用弹窗中某几个取值********************/

    /**
     * 模拟器警告弹窗
     */
    public void showSimulatorWarning() {
        // The presets only fill views and never call show, so the caller still calls show
        // afterwards.
        setTitleText(R.string.dialog_title_warm);
        setContentText(R.string.dialog_content_is_simulator);
        setConfirmText("确定");
        setContentGravity(Gravity.CENTER);
    }

    /**
     * 网络超时弹窗
     */
    public void showNetTimeout() {
        setContentText(R.string.dialog_content_nettimeout);
        setConfirmText(R.string.dialog_btn_clickrefresh);
        setContentGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * 版本错误弹窗
     */
    public void showVersionBroken() {
        // Both cancel flags are turned off, so closing depends on the listener's callbacks.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // An empty title hides the title view instead of leaving a blank line.
        setTitleText("");
        setContentText(R.string.dialog_content_version_broken);
        setConfirmText(R.string.dialog_btn_down);
    }

    /**
     * 下载失败弹窗
     */
    public void showUpdateFailed() {
        // Needs dialog_btn_left and dialog_btn_right, which only type 2 wires to the listener.
        setTitleText("");
        setContentText(R.string.dialog_content_update_fail);
        setLeftText("继续下载");
        setRightText(R.string.dialog_btn_down);
    }

    /******************以上为通用弹窗中某几个取值********************/

    public void dismiss() {
        if (dialog != null) {
            // Uses cancel; the reference is kept, so isShowing and the setters still reach this
            // dialog afterwards.
            dialog.cancel();
        }
    }

    public void createDialog(int type, DialogListener listener) {
        dialog = new CommonDialog(activity, R.style.dialogStyle, type, listener);
        // Outside touches never close a new dialog unless setCanceledOnTouchOutside changes it
        // afterwards.
        dialog.setCanceledOnTouchOutside(false);
        applyDialogWidth();
    }

    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void setConfirmText(int resId) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn);
            tv.setText(resId);
        }
    }

    public void setConfirmText(String text) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn);
            tv.setText(text);
        }
    }

    public void setConfirmTextColor(@ColorInt int color) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn);
            tv.setTextColor(color);
        }
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    public void setContentText(int resId) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_content);
            tv.setText(resId);
        }
    }

    public void setContentText(String text) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_content);
            // Empty or null text hides the view instead. Nothing here sets it back to VISIBLE, so
            // a later non-empty call only changes the text of a hidden view.
            if (!TextUtils.isEmpty(text)) {
                tv.setText(text);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    public void setContentHtml(String content) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_content);
            if (!TextUtils.isEmpty(content)) {
                // The string is parsed as HTML, so "<b>1</b>" shows 1 in bold.
                tv.setText(Html.fromHtml(content));
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    public void setContentGravity(int gravity) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_content);
            tv.setGravity(gravity);
        }
    }

    public void setLeftText(String text) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn_left);
            tv.setText(text);
        }
    }

    public void setLeftTextColor(@ColorInt int color) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn_left);
            tv.setTextColor(color);
        }
    }

    public void setRightText(int resId) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn_right);
            tv.setText(resId);
        }
    }

    public void setRightText(String text) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn_right);
            tv.setText(text);
        }
    }

    public void setRightTextColor(@ColorInt int color) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_btn_right);
            tv.setTextColor(color);
        }
    }

    public void setTitleText(int resId) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_title);
            tv.setText(resId);
        }
    }

    public void setTitleText(String text) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_title);
            // Non-empty text also hides dialog_space. Empty text hides the title itself and leaves
            // the space as it is; showTitleSpace makes the space visible again.
            if (!TextUtils.isEmpty(text)) {
                tv.setText(text);
                dialog.findViewById(R.id.dialog_space).setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    public void setTitleHtml(String content) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_title);
            if (!TextUtils.isEmpty(content)) {
                tv.setText(Html.fromHtml(content));
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    public void setTitleGravity(int gravity) {
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_title);
            tv.setGravity(gravity);
        }
    }

    public void setDownloadProgress(String progress) {
        // For progress "45" the text becomes 正在获取升级包...45%. The string is built even when no
        // dialog exists.
        String content = "正在获取升级包..." + progress + "%";
        if (dialog != null) {
            TextView tv = dialog.findViewById(R.id.dialog_content);
            // The raw value, such as "45" without the percent sign, is kept as the content view's
            // tag.
            tv.setTag(progress);
            tv.setText(content);
        }
    }

    public void show() {
        // Skipped while the activity is finishing. A BadTokenException thrown by show is only
        // printed, not rethrown.
        if (dialog != null && !activity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    public void showTitleSpace() {
        if (dialog != null) {
            dialog.findViewById(R.id.dialog_space).setVisibility(View.VISIBLE);
        }
    }
}
