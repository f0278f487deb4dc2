/*
 * Plain data holder for one reward entry: an id, a description and an amount string.
 */
package com.callator.youyizhuan.data.model;

public class tagGameRewardItem {
    public String Id;
    public String Desc;
    public String Amount;
}
