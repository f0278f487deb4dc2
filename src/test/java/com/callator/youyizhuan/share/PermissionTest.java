/*
 * Checks the permission handlers from the page's side. natCheckPermission reports state 0 or 1 for
 * types 1 to 4. natReqPermission sends types 1 and 2 to system settings screens and type 3 to a
 * runtime request. natToPermissionSet opens this app's details screen, and natReqDeviceId returns
 * device identifiers. Every grant is set directly on Robolectric's shadow application, settings
 * and app-ops before a call, so each answer follows only from what the test arranged.
 */
package com.callator.youyizhuan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.callator.youyizhuan.config.AppState;
import com.callator.yyz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** natCheckPermission, natReqPermission, natToPermissionSet and natReqDeviceId. */
public class PermissionTest extends PageTestBase {

    private int state(int type) throws Exception {
        // Builds {"type":n} as the page would; fails with NullPointerException if the handler
        // sends no answer.
        return call("natCheckPermission", "{\"type\":" + type + "}").getInt("state");
    }

    private Intent nextStarted() {
        // Each call consumes one started intent, so the calls must follow the requests in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void checksRequestsAndTheSettingsScreens() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Everything the four types check is switched off first: the phone-state and calendar
        // permissions, overlay drawing and the usage-stats app-op.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CALENDAR);
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // With all of that off, every type reads 0.
        assertEquals(0, state(1));
        assertEquals(0, state(2));
        assertEquals(0, state(3));
        assertEquals(0, state(4));

        // Types 1 and 2 answer by opening a settings screen rather than a runtime request.
        send("natReqPermission", "{\"type\":1}");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());
        send("natReqPermission", "{\"type\":2}");
        Intent overlay = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen carries a package: URI so it opens for this app.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        send("natReqPermission", "{\"type\":3}");
        // Type 3 goes through a runtime request, granted here, which adds the requested
        // permissions to the shadow's grants.
        answerPermissionRequest(true);

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // Calendar is granted by hand rather than through a request; with the steps above, all
        // four types now read 1.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        assertEquals(1, state(1));
        assertEquals(1, state(2));
        assertEquals(1, state(3));
        assertEquals(1, state(4));

        // An unknown type gets no answer at all, only the error toast.
        assertNull(call("natCheckPermission", "{\"type\":9}"));
        assertEquals("交互数据错误", lastToast());

        // Answers result 1 at once and opens the application details settings for this package.
        assertEquals(1, call("natToPermissionSet", "").getInt("result"));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void deviceIdsFromAndroid10OnAndThePhonePermissionBelow() throws Exception {
        // The oaid comes from AppState.deviceId and androidId from Settings.Secure, so both are
        // set before the call.
        AppState.deviceId = "oaid-1";
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject ids = call("natReqDeviceId", "");
        assertEquals(1, ids.getInt("result"));
        assertEquals("oaid-1", ids.getString("oaid"));
        assertEquals("a1b2c3", ids.getString("androidId"));
        // At the SDK level the test runs on, the answer carries no imei key.
        assertFalse(ids.has("imei"));

        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("861234567890123");
        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT to P sends the handler down its older path, which needs the phone-state
        // permission. The finally block restores the level so later tests see the usual value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            String id = send("natReqDeviceId", "");
            // No answer yet: the handler first shows a dialog, and its button leads on to the
            // runtime request.
            assertNull(answer(id));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
            answerPermissionRequest(true);
            // The answer appears only once the grant is delivered, and it carries the IMEI set on
            // the shadow TelephonyManager.
            ids = answer(id);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(1, ids.getInt("result"));
        assertEquals("861234567890123", ids.getString("imei"));
    }
}
