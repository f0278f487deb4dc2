/*
 * Data for one game task: an id, two descriptions, an amount, an icon, support flags and a scope,
 * with a progress pair of current and needed counts and a list of coloured text flags.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

public class tagGameTaskItem {
    public boolean addFlag = true;// 是否已添加标签

    public String Id;
    public String Desc;
    public String CardDesc;
    public String Amount;
    public int IsWechatCash;
    public String icon;
    public int SupportCard;
    public TaskProgress progress;
    public List<FlagCard> flags;
    public String Scope;

    public static class TaskProgress {
        public int cur;
        public int need;
    }

    public static class FlagCard {
        public String text;
        public String textColor;
        public String bgColor;
    }
}
