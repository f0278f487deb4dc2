/*
 * Starts FloatService the way the page does and checks what it keeps while running. It shows a
 * foreground notification naming the game and shows the ball only while usage stats put the game
 * in front. A per-game count in PrefsUtil under "gameId_<id>" rises with ticks while the game is
 * in front. The prefs also hold the day of the record and the "&"-joined ids counted that day. A
 * stored day other than today starts both over.
 */
package com.callator.youyizhuan.floatassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;

import app.common.base.util.DateUtils;
import app.util.PrefsUtil;

/**
 * FloatService as the page starts it: the notification, the ball while the game is in front,
 * today's play time in prefs (a new day starts over), cleanup on destroy.
 */
public class FloatServiceTest extends FloatTestBase {

    @Test
    public void showsTheBallWhileTheGameIsInFrontAndCountsTodaysTime() throws Exception {
        // The icon is a 7-px PNG loaded after the first notification, so the wait sees the large
        // icon swapped in.
        FloatService floatService = startAssistant("1001", "开心消消乐", iconFile(7), 1);
        Notification notification = shadowOf(floatService).getLastForegroundNotification();
        assertEquals("【开心消消乐】体验中...", shadowOf(notification).getContentText());
        waitUntil("the game icon", () -> shadowOf(floatService).getLastForegroundNotification()
                .getLargeIcon().getBitmap().getWidth() == 7);
        assertNull(overlay(ViewFloatBall.class));

        // The record is set two days back, so the first tick starts a new day. The count restarts
        // below 10 rather than from 50, and the ids hold only 1001.
        long today = System.currentTimeMillis() / 1000;
        PrefsUtil.getInstance().putLong("gameRecordTime", today - 2 * 86400);
        PrefsUtil.getInstance().putString("gameIDS", "999");
        PrefsUtil.getInstance().putInt("gameId_1001", 50);

        bringToFront(GAME);
        waitUntil("the ball", () -> overlay(ViewFloatBall.class) != null);
        waitUntil("two ticks", () -> PrefsUtil.getInstance().getInt("gameId_1001", 0) >= 2);
        assertTrue(PrefsUtil.getInstance().getInt("gameId_1001", 0) < 10);
        assertEquals("1001", PrefsUtil.getInstance().getString("gameIDS", ""));
        assertEquals(DateUtils.format(today, "yyyy-MM-dd"),
                DateUtils.format(PrefsUtil.getInstance().getLong("gameRecordTime", 0), "yyyy-MM-dd"));

        bringToFront("com.other.app");
        waitUntil("the ball hidden", () -> overlay(ViewFloatBall.class) == null);
        bringToFront(GAME);
        waitUntil("the ball again", () -> overlay(ViewFloatBall.class) != null);

        // service is set to null so the @After hook does not destroy it twice. After destroy the
        // ball is gone, the channel is deleted, and the count no longer moves over 1.2 seconds.
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay(ViewFloatBall.class));
        NotificationManager nm = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).isChannelDeleted("yyz110"));
        int count = PrefsUtil.getInstance().getInt("gameId_1001", 0);
        Thread.sleep(1200);
        assertEquals(count, PrefsUtil.getInstance().getInt("gameId_1001", 0));
    }

    @Test
    public void aGameFirstPlayedTodayAfterAnotherCountsFromZero() {
        startAssistant("1001", "开心消消乐", "", 1);
        // Today's record already has 999 counted, so 1001 is appended as "999&1001". Its count
        // still starts from zero: the stored 50 is ignored because 1001 was not in today's ids.
        PrefsUtil.getInstance().putLong("gameRecordTime", System.currentTimeMillis() / 1000);
        PrefsUtil.getInstance().putString("gameIDS", "999");
        PrefsUtil.getInstance().putInt("gameId_1001", 50);
        bringToFront(GAME);
        waitUntil("a tick", () -> PrefsUtil.getInstance().getInt("gameId_1001", 0) != 50);
        int count = PrefsUtil.getInstance().getInt("gameId_1001", 0);
        assertTrue("today's count " + count, count < 10);
        assertEquals("999&1001", PrefsUtil.getInstance().getString("gameIDS", ""));
    }
}
