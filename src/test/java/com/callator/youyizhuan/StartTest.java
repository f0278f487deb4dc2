/*
 * Drives a first start without earlier consent and checks that the app sends no login request
 * while the consent dialog is showing. Pressing the dialog's right button sends exactly one
 * request to /android/login. The web view then loads the backend's /h5/index.html with an IDUser
 * query parameter. The test also checks that no toast appears along the way.
 */
package com.callator.youyizhuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: application class from the manifest, then MainActivity; consent, the automatic
 * login against the backend stand-in and the page from its answer.
 */
public class StartTest extends AppTestBase {

    /**
     * Reads the last URL that Robolectric's shadow recorded on the platform WebView behind the
     * bridge view; it stays null until a page has been loaded, which is what the wait relies on.
     */
    static String loadedUrl(MainActivity activity) {
        TbsBridgeWebView x5 = activity.findViewById(R.id.webView);
        return shadowOf((WebView) x5.getView()).getLastLoadedUrl();
    }

    @Test
    public void firstStartAsksConsentThenLogsInAndLoadsThePage() {
        MainActivity activity = Robolectric_start();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
        // A count of zero here shows that the login waits for consent rather than starting with
        // the activity.
        assertEquals(0, backend.received("/android/login").size());

        consent.findViewById(R.id.rightBtn).performClick();
        waitUntil("the page load", () -> loadedUrl(activity) != null);

        assertEquals(1, backend.received("/android/login").size());
        // The URL itself is the failure message, so a wrong page appears in the test report.
        assertTrue(loadedUrl(activity), loadedUrl(activity).startsWith(backend.baseUrl() + "/h5/index.html?IDUser="));
        // No SDK complains of a missing part with a toast.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
    }

    private static MainActivity Robolectric_start() {
        return startApp(false).get();
    }
}
