/*
 * Checks the welcome picture from the login answer through to the screen. The local HTTP server
 * hands out the picture and Lottie files that the entries point to. The first start stores the
 * list and caches the files. Each later start shows the next entry that is inside its time window,
 * keeps it for its stay time and opens its jump on a tap. The index stored in prefs moves past any
 * entry that is skipped, and an empty list in a later login answer clears the stored list.
 */
package com.callator.youyizhuan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.WebActivity;
import com.callator.youyizhuan.util.WelcomePageUtil;
import com.callator.yyz.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

import app.util.PrefsUtil;
import lib.common.kit.loader.ResourceCache;

/**
 * The welcome picture: the login answer's list is kept and its files cached; each later start
 * shows the next entry in its time window, for its stay time, and a tap opens its jump.
 */
public class WelcomeTest extends AppTestBase {

    /**
     * A server on the loopback address, created before each test and stopped after it, so every
     * test gets a fresh port.
     */
    private HttpServer files;

    @Before
    public void serveFiles() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG that decodes, so the view gets a real drawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // A Lottie document with no layers, which is just enough for a composition to load.
        byte[] lottie = "{\"v\":\"5.5.0\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":8,\"h\":8,\"layers\":[]}"
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 makes the system choose a free port; the tests read it back through getAddress.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            // Paths ending in .json get the Lottie body and every other path gets the PNG, so any
            // file name works.
            byte[] body = ex.getRequestURI().getPath().endsWith(".json") ? lottie : png.toByteArray();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        files.start();
    }

    @After
    public void stopFiles() {
        files.stop(0);
    }

    /**
     * Builds one entry of the welcome list in the shape the login answer carries. Begin and end
     * are epoch seconds, stay is in seconds, and the jump is always type 1. For example,
     * entry("u", 100, 200, 3, "j") gives
     * {"PicUrl":"u","BeginTime":100,"EndTime":200,"stay":3,"Jump":{"JumpType":1,"JumpUrl":"j"}}.
     */
    private static String entry(String url, long begin, long end, int stay, String jump) {
        return "{\"PicUrl\":\"" + url + "\",\"BeginTime\":" + begin + ",\"EndTime\":" + end + ",\"stay\":" + stay
                + ",\"Jump\":{\"JumpType\":1,\"JumpUrl\":\"" + jump + "\"}}";
    }

    private static LottieAnimationView welcome(MainActivity activity) {
        return activity.findViewById(R.id.welcomeView);
    }

    @Test
    public void nextStartsShowTheNextEntryInItsWindow() {
        String base = "http://127.0.0.1:" + files.getAddress().getPort();
        // This is in seconds to match the BeginTime and EndTime of the entries.
        long now = System.currentTimeMillis() / 1000;
        // Entry 0 is inside its window and has a jump, entry 1's window ended an hour ago, and
        // entry 2 is a Lottie file with a 30 s stay.
        backend.setWelcomePicConfig("[" + entry(base + "/a.png", now - 60, now + 3600, 3, base + "/act.html") + ","
                + entry(base + "/old.png", now - 7200, now - 3600, 3, "") + ","
                + entry(base + "/b.json", now - 60, now + 3600, 30, "") + "]");
        MainActivity first = startApp(true).get();
        // The list only arrives with this start's login, so nothing is cached yet and nothing is
        // shown.
        assertNull(welcome(first).getDrawable());
        waitUntil("the files cached", () -> ResourceCache.hasFile(base + "/a.png")
                && ResourceCache.hasFile(base + "/b.json"));

        // Second start: the picture, for 3 s; a tap opens its jump.
        MainActivity second = startApp(false).get();
        assertNotNull(welcome(second).getDrawable());
        // The index is 1 after showing entry 0, so the next start looks from entry 1.
        assertEquals(1, PrefsUtil.getInstance().getInt("welcome_pic_index", 0));
        long left = WelcomePageUtil.getRemainingStayTime();
        // A stay of 3 gives 3000 ms, and a little time has passed since the picture was shown, so
        // the remainder is above 2000 and at most 3000. The value is the failure message.
        assertTrue(String.valueOf(left), left > 2000 && left <= 3000);
        welcome(second).performClick();
        Intent jump = shadowOf(second).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals(base + "/act.html", jump.getStringExtra("url"));
        // The tap also hides the picture, not only starts the jump.
        assertEquals(View.GONE, welcome(second).getVisibility());

        // Third start: the entry out of its window is passed over; the Lottie file plays, stays
        // 30 s after the page has loaded; this login answers an empty list, which clears it.
        backend.setWelcomePicConfig("[]");
        MainActivity third = startApp(false).get();
        waitUntil("the animation", () -> welcome(third).getComposition() != null);
        // Looking from index 1, entry 1 is out of its window and is passed over, entry 2 is shown,
        // and the index moves to 3.
        assertEquals(3, PrefsUtil.getInstance().getInt("welcome_pic_index", 0));
        // The 30 s stay is counted from onLoaded, so the view is still visible 200 ms later and
        // gone 30 s after that.
        third.onLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, welcome(third).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, welcome(third).getVisibility());
        // The default "x" lets the wait tell a missing key apart from a list stored as empty.
        waitUntil("the list cleared", () -> PrefsUtil.getInstance()
                .getString(PreferenceKeys.welcomeConfigKey, "x").isEmpty());
    }

    @Test
    public void anEntryWithoutAPictureIsPassedOver() {
        String base = "http://127.0.0.1:" + files.getAddress().getPort();
        long now = System.currentTimeMillis() / 1000;
        int logins = backend.received("/android/login").size();
        // Entry 0 has no PicUrl at all; entry 1 is a normal picture.
        backend.setWelcomePicConfig("[{\"BeginTime\":" + (now - 60) + ",\"EndTime\":" + (now + 3600) + ",\"stay\":3},"
                + entry(base + "/c.png", now - 60, now + 3600, 3, "") + "]");
        startApp(true);
        waitUntil("the file cached", () -> ResourceCache.hasFile(base + "/c.png"));
        assertNotNull(welcome(startApp(false).get()).getDrawable());
        // The index is 2 because entry 0 was passed over and entry 1 was shown.
        assertEquals(2, PrefsUtil.getInstance().getInt("welcome_pic_index", 0));
        // Each of the two starts sends one login, so this waits until both have reached the
        // backend.
        waitUntil("the second login", () -> backend.received("/android/login").size() == logins + 2);
    }
}
