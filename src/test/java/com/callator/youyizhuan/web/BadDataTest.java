/*
 * Sends bad data to the bridge handlers and checks how they react. Handlers that need data must
 * give no answer and show the data error toast, for empty text, for text that is not JSON and for
 * JSON that lacks their field. Handlers that need no data must still work when their data is bad.
 */
package com.callator.youyizhuan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.view.LoadingView;
import com.draritix.TbsBridgeWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Handlers given empty data, text that is not JSON, or JSON without what they need show
 * "交互数据错误" and answer nothing; handlers that need no data still work with bad data.
 */
public class BadDataTest extends PageTestBase {

    /**
     * Toasts are reset first so that lastToast can only read a toast shown by this call. Both a
     * null answer and the error text are required.
     */
    private static void assertDataError(TbsBridgeWebView tbs, String handler, String data) {
        ShadowToast.reset();
        assertNull(handler + " answered", call(tbs, handler, data));
        assertEquals(handler + " with " + data, "交互数据错误", lastToast());
    }

    @Test
    public void badDataShowsTheDataError() {
        MainActivity activity = startMain();
        TbsBridgeWebView tbs = tbs(activity);
        // These handlers parse their data as JSON, so each of them is tried with empty text and
        // with text that is not JSON.
        String[] needJson = {"natSetStatusbarColor", "natOpenNewWeb", "natOpenQQ", "natUninstallApp",
                "natShowDialog", "natGetFromPrefer", "natRestartApp", "natGetAppsTime"};
        for (String handler : needJson) {
            assertDataError(tbs, handler, "");
            assertDataError(tbs, handler, "not json");
        }
        // JSON without the field the handler needs.
        assertDataError(tbs, "natOpenNewWeb", "{\"showNav\":1}");
        assertDataError(tbs, "natOpenXYXH5", "{\"color\":\"#fff\"}");
        // An empty package string is treated the same as a missing package field.
        assertDataError(tbs, "natAppIsInstalled", "{\"package\":\"\"}");
        // An empty message is treated the same as a missing message.
        assertDataError(tbs, "natShowToast", "{\"msg\":\"\"}");

        // Loading takes its defaults (covers the page) when the data is not JSON.
        ShadowToast.reset();
        call(tbs, "natShowLoading", "not json");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The loading view is added as the last child of the content frame, so it is found there.
        View loading = content.getChildAt(content.getChildCount() - 1);
        assertTrue(loading instanceof LoadingView);
        // Being clickable means the loading view catches touches meant for the page, which is the
        // default when interceptPage cannot be read.
        assertTrue(loading.getVisibility() == View.VISIBLE && loading.isClickable());
        assertEquals(null, lastToast());
        // natIsHMOS does not read its data, so bad data still gives its normal answer.
        assertEquals("{\"result\":0}", call(tbs, "natIsHMOS", "not json"));
    }
}
