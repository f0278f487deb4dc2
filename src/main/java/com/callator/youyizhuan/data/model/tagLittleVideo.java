/*
 * Holds short-video reward state: watch counts done and needed, a reward status, the server time,
 * and tip strings, icons and a URL.
 */
package com.callator.youyizhuan.data.model;

public class tagLittleVideo {
    public int getIngot;
    public int needWatchTimes;
    public int hasWatchTimes;
    public int rewardStatus;
    public long serverTime;
    public String getIngotTip;
    public String ingotIcon;
    public String hongBaoIcon;
    public String getHongBaoTip;
    public String getIngotUrl;
}
