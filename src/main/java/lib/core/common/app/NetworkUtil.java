/*
 * Classifies the device's current connection. getNetworkType reads the active network from the
 * connectivity service and returns NONE unless that network is connected. For a mobile network it
 * passes the radio subtype to mobileType, which maps each telephony constant to a generation.
 */
package lib.core.common.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fc.tjlib.base.AppContextHolder;

/**
 * The kind of connection the device is on now.
 */
public class NetworkUtil {

    /**
     * The page reads the ordinal, so the order must not change.
     */
    public enum NetworkType {
        NONE,
        WIFI,
        MOBILE_2G,
        MOBILE_3G,
        MOBILE_4G,
        MOBILE_5G,
        MOBILE_UNKNOWN,
        OTHER
    }

    /**
     * From the active network: NONE when there is none or it is not connected; a mobile network
     * by its radio generation; OTHER for ethernet, Bluetooth and the like.
     */
    @SuppressWarnings("deprecation")
    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Only Wi-Fi and mobile are told apart here; every other transport type falls to OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // The subtype only matters for mobile networks, so it is read in this branch
                // alone.
                return mobileType(info.getSubtype());
            default:
                return NetworkType.OTHER;
        }
    }

    private static NetworkType mobileType(int subtype) {
        // For example, a connected mobile network with subtype HSPAP lands in the 3G group below,
        // and getNetworkType returns MOBILE_3G, ordinal 3.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;
            // Subtypes not listed, including NETWORK_TYPE_UNKNOWN (0), give MOBILE_UNKNOWN. So a
            // mobile connection whose subtype reads 0 is still reported as mobile.
            default:
                return NetworkType.MOBILE_UNKNOWN;
        }
    }
}
