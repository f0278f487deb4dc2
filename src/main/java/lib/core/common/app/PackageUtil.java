/*
 * Looks up installed packages through the package manager and starts system intents that open or
 * uninstall an app. isAppInstalled builds on getPackageInfo. The intent methods catch failures and
 * log them instead of throwing.
 */
package lib.core.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fc.tjlib.base.AppContextHolder;

import app.log.Logger;

/**
 * Installed-package queries and the intents that open or remove an app.
 */
public class PackageUtil {

    private static final String TAG = "PackageUtil";

    /**
     * The PackageInfo of an installed package, or null when it is not installed.
     */
    public static PackageInfo getPackageInfo(String packageName) {
        try {
            // Flags 0 asks for the basic record only, which is enough to show that the package
            // exists.
            return AppContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(String packageName) {
        // A null or empty name returns false before the package manager is asked.
        return packageName != null && packageName.length() > 0 && getPackageInfo(packageName) != null;
    }

    /**
     * Starts the launcher activity of the package. False when it has none or the start fails. A
     * context that is not an activity starts it in a new task.
     */
    public static boolean launchApp(Context context, String packageName) {
        // getLaunchIntentForPackage looks for the package's launcher activity; null means there is
        // none or the package is absent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.e(TAG, "no launch intent for " + packageName);
            return false;
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "launch " + packageName + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Asks the system to uninstall the package; the user confirms in the system dialog.
     */
    public static void uninstall(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        try {
            // Only the request to show the dialog is made; the method never learns whether the
            // user went on to uninstall.
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.e(TAG, "uninstall " + packageName + " failed: " + e.getMessage());
        }
    }
}
