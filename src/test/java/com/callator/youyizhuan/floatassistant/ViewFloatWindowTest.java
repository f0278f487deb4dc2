/*
 * Checks the assistant panel against the task details the backend is set to return for a task id.
 * It covers accounts in two columns with copy on tap, task rows with flags, cards and progress,
 * the rewards line, and the merge that keeps row objects on refresh. The other tests cover the
 * error, no-account and throttled-refresh states, the buttons that lead back to MainActivity, and
 * each field a refresh must copy. Each load count is read before openPanel, since startAssistant
 * may already have loaded the detail.
 */
package com.callator.youyizhuan.floatassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.data.model.tagGameTaskItem;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;

import org.junit.Test;

import java.util.List;

/**
 * The panel: the task detail from the backend stand-in, account columns, the task rows, the reward
 * ticker, the merge of a refreshed list, the error and no-account states and the panel's buttons.
 */
public class ViewFloatWindowTest extends FloatTestBase {

    /**
     * Three accounts, which the panel alternates between columns: the first and third go left, the
     * second right.
     */
    private static final String ACCOUNTS = "'AccountInfo':[{'Key':'账号','Val':'yz1'},"
            + "{'Key':'区服','Val':'2区'},{'Key':'角色','Val':'小明'}]";

    private static String task(String id, String amount, String more) {
        // more is pasted in after Amount, so it must be empty or begin with a comma. Desc comes
        // out as 任务 followed by the id.
        return "{'Id':'" + id + "','Desc':'任务" + id + "','Amount':'" + amount + "'" + more + "}";
    }

    @Test
    public void panelShowsAccountsTasksRewardsAndMergesARefresh() throws Exception {
        String icon = iconFile(5);
        // t1 has two flags. t2 has a card, the cash marker, progress 3 of 4 and a scope. t3 has a
        // card and the local icon. The rewards sum to 0.50 + 1.00 = 1.50.
        backend.setGameTask("2001", "{" + ACCOUNTS + ",'RewardData':[{'Desc':'首充','Amount':'0.50'},"
                + "{'Desc':'十级','Amount':'1.00'}],'TaskData':["
                + task("t1", "0.50", ",'flags':[{'text':'已完成','textColor':'#FFFFFF','bgColor':'#FF5A5F'},"
                        + "{'text':'热门','textColor':'#000000','bgColor':'#EEEEEE'}]") + ","
                + task("t2", "1.00", ",'SupportCard':2,'CardDesc':'签到卡','IsWechatCash':1,"
                        + "'progress':{'cur':3,'need':4},'Scope':'A'") + ","
                + task("t3", "2.00", ",'SupportCard':1,'CardDesc':'新手卡','icon':'" + icon + "'") + "]}");
        startAssistant("2001", "开心消消乐", "", 0);
        int loads = backend.received("/android/gameTaskDetail").size();
        ViewFloatWindow window = openPanel();
        waitUntil("the data", () -> window.findViewById(R.id.dataRL).getVisibility() == View.VISIBLE);
        // The detail request carries the logged-in user's token.
        assertEquals(backend.user(loginId()).get("LoginToken"), backend.received("/android/gameTaskDetail").get(loads).get("LoginToken"));

        ViewGroup left = window.findViewById(R.id.leftInfo);
        ViewGroup right = window.findViewById(R.id.rightInfo);
        assertEquals(2, left.getChildCount());
        assertEquals(1, right.getChildCount());
        assertEquals("区服：", text(right.getChildAt(0), R.id.label));
        // The second left cell is the third account, so its value lands on the clipboard and the
        // panel's own toast shows the key plus the copy message.
        left.getChildAt(1).findViewById(R.id.content).performClick();
        ClipboardManager clipboard = (ClipboardManager) application().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("小明", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.floatToastRL).getVisibility());
        assertEquals("角色复制成功", text(window, R.id.floatToast_msg));

        RecyclerView list = window.findViewById(R.id.taskList);
        // The icon loads on its own, so the wait covers both the three rows and the third row's
        // icon turning visible.
        idleUntil("the rows and the icon", () -> list.getChildCount() == 3
                && list.getChildAt(2).findViewById(R.id.icon).getVisibility() == View.VISIBLE);
        View row1 = list.getChildAt(0);
        View row2 = list.getChildAt(1);
        assertEquals("已完成", text(row1, R.id.flag1));
        assertEquals("热门", text(row1, R.id.flag2));
        // With a card, flag2 shows CardDesc in white and flag1 the cash marker.
        assertEquals("签到卡", text(row2, R.id.flag2));
        assertEquals(Color.WHITE, ((TextView) row2.findViewById(R.id.flag2)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row2.findViewById(R.id.flag1).getVisibility());
        // Progress 3 of 4 gives 3 * 100 / 4 = 75.
        assertEquals(75, ((ProgressBar) row2.findViewById(R.id.taskProgress)).getProgress());
        Spanned desc = (Spanned) ((TextView) row2.findViewById(R.id.taskDesc)).getText();
        assertEquals("任务t2 (A)", desc.toString());
        ForegroundColorSpan scope = desc.getSpans(0, desc.length(), ForegroundColorSpan.class)[0];
        // The scope is appended as " (A)" after the desc. "任务t2 " is five characters, so the blue
        // span starts on the parenthesis.
        assertEquals(5, desc.getSpanStart(scope));
        assertEquals(Color.parseColor("#4DA0FF"), scope.getForegroundColor());
        assertEquals("新手卡", text(list.getChildAt(2), R.id.flag2));

        // The rewards line cycles; once it shows the day's total label, the sum reads 1.50.
        idleUntil("the day's total", () -> "今日获得该游戏奖励".equals(text(window, R.id.descLabel)));
        assertEquals("共1.50元", text(window, R.id.rewardNum));

        List<tagGameTaskItem> items = ((TaskAdapter) list.getAdapter()).getData();
        // The t2 object is kept to prove the merge updates it in place rather than replacing it.
        tagGameTaskItem kept = items.get(1);
        backend.setGameTask("2001", "{" + ACCOUNTS + ",'TaskData':[" + task("t4", "0.10", "") + ","
                + task("t2", "1.20", "") + "," + task("t3", "2.00", ",'SupportCard':1,'CardDesc':'新手卡','icon':'" + icon + "'") + "]}");
        window.findViewById(R.id.floatClose).performClick();
        tapBall();
        // Close and a new tap reload, so the count rises by two: one from the first open and one
        // from the reopen.
        waitUntil("the second load", () -> backend.received("/android/gameTaskDetail").size() == loads + 2);
        // The merge puts the new order t4, t2, t3 into the same list and drops t1. It copies the
        // new Amount into the existing t2 object, and without RewardData the total reads 0.00.
        idleUntil("the merge", () -> items.size() == 3 && "t4".equals(items.get(0).Id));
        assertEquals("t2", items.get(1).Id);
        assertSame(kept, items.get(1));
        assertEquals("1.20", kept.Amount);
        assertEquals("t3", items.get(2).Id);
        assertEquals("共0.00元", text(window, R.id.rewardNum));
    }

    @Test
    public void panelShowsErrorsAndTheNoAccountTipThrottlesRefreshAndOpensTheApp() {
        backend.setGameTask("2002", "{'AccountInfo':[],'NoAccountTip':'请先注册游戏','TaskData':[]}");
        // The first detail load fails with code 10003, shown with the code and the update-failed
        // message.
        backend.failNext("/android/gameTaskDetail", 10003, "任务不存在");
        startAssistant("2002", "开心消消乐", "", 1);
        int loads = backend.received("/android/gameTaskDetail").size();
        ViewFloatWindow window = openPanel();
        waitUntil("the error", () -> window.findViewById(R.id.loadErrorLL).getVisibility() == View.VISIBLE);
        assertEquals("接口异常（10003）\n数据更新失败", text(window, R.id.errorTV));

        // Refresh reloads, this time showing the no-account tip, and reports action 2005 with the
        // login token.
        window.findViewById(R.id.refresh).performClick();
        waitUntil("the tip", () -> window.findViewById(R.id.noDataRL).getVisibility() == View.VISIBLE);
        assertEquals("请先注册游戏", text(window, R.id.noAccountTip));
        waitUntil("the refresh report", () -> reported("2005"));
        // A second refresh right away shows loading but sends no request, so the load count stays
        // two past the start.
        window.findViewById(R.id.refresh).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.loadingRL).getVisibility());
        idleUntil("the tip again", () -> window.findViewById(R.id.noDataRL).getVisibility() == View.VISIBLE);
        assertEquals(loads + 2, backend.received("/android/gameTaskDetail").size());

        String base = AppText.baseUrl;
        // Nothing listens on port 1 of the local host, so the reload fails as a network error. The
        // finally block restores baseUrl for later tests.
        AppText.baseUrl = "http://127.0.0.1:1";
        try {
            window.findViewById(R.id.floatClose).performClick();
            tapBall();
            waitUntil("the network error", () -> window.findViewById(R.id.loadErrorLL).getVisibility() == View.VISIBLE);
        } finally {
            AppText.baseUrl = base;
        }
        assertEquals("网络异常\n请检查网络后刷新", text(window, R.id.errorTV));

        // floatBack starts MainActivity and reports both 2006 and 2006_Ok.
        window.findViewById(R.id.floatBack).performClick();
        Intent back = shadowOf(application()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        idleUntil("the back reports", () -> reported("2006") && reported("2006_Ok"));

        // The page is marked loaded first. The service button's intent then carries the game
        // package as openService, and handing it to MainActivity as a new intent makes the bridge
        // evaluate wapOpenService with that package.
        bridge(app.get()).onPageMessage("{\"handlerName\":\"natWebLoadFinish\",\"callbackId\":\"cb2\",\"data\":\"\"}");
        window.findViewById(R.id.service).performClick();
        Intent service = shadowOf(application()).getNextStartedActivity();
        assertEquals(GAME, service.getStringExtra("openService"));
        app.newIntent(service);
        String js = shadowOf((WebView) bridge(app.get()).getView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("wapOpenService") && js.contains(GAME));
    }

    @Test
    public void aRefreshKeepsEveryChangedFieldAndRebindsTheWechatMarker() {
        String hot = "{'text':'热门','textColor':'#000000','bgColor':'#EEEEEE'}";
        String card = ",'SupportCard':2,'CardDesc':'签到卡','IsWechatCash':1";
        backend.setGameTask("2003", "{" + ACCOUNTS + ",'TaskData':[" + task("t1", "0.50", ",'flags':["
                + "{'text':'已完成','textColor':'#FFFFFF','bgColor':'#FF5A5F'}," + hot + "]") + "]}");
        startAssistant("2003", "开心消消乐", "", 0);
        int loads = backend.received("/android/gameTaskDetail").size();
        ViewFloatWindow window = openPanel();
        RecyclerView list = window.findViewById(R.id.taskList);
        idleUntil("the row", () -> list.getChildCount() == 1);
        // Holds the row's object to watch a refresh change each of its fields.
        tagGameTaskItem item = ((TaskAdapter) list.getAdapter()).getData().get(0);

        // Same id and amount, but one flag fewer and card fields added; the held item must take
        // all of these.
        backend.setGameTask("2003", "{" + ACCOUNTS + ",'TaskData':[" + task("t1", "0.50", ",'flags':[" + hot + "]" + card) + "]}");
        reopen(window, loads + 2);
        idleUntil("one flag", () -> item.flags.size() == 1);
        assertEquals(2, item.SupportCard);
        assertEquals("签到卡", item.CardDesc);
        assertEquals(1, item.IsWechatCash);

        // Without flags the row is rebound from the card fields: flag2 shows the card desc and
        // flag1 the cash marker text.
        backend.setGameTask("2003", "{" + ACCOUNTS + ",'TaskData':[" + task("t1", "0.50", card) + "]}");
        reopen(window, loads + 3);
        idleUntil("the card row", () -> list.getChildCount() == 1 && "签到卡".equals(text(list.getChildAt(0), R.id.flag2)));
        assertEquals("微信提现", text(list.getChildAt(0), R.id.flag1));
    }

    /**
     * Waits for an exact load count, so each reopen must reach the backend once.
     */
    private static void reopen(ViewFloatWindow window, int loads) {
        window.findViewById(R.id.floatClose).performClick();
        tapBall();
        waitUntil("load " + loads, () -> backend.received("/android/gameTaskDetail").size() == loads);
    }

    /**
     * A report counts only if it carries the current login token, so a report from another login
     * does not pass.
     */
    private static boolean reported(String action) {
        for (java.util.Map<String, String> form : backend.received("/web/actStat")) {
            if (action.equals(form.get("action")) && loginToken().equals(form.get("token"))) {
                return true;
            }
        }
        return false;
    }

    private static String loginToken() {
        return AppState.loginInfo.LoginToken;
    }

    private static String loginId() {
        return AppState.loginInfo.IDUser;
    }
}
