/*
 * Logs the user in by posting device details and one of three credentials to the server's
 * /android/login endpoint. startLogin, loginWithWeChat and loginWithPhone each store the calling
 * activity first. On SDK 29 and above they then wait for OaidProvider to fill the OAID fields
 * before building the request; below that they build it at once. startLogin also gathers emulator
 * info on the Logger executor and passes it back through the Handler as message 2000, where
 * loginByEmulator sends it. sendLoginRequest posts the map and either saves the token and emulator
 * id and marks AppState logged in, or reports the error.
 */
package com.callator.youyizhuan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fc.tjlib.base.AppContextHolder;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.config.FeatureFlags;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.toast.ToastManager;

import lib.core.common.app.PackageUtil;
import lib.common.core.util.StringUtil;
import app.http.HttpClient;
import app.callback.JsonCallback;
import app.http.HttpError;
import app.http.HttpResponse;
import app.log.Logger;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.PrefsUtil;
import lib.common.core.util.SignatureUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance, so its activity and OAID fields hold the values of the most recent login
 * call, and overlapping calls overwrite each other's.
 */
public class LoginManager implements Handler.Callback {

    private static LoginManager instance;
    /**
     * Built in the constructor with the looper of the thread that first calls getInstance, so that
     * thread needs a Looper; message 2000 from the background emulator scan is handled on it.
     */
    private Handler handler = new Handler(this);
    private BaseActivity activity;
    private String oaid;
    private String honorOaid;
    /**
     * 1 after an OAID is found, or the negated error code from OaidProvider.onFail, e.g. code 3
     * stores -3; it stays 0 until any OAID request finishes.
     */
    private int oaidStatus;
    private int oaidFrom;
    /**
     * Set only when a login fails with code 10030; retryPendingRequest re-sends it, and nothing in
     * this class clears it afterwards.
     */
    private HttpResponse pendingRequest;

    private LoginManager() {
    }

    /**
     * Writes the device fields into the given map in place and needs activity to be set. As a side
     * effect it updates AppState.deviceId, and AppState.honorOaid when a honorOaid is present.
     */
    private void fillDeviceParams(HashMap<String, String> paramValues) {
        // A null map is replaced by a local one, so the caller would not see the values; every
        // caller here passes its own map.
        if (paramValues == null) {
            paramValues = new HashMap<>();
        }
        Context context = activity.getApplicationContext();
        paramValues.put("Mac", DeviceInfo.getMacAddress());
        paramValues.put("VersionName", PackageUtil.getPackageInfo(context.getPackageName()).versionName);
        paramValues.put("MobileModel", DeviceInfo.getModel());
        // Sends AppState.channel without its first four characters, e.g. "abcd1234" sends
        // "1234". channel must hold at least four characters or substring throws.
        paramValues.put("Channel", AppState.channel.substring(4));
        paramValues.put("AndroidId", DeviceInfo.getAndroidId());
        paramValues.put("SysVer", DeviceInfo.getOsVersion());
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        paramValues.put("SysVerInt", "" + sdkInt);
        // 29 is Android 10 (Q), the same threshold the login methods use to fetch an OAID. From
        // there AppState.deviceId takes the OAID, which is "" after OaidProvider.onFail, instead
        // of the device id lookup.
        if (sdkInt >= 29) {
            Log.e("tag", "oaid:" + oaid);
            paramValues.put("OAID", AppState.deviceId = oaid);
            paramValues.put("oaidFrom", oaidFrom + "");
            if (!TextUtils.isEmpty(honorOaid)) {

                paramValues.put("OAIDHonor", honorOaid);
                AppState.honorOaid = honorOaid;
            }
            // VAID and AAID are always sent empty on this path.
            paramValues.put("VAID", "");
            paramValues.put("AAID", "");
            paramValues.put("oaidStatus", String.valueOf(oaidStatus));
        } else {
            // Below SDK 29 the IMEI, IMSI and serial fields are sent and no OAID fields are.
            paramValues.put("DeviceId", AppState.deviceId = DeviceInfo.getDeviceId());
            paramValues.put("IMEI", DeviceInfo.getImei());
            paramValues.put("IMEI1", DeviceInfo.getImeiForSlot(0));
            paramValues.put("IMEI2", DeviceInfo.getImeiForSlot(1));
            paramValues.put("IMSI", DeviceInfo.getSubscriberId());
            paramValues.put("SerialNumber", DeviceInfo.getSerialNumber());
        }
        // A ready SIM sends "1" and any other state sends "2", never "0".
        paramValues.put("SimState", DeviceInfo.isSimReady() ? "1" : "2");
        paramValues.put("Notification", DeviceInfo.getNotificationStatus(context));
        paramValues.put("ScreenSize", DeviceInfo.getScreenInches(activity, AppState.screenHeight, AppState.screenWidth));
        // This is screenWidth, then "x", then screenHeight, e.g. 1080 and 2340 give "1080x2340".
        // ScreenSize above gets the same two values in the other order.
        paramValues.put("ScreenResolution", AppState.screenWidth + "x" + AppState.screenHeight);
        // getSignature reads activity's package, so activity must already be set here too.
        paramValues.put("Sign", getSignature());
        paramValues.put("PackageName", context.getPackageName());
        paramValues.put("HarmonyOS", DeviceInfo.isOhosEnvironment() ? "1" : "0");
        paramValues.put("Manufacturer", DeviceInfo.getManufacturer());
        paramValues.put("brand", DeviceInfo.getBrand());
        paramValues.put("modelName", DeviceInfo.getHardwareId());
        String idMasterInfo = StringUtil.getIdMasterInfo(activity.getApplicationContext());
        // Only a string containing "IDMaster" is parsed. If it is not valid JSON, the error is
        // printed, none of the three keys are added, and the fields already in the map are still
        // sent.
        if (!TextUtils.isEmpty(idMasterInfo) && idMasterInfo.contains("IDMaster")) {
            try {
                JSONObject object = new JSONObject(idMasterInfo);
                paramValues.put("IDMaster", object.optString("IDMaster", ""));
                paramValues.put("ShareType", object.optString("ShareType", ""));
                paramValues.put("IDShare", object.optString("IDShare", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 统一处理登录请求
    private void sendLoginRequest(Map<?, ?> paramValues, final int loginType) {
        // loginType picks the extra work: 1 (WeChat) and 2 (phone) tell MainActivity of success
        // (1) or failure (0) before anything else, while 0, the startLogin path, does not.
        HttpClient.post(AppText.baseUrl + "/android/login", paramValues, new JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {
                if (loginType == 1 || loginType == 2) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).sendLoginResult(loginType, 1);
                    }
                }
                // If the parse yields null, handleLoginResult shows a data-error toast and nothing
                // is stored.
                tagLoginInfor loginInfo = JsonUtil.fromJson(jsonObject, tagLoginInfor.class);
                handleLoginResult(loginInfo);
            }

            @Override
            public void onResponse(HttpError error, HttpResponse response) {
                if (loginType == 1 || loginType == 2) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).sendLoginResult(loginType, 0);
                    }
                }
                // A network error opens a confirm dialog for the same request and skips the toast
                // and reportError; every other code toasts the message and is reported.
                if (error.getCode() == HttpClient.CODE_NETWORK) {
                    AppUtils.showConfirmDialog(activity, "/android/login", 5, response);
                } else {
                    ToastManager.getInstance().showToast(error.getMessage(), Toast.LENGTH_SHORT);
                    // Code 10030 opens the site in a browser, keeps the response for
                    // retryPendingRequest and sets the activity's retryLoginOnResume flag.
                    if (error.getCode() == 10030) {
                        try {
                            // If no app handles the intent, startActivity throws before
                            // pendingRequest is set, so nothing is kept and retryLoginOnResume stays
                            // unchanged.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/"));
                            activity.startActivity(intent);
                            pendingRequest = response;
                            activity.retryLoginOnResume = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for every non-network failure, 10030 included, after the toast.
                    activity.reportError(response.getBody(), error.getCode(), error);
                }
            }
        });
    }

    // 根据模拟器状态调用登录
    private void loginByEmulator(String emulatorInfo) {
        // The stored token is added as LoginToken only when it is not empty.
        String token = PrefsUtil.getPrefs().getString(PreferenceKeys.tokenKey, "");
        HashMap<String, String> paramValues = new HashMap<>();
        String emulatorId = PrefsUtil.getPrefs().getString(PreferenceKeys.emulatorTipKey, "");
        // Empty or "0" means handleLoginResult stored no emulator id, so the raw emulator info is
        // sent; otherwise only the stored id is sent and the fresh info is dropped.
        if (TextUtils.isEmpty(emulatorId) || emulatorId.equals("0")) {
            paramValues.put("Emulator", emulatorInfo);
        } else {
            paramValues.put("EmulatorId", emulatorId);
        }
        // Needs activity, which startLogin sets before starting this chain.
        fillDeviceParams(paramValues);
        if (!TextUtils.isEmpty(token))
            paramValues.put("LoginToken", token);
        sendLoginRequest(paramValues, 0);
    }

    // 开启子线程收集模拟器信息
    private void collectEmulatorInfoInBackground() {
        // The scan runs off the calling thread; loadEmulatorInfo returns its result through
        // message 2000 rather than calling loginByEmulator directly.
        Logger.getInstance().getExecutor().execute(() -> loadEmulatorInfo());
    }

    /**
     * Lazily creates the single instance under the class lock, checking again inside it so two
     * racing callers do not both construct one.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    private String getSignature() {
        // 包名
        String packageName = AppContextHolder.getContext().getPackageName();
        // Each of the three package-name branches returns the runtime signature from SignatureUtil
        // when feature one is off, and its own fixed fingerprint string when it is on. The name
        // tested comes from AppContextHolder, while SignatureUtil is given activity's package
        // name.
        if (packageName.equals("com.callator.youyizhuan")) {
            if (!FeatureFlags.isFeatureOneEnabled()) {
                return SignatureUtil.getSignature(activity.getPackageName());
            }
            return "48:04:DB:A0:A5:18:C9:C7:48:84:98:05:6B:8F:B5:62:AF:8C:FD:2D:D2:76:42:AC:F6:B4:F7:6E:6D:BE:E6:19";
        } else if (packageName.equals("com.callator.yyz.play")) {
            if (!FeatureFlags.isFeatureOneEnabled()) {
                return SignatureUtil.getSignature(activity.getPackageName());
            }
            return "2C:CA:9E:76:F3:A6:66:FE:0A:8C:CA:DA:74:95:6E:86:1A:9F:ED:C1:E7:C0:AD:61:4C:45:CF:1F:0E:62:55:ED";
        } else {
            if (!FeatureFlags.isFeatureOneEnabled()) {
                return SignatureUtil.getSignature(activity.getPackageName());
            }
            return "51:50:8B:CA:61:DA:93:49:F7:AF:9F:45:93:65:85:B1:BC:62:32:B0:F4:60:C8:09:7A:A9:AF:59:E1:6B:C0:5C";
        }
    }

    private void loadEmulatorInfo() {
        String emulatorInfo = EmulatorInfo.collectInfo(activity.getApplicationContext());
        // Posting to handler moves the work from the executor thread back to the handler's thread
        // before the login request is built.
        handler.obtainMessage(2000, emulatorInfo).sendToTarget();
    }

    private void onLoginSuccess() {
        // Set before the activity callback so onLoggedIn already sees loggedIn as true.
        AppState.loggedIn = true;
        activity.onLoggedIn();
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResult(tagLoginInfor loginInfo) {
        if (loginInfo != null) {
            // SignStatus -1 only shows a dialog that opens the site; token, emulator id and
            // AppState.loginInfo are not updated, and loginInfo stays null after startLogin.
            if (loginInfo.SignStatus == -1) {
                AppUtils.showOpenUrlDialog(activity, "http://www.app-site.example/");
            } else {
                // A null or empty EmulatorId is stored as "", which loginByEmulator reads as no id
                // and answers by sending the raw emulator info next time.
                PrefsUtil.getPrefs().putString(PreferenceKeys.emulatorTipKey, TextUtils.isEmpty(loginInfo.EmulatorId) ? "" : loginInfo.EmulatorId);
                PrefsUtil.getPrefs().putString(PreferenceKeys.tokenKey, loginInfo.LoginToken);
                AppState.loginInfo = loginInfo;
                onLoginSuccess();
            }
        } else {
            ToastManager.getInstance().showToast("数据错误，请稍后重试", Toast.LENGTH_SHORT);
        }
    }

    public void retryPendingRequest() {
        // Does nothing until a 10030 error has stored a response.
        if (pendingRequest != null) {
            HttpClient.retry(pendingRequest);
        }
    }

    /**
     * 处理 handler 消息
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Only message 2000 is acted on; returning false lets the Handler go on to its own
        // handleMessage as well.
        if (msg.what == 2000) {
            loginByEmulator(msg.obj.toString());
        }
        return false;
    }

    /**
     * 开始登录
     */
    public void startLogin(BaseActivity activity) {
        // loginInfo stays null unless this attempt's response reaches the success branch of
        // handleLoginResult; AppState.loggedIn is not reset here.
        AppState.loginInfo = null;
        this.activity = activity;
        // Q is SDK 29, the threshold fillDeviceParams uses for the OAID fields, so an OAID is
        // requested only when it will be sent. Both callbacks continue to the emulator scan, so
        // login goes on whether or not an OAID is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new OaidProvider(activity.getApplication()).requestOaid(new OaidProvider.OaidCallback() {
                @Override
                public void onSuccess(String oaid, String honorOaid, int oaidFrom) {
                    LoginManager.this.oaid = oaid;
                    LoginManager.this.honorOaid = honorOaid;
                    LoginManager.this.oaidFrom = oaidFrom;
                    LoginManager.this.oaidStatus = 1;
                    collectEmulatorInfoInBackground();
                }

                @Override
                public void onFail(int errorCode, String error) {
                    // Negating keeps failure apart from the success value 1, e.g. onFail(2, ...)
                    // stores -2; honorOaid and oaidFrom keep any values from an earlier request on
                    // this shared instance.
                    LoginManager.this.oaidStatus = -errorCode;
                    LoginManager.this.oaid = "";
                    collectEmulatorInfoInBackground();
                }
            });
        } else {
            collectEmulatorInfoInBackground();
        }
    }

    /**
     * 微信登录
     */
    void loginWithWeChat(BaseActivity activity, String wxInfo) {
        this.activity = activity;
        // Unlike startLogin, this skips the emulator scan and the stored token, leaves
        // AppState.loginInfo as it is, and posts the WeChat info as login type 1 from whichever
        // callback runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new OaidProvider(activity.getApplication()).requestOaid(new OaidProvider.OaidCallback() {
                @Override
                public void onSuccess(String oaid, String honorOaid, int oaidFrom) {
                    LoginManager.this.oaid = oaid;
                    LoginManager.this.honorOaid = honorOaid;
                    LoginManager.this.oaidFrom = oaidFrom;
                    LoginManager.this.oaidStatus = 1;
                    HashMap<String, String> paramValues = new HashMap<>();
                    fillDeviceParams(paramValues);
                    paramValues.put("WXInfo", wxInfo);
                    sendLoginRequest(paramValues, 1);
                }

                @Override
                public void onFail(int errorCode, String error) {
                    LoginManager.this.oaidStatus = -errorCode;
                    LoginManager.this.oaid = "";
                    HashMap<String, String> paramValues = new HashMap<>();
                    fillDeviceParams(paramValues);
                    paramValues.put("WXInfo", wxInfo);
                    sendLoginRequest(paramValues, 1);
                }

            });
        } else {
            HashMap<String, String> paramValues = new HashMap<>();
            fillDeviceParams(paramValues);
            paramValues.put("WXInfo", wxInfo);
            sendLoginRequest(paramValues, 1);
        }
    }

    /**
     * 手机号验证码登录
     */
    void loginWithPhone(BaseActivity activity, String phoneNum, String verifyCode) {
        this.activity = activity;
        // Same flow as loginWithWeChat, with PhoneNum and VerifyCode as the credentials and login
        // type 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new OaidProvider(activity.getApplication()).requestOaid(new OaidProvider.OaidCallback() {
                @Override
                public void onSuccess(String oaid, String honorOaid, int oaidFrom) {
                    LoginManager.this.oaid = oaid;
                    LoginManager.this.oaidFrom = oaidFrom;
                    LoginManager.this.honorOaid = honorOaid;
                    LoginManager.this.oaidStatus = 1;
                    HashMap<String, String> paramValues = new HashMap<>();
                    fillDeviceParams(paramValues);
                    paramValues.put("PhoneNum", phoneNum);
                    paramValues.put("VerifyCode", verifyCode);
                    sendLoginRequest(paramValues, 2);
                }

                @Override
                public void onFail(int errorCode, String error) {
                    LoginManager.this.oaidStatus = -errorCode;
                    LoginManager.this.oaid = "";
                    HashMap<String, String> paramValues = new HashMap<>();
                    fillDeviceParams(paramValues);
                    paramValues.put("PhoneNum", phoneNum);
                    paramValues.put("VerifyCode", verifyCode);
                    sendLoginRequest(paramValues, 2);
                }
            });
        } else {
            HashMap<String, String> paramValues = new HashMap<>();
            fillDeviceParams(paramValues);
            paramValues.put("PhoneNum", phoneNum);
            paramValues.put("VerifyCode", verifyCode);
            sendLoginRequest(paramValues, 2);
        }
    }
}
