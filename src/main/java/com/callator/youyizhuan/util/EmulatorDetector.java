/*
 * Decides whether the app runs in an emulator. isEmulator builds a throwaway detector and first
 * checks Build fields against typical emulator values. Only if none match does it go on: a missing
 * phone app counts as an emulator, and below Android 10 with READ_PHONE_STATE granted, the device
 * id, IMSI and SIM serial are compared in turn against the known lists. Every other path returns
 * false, and a detail string naming the matching evidence is logged at debug level.
 */
package com.callator.youyizhuan.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fc.tjlib.base.AppContextHolder;

import lib.core.common.app.PackageUtil;
import app.log.Logger;
import lib.core.common.permission.PermissionHelper;

/**
 * 模拟器检测类
 *
 */

public class EmulatorDetector {
    /**
     * already known deviceIds, imsi, and sim serial numbers of the emulator.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private String[] knownDeviceIds = {
            "000000000000000",
            "e21833235b6eef10",
            "012345678912345"
    },
            knownImsis = {
                    "310260000000000"
            },
            knownSerials = {
                    "89014103211118510720"
            };

    /**
     * Fetched lazily by whichever read method runs first, then shared by the other two.
     */
    private TelephonyManager telephonyManager = null;
    private final Context appContext;

    private EmulatorDetector(Context context) {
        appContext = context.getApplicationContext();
    }

    @SuppressLint("HardwareIds")
    private String readDeviceId() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // getDeviceId is called twice; a null result becomes an empty string so callers always get
        // a non-null value.
        if (telephonyManager.getDeviceId() == null) return "";
        return telephonyManager.getDeviceId();
    }

    @SuppressLint("HardwareIds")
    private String readImsi() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager.getSubscriberId() == null) return "";
        return telephonyManager.getSubscriberId();
    }

    @SuppressLint("HardwareIds")
    private String readSimSerial() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager.getSimSerialNumber() == null) return "";
        return telephonyManager.getSimSerialNumber();
    }

    private boolean hasEmulatorBuildProps() {
        String bBrand = Build.BRAND;
        String bDevice = Build.DEVICE;
        String bHardware = Build.HARDWARE;
        String bModel = Build.MODEL;
        String bProduct = Build.PRODUCT;

        // Any single match is enough: brand or device "generic", model or product "sdk", model
        // "google_sdk", or hardware "goldfish".
        return (TextUtils.equals(bBrand, "generic")
                || TextUtils.equals(bDevice, "generic")
                || TextUtils.equals(bModel, "sdk")
                || TextUtils.equals(bProduct, "sdk")
                || TextUtils.equals(bHardware, "goldfish")
                || TextUtils.equals(bModel, "google_sdk"));
    }

    private boolean matchesDeviceId() {
        String deviceID = readDeviceId();
        for (String known_deviceID : knownDeviceIds) {
            // The comparison ignores case, so an id reported in upper or lower case matches the
            // same entry.
            if (known_deviceID.equalsIgnoreCase(deviceID)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesImsi() {
        String imsi = readImsi();
        for (String known_imsi : knownImsis) {
            if (known_imsi.equalsIgnoreCase(imsi)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesSimSerial() {
        String serial = readSimSerial();
        for (String known_serial : knownSerials) {
            if (known_serial.equalsIgnoreCase(serial)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Check if running in an emulator.
     *
     * Following APIs from @link TelephonyManager is used in the function:
     * @link TelephonyManager#getDeviceId()
     * @link TelephonyManager#getSubscriberId()
     * @link TelephonyManager#getSimSerialNumber()
     *
     * @param context the caller context
     * @return the result of the detection
     */
    @SuppressLint({"InlinedApi", "HardwareIds"})
    public static boolean isEmulator(Context context) {
        EmulatorDetector emulatorDetector = new EmulatorDetector(context);
        String strResult = "";
        boolean has_deviceID;
        boolean has_imsi;
        boolean has_buildProps, hasPhoneApp, has_simSerial;

        // Starts as true; each branch that finds no evidence sets it to false, while a
        // build-property or phone-app hit leaves it true.
        boolean isEmulator = true;

        has_buildProps = emulatorDetector.hasEmulatorBuildProps();
        if (has_buildProps) {
            strResult = "Brand: " + Build.BRAND + "/n" +
                    "Device: " + Build.DEVICE + "/n" +
                    "Hardware: " + Build.HARDWARE + "/n" +
                    "Product: " + Build.PRODUCT + "/n" +
                    "Serial: " + Build.SERIAL + "/n" +
                    "Model: " + Build.MODEL + "/n";

        } else {
            // Reached only when the build properties look normal; a device without the phone app
            // package is treated as an emulator.
            hasPhoneApp = PackageUtil.isAppInstalled("com.android.phone");
            if (!hasPhoneApp) {
                strResult = "no phone app";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Hardware identifiers are read only below Android 10 and with READ_PHONE_STATE
                // granted; from Android 10 on, or without the permission, the result is false.
                if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.READ_PHONE_STATE)) {
                    // The checks stop at the first match: device id, then IMSI, then SIM serial.
                    has_deviceID = emulatorDetector.matchesDeviceId();
                    if (has_deviceID) {
                        strResult = "getDeviceId: " + emulatorDetector.readDeviceId();
                    } else {
                        has_imsi = emulatorDetector.matchesImsi();
                        if (has_imsi) {
                            strResult = "getImsi: " + emulatorDetector.readImsi();
                        } else {
                            has_simSerial = emulatorDetector.matchesSimSerial();
                            if (has_simSerial) {
                                strResult = "getSerialNumber: " + emulatorDetector.readSimSerial();
                            } else {
                                isEmulator = false;
                            }
                        }
                    }

                } else {
                    isEmulator = false;
                }

            } else {
                isEmulator = false;
            }
        }

        // The detail is empty when no evidence was found.
        Logger.debug("tag", "emulator detail-->" + strResult);
        return isEmulator;

    }
}
