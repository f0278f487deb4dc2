/*
 * Asks for external-storage read and write access and calls onSuccess at once when both are
 * already held. Otherwise the system request runs. Each denial builds a fresh dialog that shows
 * the caller's message. Its confirm button either requests again or, after a permanent denial,
 * calls onConfirm and opens app settings, while its cancel button calls onCancel. The message
 * given to checkStoragePermission is carried through every retry, the listener it sets is shared
 * by all callbacks, and unlike the phone guide nothing is saved to preferences.
 */
package com.callator.youyizhuan.dialog;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.tjlib.base.DisplayUtils;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.yyz.R;

import app.log.Logger;
import lib.core.common.permission.PermissionCallback;
import lib.core.common.permission.PermissionHelper;
import common.core.lib.util.BlurUtils;

import java.util.List;

public class StoragePermissionDialog {
    private BaseActivity activity;
    private StorageListener listener;

    public StoragePermissionDialog(BaseActivity bActivity) {
        activity = bActivity;
    }

    /**
     * Both permissions must be held; if either is missing, the flow goes to the system request.
     */
    private boolean hasStoragePermissions() {
        return PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void checkStoragePermission(final String message, StorageListener callback) {
        listener = callback;
        boolean hasStoragePerm = hasStoragePermissions();
        if (hasStoragePerm) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // No guide dialog comes first here; the dialog appears only after the system request
            // is denied.
            requestStoragePermission(message);
        }
    }

    public interface StorageListener {
        void onConfirm();

        void onCancel();

        void onSuccess();
    }

    private void cancelDialog(Dialog dialog, View v) {
        dialog.cancel();

        if (listener != null) {
            listener.onCancel();
        }
    }

    private void requestStoragePermission(final String message) {
        String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        PermissionHelper.requestPermissions(activity, perms, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean deniedForever) {
                showStorageDialog(deniedForever, message);
            }
        });
    }

    private void showStorageDialog(final boolean showSettings, final String message) {
        // A new Dialog is built on every denial, so each showing starts again from the layout.
        final Dialog dialog = new Dialog(activity, R.style.dialogStyle);

        int dialogWidth = DisplayUtils.dp2px(290.0F);

        dialog.setContentView(R.layout.dialog_permission_sd);

        // 设置模糊背景
        Bitmap headBit = BitmapFactory.decodeResource(activity.getResources(), R.drawable.permission_banner);
        ImageView dialogImageView = dialog.findViewById(R.id.dialog_image);
        Logger.d("tag", "headBit.getWidth()====" + headBit.getWidth() + ",swwww====" + dialogWidth);
        // Same sizing as the phone guide: the banner is scaled to the 290 dp width, and a banner
        // 580 px wide gets blur radius 16.
        float scale = dialogWidth * 1f / headBit.getWidth();
        dialogImageView.getLayoutParams().height = (int) (scale * headBit.getHeight());
        int blur = (int)((headBit.getWidth()*1.0/580)*16);
        dialogImageView.setBackground(new BitmapDrawable(BlurUtils.blur(headBit, blur, 3)));

        // Cancelling by the back key or an outside touch is off, so only the two buttons close the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dialogWidth;
        dialog.getWindow().setAttributes(params);

        TextView messageTV = dialog.findViewById(R.id.descTV);
        messageTV.setText(message);

        TextView confirmButton = dialog.findViewById(R.id.dialog_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                // After a permanent denial the button opens settings; otherwise it goes back to
                // the system request with the same message, and this repeats until a grant, a
                // cancel or a permanent denial.
                if (showSettings) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                    // 前往设置界面
                    PermissionHelper.openAppSettings(activity.getApplicationContext());
                } else {
                    // 申请权限
                    requestStoragePermission(message);
                }
            }
        });

        TextView cancelButton = dialog.findViewById(R.id.dialog_cancel);
        // Cancel closes the dialog and reports onCancel to the listener.
        cancelButton.setOnClickListener((v) -> cancelDialog(dialog, v));

        dialog.show();
    }
}
