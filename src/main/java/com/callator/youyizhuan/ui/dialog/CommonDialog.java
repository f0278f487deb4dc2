/*
 * A themed Dialog whose content layout and button wiring are both picked by one integer layout
 * type given at construction. The constructor stores the listener, sets the layout from
 * getLayoutId, then attaches click handlers in bindButtons, so the button views are looked up in
 * content that already exists. Button clicks and the back key go to the shared DialogListener, and
 * each call is skipped while that listener is null.
 */
package com.callator.youyizhuan.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.callator.yyz.R;

public class CommonDialog extends Dialog {
    /**
     * May be null; every callback site checks it before calling.
     */
    private DialogListener listener;

    CommonDialog(Context context, int themeResId,
                        int layoutType, DialogListener listener) {
        super(context, themeResId);

        this.listener = listener;
        // 添加dialog布局
        int layoutId = getLayoutId(layoutType);
        setContentView(layoutId);
        // 绑定按钮
        bindButtons(layoutType);
    }

    private void bindButtons(int layoutType) {
        // Types 1, 5 and 11 get the single confirm button and type 2 gets the left and right
        // buttons. Types 0, 7 and any other value get no click handlers at all.
        switch (layoutType) {
            case 1:
                setButtonListeners(1);
                break;
            case 2:
                setButtonListeners(2);
                break;
            case 5:
                setButtonListeners(1);
                break;
            case 11:
                setButtonListeners(1);
            default:
                break;
        }
    }

    /**
     * Type 1 needs a view with id dialog_btn and type 2 needs dialog_btn_left and dialog_btn_right
     * in the current layout, because findViewById returns null for a missing id.
     */
    private void setButtonListeners(int type) {
        switch (type) {
            case 1:
                TextView btn = findViewById(R.id.dialog_btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                });
                break;
            case 2:
                TextView leftBtn = findViewById(R.id.dialog_btn_left);
                TextView rightBtn = findViewById(R.id.dialog_btn_right);

                leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLeft();
                        }
                    }
                });
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRight();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key is consumed here whether or not a listener is set, so Dialog's default back
        // handling in onKeyDown is skipped and closing on back is left to onBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.onBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private int getLayoutId(int type) {
        // Unknown types, for example 3, keep this default and get the dialog_btn_no layout.
        int layoutId = R.layout.dialog_btn_no;
        switch (type) {
            case 0:
                layoutId = R.layout.dialog_btn_no;
                break;
            case 1:
                layoutId = R.layout.dialog_btn_one;
                break;
            case 2:
                layoutId = R.layout.dialog_btn_two;
                break;
            case 5:
                layoutId = R.layout.dialog_net_timeout;
                break;
            case 7:
                layoutId = R.layout.dialog_app_update;
                break;
            case 11:
                layoutId = R.layout.dialog_install_tip;
            default:
                break;
        }

        return layoutId;
    }
}
