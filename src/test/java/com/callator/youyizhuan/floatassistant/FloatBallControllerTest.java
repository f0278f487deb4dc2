/*
 * Moves the floating ball through its WindowManager layout params. The view changes these params
 * in place, so the one lp read at the start sees every later move. Touch deltas move x and y one
 * for one, and a release slides the ball half off its edge. A tap swaps the ball for the panel,
 * and close brings it back at the edge with its height kept. A rotation keeps the ball's height as
 * a fraction of the usable range.
 */
package com.callator.youyizhuan.floatassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.callator.yyz.R;
import com.fc.tjlib.base.DisplayUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The ball on the window manager: drag, snap, slide half out, tap into the panel, the panel's close
 * button, and a rotation that keeps the ball's relative height.
 */
public class FloatBallControllerTest extends FloatTestBase {

    @Test
    public void ballDragsSlidesOutExpandsMinimizesAndKeepsItsHeightOnRotation() {
        startAssistant("1001", "开心消消乐", "", 0);
        bringToFront(GAME);
        waitUntil("the ball", () -> overlay(ViewFloatBall.class) != null);
        ViewFloatBall ball = overlay(ViewFloatBall.class);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        DisplayMetrics dm = application().getResources().getDisplayMetrics();
        // The ball is 62 dp square, so at rest its left edge sits one ball width in from the
        // screen's right.
        int size = Math.round(62 * dm.density);
        int right = dm.widthPixels - size;
        assertEquals(right, lp.x);
        int y = lp.y;

        touch(ball, MotionEvent.ACTION_DOWN, 200, 200);
        // Down at (200,200) and a move to (180,230) give a delta of -20, +30, which lp follows
        // exactly.
        touch(ball, MotionEvent.ACTION_MOVE, 180, 230);
        assertEquals(right - 20, lp.x);
        assertEquals(y + 30, lp.y);
        touch(ball, MotionEvent.ACTION_UP, 180, 230);
        // After release the ball snaps to the right edge, then slides half out to x = right + size
        // / 2 and fades to 0.6 alpha. For example, with size 62 it ends 31 px past right.
        idleUntil("the slide half out", () -> lp.x == right + size / 2);
        assertEquals(0.6f, lp.alpha, 0.01f);

        // Down and up with no move count as a tap. The tap opens the panel, removes the ball and
        // loads the task detail for task 1001.
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ball, MotionEvent.ACTION_UP, 100, 100);
        ViewFloatWindow window = overlay(ViewFloatWindow.class);
        assertNull(overlay(ViewFloatBall.class));
        waitUntil("the task detail", () -> backend.received("/android/gameTaskDetail").size() == 1);
        assertEquals("1001", backend.received("/android/gameTaskDetail").get(0).get("IDTask"));

        window.findViewById(R.id.floatClose).performClick();
        // The same ball view returns, fully at the right edge again, with its dragged height kept.
        assertEquals(ball, overlay(ViewFloatBall.class));
        assertEquals(right, lp.x);
        assertEquals(y + 30, lp.y);

        int status = statusBarHeight();
        // The range the ball's y can use is the screen height minus the ball and the status bar.
        float height = dm.heightPixels - size - status;
        int half = DisplayUtils.dp2px(31);
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(application().getResources().getConfiguration());
        DisplayMetrics land = application().getResources().getDisplayMetrics();
        // In landscape the ball sits half out at x = -half. Its y keeps its fraction of the usable
        // height: for example, y at 40% of the portrait range lands at 40% of the landscape one.
        assertEquals(-half, lp.x);
        assertEquals((y + 30) / height, lp.y / (float) (land.heightPixels - size - status), 0.005f);
    }

    @Test
    public void theOpenPanelTakesKeysAndBackCollapsesIt() {
        startAssistant("1001", "开心消消乐", "", 0);
        View container = (View) openPanel().getParent();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) container.getLayoutParams();
        // While the panel is open, its container drops FLAG_NOT_FOCUSABLE so key events reach it.
        // Back closes the panel, and the flag is set again on the same params.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        idleUntil("the panel attached", container::isAttachedToWindow);
        container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(overlay(ViewFloatWindow.class));
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private static int statusBarHeight() {
        Resources res = application().getResources();
        return res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
    }
}
