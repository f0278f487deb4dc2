/*
 * Turns the final Umeng answer into one OaidCallback call on the main thread: a non-empty OAID is
 * reported as success, and an empty one becomes onFail with a code mapped from the recorded
 * ErrorCode.
 */
package com.callator.youyizhuan.util;

import android.text.TextUtils;

import com.lk.oaid.ErrorCode;

class UmOaidResultRunnable implements Runnable {
    final UmOaidListener listener;
    final String oaid;

    UmOaidResultRunnable(UmOaidListener listener, String oaid) {
        this.listener = listener;
        this.oaid = oaid;
    }

    @Override
    public void run() {
        if (!TextUtils.isEmpty(oaid)) {
            listener.provider.callback.onSuccess(oaid, "", 1);
        } else {
            if (listener.exception != null) {
                // The mapped code is what LoginManager negates into oaidStatus, e.g.
                // STATE_TIME_OUT gives 3 and so -3. An ErrorCode outside these five cases calls no
                // callback method.
                if (listener.errorCode == ErrorCode.STATE_MANUFACTURER_NOSUPPORT || listener.errorCode == ErrorCode.STATE_DEVICE_NOSUPPORT) {
                    listener.provider.callback.onFail(0, listener.exception.getMessage());
                } else if (listener.errorCode == ErrorCode.STATE_CALL_PARAM) {
                    listener.provider.callback.onFail(2, listener.exception.getMessage());
                } else if (listener.errorCode == ErrorCode.STATE_OCCUR_EXCEPTION) {
                    listener.provider.callback.onFail(4, listener.exception.getMessage());
                } else if (listener.errorCode == ErrorCode.STATE_GET_FAIL) {
                    listener.provider.callback.onFail(6, listener.exception.getMessage());
                } else if (listener.errorCode == ErrorCode.STATE_TIME_OUT) {
                    listener.provider.callback.onFail(3, listener.exception.getMessage());
                }
            } else {
                // A null exception means no error was recorded, so an empty answer is reported as
                // success with an empty id and source 1.
                listener.provider.callback.onSuccess("", "", 1);
            }
        }
    }
}
