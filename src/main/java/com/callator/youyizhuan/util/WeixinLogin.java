/*
 * Runs WeChat OAuth login for the app through one shared instance. Each of three entry methods
 * stores the activity and callback, sets two mode flags and sends a SendAuth request with a fresh
 * state string. onAuthResponse receives the outcome and either returns the code at once or
 * exchanges it on a background thread for an access token and the user's profile. The result is
 * posted back to the handler's thread. It ends in one of two ways: a signed, Base64-encoded
 * profile sent through the callback, or a WeChat login through LoginManager.
 */
package com.callator.youyizhuan.util;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.draritix.ResponseCallback;
import com.callator.youyizhuan.base.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.http.RequestSigner;
import app.log.Logger;
import lib.common.core.util.HashUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinLogin {

    /**
     * WeChat API base URL, which a JVM system property can override; both the token URL and the
     * user-info URL are built from it.
     */
    private static final String WX_BASE = System.getProperty("yyz.wx.base", "https://api.weixin.qq.com");

    /**
     * 静态内部类持有单例
     */
    private static final class Holder {
        private static final WeixinLogin INSTANCE = new WeixinLogin();
    }

    /**
     * The holder class loads on the first call, so the instance, and with it mHandler, is created
     * by whichever thread calls getInstance first.
     */
    public static WeixinLogin getInstance() {
        return Holder.INSTANCE;
    }

    //微信接口返回的字段
    private String unionId, openId, nickName, headImgUrl;

    private String state;//发给微信接口的state字符串
    private ResponseCallback callback;//微信登录授权接口回调
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first called getInstance; onUserInfoFetched runs on that thread.
     */
    private Handler mHandler;

    /**
     * The last activity passed to an entry method or to onAuthResponse; LoginManager receives it
     * for the WeChat login.
     */
    private BaseActivity activity;

    private boolean returnCodeOnly = false;//是否仅仅获取weixincode

    private WeixinLogin() {
        mHandler = new Handler();
    }

    /**
     * Returns the state sent with the latest authorization request, or null if no request has been
     * sent yet.
     */
    public String getState() {
        return state;
    }

    /**
     * Does nothing when no callback is set; otherwise sends JSON such as
     * {"result":-1,"err_msg":"...","err_code":0}. Results used here are 0 for success, -1 when
     * WeChat is not installed, -2 for a failed authorization and -3 when no openid or unionid was
     * obtained.
     */
    public void sendResult(int result, int err_code, String msg) {
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", result);
                jsonObject.put("err_msg", msg);
                jsonObject.put("err_code", err_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onResponse(jsonObject.toString());
        }
    }

    /**
     * Stores the activity and callback so that later results reach this caller, then hands the
     * phone login to LoginManager.
     */
    public void loginWithPhone(BaseActivity context, ResponseCallback cb, String phone, String code) {
        activity = context;
        callback = cb;
        LoginManager.getInstance().loginWithPhone(context, phone, code);
    }


    /**
     * 通过access_token调用接口
     */
    public JSONObject requestJson(String urlString) {
        // Blocking GET that returns the parsed body only for HTTP 200. Any other status, an I/O or
        // URL error, or a body that is not a JSON object gives null. Android forbids network calls
        // on the main thread, so requestAccessToken calls this from a worker thread.
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        JSONObject resultJson = null;
        HttpURLConnection conn = null;
        try {
            // 查询参数中含有secret和access_token，不写入日志
            Logger.debug("wxlogin", "reqUrl==" + stripQuery(urlString));
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            Logger.debug("wxlogin", "getResponseCode==" + conn.getResponseCode());
            // getResponseCode is called twice, but HttpURLConnection caches the status after the
            // first call, so only one request is sent.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                // The whole body is collected in 1024-byte chunks before decoding, so a UTF-8
                // character split across two chunks still decodes correctly.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                byte[] data = baos.toByteArray();
                String result = new String(data, "UTF-8");
                Logger.debug("wxlogin", "reqUrl=" + stripQuery(urlString) + ",dataLength--->" + result.length());
                resultJson = new JSONObject(result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The stream, the buffer and the connection are each released here, whether the
            // request succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resultJson;
    }

    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * 仅仅获取微信的code
     *
     * @param act    上下文
     * @param cb     回调
     */
    public void loginForCode(BaseActivity act, ResponseCallback cb) {
        // Code-only mode: onAuthResponse hands the raw authorization code to the callback and
        // makes no token request.
        returnCodeOnly = true;
        isGetInfo = false;
        activity = act;
        callback = cb;

        final IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), AppUtils.getWxAppId(), true);
        if (api.isWXAppInstalled()) {
            api.registerApp(AppUtils.getWxAppId());
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // Each request gets a new state, made by hashing a SecureRandom long with HashUtil.
            state = String.valueOf(new SecureRandom().nextLong());
            state = HashUtil.hash(state);
            req.state = state;
            api.sendReq(req);
        } else {
            // Without the WeChat app, no request is sent and the callback gets result -1 at once.
            sendResult(-1, 0, "请先安装微信");
        }
    }

    /**
     * Set only by loginForUserInfo. It makes onAuthResponse skip the early success result and
     * makes onUserInfoFetched return the signed profile instead of logging in; onUserInfoFetched
     * resets it after use.
     */
    private boolean  isGetInfo  = false;
    public void loginForUserInfo(BaseActivity act, ResponseCallback cb) {
        isGetInfo = true;
        returnCodeOnly = false;
        activity = act;
        callback = cb;

        final IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), AppUtils.getWxAppId(), true);
        if (api.isWXAppInstalled()) {
            api.registerApp(AppUtils.getWxAppId());
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            state = String.valueOf(new SecureRandom().nextLong());
            state = HashUtil.hash(state);
            req.state = state;
            api.sendReq(req);
        } else {
            sendResult(-1, 0, "请先安装微信");
        }
    }


    /**
     * Login mode: both flags are cleared, so a successful authorization first reports success and
     * then logs in through LoginManager with the fetched profile.
     */
    public void loginWithWeixin(BaseActivity act, ResponseCallback cb) {
        returnCodeOnly = false;
        isGetInfo = false;
        activity = act;
        callback = cb;

        final IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), AppUtils.getWxAppId(), true);

        if (api.isWXAppInstalled()) {
            api.registerApp(AppUtils.getWxAppId());
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            state = String.valueOf(new SecureRandom().nextLong());
            state = HashUtil.hash(state);
            req.state = state;
            api.sendReq(req);
        } else {
            sendResult(-1, 0, "请先安装微信");
        }
    }


    /**
     * authResult 0 means the user authorized, and code is then the authorization code. On failure
     * wxErrCode is forwarded and code goes out as err_msg.
     */
    public void onAuthResponse(BaseActivity act, int authResult, int wxErrCode, String code) {
        // Replaces the stored activity with the one delivering the response, so LoginManager later
        // receives this one.
        this.activity = act;

        if (authResult == 0) {

            if (returnCodeOnly) {
                sendResult(0, 1, code);
                return;
            }
            
            // In login mode the callback hears of success before the token exchange; a later
            // failure to get the openid still arrives as a second result of -3.
            if (!isGetInfo) {
                //用于登录时，先回调成功结果
                sendResult(0, 1, "");
            }

            // The secret and the code travel in the query string, which is why requestJson strips
            // the query before logging.
            String reqUrl = WX_BASE + "/sns/oauth2/access_token?"
                    + "appid=" + AppUtils.getWxAppId() + "&secret=" + AppUtils.getWxAppSecret() + "&code=" + code + "&grant_type=authorization_code";
            requestAccessToken(reqUrl);

        } else {
            sendResult(-2, wxErrCode, code);

        }
    }

    /**
     * Runs both network calls on a new thread. The token response supplies access_token, openid
     * and unionid, and the user-info call then supplies nickname, headimgurl and unionid again. If
     * the first response has no access_token, the fields keep their earlier values.
     */
    private void requestAccessToken(final String reqUrl) {
        new Thread() {
            @Override
            public void run() {
                JSONObject resultJson = requestJson(reqUrl);

                if (resultJson != null) {
                    if (resultJson.has("access_token")) {
                        String accessToken = resultJson.optString("access_token", "");
                        openId = resultJson.optString("openid", "");
                        unionId = resultJson.optString("unionid", "");
                        String userInfoUrl = WX_BASE + "/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
                        JSONObject userInfoJson = requestJson(userInfoUrl);
                        if (userInfoJson != null) {
                            nickName = userInfoJson.optString("nickname", "");
                            headImgUrl = userInfoJson.optString("headimgurl", "");
                            // Overwrites the unionid from the token response; if the profile has
                            // none, it becomes empty and onUserInfoFetched reports -3.
                            unionId = userInfoJson.optString("unionid", "");
                        }
                    }

                }
                // Posted even when a request failed, so onUserInfoFetched always runs on the
                // handler's thread and decides the outcome from the fields.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUserInfoFetched();
                    }
                });
            }
        }.start();
    }

    private void onUserInfoFetched() {
        String base64Info = "";
        // Both openId and unionId are required; if either is empty, the flow ends with result -3.
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(unionId)) {
            //获取openId失败
            sendResult(-3, -1, "获取openid失败");
            return;
        } else {
            JSONObject weiXinInfo = new JSONObject();
            try {
                weiXinInfo.put("OpenId", openId);
                weiXinInfo.put("UnionId", unionId);
                weiXinInfo.put("NickName", nickName);
                weiXinInfo.put("HeadUrl", headImgUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.print("isGetInfo :"+ (isGetInfo?"true":"false"));
            // Profile mode: the JSON with OpenId, UnionId, NickName and HeadUrl is Base64-encoded
            // without line breaks, passed through RequestSigner.sign, and the signed string is
            // sent as err_msg with result 0.
            if (isGetInfo) {
                isGetInfo = false;
                //用于获取用户信息的接口回调
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    if (weiXinInfo != null && !TextUtils.isEmpty(weiXinInfo.toString())) {
                        try {
                            byte[] bytes =
                                    Base64.encode(weiXinInfo.toString().getBytes(), Base64.NO_WRAP);
                            base64Info = new String(bytes, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        String sig = RequestSigner.sign(base64Info);
                        jsonObject.put("result", 0);
                        jsonObject.put("err_msg", sig);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onResponse(jsonObject.toString());
                }
                return;
            } else {
                //用于登录的接口，直接登录
                String weixinInfo = weiXinInfo.toString();

                Logger.print("weixinInfo:" + weixinInfo);

                if (weixinInfo != null && !TextUtils.isEmpty(weixinInfo)) {
                    try {
                        byte[] bytes = Base64.encode(weixinInfo.getBytes(), Base64.NO_WRAP);
                        base64Info = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // Login mode: the Base64 profile goes to LoginManager, and this method sends
                // nothing further through the callback.
                LoginManager.getInstance().loginWithWeChat(activity, base64Info);

            }

        }
    }

}
