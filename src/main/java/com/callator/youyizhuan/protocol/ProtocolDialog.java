/*
 * Shows a protocol dialog until the user agrees to it. showIfNeeded reads the showProtocol
 * preference, and if it is set the callback gets false at once. Otherwise it builds a
 * non-cancelable dialog from a tagProtocol, with tappable links in the message. Agreeing stores
 * the flag, closes the dialog and reports true. Disagreeing shows the left button's tip and, for
 * type 1, closes the dialog and finishes the activity. The callback is kept in a field and is
 * called only on the agree path.
 */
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

    /**
     * The flag is stored first, so later showIfNeeded calls and YYApplication's X5 check see
     * consent. cancel still closes a non-cancelable dialog, since that setting only blocks back
     * presses and outside taps.
     */
    private void onAgreeClicked(Dialog dialog, View v) {
        PrefsUtil.getInstance().putBoolean("showProtocol", true);
        dialog.cancel();
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /**
     * protocolData.btn.left must be non-null. The tip shows for any type, but only type 1 closes
     * the dialog and finishes the activity; otherwise the dialog stays open.
     */
    private void onDisagreeClicked(tagProtocol protocolData, Dialog dialog, View v) {
        if (!TextUtils.isEmpty(protocolData.btn.left.tips)) {
            ToastManager.getInstance().showToast(protocolData.btn.left.tips, Toast.LENGTH_LONG);
        }
        if (protocolData.btn.left.type == 1) {
            dialog.cancel();
            activity.finishActivity();
        }
    }

    private void showDialog(tagProtocol protocolData) {
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width is a fixed fraction of the screen width. For example, 1080 px gives 806 px after
        // truncation.
        int width = (int) (dm.widthPixels * 0.746666);
        dialog.setContentView(R.layout.dialog_protocol_new);
        TextView label = dialog.findViewById(R.id.label);
        if (!TextUtils.isEmpty(protocolData.title)) {
            label.setText(protocolData.title);
        }
        TextView protocol = dialog.findViewById(R.id.protocol);
        if (!TextUtils.isEmpty(protocolData.message)) {
            String message = protocolData.message;
            // Strips one outer p tag pair (3 and 4 characters) so Html.fromHtml adds no paragraph
            // spacing. For example, <p>Hi</p> becomes Hi.
            if (message.startsWith("<p>") && protocolData.message.endsWith("</p>")) {
                message = message.substring(3, message.length() - 4);
            }

            protocol.setText(new LinkTextFormatter().toLinkedText(activity, message));
            // Without LinkMovementMethod the TextView would not pass taps on to the LinkSpan click
            // handlers.
            protocol.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Back presses and outside taps cannot close it, so only the two buttons end the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width;
        dialog.getWindow().setAttributes(lp);

        TextView rightBtn = dialog.findViewById(R.id.rightBtn);
        if (!TextUtils.isEmpty(protocolData.btn.right.name)) {
            rightBtn.setText(protocolData.btn.right.name);
        }
        rightBtn.setOnClickListener(v -> {
            onAgreeClicked(dialog, v);
        });
        TextView leftBtn = dialog.findViewById(R.id.leftBtn);
        if (!TextUtils.isEmpty(protocolData.btn.left.name)) {
            leftBtn.setText(protocolData.btn.left.name);
        }
        leftBtn.setOnClickListener(v -> {
            onDisagreeClicked(protocolData, dialog, v);
        });

        // The dialog is always built, but it is shown only while the activity is not finishing.
        if (activity != null && !activity.isFinishing())
            dialog.show();
    }

    /**
     * protocolData.btn.left and protocolData.btn.right must be non-null when the dialog is shown.
     * Here false means consent was stored earlier and no dialog appeared; it is not a refusal.
     */
    public void showIfNeeded(tagProtocol protocolData, Callback callback) {
        // Replaces any earlier callback, so only the latest caller hears the agree result.
        this.callback = callback;
        boolean hasShown = PrefsUtil.getInstance().getBoolean("showProtocol", false);
        if (hasShown) {
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            showDialog(protocolData);
        }
    }

    public interface Callback {
        void onResult(boolean agree);
    }
}
