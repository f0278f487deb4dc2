/*
 * Helpers shared by the login tests: start MainActivity, call native handlers through the bridge
 * web view as the page does, and read back what the user would see. That means the loaded URL, the
 * page's answers, toasts and the latest dialog. Statics are reset before each test and every
 * recorded controller is torn down after it.
 */
package com.callator.youyizhuan.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Toast;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the login tests: every script the native side runs in the page is kept, so the
 * answers the page's bridge calls got can be read; started activities are destroyed after each
 * test so their event listeners go.
 */
public abstract class LoginTestBase extends AppTestBase {

    /**
     * Every controller a test starts must be added here, or its activity outlives the test.
     */
    protected final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void resetStatics() throws Exception {
        // The toast manager keeps the context of the application it first saw.
        Field instance = ToastManager.class.getDeclaredField("instance");
        // Nulling the static field through reflection makes the next use of the manager build a
        // new instance.
        instance.setAccessible(true);
        instance.set(null, null);
        // Tests that change sign status or welcome pictures rely on these defaults being restored:
        // status 1 and an empty list.
        backend.setSignStatus(1);
        backend.setWelcomePicConfig("[]");
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            // Walking pause, stop, destroy follows the lifecycle order rather than jumping to
            // destroy.
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity start(boolean agree) {
        ActivityController<MainActivity> controller = startApp(agree);
        started.add(controller);
        return controller.get();
    }

    protected static String loadedUrl(MainActivity activity) {
        TbsBridgeWebView x5 = activity.findViewById(R.id.webView);
        // The wrapper's view is the platform WebView whose shadow records loads; the result is
        // null until a URL is loaded.
        return shadowOf((WebView) x5.getView()).getLastLoadedUrl();
    }

    protected static void waitForPage(MainActivity activity) {
        waitUntil("the page load", () -> loadedUrl(activity) != null);
    }

    /** The page calls a native handler through the bridge, as its script does. */
    protected static void pageCalls(MainActivity activity, String handler, String data) throws Exception {
        TbsBridgeWebView x5 = activity.findViewById(R.id.webView);
        JSONObject message = new JSONObject();
        message.put("handlerName", handler);
        message.put("data", data);
        // The callback id depends only on the handler, so repeated calls to one handler share it,
        // and answers returns every reply to that handler.
        message.put("callbackId", "cb_" + handler);
        x5.onPageMessage(message.toString());
    }

    /** The answers the page got to its call of handler, oldest first. */
    protected static List<JSONObject> answers(String handler) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : sentToPage()) {
            // Messages without a responseId, such as calls the native side makes into the page,
            // never match and are skipped.
            if (("cb_" + handler).equals(message.optString("responseId"))) {
                list.add(new JSONObject(message.getString("responseData")));
            }
        }
        return list;
    }

    protected static boolean toastShown(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Only toasts with a custom view count, and only the text of its native_toast_msg view
            // is compared.
            if (toast.getView() != null && text.equals(text(toast.getView(), R.id.native_toast_msg))) {
                return true;
            }
        }
        return false;
    }

    protected static Dialog dialogWith(int contentRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is examined. A matching dialog under a newer one, or one already
        // closed, gives null.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String content = text(dialog.getWindow().getDecorView(), R.id.dialog_content);
        return content.equals(dialog.getContext().getString(contentRes)) ? dialog : null;
    }
}
