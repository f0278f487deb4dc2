package lib.core.common.permission;

import java.util.List;

/**
 * The answer to PermissionHelper.requestPermissions, on the main thread.
 */
public interface PermissionCallback {

    /**
     * Every requested permission is granted.
     */
    void onGranted();

    /**
     * denied lists the refused permissions in request order; forever is true when at least one of
     * them may no longer be asked for (the user chose not to be asked again).
     */
    void onDenied(List<String> denied, boolean forever);
}
