/*
 * Answers the page's request for device identifiers. start opens PhonePermissionDialog. Its
 * success path builds the identifier object and its settings path builds a result-0 object, and
 * both go through reply, which logs the JSON and passes it to the callback as text.
 */
package com.callator.youyizhuan.ui;

import android.os.Build;

import com.draritix.ResponseCallback;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.dialog.PhonePermissionDialog;

import app.log.Logger;
import app.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备标识并回复页面（natReqDeviceId）。
 * Below Android 10 the phone permission is asked first through PhonePermissionDialog; from
 * Android 10 on the dialog answers at once and the ids are the OAID kept by the login. The page
 * gets {"result":1,...ids} or, when the user is sent to the settings instead, {"result":0}.
 */
public class DeviceInfoReporter {

    private static DeviceInfoReporter instance;

    private DeviceInfoReporter() {
    }

    /**
     * The object holds no state, so every caller gets an equivalent reporter.
     */
    public static DeviceInfoReporter getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoReporter.class) {
                if (instance == null) {
                    instance = new DeviceInfoReporter();
                }
            }
        }
        return instance;
    }

    public void start(BaseActivity activity, final ResponseCallback callback) {
        new PhonePermissionDialog(activity).checkPermission(new PhonePermissionDialog.PhoneCallback() {
            @Override
            public void onSuccess() {
                reply(callback, buildDeviceIds());
            }

            @Override
            public void onOpenSettings() {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", 0);
                } catch (JSONException e) {
                    // put throws JSONException only for a null name, so this catch is not expected
                    // to run.
                    e.printStackTrace();
                }
                reply(callback, json);
            }
        });
    }

    private JSONObject buildDeviceIds() {
        JSONObject json = new JSONObject();
        try {
            // result is put first, so if reading an id throws below, the page still gets result 1
            // along with the ids read before the failure.
            json.put("result", 1);
            json.put("androidId", DeviceInfo.getAndroidId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 withholds IMEI and IMSI; the OAID from the last login stands for them.
                json.put("oaid", AppState.deviceId == null ? "" : AppState.deviceId);
            } else {
                // Kept in AppState as well as sent, so other code can use the IMEI read here.
                AppState.imei = DeviceInfo.getImei();
                json.put("imei", AppState.imei);
                json.put("imei1", DeviceInfo.getImeiForSlot(0));
                json.put("imei2", DeviceInfo.getImeiForSlot(1));
                json.put("imsi", DeviceInfo.getSubscriberId());
                json.put("deviceId", DeviceInfo.getDeviceId());
            }
        } catch (Exception e) {
            // Any exception is only logged, and the object built so far is still returned and
            // sent.
            Logger.e("tag", "read device ids error:" + e.getMessage());
        }
        return json;
    }

    private void reply(ResponseCallback callback, JSONObject json) {
        Logger.d("tag", "natReqDeviceId-->" + json.toString());
        // With a null callback the answer is still logged but sent nowhere.
        if (callback != null) {
            callback.onResponse(json.toString());
        }
    }
}
