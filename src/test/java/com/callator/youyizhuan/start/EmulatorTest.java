/*
 * Checks the emulator check that runs after consent, both through a full app start and by calling
 * EmulatorDetector directly. A start on this host must show the warning dialog with its title,
 * text and button, and the button must close it. The detector's answer must change only with the
 * phone package and the build hardware. A very long user package list must still let the login
 * request reach the backend.
 */
package com.callator.youyizhuan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.util.EmulatorDetector;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The emulator check after consent: this host has no phone app, so it counts as an emulator.
 */
public class EmulatorTest extends AppTestBase {

    @Test
    public void emulatorAtStartShowsTheWarning() {
        // startApp(true) has already run the check by the time it returns, so the warning is the
        // latest dialog and the test does not wait.
        MainActivity activity = startApp(true).get();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        View root = warning.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.dialog_title_warm), text(root, R.id.dialog_title));
        assertEquals(activity.getString(R.string.dialog_content_is_simulator), text(root, R.id.dialog_content));
        // The button text is compared with a literal, not a string resource, so a change to the
        // layout's button text breaks this check.
        assertEquals("确定", text(root, R.id.dialog_btn));
        warning.findViewById(R.id.dialog_btn).performClick();
        assertFalse(warning.isShowing());
    }

    @Test
    public void aPhoneIsNoEmulatorUnlessItsBuildSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        // Installing a package named com.android.phone takes away the no-phone-app signal, so
        // after this the answer rests on the Build values alone.
        shadowOf(app.getPackageManager()).installPackage(phone);
        assertFalse(EmulatorDetector.isEmulator(app));
        // The phone package is still installed, so this hardware value alone must be enough to
        // make the detector say emulator.
        ShadowBuild.setHardware("goldfish");
        assertTrue(EmulatorDetector.isEmulator(app));
    }

    @Test
    public void aLongPackageListStillLetsTheLoginGo() throws Exception {
        // More user apps than a pipe holds, listed by the stand-in pm (src/test/sh).
        StringBuilder names = new StringBuilder();
        // Each line holds one package name, so the list the detector reads has 3000 entries.
        for (int i = 0; i < 3000; i++) {
            names.append("com.example.app").append(i).append('\n');
        }
        // The path comes from the PM_PACKAGES environment variable; if it is unset, Paths.get gets
        // null and the test fails with a NullPointerException.
        java.nio.file.Path list = java.nio.file.Paths.get(System.getenv("PM_PACKAGES"));
        java.nio.file.Files.write(list, names.toString().getBytes());
        // Counting the login requests first lets the wait look only for a request made by this
        // start, not one left over from earlier tests.
        int logins = backend.received("/android/login").size();
        try {
            startApp(true);
            waitUntil("the login", () -> backend.received("/android/login").size() > logins);
        } finally {
            java.nio.file.Files.delete(list);
        }
    }
}
