/*
 * Runs MainActivity through login answers other than a plain success, using the test backend, and
 * checks the result: toasts, the retry and version dialogs, reports to /appErr/log, the intent
 * that opens the site, and that nothing is stored or loaded. Each test first counts the requests
 * the backend already holds. It then waits for a later count or a page load, so earlier entries
 * never satisfy its checks. Every controller goes into started so the base class destroys it
 * afterwards.
 */
package com.callator.youyizhuan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import app.util.PrefsUtil;
import backend.BackendServer;

/** How a login answer that is not a plain success is met. */
public class LoginErrorTest extends LoginTestBase {

    @Test
    public void networkFailureShowsTheRetryDialogWhoseButtonSendsTheLoginAgain() throws Exception {
        // Binding port 0 and closing the socket at once leaves a free local port with nothing
        // listening. The first login cannot connect, and the same port later hosts a fresh
        // BackendServer.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ActivityController<MainActivity> controller = startApp(false);
        started.add(controller);
        MainActivity activity = controller.get();
        // The base URL must change after startApp but before the dialog's right button is clicked,
        // because that click sends the first login here.
        AppText.baseUrl = "http://127.0.0.1:" + port;
        ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn).performClick();
        waitUntil("the retry dialog", () -> dialogWith(R.string.dialog_content_nettimeout) != null);
        Dialog dialog = dialogWith(R.string.dialog_content_nettimeout);
        // A failed connection must show the retry dialog, not the network-failure toast.
        assertFalse(toastShown("网络连接失败，请检查网络后重试"));

        BackendServer back = BackendServer.start(port);
        try {
            // The retry button is pressed only after the server listens, so the resent login
            // succeeds. Exactly one login reaches this server and no error report is filed for the
            // earlier failure.
            dialog.findViewById(R.id.dialog_btn).performClick();
            waitForPage(activity);
            assertFalse(dialog.isShowing());
            assertEquals(1, back.received("/android/login").size());
            assertTrue(loadedUrl(activity).startsWith(back.baseUrl() + "/h5/index.html"));
            assertTrue(back.received("/appErr/log").isEmpty());
        } finally {
            back.stop();
        }
    }

    @Test
    public void code10030OpensTheSiteAndTheLoginIsSentAgainOnResume() {
        // Counts are taken before start so that get(reports) below is this test's own report.
        int logins = backend.received("/android/login").size();
        int reports = backend.received("/appErr/log").size();
        // Only the next login fails, with code 10030; the login resent on resume gets a normal
        // answer.
        backend.failNext("/android/login", 10030, "请前往官网下载最新版本");
        ActivityController<MainActivity> controller = startApp(true);
        started.add(controller);
        waitUntil("the error report", () -> backend.received("/appErr/log").size() > reports);

        assertTrue(toastShown("请前往官网下载最新版本"));
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.app-site.example/", site.getDataString());
        assertEquals("10030", backend.received("/appErr/log").get(reports).get("code"));
        // While that code stands no page is loaded.
        assertNull(loadedUrl(controller.get()));

        // Resuming sends the login again, so the total is the failed login plus the resent one:
        // logins + 2.
        controller.pause().resume();
        waitForPage(controller.get());
        assertEquals(logins + 2, backend.received("/android/login").size());
    }

    @Test
    public void phoneLoginErrorsToastAndAWrongCodeIsReported() throws Exception {
        MainActivity activity = start(true);
        waitForPage(activity);
        int logins = backend.received("/android/login").size();
        int reports = backend.received("/appErr/log").size();

        // An empty phone number is refused on the native side before any request goes out. Idling
        // the main looper is enough to see the data-error toast, and the login count stays the
        // same.
        pageCalls(activity, "natUserLogin", "{\"type\":2,\"phone_number\":\"\",\"verify_code\":\"1234\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastShown("交互数据错误"));
        assertEquals(logins, backend.received("/android/login").size());

        // The backend answers this verify code with 10001. The report carries that code, the toast
        // text and the raw response, and the page's call is answered with result -4.
        pageCalls(activity, "natUserLogin", "{\"type\":2,\"phone_number\":\"13800001234\",\"verify_code\":\"9999\"}");
        waitUntil("the error report", () -> backend.received("/appErr/log").size() > reports);
        assertTrue(toastShown("验证码错误"));
        Map<String, String> report = backend.received("/appErr/log").get(reports);
        assertEquals("10001", report.get("code"));
        assertEquals("验证码错误", report.get("toastMsg"));
        assertTrue(report.get("response").contains("10001"));
        assertEquals(-4, answers("natUserLogin").get(0).getInt("result"));
    }

    @Test
    public void signStatusMinusOneShowsTheVersionDialogAndKeepsNothing() {
        // With sign status -1 the version dialog shows and nothing from the login is kept: no
        // login info, no stored token and no page.
        backend.setSignStatus(-1);
        MainActivity activity = start(true);
        waitUntil("the version dialog", () -> dialogWith(R.string.dialog_content_version_broken) != null);
        assertNull(AppState.loginInfo);
        assertEquals("", PrefsUtil.getPrefs().getString(PreferenceKeys.tokenKey, ""));
        assertNull(loadedUrl(activity));

        // The dialog's only button opens the app's site.
        dialogWith(R.string.dialog_content_version_broken).findViewById(R.id.dialog_btn).performClick();
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://www.app-site.example/", site.getDataString());
    }

    @Test
    public void anAnswerThatMapsToNothingShowsTheDataError() {
        // A welcome picture whose time is not a number: the login answer no longer maps.
        backend.setWelcomePicConfig("[{\"BeginTime\":\"soon\"}]");
        int logins = backend.received("/android/login").size();
        MainActivity activity = start(true);
        // Waiting for the login first means the toast below belongs to this start's answer.
        waitUntil("the login", () -> backend.received("/android/login").size() > logins);
        waitUntil("the data error", () -> toastShown("数据错误，请稍后重试"));
        assertNull(AppState.loginInfo);
        assertNull(loadedUrl(activity));
    }
}
