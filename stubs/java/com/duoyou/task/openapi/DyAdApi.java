/*
 * Stand-in for the Duoyou task wall SDK, which is not available here: init keeps the app id, secret
 * and channel (an empty app id fails); the title, title bar colours and OAID given later are shown
 * by the wall page, which opens as the stand-ins' plain WallPageActivity.
 */
package com.duoyou.task.openapi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.renritec.wall.helper.WallPageActivity;

public class DyAdApi {
    private static final DyAdApi INSTANCE = new DyAdApi();

    private boolean initialized;
    private String appId;
    private String channel;
    private String oaid;
    private String title;
    private int titleBarColorRes;
    private int titleColorRes;

    public static DyAdApi getDyAdApi() {
        return INSTANCE;
    }

    public void init(Context context, String id, String secret, String channelName, boolean debug) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("appId为空，初始化失败");
        }
        appId = id;
        channel = channelName;
        initialized = true;
    }

    public void setOAID(String oaid) {
        this.oaid = oaid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Colour resource ids of the title bar and of its text; the last flag is not used here. */
    public void setTitleBarColor(int barColorRes, int textColorRes, boolean flag) {
        this.titleBarColorRes = barColorRes;
        this.titleColorRes = textColorRes;
    }

    public void jumpAdList(Activity activity, String userId, int listType) {
        open(activity, userId, "任务列表（" + listType + "）");
    }

    public void jumpAdDetail(Activity activity, String userId, String taskId) {
        open(activity, userId, "任务详情：" + taskId);
    }

    private void open(Activity activity, String userId, String page) {
        if (!initialized) {
            throw new IllegalStateException("SDK未初始化");
        }
        int titleColor = titleColorRes != 0 ? activity.getColor(titleColorRes) : WallPageActivity.DEFAULT_TITLE_COLOR;
        int barColor = titleBarColorRes != 0 ? activity.getColor(titleBarColorRes) : WallPageActivity.DEFAULT_BAR_COLOR;
        WallPageActivity.open(activity, TextUtils.isEmpty(title) ? "多游" : title, titleColor, barColor,
                new String[]{
                        "用户：" + userId,
                        "页面：" + page,
                        "应用：" + appId + " / " + channel,
                        "OAID：" + oaid,
                        "标题颜色：#" + Integer.toHexString(titleColor),
                        "标题栏颜色：#" + Integer.toHexString(barColor)
                });
    }
}
