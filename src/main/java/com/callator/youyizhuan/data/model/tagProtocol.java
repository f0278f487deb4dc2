/*
 * Holds a protocol dialog: a title, a message, and left and right buttons, each with a name, an
 * int type and tips.
 */
package com.callator.youyizhuan.data.model;

public class tagProtocol {

    public static class BtnItem {
        public String name;
        public int type;
        public String tips;
    }

    public static class BtnData {
        public BtnItem left;
        public BtnItem right;
    }

    public String title;

    public String message;

    public BtnData btn;

}
