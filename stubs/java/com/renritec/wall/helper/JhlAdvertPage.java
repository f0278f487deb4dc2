/*
 * Stand-in for the JHL ad wall SDK, which is not available here: opens the wall (page type 0, the
 * list) or one advert (page type 1) as the stand-in's plain WallPageActivity. Needs JhlAdSdk.init.
 */
package com.renritec.wall.helper;

import android.text.TextUtils;

public class JhlAdvertPage {

    public static void jumpToAD(JhlPageConfig config) {
        if (JhlAdSdk.appContext == null) {
            throw new IllegalStateException("SDK未初始化");
        }
        String title = TextUtils.isEmpty(config.actionBarTitle) ? "聚合广告" : config.actionBarTitle;
        String page = config.pageType == 1 ? "广告详情：" + config.advertID : "广告列表";
        WallPageActivity.open(JhlAdSdk.appContext, title,
                WallPageActivity.parseColor(config.actionBarTitleColor, WallPageActivity.DEFAULT_TITLE_COLOR),
                WallPageActivity.parseColor(config.actionBarBgColor, WallPageActivity.DEFAULT_BAR_COLOR),
                new String[]{
                        "用户：" + config.userId,
                        "页面：" + page,
                        "渠道：" + JhlAdSdk.zoneId + " / " + JhlAdSdk.dataTag,
                        "cnOAID：" + config.cnOAID,
                        "msaOAID：" + config.msaOAID,
                        "标题颜色：" + config.actionBarTitleColor,
                        "标题栏颜色：" + config.actionBarBgColor
                });
    }
}
