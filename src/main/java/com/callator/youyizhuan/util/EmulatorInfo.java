/*
 * Gathers device traits used to tell emulators from phones, and returns them as the Base64 form of
 * a JSON object. collectInfo reads system properties and shell output through ShellExecutor and
 * counts sensors and third-party packages. It also asks PackageManager, SensorManager and
 * TelephonyManager about the camera, flash, light sensor, Bluetooth, SIM state, and whether a dial
 * intent resolves. Booleans are stored as 1 or 0, except simState, which uses 1 for ready and 2
 * otherwise. The JSON is logged in plain form before encoding.
 */
package com.callator.youyizhuan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.callator.youyizhuan.util.emulator.ShellExecutor;

import app.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采集设备特征信息，用于模拟器检测
 */

public class EmulatorInfo {

    /**
     * True when some activity can handle a dial intent for a tel: URI; no call is placed, only the
     * intent's resolution is checked.
     */
    private static boolean canDialPhone(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:123456"));
        intent.setAction(Intent.ACTION_DIAL);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static String collectInfo(Context context) {
        JSONObject object = new JSONObject();
        String hardware = getSystemProperty("ro.hardware");
        String buildFlavor = getSystemProperty("ro.build.flavor");
        // The fingerprint comes from Build rather than from a shell property, but is lower-cased
        // like the properties.
        String fingerPrint = Build.FINGERPRINT.toLowerCase();
        String model = getSystemProperty("ro.product.model");
        String manufacturer = getSystemProperty("ro.product.manufacturer");
        String productBoard = getSystemProperty("ro.product.board");
        String boardPlatform = getSystemProperty("ro.board.platform");
        String baseband = getSystemProperty("gsm.version.baseband");
        int sensorNumber = countSensors(context);
        int userAppNumber = countUserApps();
        boolean hasSystemCamera = hasCamera(context);
        boolean hasSystemCameraFlash = hasCameraFlash(context);
        boolean hasSystemLightSensor = hasLightSensor(context);
        boolean hasSystemBluetooth = hasBluetooth(context);
        boolean hasCGroup = false;
        // Only whether the shell returns non-empty output for this process's cgroup file is
        // recorded, not the content.
        String cGroup = ShellExecutor.getInstance().execute("cat /proc/self/cgroup");
        if (!TextUtils.isEmpty(cGroup)) {
            hasCGroup = true;
        }
        boolean simReady = isSimReady(context);
        boolean canCall = canDialPhone(context);
        try {
            object.put("hardware", hardware);
            object.put("buildFlavor", buildFlavor);
            object.put("fingerprint", fingerPrint);
            object.put("model", model);
            object.put("manufacturer", manufacturer);
            object.put("productBoard", productBoard);
            object.put("boardPlatform", boardPlatform);
            object.put("baseband", baseband);
            object.put("sensorNumber", sensorNumber);
            object.put("userAppNum", userAppNumber);
            object.put("supportCamera", hasSystemCamera ? 1 : 0);
            object.put("supportCameraFlash", hasSystemCameraFlash ? 1 : 0);
            object.put("hasLightSensor", hasSystemLightSensor ? 1 : 0);
            object.put("supportBluetooth", hasSystemBluetooth ? 1 : 0);
            object.put("featuresByCgroup", hasCGroup ? 1 : 0);
            object.put("simState", simReady ? 1 : 2);
            object.put("supportCallPhone", canCall ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String info = object.toString();
        Logger.log("check emulator:" + info);
        if (!TextUtils.isEmpty(info)) {
            try {
                // NO_WRAP keeps the Base64 on one line, e.g. the text {} encodes to e30=.
                byte[] base64Data = android.util.Base64.encode(info.getBytes(), Base64.NO_WRAP);
                return new String(base64Data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Returned when the string conversion throws.
        return "";
    }

    // 获取系统属性
    private static String getSystemProperty(String key) {
        // Null or empty values become ""; every other value is lower-cased.
        String value = ShellExecutor.getInstance().getProperty(key);
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.toLowerCase();
    }

    private static int countSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ALL lists every sensor, so the count is the device's total number of sensors.
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);
        return list.size();
    }

    /**
     * Counts the pieces after the first when splitting on "package:", one for each listed
     * package, so "package:a\npackage:b" yields 2. Empty output yields 0.
     */
    private static int countPackages(String packageList) {
        if (TextUtils.isEmpty(packageList)) {
            return 0;
        }
        return packageList.split("package:").length - 1;
    }

    private static int countUserApps() {
        // The -3 flag limits the listing to third-party packages, whose lines countPackages then
        // counts.
        String packageList = ShellExecutor.getInstance().execute("pm list package -3");
        return countPackages(packageList);
    }

    private static boolean hasLightSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        return null != sensor;
    }

    private static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts as ready; an absent, locked or unknown SIM gives false.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private static boolean hasBluetooth(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    private static boolean hasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private static boolean hasCameraFlash(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

}
