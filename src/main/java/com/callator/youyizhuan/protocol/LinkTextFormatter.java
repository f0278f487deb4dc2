/*
 * Turns an HTML string into styled text whose links open WebNativeActivity with the link URL
 * instead of using the default URL handling. Each URLSpan from Html.fromHtml is swapped for a
 * LinkSpan over the same range with the same flags. LinkSpan then draws the link bold and orange,
 * without underline.
 */
package com.callator.youyizhuan.protocol;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.WebNativeActivity;
import com.callator.youyizhuan.util.ActivityNavigator;

import app.log.Logger;

public class LinkTextFormatter {

    public SpannableStringBuilder toLinkedText(BaseActivity activity, String html) {
        Spanned spannedText = Html.fromHtml(html);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannedText);

        // The spans are read once up front, so adding and removing spans inside the loop does not
        // change the array being walked.
        URLSpan[] urls = spannableStringBuilder.getSpans(0, spannedText.length(), URLSpan.class);
        for (URLSpan span : urls) {
            spannableStringBuilder.setSpan(new LinkSpan(span.getURL(), activity),
                    spannableStringBuilder.getSpanStart(span),
                    spannableStringBuilder.getSpanEnd(span),
                    spannableStringBuilder.getSpanFlags(span));
            // The original span is removed so that a tap fires only LinkSpan and not the default
            // URL handler as well.
            spannableStringBuilder.removeSpan(span);
        }
        return spannableStringBuilder;
    }

    private static class LinkSpan extends ClickableSpan {

        private String url;
        private BaseActivity activity;

        LinkSpan(String url, BaseActivity activity) {
            this.url = url;
            this.activity = activity;
        }

        @Override
        public void onClick(View widget) {
            Logger.debug("tag", "url:" + url);
            Bundle args = new Bundle();
            args.putString("url", url);
            // The URL travels in the Bundle under the key url, with request code 0.
            ActivityNavigator.startActivity(activity, WebNativeActivity.class, 0, args);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            //去掉下划线
            ds.setUnderlineText(false);

            //改变链接文字颜色
            ds.setColor(Color.parseColor("#FF632A"));

            //设置字体加粗
            ds.setFakeBoldText(true);
        }
    }
}
