/*
 * Opens each ad wall through the page bridge and checks the WallPageActivity intent that each
 * handler starts: the title, the user line, and a list or detail line. The first call carries a
 * title and opens the list; a second call with an advertId opens that ad's detail. The XS tests
 * walk the permission flow: the explanation dialog, the system request, a permanent refusal, the
 * app settings, and the return through onResume. On that return the page gets its callback answer
 * exactly once. Helper singletons are cleared before each test because each test gets a new
 * Application.
 */
package com.callator.youyizhuan.ad;

import static com.callator.youyizhuan.ad.RewardVideoTest.answer;
import static com.callator.youyizhuan.ad.RewardVideoTest.call;
import static com.callator.youyizhuan.ad.RewardVideoTest.loggedIn;
import static com.callator.youyizhuan.ad.RewardVideoTest.page;
import static com.callator.youyizhuan.ad.RewardVideoTest.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;
import com.renritec.wall.helper.WallPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The ad walls the page opens (natOpenXWSDK, natOpenDYSDK, natOpenJHLSDK) and the XS page behind
 * the permission explanation (natOpenXSSDK).
 */
public class AdWallTest extends AppTestBase {

    /**
     * The order must match the three results in the refused intent below, where each -1 pairs with
     * the permission at the same index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void forgetStartedWalls() throws Exception {
        // Each helper starts its SDK once per process, with the application of that time; every
        // test has an application of its own.
        for (Class<?> helper : new Class<?>[]{XWAdPageLauncher.class, DyAdHelper.class, JhlAdHelper.class}) {
            // The private static field is reached by reflection, and setting it to null makes the
            // next handler call create a helper bound to this test's application.
            Field instance = helper.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Starts are posted to the main looper, so idling first makes an activity started by the last
     * call visible; the result is null when nothing was started.
     */
    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The wall page the intent opens: its title and lines as the user sees them. */
    private static List<String> wallPage(Intent intent) {
        assertEquals(WallPageActivity.class.getName(), intent.getComponent().getClassName());
        // The wall's visible lines travel as a string array extra, so matching on them checks what
        // the user would read without inflating the activity.
        return Arrays.asList(intent.getStringArrayExtra(WallPageActivity.EXTRA_LINES));
    }

    private static void openListThenOne(String handler, String list, String one) throws Exception {
        TbsBridgeWebView page = page(loggedIn().get());
        // The user line is built from the logged-in IDUser, which ties the wall to the account
        // that loadedIn() produced.
        String user = "用户：" + AppState.loginInfo.IDUser;
        call(page, handler, "{\"appId\":\"app1\",\"appSecret\":\"s1\",\"title\":\"赚钱任务\"}", null);
        Intent first = nextStarted();
        assertEquals("赚钱任务", first.getStringExtra(WallPageActivity.EXTRA_TITLE));
        assertTrue(wallPage(first).containsAll(Arrays.asList(user, list)));

        // The same credentials with an advertId and no title must select the detail page for ad 77
        // rather than the list.
        call(page, handler, "{\"appId\":\"app1\",\"appSecret\":\"s1\",\"advertId\":\"77\"}", null);
        assertTrue(wallPage(nextStarted()).containsAll(Arrays.asList(user, one)));
    }

    @Test
    public void xianwanWallOpensAsListOrForOneAdForTheUser() throws Exception {
        openListThenOne("natOpenXWSDK", "页面：广告列表", "页面：广告详情：77");
    }

    @Test
    public void duoyouWallOpensAsListOrForOneTaskForTheUser() throws Exception {
        openListThenOne("natOpenDYSDK", "页面：任务列表（0）", "页面：任务详情：77");
    }

    @Test
    public void jhlWallOpensAsListOrForOneAdForTheUser() throws Exception {
        openListThenOne("natOpenJHLSDK", "页面：广告列表", "页面：广告详情：77");
    }

    @Test
    public void wallWithoutAppIdShowsTheSdkErrorAndOpensNothing() throws Exception {
        TbsBridgeWebView page = page(loggedIn().get());
        // An empty appId makes the SDK refuse to initialise, so the handler opens nothing and
        // shows the SDK's message as the newest toast.
        call(page, "natOpenJHLSDK", "{\"appId\":\"\",\"appSecret\":\"s1\"}", null);
        assertNull(nextStarted());
        assertEquals("appId为空，初始化失败", toasts().get(toasts().size() - 1));
    }

    /** Presses the permission explanation's confirm button; it must be showing. */
    private static void confirmExplanation() {
        // Each call expects a fresh explanation dialog for the phone permission; the second call
        // happens after the refusal, before the app turns to the settings page.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("电话权限", ((TextView) dialog.findViewById(R.id.permName1)).getText().toString());
        // Idling after the click lets the permission request or the settings intent that the
        // button posts actually start.
        dialog.findViewById(R.id.dialog_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void xsPageOpensAfterPermissionsGrantedInSettingsAndThePageGetsOneOnReturn() throws Exception {
        ActivityController<MainActivity> controller = loggedIn();
        MainActivity activity = controller.get();
        TbsBridgeWebView page = page(activity);
        call(page, "natOpenXSSDK", "{\"mt_id\":\"xs1\",\"mt_key\":\"k1\"}", "cb_xs");
        confirmExplanation();

        // The system request: the user refuses for good.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // These are the extras Android puts in a permission result; a result of -1
        // (PERMISSION_DENIED) for all three, with no grant afterwards, is the permanent refusal
        // that sends the user to the settings.
        Intent refused = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1, -1});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, refused);
        shadowOf(Looper.getMainLooper()).idle();
        confirmExplanation();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        // Back from the settings with the permissions allowed: the XS page opens for the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // A pause and resume stands in for coming back from the settings; with the permissions now
        // granted, the resume check opens the XS page instead of asking again.
        controller.pause().resume();
        assertTrue(wallPage(nextStarted()).containsAll(Arrays.asList(
                "用户：" + AppState.loginInfo.IDUser, "应用：xs1")));
        // The callback is still unanswered at this point; the answer waits until the user returns
        // from the XS page.
        assertFalse(shadowOf((WebView) page.getView()).getLastEvaluatedJavascript().contains("cb_xs"));

        // Back from the XS page: the page hears result 1, once.
        controller.pause().resume();
        assertEquals(1, answer(page, "cb_xs").getInt("result"));
        String last = shadowOf((WebView) page.getView()).getLastEvaluatedJavascript();
        // A third resume must not send the answer again, so the last evaluated script stays the
        // same.
        controller.pause().resume();
        assertEquals(last, shadowOf((WebView) page.getView()).getLastEvaluatedJavascript());
    }

    @Test
    public void xsAnswersZeroWhenTheExplanationIsCancelledAndMinusTwoWhenThePageCannotOpen() throws Exception {
        // No consent and loginInfo cleared, so the flow reaches the XS start with no user.
        ActivityController<MainActivity> controller = startApp(false);
        TbsBridgeWebView page = page(controller.get());
        AppState.loginInfo = null;
        call(page, "natOpenXSSDK", "{\"mt_id\":\"xs1\",\"mt_key\":\"k1\"}", "cb_xs");
        // Cancelling the explanation answers the callback with result 0 and skips the permission
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answer(page, "cb_xs").getInt("result"));

        // With the permissions held no explanation shows; with no user logged in the XS SDK can't
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        call(page, "natOpenXSSDK", "{\"mt_id\":\"xs1\",\"mt_key\":\"k1\"}", "cb_xs2");
        // With the permissions already held the call goes straight to the start, which fails
        // without a login and answers -2 and opens no activity.
        assertEquals(-2, answer(page, "cb_xs2").getInt("result"));
        assertNull(nextStarted());
    }
}
