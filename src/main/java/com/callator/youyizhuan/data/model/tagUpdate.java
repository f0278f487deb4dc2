package com.callator.youyizhuan.data.model;

/**
 * updateType and delayTime start at 0; the strings stay null until set.
 */
public class tagUpdate {

    public int updateType = 0;  // 更新类型
    public long delayTime = 0;  // 延迟下载时间

    public String versionName;  // 更新版本号
    public String apkUrl;  // 下载地址
    public String apkSize;  // 更新包大小
    public String updateContent;  // 更新内容


}
