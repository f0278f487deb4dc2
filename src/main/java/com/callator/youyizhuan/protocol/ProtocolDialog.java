package com.callator.youyizhuan.protocol;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.data.model.tagProtocol;
import com.callator.yyz.R;

import app.util.PrefsUtil;
import com.callator.youyizhuan.ui.toast.ToastManager;

public class ProtocolDialog {

    private Callback callback;
    private BaseActivity activity;

    public ProtocolDialog(BaseActivity activity) {
        this.activity = activity;
        new Handler(Looper.getMainLooper());
    }

    private void onAgreeClicked(Dialog dialog, View v) {
        // Stored before the callback, so showIfNeeded skips the dialog from now on. YYApplication
        // reads the same key before allowing X5.
        PrefsUtil.getInstance().putBoolean("showProtocol", true);
        dialog.cancel();
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /**
     * obj.btn.left must be non-null. The tip shows for any type, but only type 1 closes the dialog
     * and finishes the activity; otherwise the dialog stays open.
     */
    private void onDisagreeClicked(tagProtocol obj, Dialog dialog, View v) {
        if (!TextUtils.isEmpty(obj.btn.left.tips)) {
            ToastManager.getInstance().showToast(obj.btn.left.tips, Toast.LENGTH_LONG);
        }
        if (obj.btn.left.type == 1) {
            dialog.cancel();
            activity.finishActivity();
        }
    }

    private void showDialog(tagProtocol obj) {
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // For example, 1080 px wide gives 806 px after truncation.
        int width = (int) (dm.widthPixels * 0.746666);
        dialog.setContentView(R.layout.dialog_protocol_new);
        TextView label = dialog.findViewById(R.id.label);
        if (!TextUtils.isEmpty(obj.title)) {
            label.setText(obj.title);
        }
        TextView protocol = dialog.findViewById(R.id.protocol);
        if (!TextUtils.isEmpty(obj.message)) {
            String message = obj.message;
            // Strips one outer paragraph, so "<p>abc</p>" (length 10) becomes substring(3, 6) =
            // "abc".
            if (message.startsWith("<p>") && obj.message.endsWith("</p>")) {
                message = message.substring(3, message.length() - 4);
            }

            protocol.setText(new LinkTextFormatter().toLinkedText(activity, message));
            protocol.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Neither back nor an outside touch closes it, so only the two buttons can.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width;
        dialog.getWindow().setAttributes(lp);

        TextView rightBtn = dialog.findViewById(R.id.rightBtn);
        if (!TextUtils.isEmpty(obj.btn.right.name)) {
            rightBtn.setText(obj.btn.right.name);
        }
        rightBtn.setOnClickListener(v -> {
            onAgreeClicked(dialog, v);
        });
        TextView leftBtn = dialog.findViewById(R.id.leftBtn);
        if (!TextUtils.isEmpty(obj.btn.left.name)) {
            leftBtn.setText(obj.btn.left.name);
        }
        leftBtn.setOnClickListener(v -> {
            onDisagreeClicked(obj, dialog, v);
        });

        if (activity != null && !activity.isFinishing())
            dialog.show();
    }

    /**
     * obj.btn.left and obj.btn.right must be non-null when the dialog is shown. Here false means
     * consent was stored earlier and no dialog appeared; it is not a refusal.
     */
    public void showIfNeeded(tagProtocol obj, Callback callback) {
        this.callback = callback;
        boolean hasShown = PrefsUtil.getInstance().getBoolean("showProtocol", false);
        if (hasShown) {
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            showDialog(obj);
        }
    }

    public interface Callback {
        void onResult(boolean agree);
    }
}
