/*
 * Wraps a list of welcome picture configs reused from the login model.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

public class tagWelcomeData {

    public List<tagLoginInfor.WelcomeConfig> welcomeCfgList;
}
