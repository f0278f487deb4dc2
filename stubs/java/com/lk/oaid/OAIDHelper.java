/*
 * Stand-in for the OAID helper SDK, which is not available here: no device on this host gives an
 * OAID, so getOaid answers onOAIDGetError with STATE_DEVICE_NOSUPPORT, on the main thread.
 */
package com.lk.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OAIDHelper {

    public void getOaid(Context context, final IGetter getter) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getter.onOAIDGetError(ErrorCode.STATE_DEVICE_NOSUPPORT,
                        new UnsupportedOperationException("设备不支持获取OAID"));
            }
        });
    }
}
