/*
 * Explains and requests phone-state and storage permissions in a fixed-width dialog before an ad
 * flow continues. showIfNeeded reduces the current grants to a mode from 0 to 3. With everything
 * granted it calls onSuccess at once. Otherwise it shows the explanation dialog, or asks the
 * system directly once the user has confirmed before, a choice kept in PrefsUtil. Denials feed
 * back into showPermissionItem, which redraws the dialog for the denied mode; its confirm button
 * either requests again or, after a permanent denial, opens app settings.
 */
package com.callator.youyizhuan.ad;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.tjlib.base.DisplayUtils;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.yyz.R;

import app.log.Logger;
import lib.core.common.permission.PermissionCallback;
import lib.core.common.permission.PermissionHelper;
import common.core.lib.util.BlurUtils;
import app.util.PrefsUtil;

import java.util.List;

public class PermissionDialog {

    private Dialog dialog;
    private BaseActivity activity;
    /**
     * Replaced on each showIfNeeded call and may be null; every use checks for null first.
     */
    private Callback callback;
    private TextView confirmButton;

    public PermissionDialog(BaseActivity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.dialogStyle);
        setupView();
    }

    /**
     * 0: all granted, 1: phone state missing, 2: storage missing, 3: both missing.
     */
    private int permissionState() {
        boolean hasPhoneState = PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        // Storage counts as held only when write and read are both granted.
        boolean hasStorage =
                PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        PermissionHelper.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionMode = 0;
        if (hasPhoneState) {
            if (hasStorage) {
                permissionMode = 0;
            } else {
                permissionMode = 2;
            }
        } else {
            if (hasStorage) {
                permissionMode = 1;
            } else {
                permissionMode = 3;
            }
        }
        return permissionMode;
    }

    private void setupView() {
        activity.getResources().getDisplayMetrics();
        // The dialog and the banner both take 290 dp in pixels, and the banner's height is scaled
        // by the same factor to keep its aspect ratio: at 870 px wide, a 580x300 banner gives
        // scale 1.5 and a height of 450 px.
        int dialogWidth = DisplayUtils.dp2px(290);

        dialog.setContentView(R.layout.dialog_permission_cpa);
        Bitmap headBit = BitmapFactory.decodeResource(activity.getResources(), R.drawable.permission_banner_cpa);
        ImageView dialogImage = dialog.findViewById(R.id.dialog_image);
        Logger.d("tag", "headBit.getWidth()====" + headBit.getWidth() + ",swwww====" + dialogWidth);
        float scale = 1.0f * dialogWidth / headBit.getWidth();
        dialogImage.getLayoutParams().height = (int) (scale * headBit.getHeight());
        // The blur radius grows with bitmap width at 16 per 580 px, so a 580 px banner gives 16
        // and a 1160 px one gives 32; the cast to int drops any fraction.
        int blur = (int) (1.0d * headBit.getWidth() / 580 * 16);
        Drawable blurBg = new BitmapDrawable(BlurUtils.blur(headBit, blur, 3));
        dialogImage.setBackground(blurBg);

        // Back presses and outside touches do not close the dialog, so it ends only through the
        // confirm or cancel button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);
    }

    public interface Callback {
        void onSuccess();

        void onConfirm();

        void onCancel();
    }

    private void onCancelClicked(View view) {
        dialog.cancel();
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Mode 1 asks for phone state, mode 2 for read and write storage, and mode 3 for all three,
     * matching the codes from permissionState.
     */
    private void requestPermissions(int permissionMode) {
        String[] requestPermissions = null;
        if (permissionMode == 1) {
            requestPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        } else if (permissionMode == 2) {
            requestPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        } else if (permissionMode == 3) {
            requestPermissions = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        PermissionHelper.requestPermissions(activity, requestPermissions, new PermissionCallback() {
            @Override
            public void onDenied(List<String> deniedPermissions, boolean isForever) {
                // The mode is rebuilt from the denied list. READ_PHONE_STATE as the first entry
                // gives 3 if more were denied and 1 if not, and any other first entry gives 2; for
                // example, denied [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE] gives mode 3.
                if (deniedPermissions != null && deniedPermissions.size() > 0) {
                    int permissionMode = -1;
                    int deniedSize = deniedPermissions.size();
                    String firstDeniedPermission = deniedPermissions.get(0);

                    if (firstDeniedPermission.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (deniedSize > 1) {
                            permissionMode = 3;
                        } else {
                            permissionMode = 1;
                        }
                    } else {
                        permissionMode = 2;
                    }
                    showPermissionItem(permissionMode, isForever);

                } else {
                    // An empty or null denied list falls back to the storage item on API 29 and
                    // later and to the phone item below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showPermissionItem(2, isForever);
                    } else {
                        showPermissionItem(1, isForever);
                    }
                }
            }

            @Override
            public void onGranted() {
                // Only a full grant reports success; every denial path reshows the dialog instead.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Modes 1 and 2 hide the second row and fill the first row with phone or storage text. Mode 3
     * shows the second row and puts phone in the first row; the second row's text is not set here.
     */
    private void showPermissionItem(int permissionMode, boolean forever) {

        if (permissionMode == 1) {
            RelativeLayout relativeLayout = dialog.findViewById(R.id.permRL2);
            relativeLayout.setVisibility(View.GONE);

            TextView permName = dialog.findViewById(R.id.permName1);
            TextView permDesc = dialog.findViewById(R.id.permDesc1);
            ImageView permIcon = dialog.findViewById(R.id.permIcon1);
            permIcon.setBackgroundResource(R.drawable.permission_icon_phone);
            permName.setText(R.string.permission_phone);
            permDesc.setText(R.string.permission_phone_desc);
        } else if (permissionMode == 2) {
            RelativeLayout relativeLayout = dialog.findViewById(R.id.permRL2);
            relativeLayout.setVisibility(View.GONE);

            TextView permName = dialog.findViewById(R.id.permName1);
            TextView permDesc = dialog.findViewById(R.id.permDesc1);
            ImageView permIcon = dialog.findViewById(R.id.permIcon1);
            permIcon.setBackgroundResource(R.drawable.permission_icon_sdcard);
            permName.setText(R.string.permission_sdcard);
            permDesc.setText(R.string.permission_sdcard_desc);

        } else if (permissionMode == 3) {
            RelativeLayout relativeLayout = dialog.findViewById(R.id.permRL2);
            relativeLayout.setVisibility(View.VISIBLE);

            TextView permName = dialog.findViewById(R.id.permName1);
            TextView permDesc = dialog.findViewById(R.id.permDesc1);
            ImageView permIcon = dialog.findViewById(R.id.permIcon1);
            permIcon.setBackgroundResource(R.drawable.permission_icon_phone);
            permName.setText(R.string.permission_phone);
            permDesc.setText(R.string.permission_phone_desc);
        }

        // The listeners are set again on every show, replacing the old ones, so they act on the
        // latest mode and forever flag.
        confirmButton = dialog.findViewById(R.id.dialog_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores that the explanation was accepted, so later showIfNeeded calls skip the
                // dialog and request permissions straight away.
                PrefsUtil.getInstance().putBoolean(PreferenceKeys.getPermissionCpaKey, true);
                dialog.cancel();
                // A forever denial calls onConfirm and then opens the app settings screen;
                // otherwise the same mode is requested again.
                if (forever) {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                    PermissionHelper.openAppSettings(activity.getApplicationContext());
                } else {
                    requestPermissions(permissionMode);
                }
            }
        });

        TextView cancelButton = dialog.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(view -> {
            onCancelClicked(view);
        });

        dialog.show();
    }

    public void showIfNeeded(Callback callback) {
        this.callback = callback;
        int permissionMode = permissionState();
        if (permissionMode == 0) {
            Logger.d("tag", "cpa has permission");
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // With no stored acceptance, the dialog explains first with forever false; once
            // accepted, the system request starts directly.
            boolean explanationAccepted = PrefsUtil.getInstance().getBoolean(PreferenceKeys.getPermissionCpaKey, false);
            if (explanationAccepted) {
                requestPermissions(permissionMode);
            } else {
                showPermissionItem(permissionMode, false);
            }
        }
    }
}
