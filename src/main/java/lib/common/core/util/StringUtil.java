/*
 * Small app-level helpers that each work from a Context: reading a manifest meta-data entry,
 * reading and writing the primary clipboard, adding the consent flag to a page URL, and checking
 * usage access. getIdMasterInfo builds on getClipboardText. The helpers that reach system services
 * answer a missing service or a failed lookup with "", 0 or false.
 */
package lib.common.core.util;

import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.fc.tjlib.base.AppContextHolder;

import app.log.Logger;

/**
 * Manifest meta-data, clipboard and URL helpers.
 */
public class StringUtil {

    private static final String TAG = "StringUtil";

    /**
     * The application meta-data value of that name as a string, or "" when it is missing. A
     * numeric value (as aapt stores a bare number) comes back as its decimal text.
     */
    public static String getMetaData(String name) {
        Context context = AppContextHolder.getContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // Bundle.get returns the raw object, so an Integer or Boolean entry is turned into
                // text by String.valueOf instead of being lost as a non-string.
                Object value = metaData.get(name);
                if (value != null) {
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The error is only logged; the method then returns "" just as for a missing key.
            Logger.e(TAG, "getMetaData " + name + ": " + e.getMessage());
        }
        return "";
    }

    /**
     * The inviter's info left by the share page: the page copies a JSON object with IDMaster,
     * ShareType and IDShare to the clipboard before the app is installed. Returns that object's
     * text (cut out of any words around it), or "" when the clipboard holds none.
     */
    public static String getIdMasterInfo(Context context) {
        String text = getClipboardText(context);
        // Clipboard text that does not mention IDMaster is ignored, so unrelated copied content is
        // never passed on.
        if (TextUtils.isEmpty(text) || !text.contains("IDMaster")) {
            return "";
        }
        // Cuts from the first '{' to the last '}', so "Join me {"IDMaster":1} now" gives
        // {"IDMaster":1}; nested braces stay inside the cut.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return text.substring(start, end + 1);
        }
        // Without a well-ordered pair of braces, the whole clipboard text is returned unchanged.
        return text;
    }

    /**
     * Adds the consent state to a page URL as the query parameter policyAccepted (1 or 0), so the
     * page knows whether the user has accepted the privacy policy. An empty URL comes back as is.
     */
    public static String buildUrl(boolean policyAccepted, String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        // An opaque URI such as javascript:void(0) has no query part to extend, so it is left as
        // it is.
        if (uri.isOpaque()) {
            return url;
        }
        // appendQueryParameter keeps any existing query and fragment, so a URL ending in ?a=1#f
        // gains &policyAccepted=1 after a=1, with #f still last.
        return uri.buildUpon()
                .appendQueryParameter("policyAccepted", policyAccepted ? "1" : "0")
                .build().toString();
    }

    /**
     * Whether the user allowed this app usage access (Settings, usage access).
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        // MODE_DEFAULT means the app op defers to the ordinary permission check, so the
        // PACKAGE_USAGE_STATS grant decides.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Puts the text on the clipboard. 1 when it was copied, 0 when it could not be.
     */
    public static int copyText(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return 0;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            return 1;
        } catch (Exception e) {
            Logger.e(TAG, "copyText failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The text of the clipboard's first item, or "" when it holds no text.
     */
    public static String getClipboardText(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null || !clipboard.hasPrimaryClip()) {
                return "";
            }
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                return "";
            }
            // coerceToText gives text even for an item holding a URI or an intent, not only for
            // plain-text items.
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            return text == null ? "" : text.toString();
        } catch (Exception e) {
            Logger.e(TAG, "getClipboardText failed: " + e.getMessage());
            return "";
        }
    }
}
