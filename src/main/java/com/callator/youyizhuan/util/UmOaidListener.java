/*
 * Receives the Umeng OAID answer after the first source failed with an error, and hands that
 * answer with the recorded error to UmOaidResultRunnable on the provider's main-thread handler.
 */
package com.callator.youyizhuan.util;

import android.util.Log;

import com.lk.oaid.ErrorCode;
import com.umeng.commonsdk.listener.OnGetOaidListener;

class UmOaidListener implements OnGetOaidListener {
    final OaidProvider provider;
    final Exception exception;
    final ErrorCode errorCode;

    UmOaidListener(OaidProvider provider, Exception exception, ErrorCode errorCode) {
        this.provider = provider;
        this.exception = exception;
        this.errorCode = errorCode;
    }

    @Override
    public void onGetOaid(final String oaid) {
        Log.e("tag", "um sdk :" + oaid);
        provider.mainHandler.post(new UmOaidResultRunnable(this, oaid));
    }
}
