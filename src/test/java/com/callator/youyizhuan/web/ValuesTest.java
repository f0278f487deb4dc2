/*
 * Checks the bridge handlers that answer with values: device info, network type, the game time
 * records, page prefs, the clipboard, toasts and the flag set by natMeiQiaMsg. The second test
 * checks the page's dialogs. It uses send so that the answer is read only after a button is
 * pressed, and it checks that a type 5 dialog is not shown twice while it is still up.
 */
package com.callator.youyizhuan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.util.PrefsUtil;

/**
 * Handlers that answer values: device, network, game time, page prefs, clipboard, toast and the
 * page's dialogs.
 */
public class ValuesTest extends PageTestBase {

    @Test
    public void pageReadsAndKeepsValues() throws Exception {
        MainActivity activity = startMain();
        TbsBridgeWebView tbs = tbs(activity);

        JSONObject device = new JSONObject(call(tbs, "natGetDeviceInfo", ""));
        assertEquals("1", device.getString("channel"));
        assertEquals(activity.getPackageName(), device.getString("pkg"));
        // sysVerInt comes back as a string, so the SDK level is compared in text form.
        assertEquals("" + Build.VERSION.SDK_INT, device.getString("sysVerInt"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network gives type 1, and no active network gives type 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("{\"type\":1}", call(tbs, "natGetNetworkType", ""));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("{\"type\":0}", call(tbs, "natGetNetworkType", ""));
        assertEquals("{\"result\":0}", call(tbs, "natIsHMOS", ""));

        // As FloatService records: today's ids and a tick count per id, two ticks a second.
        PrefsUtil prefs = PrefsUtil.getInstance();
        // A record time of today makes the stored counts current.
        prefs.putLong("gameRecordTime", System.currentTimeMillis() / 1000);
        // The game ids are stored joined by '&'.
        prefs.putString("gameIDS", "7&9");
        prefs.putInt("gameId_7", 120);
        prefs.putInt("gameId_9", 11);
        // The ticks are halved to seconds with integer division, so 120 gives 60 and 11 gives 5.
        assertEquals("[{\"task_id\":7,\"time\":60},{\"task_id\":9,\"time\":5}]", call(tbs, "natGetAppsTime", "{}"));
        // A task_id sent as a string limits the answer to that one id.
        assertEquals("[{\"task_id\":7,\"time\":60}]", call(tbs, "natGetAppsTime", "{\"task_id\":\"7\"}"));
        // With a record time two days old the counts are out of date, and the answer is an empty
        // list.
        prefs.putLong("gameRecordTime", System.currentTimeMillis() / 1000 - 2 * 86400);
        assertEquals("[]", call(tbs, "natGetAppsTime", "{}"));

        // The value holds an escaped quote, which must come back unchanged; saving gives no
        // answer.
        assertNull(call(tbs, "natSaveToPrefer", "{\"key\":\"k\",\"value\":\"值\\\"1\"}"));
        assertEquals("值\"1", new JSONObject(call(tbs, "natGetFromPrefer", "{\"key\":\"k\"}")).getString("value"));

        assertEquals("{\"result\":1}", call(tbs, "natCopyText", "{\"msg\":\"邀请码 123\"}"));
        // The clipboard text is returned only when it contains one of the filters; with no match
        // the answer is an empty string.
        assertEquals("邀请码 123", call(tbs, "natGetClipboardText", "{\"filters\":[\"xyz\",\"邀请码\"]}"));
        assertEquals("", call(tbs, "natGetClipboardText", "{\"filters\":[\"xyz\"]}"));

        call(tbs, "natShowToast", "{\"msg\":\"已领取\"}");
        assertEquals("已领取", lastToast());

        // natMeiQiaMsg takes bare "1" as its data and sets the MeiQiaMsg pref to true.
        call(tbs, "natMeiQiaMsg", "1");
        assertTrue(prefs.getBoolean("MeiQiaMsg", false));
    }

    @Test
    public void pageDialogsAnswerTheButtonPressed() {
        MainActivity activity = startMain();
        TbsBridgeWebView tbs = tbs(activity);

        // Type 2 is a dialog with two buttons; send is used because the answer only comes when a
        // button is clicked.
        String two = send(tbs, "natShowDialog", "{\"type\":2,\"style_title\":{\"text\":\"提示\"},"
                + "\"style_content\":{\"text\":\"确定领取？\"},\"btn_left\":{\"text\":\"取消\"},"
                + "\"btn_right\":{\"text\":\"领取\",\"text_color\":\"#ff0000\"}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定领取？", text(dialog.getWindow().getDecorView(), R.id.dialog_content));
        assertEquals("领取", text(dialog.getWindow().getDecorView(), R.id.dialog_btn_right));
        assertNull(answer(two));
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        idle();
        // The right button answers index 1, and the single button of a type 1 dialog answers index
        // 0.
        assertEquals("{\"click_btn_index\":1}", answer(two));
        assertFalse(dialog.isShowing());

        String one = send(tbs, "natShowDialog", "{\"type\":1,\"style_content\":{\"text\":\"a\"},\"btn_one\":{\"text\":\"好\"}}");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
        idle();
        assertEquals("{\"click_btn_index\":0}", answer(one));

        // Type 5 shows once while it is showing.
        String five = "{\"type\":5,\"style_content\":{\"text\":\"b\"},\"btn_one\":{\"text\":\"好\"}}";
        send(tbs, "natShowDialog", five);
        Dialog first = ShadowDialog.getLatestDialog();
        send(tbs, "natShowDialog", five);
        // Sending the same type 5 dialog again while the first is still showing adds no new
        // dialog.
        assertEquals(first, ShadowDialog.getLatestDialog());
    }
}
