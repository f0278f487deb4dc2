/*
 * Handles runtime permissions for the app's screens. requestPermissions drops the permissions
 * already granted and answers at once when none are missing or the platform is older than Android
 * 6. Otherwise it adds a headless RequestFragment that holds the callback and asks the system. The
 * fragment then sorts the answer into granted and denied, removes itself and calls the callback.
 * The settings helpers show a toast through ToastManager where needed and open this app's details
 * page in the system settings.
 */
package lib.core.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import com.callator.youyizhuan.ui.toast.ToastManager;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

/**
 * Runtime permissions: checks, requests answered through a PermissionCallback, and the app's
 * settings page. A request goes through a transparent fragment added to the activity, because
 * the activities do not pass onRequestPermissionsResult on.
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";
    private static final String FRAGMENT_TAG = "lib.core.common.permission.request";
    /**
     * Tags the fragment's own request, so results carrying other codes are ignored.
     */
    private static final int REQUEST_CODE = 0x5a1;

    public static boolean hasPermission(Context context, String permission) {
        // Checks this process's own pid and uid, so the answer concerns this app and not a caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permissions not yet granted, in the order given. With all of them granted the
     * callback hears onGranted at once; callback may be null.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        // Order is kept, so missing, the fragment's arguments and the denied list all follow the
        // caller's order.
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6 a permission missing at run time can't be asked for.
            if (callback != null) {
                // forever is true here because no dialog can change the answer; the caller can
                // send the user to the settings page instead.
                callback.onDenied(missing, true);
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        Bundle args = new Bundle();
        // The permissions go in the arguments bundle, which the system keeps with the fragment,
        // while the callback is a plain field that is not saved.
        args.putStringArray("permissions", missing.toArray(new String[0]));
        fragment.setArguments(args);
        fragment.callback = callback;
        // The fragment has no view or container, only a tag. commitAllowingStateLoss lets a
        // request made after onSaveInstanceState go ahead instead of throwing.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e(TAG, "openAppSettings failed: " + e.getMessage());
        }
    }

    /**
     * Opens this app's settings page so the user can change its permissions; showGuide also tells
     * the user what to do there.
     */
    public static void openSettings(Activity activity, boolean showGuide) {
        if (showGuide) {
            ToastManager.getInstance().showToast("请在权限管理中开启所需权限", Toast.LENGTH_SHORT);
        }
        openAppSettings(activity);
    }

    /**
     * Asks for the calendar permissions. A context that is not an activity can't show the system
     * dialog, so the settings page opens instead; the caller reads the result when it resumes.
     */
    public static void requestCalendarPermission(Context context) {
        // With a null callback the outcome of the dialog reaches no one here; callers see it only
        // through hasPermission.
        if (context instanceof Activity) {
            requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_CALENDAR,
                    android.Manifest.permission.READ_CALENDAR}, null);
        } else {
            ToastManager.getInstance().showToast("请在权限管理中开启日历权限", Toast.LENGTH_SHORT);
            openAppSettings(context);
        }
    }

    /**
     * For a permission the user has refused before: tells the user to allow it in the settings
     * page and opens that page.
     */
    public static void showPermissionGuide(Context context) {
        ToastManager.getInstance().showToast("请在权限管理中开启所需权限", Toast.LENGTH_SHORT);
        openAppSettings(context);
    }

    /**
     * Carries one request; it removes itself once the answer is given.
     */
    public static class RequestFragment extends Fragment {

        PermissionCallback callback;

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // Recreated by the system: the caller's callback is gone with the old activity.
                finish();
                return;
            }
            // Fragment.requestPermissions sends its answer to onRequestPermissionsResult below
            // rather than to the activity.
            requestPermissions(getArguments().getStringArray("permissions"), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            String[] asked = getArguments().getStringArray("permissions");
            List<String> denied = new ArrayList<>();
            boolean forever = false;
            // The loop runs over what was asked, not over the returned arrays. An interrupted
            // request with empty arrays therefore lists every permission as denied.
            for (String permission : asked) {
                if (!isGranted(permission, permissions, grantResults)) {
                    denied.add(permission);
                    // After a refusal, a false rationale flag means the system will no longer show
                    // the dialog for that permission; a single such permission sets forever for
                    // the whole answer.
                    if (!getActivity().shouldShowRequestPermissionRationale(permission)) {
                        forever = true;
                    }
                }
            }
            // The fragment removes itself before the callback runs, so a callback that starts a
            // new request finds no old fragment under the same tag.
            finish();
            if (callback == null) {
                return;
            }
            if (denied.isEmpty()) {
                callback.onGranted();
            } else {
                callback.onDenied(denied, forever);
            }
        }

        /**
         * An interrupted request answers with empty arrays: then each permission counts as refused.
         */
        private static boolean isGranted(String permission, String[] permissions, int[] grantResults) {
            // Both array bounds are checked, so arrays of different lengths never index out of
            // range.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (permission.equals(permissions[i])) {
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            return false;
        }

        private void finish() {
            FragmentManager manager = getFragmentManager();
            // getFragmentManager is null once the fragment is detached, and then there is nothing
            // to remove.
            if (manager != null) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
