/*
 * Static helpers that read device identifiers, build fields, screen size, free storage, SIM and
 * notification state. The identifier getters take their context from AppContextHolder, while the
 * screen and notification helpers take a caller's Context. Telephony identifiers are read only
 * when READ_PHONE_STATE is granted, and IMEI lookups fall back from the public API to reflection
 * and then to per-slot queries. The MAC address is tried from Wi-Fi info, then the wlan0
 * interface, then shell output, with 02:00:00:00:00:00 counting as no result at each step.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import app.log.Logger;
import lib.core.common.permission.PermissionHelper;
import com.callator.youyizhuan.util.emulator.ShellExecutor;

import com.fc.tjlib.base.AppContextHolder;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {

    /**
     * 获取ANDROID_ID
     */
    public static String getAndroidId() {
        String androidId = "";
        if (AppContextHolder.getContext() != null) {
            androidId = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    public static String getBrand() {
        String brand = "";
        // Any Throwable while reading the build field leaves the empty default, the same pattern
        // getManufacturer uses.
        try {
            brand = Build.BRAND;
        } catch (Throwable e) {
        }
        return brand;
    }

    public static String getDeviceId() {

        String deviceId = "";
        // Without READ_PHONE_STATE the empty default is returned; with it, any exception from the
        // telephony call is not caught here and reaches the caller.
        if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * Tries the no-argument getImei, then slot 0, then slot 1 on multi-slot devices, keeping the
     * first non-empty value; without the permission the result is "", and an exception returns
     * whatever earlier attempts produced.
     */
    public static String getImei() {
        String imei = "";
        try {
            if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 26) {
                    // 8.0 API（26）
                    imei = telephonyManager.getImei();
                    if(TextUtils.isEmpty(imei)) {
                        imei = telephonyManager.getImei(0);
                        // Slot 1 is queried only when getPhoneCount reports more than one slot, so
                        // single-SIM devices stop after slot 0.
                        if(TextUtils.isEmpty(imei) && telephonyManager.getPhoneCount() >1) {
                            imei = telephonyManager.getImei(1);
                        }
                    }
                } else {
                    // Below API 26, getImei is not in the public SDK, so it is looked up by
                    // reflection. A missing method leaves imei empty for the slot lookups.
                    try {
                        Method method = telephonyManager.getClass().getMethod("getImei");
                        imei = (String) method.invoke(telephonyManager);
                    } catch (Exception e) {
                    }
                    if(TextUtils.isEmpty(imei)) {
                        imei = getImeiBySlot(AppContextHolder.getContext(), 0);
                        if(TextUtils.isEmpty(imei)) {
                            // getPhoneCount is public from API 23; earlier releases look it up by
                            // reflection, and if it is absent the outer catch returns imei as slot
                            // 0 left it.
                            int phoneCount;
                                // 6.0 API（23）
                                if (sdkInt >= 23) {
                                    phoneCount = telephonyManager.getPhoneCount();
                                } else {
                                    Method getPhoneCount = telephonyManager.getClass().getMethod("getPhoneCount");
                                    phoneCount = (int) getPhoneCount.invoke(telephonyManager);
                                }
                            if (phoneCount >1) {
                                imei = getImeiBySlot(AppContextHolder.getContext(), 1);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return imei;
    }

    /**
     * Calls getImei(int) by reflection for the given slot; any exception, including a missing
     * method or a refused permission, gives the empty string, while a null from the call is passed
     * back as is.
     */
    private static String getImeiBySlot(Context context, int slotId){
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method method = tm.getClass().getMethod("getImei",int.class);
            return (String) method.invoke(tm, slotId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same permission gate as getDeviceId: no permission gives "", and an exception from the
     * telephony call is not caught.
     */
    public static String getSubscriberId() {
        String subscriberId = "";
        if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telephonyManager.getSubscriberId();
        }
        return subscriberId;
    }

    /**
     * 获取指定卡槽的IMEI
     *
     * @param index 卡槽
     */
    public static String getImeiForSlot(int index) {

        String imei = "";
        try {

            if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                int sdkInt = Build.VERSION.SDK_INT;
                // Both branches check the index against the slot count before querying; below API
                // 26 the query goes through the reflective getImeiBySlot.
                if (sdkInt >= 26) {
                    // 8.0 API（26）
                    int phoneCount = telephonyManager.getPhoneCount();
                    Logger.debug("phoneCount:"+phoneCount);
                    // Example: on a single-slot device getPhoneCount returns 1, so index 0 is
                    // queried while index 1 fails the 1 > 1 check and returns the empty string.
                    if (phoneCount > index) {
                        imei = telephonyManager.getImei(index);
                    }
                } else {
                    int phoneCount = 0;
                    // 6.0 API（23）
                    if (sdkInt >= 23) {
                        phoneCount = telephonyManager.getPhoneCount();
                    } else {
                        Method getPhoneCount = telephonyManager.getClass().getMethod("getPhoneCount");
                        phoneCount = (int) getPhoneCount.invoke(telephonyManager);
                    }
                    if (phoneCount > index) {
                        imei = getImeiBySlot(AppContextHolder.getContext(), index);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Each source returns 02:00:00:00:00:00 when it finds nothing, so the next source is tried
     * only on that value, and if all three give it the result is "". Any other value, including a
     * null from Wi-Fi info, is returned as is.
     */
    public static String getMacAddress() {
        String macAddress = getMacFromWifiInfo();
        final String defaultMac = "02:00:00:00:00:00";
        if(defaultMac.equals(macAddress))
        {
            macAddress = getMacFromNetworkInterface();
            if (defaultMac.equals(macAddress)) {
                macAddress = getMacFromShell();
                if (defaultMac.equals(macAddress)) {
                    macAddress = "";
                }
            }
        }
        return macAddress;
    }

    /**
     * Reads the Wi-Fi interface name from the wifi.interface system property, then that
     * interface's address file under /sys/class/net; a null from either command keeps the default.
     */
    private static String getMacFromShell() {
        String mac = "02:00:00:00:00:00";

        // 获取wlan0出口名称
        String wlanName = ShellExecutor.getInstance().execute("getprop wifi.interface");
        if (wlanName != null) {
            String macAddr = ShellExecutor.getInstance().execute("cat /sys/class/net/" + wlanName.trim() + "/address");
            if (macAddr != null) {
                mac = macAddr.trim();
            }
        }
        return mac;
    }

    /**
     * Scans the network interfaces for one named wlan0, ignoring case, and formats the first one
     * with a hardware address; other interfaces and empty addresses are skipped.
     */
    private static String getMacFromNetworkInterface() {
        String mac = "02:00:00:00:00:00";

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null || macBytes.length <= 0) continue;

                StringBuilder macText = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two lowercase hex digits plus a colon; %x on a negative
                    // byte adds 256, so (byte) -1 prints as ff. Example: bytes 0x0a, 0x1b give
                    // "0a:1b:" before the trailing colon is cut.
                    macText.append(String.format("%02x:", b));
                }

                if (macText.length() > 0) {
                    macText.deleteCharAt(macText.length() - 1);
                }
                return macText.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }

    /**
     * Returns the default only when the Wi-Fi manager or connection info is null or a call throws;
     * otherwise the platform's value is returned unchanged and getMacAddress decides whether to
     * try other sources.
     */
    private static String getMacFromWifiInfo() {
        String mac = "02:00:00:00:00:00";

        try {
            WifiManager wm = (WifiManager) AppContextHolder.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return mac;
            }
            WifiInfo wi = wm.getConnectionInfo();
            if (wi == null) {
                return mac;
            }
            return wi.getMacAddress();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mac;
    }

    public static String getManufacturer() {
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable e) {
        }

        return manufacturer;
    }

    public static String getHardwareId()
    {
        String hardwareId = "";
        try {
            hardwareId = ShellExecutor.getInstance().getProperty("ro.hardware");
        } catch (Throwable e) {
        }
        return hardwareId;
    }

    /**
     * Returns "1" when notifications are enabled and "2" when disabled; if the check throws, the
     * initial "1" is kept, so a failure reads the same as enabled.
     */
    public static String getNotificationStatus(Context context){
        String status = "1";
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            boolean enabled = notificationManager.areNotificationsEnabled();
            status = enabled ? "1" : "2";
        }catch (Exception e){
        }
        return status;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Diagonal in inches from the caller's pixel width and height divided by the x and y dpi; an
     * int over a float gives a float, so nothing is truncated. Example: 1080 by 1920 at 440 dpi
     * gives 2.45 and 4.36, and sqrt(6.02 + 19.04) formats as 5.01.
     */
    public static String getScreenInches(Context context, int width, int height) {
        if(context == null) return "";
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);

        double x = Math.pow(width / dm.xdpi, 2);
        double y = Math.pow(height / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        // The default locale sets the decimal separator, so some locales produce 5,01.
        return String.format(Locale.getDefault(), "%.2f", screenInches);
    }

    /**
     * Returns {width, height} in pixels, or {0, 0} for a null context. On API 14 to 16 only the
     * height is replaced, by getRawHeight through reflection; from API 17 getRealMetrics replaces
     * both.
     */
    @SuppressLint("NewApi")
    public static int[] getScreenPixels(Context context) {
        int[] screen = {0, 0};

        if (context == null) return screen;
        int sdkInt = Build.VERSION.SDK_INT;

        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        // includes window decorations (statusbar bar/menu bar)
        if (sdkInt >= 14 && sdkInt < 17) {
            try {
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
                screenHeight = dm.heightPixels;
            }
        }
        // includes window decorations (statusbar bar/menu bar)
        if (sdkInt >= 17) {
            display.getRealMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
        screen[0] = screenWidth;
        screen[1] = screenHeight;
        return screen;
    }


    /**
     * From API 26, getSerial needs READ_PHONE_STATE; from API 29 it is refused to ordinary apps
     * even with it. Without it, when refused, or on older releases, the Build.SERIAL field is
     * returned.
     */
    public static String getSerialNumber() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.READ_PHONE_STATE)) {
                try {
                    return Build.getSerial();
                } catch (SecurityException e) {
                }
            }
        }

        return Build.SERIAL;
    }

    /**
     * Free bytes for the app on the file system holding path, as available blocks times block
     * size. Older releases widen the int getters into longs before multiplying, so 1,000,000
     * blocks of 4096 bytes give 4,096,000,000 without int overflow. A failure from StatFs is not
     * caught here.
     */
    @SuppressLint("NewApi")
    public static long getAvailableStorage(String path) {
        File file = new File(path);
        StatFs stat = new StatFs(file.getPath());

        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }

    /**
     * Reads the subscriber id, exactly as getSubscriberId does.
     */
    public static String getImsi() {
        String imsi = "";
        if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telephonyManager.getSubscriberId();
        }
        return imsi;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * @return true, if it is an ohos system, false for android system.
     */
    public static boolean isOhosEnvironment() {
        try {
            ClassLoader abilityClassLoader = Class.forName("ohos.aafwk.ability.Ability").getClassLoader();
            System.out.println("abilityClassLoader: " + abilityClassLoader);
            // True only when the class loads and its class loader has no parent; a null loader
            // gives false. The println writes to standard output on every call.
            return abilityClassLoader != null ? abilityClassLoader.getParent() == null : false;
        }
        // an android system will not find the ohos Ability class.
        catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True only for SIM_STATE_READY; absent, locked or unknown states give false. There is no
     * permission check or try block, so a null context or telephony failure reaches the caller.
     */
    public static boolean isSimReady() {
        boolean simReady = false;
        TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            // 有卡，并且可以使用
            simReady = true;
        }
        return simReady;
    }
}
