/*
 * Looks for a device id in two sources the system may carry: first a class loaded by name and
 * called through reflection, then a content provider. The first non-empty answer goes to the
 * listener. Each reader sets providerFound as soon as its source exists, even if it then yields
 * nothing, and getDeviceIds uses that flag to choose between ERROR_NO_ID and ERROR_NOT_SUPPORTED.
 */
package com.callator.youyizhuan.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.log.Logger;

import java.lang.reflect.Method;

/**
 * 从系统自带的 OAID 服务读取设备标识（OaidProvider 的第二个来源）。
 * Asks the providers a phone can carry without any SDK: the MIUI id provider class and the vivo
 * id content provider. The answer goes to the listener on the caller's thread; a device with
 * neither gets onIdsFailed.
 */
public class TJOAIDHelper {

    /**
     * oaidFrom reported with an id found here.
     */
    public static final int OAID_FROM_SYSTEM = 2;
    /**
     * onIdsFailed code: no provider on this device.
     */
    public static final int ERROR_NOT_SUPPORTED = -1;
    /**
     * onIdsFailed code: a provider exists but gave no id.
     */
    public static final int ERROR_NO_ID = -2;

    private static final String TAG = "TJOAIDHelper";
    private static final String MIUI_PROVIDER = "com.android.id.impl.IdProviderImpl";
    private static final Uri VIVO_PROVIDER = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

    private final OnIdsListener listener;
    /**
     * Set by either reader once its source exists, and reset at the start of every getDeviceIds
     * call so one lookup's result never carries into the next.
     */
    private boolean providerFound;

    public TJOAIDHelper(OnIdsListener listener) {
        this.listener = listener;
    }

    public void getDeviceIds(Context ctx) {
        providerFound = false;
        // Prefers the application context, so the reflected call and the resolver query are not
        // handed an Activity; falls back to ctx when there is none.
        Context context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        String oaid = readMiui(context);
        if (TextUtils.isEmpty(oaid)) {
            oaid = readVivo(context);
        }
        Logger.d(TAG, "oaid found:" + !TextUtils.isEmpty(oaid) + ",provider:" + providerFound);
        if (listener == null) {
            return;
        }
        if (!TextUtils.isEmpty(oaid)) {
            listener.onIdsValid(oaid, OAID_FROM_SYSTEM);
        } else if (providerFound) {
            listener.onIdsFailed(ERROR_NO_ID, "OAID获取失败");
        } else {
            listener.onIdsFailed(ERROR_NOT_SUPPORTED, "设备不支持OAID");
        }
    }

    private String readMiui(Context context) {
        try {
            Class<?> cls = Class.forName(MIUI_PROVIDER);
            // Counted as found right after the class loads, so a failure creating it or calling
            // getOAID still reports ERROR_NO_ID, not ERROR_NOT_SUPPORTED.
            providerFound = true;
            Object provider = cls.newInstance();
            Method method = cls.getMethod("getOAID", Context.class);
            Object result = method.invoke(provider, context);
            return result == null ? null : result.toString();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            Logger.e(TAG, "miui oaid error:" + e.getMessage());
            return null;
        }
    }

    private String readVivo(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(VIVO_PROVIDER, null, null, null, null);
            // A null cursor means nothing answers for this URI, and providerFound stays as it was.
            if (cursor == null) {
                return null;
            }
            providerFound = true;
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("value");
                // An empty cursor, or one without a "value" column, gives null while the provider
                // still counts as found.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "vivo oaid error:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public interface OnIdsListener {
        void onIdsValid(String deviceIds, int oaidFrom);

        void onIdsFailed(int code, String errorMsg);
    }
}
