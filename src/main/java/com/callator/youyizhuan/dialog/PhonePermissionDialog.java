/*
 * Guides the user through granting the phone-state permission with a dialog that has a blurred
 * banner. checkPermission stores the callback and picks the path: success at once when nothing
 * needs asking, a direct system request once the guide has been confirmed before, and the guide
 * dialog otherwise. A system denial reopens the guide, and a permanent denial turns its button
 * into a jump to app settings. The Dialog built in the constructor is reused for every showing,
 * and the callback that all paths share is set only by checkPermission.
 */
package com.callator.youyizhuan.dialog;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.tjlib.base.DisplayUtils;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.yyz.R;

import app.log.Logger;
import lib.core.common.permission.PermissionCallback;
import lib.core.common.permission.PermissionHelper;
import common.core.lib.util.BlurUtils;
import app.util.PrefsUtil;

import java.util.List;

public class PhonePermissionDialog {

    private BaseActivity activity;
    private Dialog dialog;

    public PhonePermissionDialog(BaseActivity bActivity) {
        activity = bActivity;
        dialog = new Dialog(activity, R.style.dialogStyle);

        buildDialog();
    }

    /**
     * Returns 0 when nothing needs asking and 1 when phone state must be requested; from Android Q
     * on it returns 0 without checking the permission.
     */
    private int checkPhoneState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 0;
        } else {
            boolean hasPermission = PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            if (hasPermission) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    private void buildDialog() {
        activity.getResources().getDisplayMetrics();
        int dialogWidth = DisplayUtils.dp2px(290.0F);

        dialog.setContentView(R.layout.dialog_permission_guide);

        // 设置模糊背景
        Bitmap headBit = BitmapFactory.decodeResource(activity.getResources(), R.drawable.permission_banner);
        ImageView dialogImageView = dialog.findViewById(R.id.dialog_image);
        Logger.d("tag", "headBit.getWidth()====" + headBit.getWidth() + ",swwww====" + dialogWidth);
        // Scales the banner to the dialog width: if dp2px(290) gives 870 and the banner is
        // 580x200, scale is 1.5 and the image height is 300.
        float scale = dialogWidth * 1f / headBit.getWidth();
        dialogImageView.getLayoutParams().height = (int) (scale * headBit.getHeight());
        // The blur radius grows with banner width: 580 px gives 16 and 1160 px gives 32.
        int blur = (int)((headBit.getWidth()*1.0/580)*16);
        dialogImageView.setBackground(new BitmapDrawable(BlurUtils.blur(headBit, blur, 3)));

        // With cancelling disabled, the dialog closes only through its button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dialogWidth;
        dialog.getWindow().setAttributes(params);
    }

    private PhoneCallback listener;

    /**
     * Only type 1 builds a permission list; checkPermission and onDenied both pass 1, since
     * checkPhoneState yields only 0 or 1 and 0 never reaches here.
     */
    private void requestPhonePermission(int permType) {
        String[] perms = null;
        if (permType == 1) {
            perms = new String[]{Manifest.permission.READ_PHONE_STATE};
        }

        PermissionHelper.requestPermissions(activity, perms, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean deniedForever) {
                // Every denial shows the guide again; deniedForever picks the settings route, so
                // the button no longer re-requests.
                showGuideDialog(1, deniedForever);
            }
        });
    }

    private TextView confirmButton;

    public void checkPermission(PhoneCallback callback) {
        listener = callback;
        int checkVal = checkPhoneState();

        if (checkVal == 0) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // The flag is written when the guide's button is pressed, so later checks skip the
            // guide and request directly.
            boolean guideSeen = PrefsUtil.getInstance().getBoolean(PreferenceKeys.getPermissionKey, false);
            if (guideSeen) {
                requestPhonePermission(checkVal);
            } else {
                showGuideDialog(checkVal, false);
            }
        }
    }

    public void showGuideDialog(int permType, final boolean showSettings) {
        if (permType == 1) {
            RelativeLayout permRL2 = dialog.findViewById(R.id.permRL2);
            permRL2.setVisibility(View.GONE);

            TextView permName1 = dialog.findViewById(R.id.permName1);
            TextView permDesc1 = dialog.findViewById(R.id.permDesc1);
            ImageView permIcon1 = dialog.findViewById(R.id.permIcon1);
            permIcon1.setBackgroundResource(R.drawable.permission_icon_phone);
            permName1.setText(R.string.permission_phone);
            permDesc1.setText(R.string.permission_phone_desc);
        }

        confirmButton = dialog.findViewById(R.id.dialog_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved before branching, so both the settings path and the request path count the
                // guide as seen.
                PrefsUtil.getInstance().putBoolean(PreferenceKeys.getPermissionKey, true);

                dialog.cancel();

                if (showSettings) {
                    if (listener != null) {
                        // onOpenSettings fires before the settings screen opens, and no success
                        // callback follows on this path.
                        listener.onOpenSettings();
                    }
                    // 前往设置界面
                    PermissionHelper.openAppSettings(activity.getApplicationContext());
                } else {
                    // 申请权限
                    requestPhonePermission(permType);
                }
            }
        });

        dialog.show();
    }

    public interface PhoneCallback {
        void onSuccess();

        void onOpenSettings();
    }
}
