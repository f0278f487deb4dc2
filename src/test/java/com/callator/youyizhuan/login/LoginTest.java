/*
 * Checks the three ways in and their results. The first is the automatic login at start, where a
 * first start sends device fields and the next start sends the stored token. The other two come
 * from the page: a phone number with a verify code, and WeChat authorization, along with WeChat
 * bind and profile requests that log no one in. Page calls go through pageCalls and their replies
 * are read with answers. WeChat is simulated by installing a package carrying the SDK's accepted
 * certificate and feeding a SendAuth response back through WXEntryActivity. The backend's recorded
 * forms and users show what was sent and who ended up logged in.
 */
package com.callator.youyizhuan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.http.RequestSigner;
import app.util.PrefsUtil;

/** The three ways in: automatic login at start, phone code and WeChat from the page. */
public class LoginTest extends LoginTestBase {

    /** The certificate the WeChat SDK accepts as WeChat's own (public, from the SDK). */
    private static final String WX_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    @Test
    public void autoLoginStoresTokenAndTheNextStartIsTheSameUser() {
        // Counting first makes get(before) this test's first login and get(before + 1) the second
        // start's login.
        int before = backend.received("/android/login").size();
        MainActivity first = start(true);
        waitForPage(first);
        Map<String, String> form = backend.received("/android/login").get(before);
        // No device gives an OAID here: the chain ends in onFail and login goes on without one.
        assertEquals("", form.get("OAID"));
        // Status 0 goes with the empty OAID.
        assertEquals("0", form.get("oaidStatus"));
        // A first start sends the Emulator field and has no token to send yet.
        assertFalse(form.get("Emulator").isEmpty());
        assertFalse(form.containsKey("LoginToken"));
        assertEquals("com.callator.youyizhuan", form.get("PackageName"));

        String id = AppState.loginInfo.IDUser;
        Map<String, String> user = backend.user(id);
        // Token and emulator id go into preferences exactly as the backend holds them for the new
        // user.
        assertEquals(user.get("LoginToken"), PrefsUtil.getPrefs().getString(PreferenceKeys.tokenKey, ""));
        assertEquals(user.get("EmulatorId"), PrefsUtil.getPrefs().getString(PreferenceKeys.emulatorTipKey, ""));
        assertTrue(loadedUrl(first).startsWith(AppState.loginInfo.Url));

        int users = backend.userCount();
        // The second start reads the stored token. Its login carries LoginToken and EmulatorId
        // instead of Emulator, and the backend makes no new user: same IDUser and same user count.
        MainActivity second = start(false);
        waitForPage(second);
        Map<String, String> again = backend.received("/android/login").get(before + 1);
        assertEquals(user.get("LoginToken"), again.get("LoginToken"));
        assertEquals(user.get("EmulatorId"), again.get("EmulatorId"));
        assertFalse(again.containsKey("Emulator"));
        assertEquals(id, AppState.loginInfo.IDUser);
        assertEquals(users, backend.userCount());
    }

    @Test
    public void phoneLoginFromThePageLogsInThatPhonesUser() throws Exception {
        MainActivity activity = start(true);
        waitForPage(activity);
        String firstUrl = loadedUrl(activity);

        pageCalls(activity, "natUserLogin", "{\"type\":2,\"phone_number\":\"13800005678\",\"verify_code\":\"5678\"}");
        // The page URL changing is the sign that the phone user's login finished and a new page
        // loaded.
        waitUntil("the phone user's page", () -> !firstUrl.equals(loadedUrl(activity)));

        assertEquals("13800005678", backend.user(AppState.loginInfo.IDUser).get("Phone"));
        assertEquals("5678", last("/android/login").get("VerifyCode"));
        // The new page URL carries the logged-in user's id.
        assertTrue(loadedUrl(activity).contains("IDUser=" + AppState.loginInfo.IDUser));
        List<JSONObject> answers = answers("natUserLogin");
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).getInt("result"));
    }

    @Test
    public void weChatWithoutWeChatInstalledTellsThePageToInstallIt() throws Exception {
        MainActivity activity = start(true);
        waitForPage(activity);
        int logins = backend.received("/android/login").size();
        // Without the WeChat package installed, all three handlers answer -1 with the
        // install-WeChat message and no login is sent.
        pageCalls(activity, "natUserLogin", "{\"type\":1}");
        pageCalls(activity, "natWechatBind", "");
        pageCalls(activity, "natWechatAuthInfo", "");
        for (String handler : new String[]{"natUserLogin", "natWechatBind", "natWechatAuthInfo"}) {
            JSONObject answer = answers(handler).get(0);
            assertEquals(-1, answer.getInt("result"));
            assertEquals("请先安装微信", answer.getString("err_msg"));
        }
        assertEquals(logins, backend.received("/android/login").size());
    }

    @Test
    public void weChatLoginExchangesTheCodeAndLogsInWithWXInfo() throws Exception {
        MainActivity activity = start(true);
        waitForPage(activity);
        String firstUrl = loadedUrl(activity);
        // WeChat is installed only after the first page, so the automatic login runs as in the
        // other tests.
        installWeChat();

        pageCalls(activity, "natUserLogin", "{\"type\":1}");
        // The code wxCode returns is the one the backend exchanges for these ids and this profile;
        // the assertions below read them back.
        weChatAnswers(backend.wxCode("oid-1", "uid-1", "小明", "http://img.example/1.png"));
        waitUntil("the WeChat user's page", () -> !firstUrl.equals(loadedUrl(activity)));

        // WXInfo is the profile as JSON, Base64-encoded without line breaks.
        JSONObject wxInfo = new JSONObject(new String(Base64.decode(last("/android/login").get("WXInfo"), Base64.NO_WRAP)));
        assertEquals("uid-1", wxInfo.getString("UnionId"));
        assertEquals("小明", wxInfo.getString("NickName"));
        assertEquals("oid-1", backend.user(AppState.loginInfo.IDUser).get("OpenId"));
        assertEquals(0, answers("natUserLogin").get(0).getInt("result"));
    }

    @Test
    public void weChatBindAnswersTheCodeAndAuthInfoTheSignedProfile() throws Exception {
        MainActivity activity = start(true);
        waitForPage(activity);
        installWeChat();
        int logins = backend.received("/android/login").size();

        // Bind answers the raw authorization code in err_msg with result 0 and does not log in.
        pageCalls(activity, "natWechatBind", "");
        String code = backend.wxCode("oid-2", "uid-2", "小红", "");
        weChatAnswers(code);
        JSONObject bind = answers("natWechatBind").get(0);
        assertEquals(0, bind.getInt("result"));
        assertEquals(code, bind.getString("err_msg"));

        pageCalls(activity, "natWechatAuthInfo", "");
        weChatAnswers(backend.wxCode("oid-2", "uid-2", "小红", ""));
        // answers declares checked exceptions, so the condition rethrows them as AssertionError.
        waitUntil("the profile answer", () -> {
            try {
                return !answers("natWechatAuthInfo").isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The expected value is the signature of the Base64 of this exact JSON text, so a
        // different key order or spacing would give a different signature and the assertion would
        // fail.
        String profile = "{\"OpenId\":\"oid-2\",\"UnionId\":\"uid-2\",\"NickName\":\"小红\",\"HeadUrl\":\"\"}";
        assertEquals(RequestSigner.sign(Base64.encodeToString(profile.getBytes(), Base64.NO_WRAP)),
                answers("natWechatAuthInfo").get(0).getString("err_msg"));
        assertEquals(logins, backend.received("/android/login").size());
    }

    /**
     * The latest form received on path; it throws if none was received.
     */
    private static Map<String, String> last(String path) {
        List<Map<String, String>> forms = backend.received(path);
        return forms.get(forms.size() - 1);
    }

    /**
     * Registers a package with WeChat's name and certificate so the SDK finds WeChat installed and
     * accepts its signature.
     */
    private static void installWeChat() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature(WX_CERT)};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    /**
     * WeChat got the app's SendAuth request and answers it as WeChat does: the same state and an
     * authorization code, sent through the SDK's channel to the app's WXEntryActivity.
     */
    private void weChatAnswers(String code) {
        Application app = RuntimeEnvironment.getApplication();
        // The app's SendAuth request is the next activity it started; if none started, the
        // assertion fails with the message shown.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertNotNull("no request went to WeChat", request);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        // The state is copied from the request so the response matches the request the app sent.
        resp.state = new SendAuth.Req(request.getExtras()).state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        // send starts an intent addressed to this app; it is taken next and used to build
        // WXEntryActivity.
        MMessageActV2.send(app, args);
        // The token extra goes on the intent before the activity is built, so WXEntryActivity sees
        // it.
        Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // The activity joins started so it is destroyed with the others.
        started.add(Robolectric.buildActivity(WXEntryActivity.class, answer).setup());
        waitUntil("WeChat's answer handled", () -> true);
    }
}
