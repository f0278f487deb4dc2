/*
 * Empty default callbacks, so subclasses override only the events they need.
 */
package com.callator.youyizhuan.ui.dialog;

/**
 * dialog按钮事件监听
 *
 */
public class DialogListener {
    public void onBack() {
    }

    public void onLeft() {
    }

    public void onRight() {
    }

    public void onConfirm() {
    }
}
