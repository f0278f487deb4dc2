/*
 * Stand-in for the Xianwan ad wall SDK, which is not available here: opens the wall (page type 0,
 * the list) or one advert (page type 1) as the stand-ins' plain WallPageActivity. Needs
 * XWAdSdk.init.
 */
package com.xianwan.sdklibrary.helper;

import android.text.TextUtils;

import com.renritec.wall.helper.WallPageActivity;

public class XWADPage {

    public static void jumpToAD(XWADPageConfig config) {
        if (XWAdSdk.appContext == null) {
            throw new IllegalStateException("SDK未初始化");
        }
        String title = TextUtils.isEmpty(config.actionBarTitle) ? "闲玩" : config.actionBarTitle;
        String page = config.pageType == 1 ? "广告详情：" + config.advertID : "广告列表";
        WallPageActivity.open(XWAdSdk.appContext, title,
                WallPageActivity.parseColor(config.actionBarTitleColor, WallPageActivity.DEFAULT_TITLE_COLOR),
                WallPageActivity.parseColor(config.actionBarBgColor, WallPageActivity.DEFAULT_BAR_COLOR),
                new String[]{
                        "用户：" + config.userId,
                        "页面：" + page,
                        "应用：" + XWAdSdk.appId,
                        "cnOAID：" + config.cnOAID,
                        "msaOAID：" + config.msaOAID,
                        "标题颜色：" + config.actionBarTitleColor,
                        "标题栏颜色：" + config.actionBarBgColor
                });
    }
}
