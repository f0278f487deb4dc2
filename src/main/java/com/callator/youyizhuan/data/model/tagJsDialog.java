/*
 * Describes a dialog: a type, title and content texts each with an HTML flag and a gravity, left,
 * right and single buttons with text colour, and a back-enable flag.
 */
package com.callator.youyizhuan.data.model;

public class tagJsDialog {
    public int type;

    public static class TextStyle {
        public String text;
        public boolean is_html;
        public int gravity;
    }

    public TextStyle style_title;
    public TextStyle style_content;
    public static class DialogBtn {
        public String text;
        public String text_color;
    }
    public DialogBtn btn_left;
    public DialogBtn btn_right;
    public DialogBtn btn_one;
    public int back_enable;

}
