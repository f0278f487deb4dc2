/*
 * Looks up the device's OAID through up to three sources in turn and reports one result to an
 * OaidCallback. requestOaid first asks OAIDHelper; if it returns no usable id and no second id,
 * TJOAIDHelper is tried, and an error there records its ErrorCode and exception before moving on.
 * A blank or failed TJOAIDHelper answer moves to the Umeng UMConfigure.getOaid lookup, whose
 * answer is posted to the main looper. onFail is reached only through UmOaidResultRunnable, when a
 * first-step error was recorded and Umeng also returns nothing.
 */
package com.callator.youyizhuan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lk.oaid.ErrorCode;
import com.lk.oaid.IGetter;
import com.lk.oaid.OAIDHelper;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

/**
 * OAID提供者
 */
public class OaidProvider {

    /**
     * Shared with UmOaidListener, which posts its result through it.
     */
    final Handler mainHandler;
    private final Context context;
    /**
     * Set by requestOaid and read by UmOaidResultRunnable, so a provider reports to the callback
     * of its latest request.
     */
    OaidCallback callback;

    public OaidProvider(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void fallbackToMiit(final boolean hasException, final ErrorCode errorCode, final Exception exception) {
        TJOAIDHelper helper = new TJOAIDHelper(new TJOAIDHelper.OnIdsListener() {
            @Override
            public void onIdsValid(String deviceIds, int oaidFrom) {
                Log.e("tag", "miit sdk :" + deviceIds);
                if (callback != null) {
                    // Same test as for the first source: empty or a "00000" prefix counts as no id
                    // and moves on to Umeng.
                    if (TextUtils.isEmpty(deviceIds) || deviceIds.startsWith("00000")) {
                        fallbackToUmeng(hasException, errorCode, exception);
                    } else {
                        callback.onSuccess(deviceIds, "", oaidFrom);
                    }
                }
            }

            @Override
            public void onIdsFailed(int code, String errorMsg) {
                if (callback != null) {
                    fallbackToUmeng(hasException, errorCode, exception);
                }
            }
        });
        helper.getDeviceIds(context);
    }

    private void loadOpenOaid(IGetter getter) {
        OAIDHelper oaidHelper = new OAIDHelper();
        oaidHelper.getOaid(context, getter);
    }

    private void fallbackToUmeng(boolean hasException, ErrorCode errorCode, Exception exception) {
        // After a first-source error the answer goes through UmOaidListener, so an empty Umeng
        // answer can become onFail; without one, an empty answer is reported as success with an
        // empty id and source 1.
        if (hasException) {
            UMConfigure.getOaid(context, new UmOaidListener(this, exception, errorCode));
        } else {
            UMConfigure.getOaid(context, new OnGetOaidListener() {
                @Override
                public void onGetOaid(final String oaid) {
                    Log.e("tag", "um sdk :" + oaid);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(oaid)) {
                                callback.onSuccess("", "", 1);
                            } else {
                                callback.onSuccess(oaid, "", 1);
                            }
                        }
                    });
                }
            });
        }
    }

    public void requestOaid(OaidCallback callback) {
        this.callback = callback;
        loadOpenOaid(new IGetter() {
            @Override
            public void onOAIDGetComplete(String result, String voaid, int oaidFrom) {
                Log.e("tag", "open sdk oaid:" + result + ",honorOaid:" + voaid + ",from:" + oaidFrom);
                if (callback != null) {
                    // With no usable main id, a present voaid is reported as the main id with no
                    // second id; with a usable main id, voaid goes along as the second id when
                    // present.
                    if (TextUtils.isEmpty(result) || result.startsWith("00000")) {
                        if (!TextUtils.isEmpty(voaid)) {
                            callback.onSuccess(voaid, "", oaidFrom);
                        } else {
                            fallbackToMiit(false, null, null);
                        }
                    } else {
                        if (!TextUtils.isEmpty(voaid)) {
                            callback.onSuccess(result, voaid, oaidFrom);
                        } else {
                            callback.onSuccess(result, "", oaidFrom);
                        }
                    }
                }
            }

            @Override
            public void onOAIDGetError(ErrorCode errorCode, Exception e) {
                // The error code and exception are carried down the fallback chain so the final
                // step can turn them into onFail.
                fallbackToMiit(true, errorCode, e);
            }
        });
    }

    public interface OaidCallback {

        void onSuccess(String oaid, String honorOaid, int oaidFrom);

        void onFail(int errorCode, String error);

    }

}
