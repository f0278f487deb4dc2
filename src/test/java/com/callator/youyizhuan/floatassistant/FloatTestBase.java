/*
 * Shared setup for the assistant tests. A logged-in MainActivity's bridge receives
 * natStartFloatService, and the FloatService the page started is then built from its own intent.
 * The foreground app is faked through the usage-stats shadow, and overlays are read back from the
 * shadow window manager, where overlay() either finds a view or returns null. app and service are
 * set by startAssistant, and the @After hook destroys service only if it is still set.
 */
package com.callator.youyizhuan.floatassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Logs in through MainActivity, lets the page ask for the assistant (natStartFloatService) and runs
 * the FloatService that asked for; the game's place in front is set through usage stats.
 */
public abstract class FloatTestBase extends AppTestBase {

    static final String GAME = "com.example.happygame";

    protected ActivityController<MainActivity> app;
    protected ServiceController<FloatService> service;
    private long usageTime;

    @Before
    public void resetLogin() {
        // Login is cleared before each test so the wait in startAssistant passes only after this
        // test's own login.
        AppState.loginInfo = null;
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    protected static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    protected static TbsBridgeWebView bridge(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** A small PNG on disk, as the page's icon URL. */
    protected static String iconFile(int size) throws Exception {
        File file = new File(application().getCacheDir(), "icon" + size + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank; only its pixel size matters, since the service test reads the
            // width back.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    protected FloatService startAssistant(String taskId, String name, String icon, int showService) {
        app = startApp(true);
        waitUntil("login", () -> AppState.loginInfo != null);
        // The data field is itself a JSON string inside the message, hence the escaped quotes, and
        // showService is sent as a number. The intent from the started-service queue must name
        // FloatService. It is then run through create and a start command with flags 0 and start
        // id 1.
        bridge(app.get()).onPageMessage("{\"handlerName\":\"natStartFloatService\",\"callbackId\":\"cb1\",\"data\":"
                + "\"{\\\"id\\\":\\\"" + taskId + "\\\",\\\"package\\\":\\\"" + GAME + "\\\",\\\"name\\\":\\\"" + name
                + "\\\",\\\"icon\\\":\\\"" + icon + "\\\",\\\"showService\\\":" + showService + "}\"}");
        Intent intent = shadowOf(application()).getNextStartedService();
        assertEquals(FloatService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(FloatService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Makes pkg the most recently used app, as the usage stats report it. */
    protected void bringToFront(String pkg) {
        // usageTime grows by at least 1 ms per call, so two calls in the same millisecond still
        // leave the later package as the latest. Each entry spans the 1000 ms before it.
        usageTime = Math.max(usageTime + 1, System.currentTimeMillis());
        UsageStatsManager usm = (UsageStatsManager) application().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(usageTime - 1000).setLastTimeStamp(usageTime)
                .setLastTimeUsed(usageTime).build());
    }

    /** Runs the main looper on, 100 ms a step, until the condition holds (real time passes too). */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each check moves the looper's clock 100 ms, so posted or timed UI work, such as the
            // slide, advances between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The same helper drives down,
        // move and up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Shows the ball for the game in front and taps it: the panel, which loads the task detail. */
    protected ViewFloatWindow openPanel() {
        bringToFront(GAME);
        waitUntil("the ball", () -> overlay(ViewFloatBall.class) != null);
        return tapBall();
    }

    protected static ViewFloatWindow tapBall() {
        // Assumes the ball is showing. A down and up at the same point is a tap, after which the
        // panel is returned, or null if none opened.
        ViewFloatBall ball = overlay(ViewFloatBall.class);
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ball, MotionEvent.ACTION_UP, 100, 100);
        return overlay(ViewFloatWindow.class);
    }

    protected static List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(application().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    protected static <T extends View> T overlay(Class<T> type) {
        // A window matches if it is the view itself or a ViewGroup whose first child is it, which
        // is how the panel sits in its container. The first match wins, and null means none is
        // showing.
        for (View view : overlays()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup && type.isInstance(((ViewGroup) view).getChildAt(0))) {
                return type.cast(((ViewGroup) view).getChildAt(0));
            }
        }
        return null;
    }
}
