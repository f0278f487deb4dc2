/*
 * Groups a user's game account data: key/value account rows, today's amount, a no-account tip
 * string, reward items and task items.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

public class tagGameUserInfo {

    public List<AccountInfoItem> AccountInfo;

    public static class AccountInfoItem {
        public String Key;
        public String Val;
    }

    public String TodayAmount;

    public String NoAccountTip;

    public List<tagGameRewardItem> RewardData;

    public List<tagGameTaskItem> TaskData;

}
