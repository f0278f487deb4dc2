package com.callator.youyizhuan.floatassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

import app.util.PrefsUtil;

/**
 * FloatService as the page starts it: the notification, the ball while the game is in front,
 * today's play time in prefs, cleanup on destroy.
 */
public class FloatServiceTest extends FloatTestBase {

    @Test
    public void showsTheBallWhileTheGameIsInFrontAndCountsTodaysTime() throws Exception {
        FloatService floatService = startAssistant("1001", "开心消消乐", iconFile(7), 1);
        Notification notification = shadowOf(floatService).getLastForegroundNotification();
        assertEquals("【开心消消乐】体验中...", shadowOf(notification).getContentText());
        waitUntil("the game icon", () -> shadowOf(floatService).getLastForegroundNotification()
                .getLargeIcon().getBitmap().getWidth() == 7);
        assertNull(overlay(ViewFloatBall.class));

        bringToFront(GAME);
        waitUntil("the ball", () -> overlay(ViewFloatBall.class) != null);
        waitUntil("two ticks", () -> PrefsUtil.getInstance().getInt("gameId_1001", 0) >= 2);
        assertEquals("1001", PrefsUtil.getInstance().getString("gameIDS", ""));

        bringToFront("com.other.app");
        waitUntil("the ball hidden", () -> overlay(ViewFloatBall.class) == null);
    }
}
