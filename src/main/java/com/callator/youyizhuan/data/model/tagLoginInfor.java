/*
 * Login response data: user id, token, new-registration and sign flags, an emulator id, a URL and
 * a string list, plus welcome picture configs that each carry a time window, a stay value, a
 * picture MD5 and URL, an id and a jump of type, id and URL.
 */
package com.callator.youyizhuan.data.model;

import java.util.List;

public class tagLoginInfor {

    public String IDUser;
    public String LoginToken;
    public int IsNewReg;
    public String EmulatorId;
    public int SignStatus;
    public String Url;
    public List<WelcomeConfig> WelcomePicConfig;
    public static class WelcomeConfig {
        public long BeginTime;
        public long EndTime;
        public int stay;
        public String PicMD5;
        public String PicUrl;
        public int Id;
        public tagLoginInfor.WelcomeJump Jump;
    }

    public static class WelcomeJump {
        public int JumpType;
        public String JumpId;
        public String JumpUrl;
    }

    public List<String> CheatAppList;
}
