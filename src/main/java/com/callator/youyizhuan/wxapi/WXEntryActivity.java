/*
 * Receives the results IWXAPI sends back to the app, checks login authorization responses, and
 * passes them on through EventDispatcher as event 4. initData creates the api and gives it the
 * launching intent. onNewIntent does the same for an intent delivered to an instance that already
 * exists. Both handler callbacks end by calling finish(). A successful auth code is forwarded only
 * when the returned state matches the one WeixinLogin holds.
 */
package com.callator.youyizhuan.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.youyizhuan.util.AppUtils;
import com.callator.youyizhuan.util.WeixinLogin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import lib.common.core.event.EventDispatcher;
import app.log.Logger;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
  private IWXAPI api;

  @Override public void initViews() {
  }

  @Override public void initData(Bundle savedInstanceState) {
    // onNewIntent uses this field, so it relies on initData having run before any later intent
    // arrives.
    api = WXAPIFactory.createWXAPI(this, AppUtils.getWxAppId(), true);
    api.handleIntent(getIntent(), this);
  }

  @Override public void finishActivity() {

  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return the newest intent instead of the one that first
    // started the activity.
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  /**
   * Incoming requests are not processed; the activity just closes.
   */
  @Override public void onReq(BaseReq baseReq) {
    finish();
  }

  @Override public void onResp(BaseResp resp) {
    Logger.d("tag", "resp.getType==" + resp.getType());
    // Only auth responses are examined; every other type goes straight to finish.
    if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
      Logger.d("tag", "resp==" + resp.errCode + ",msg==" + resp.errStr);
      if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
        SendAuth.Resp authResp = ((SendAuth.Resp) resp);
        String code = authResp.code;
        String state = authResp.state;
        String expectedState = WeixinLogin.getInstance().getState();
        // A null or empty stored state rejects every response. For example, stored "abc" and
        // returned "abc" sends the code, while a returned null shows the toast.
        if (!TextUtils.isEmpty(expectedState) && expectedState.equals(state)) {
          EventDispatcher.getInstance().sendEvent(4, 0, 0, code);
        } else {
          ToastManager.getInstance().showToast("请使用微信授权", Toast.LENGTH_LONG);
        }
      } else {
        // Failures send -1 and the error code, with errStr or "" as the payload, so listeners
        // never receive null from this branch.
        if (TextUtils.isEmpty(resp.errStr)) {
          EventDispatcher.getInstance().sendEvent(4, -1, resp.errCode, "");
        } else {
          EventDispatcher.getInstance().sendEvent(4, -1, resp.errCode, resp.errStr);
        }
      }
    }
    // Reached on every path, including non-auth responses and a rejected state.
    finish();
  }

  @Override public boolean isTransparentStatusBar() {
    return true;
  }
}
