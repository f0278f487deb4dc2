/*
 * Runs a small HTTP server on a free local port for the download tests. Paths starting with /app
 * or /slow return the 300 KiB file, every other path returns 404, and every path asked for is
 * recorded in order. The shared helpers start the app with consent and wait for the login. They
 * send bridge messages as the page would and decode the last message that the app evaluated into
 * the web view. They can also register an installed package with the package added broadcast, and
 * read the text of the latest toast, including custom toast views.
 */
package com.callator.youyizhuan.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local server with one APK at /app.apk (404 elsewhere), and the page's side of the bridge.
 */
public abstract class DownloadTestBase extends AppTestBase {

    /**
     * 300 × 1024 = 307,200 bytes, sent in ten parts of 30,720; the tests only check its length.
     */
    static final byte[] APK = new byte[300 * 1024];
    static HttpServer files;
    /** The paths asked for, in order; /slow* serves the APK in ten parts a fifth of a second apart. */
    static final List<String> requested = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startFiles() throws Exception {
        // Port 0 lets the system pick a free port; fileUrl reads the actual port from the running
        // server.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            boolean slow = path.startsWith("/slow");
            boolean apk = slow || path.startsWith("/app");
            // A length of -1 sends a 404 with no body, and the write loop below then never runs
            // because apk is false.
            exchange.sendResponseHeaders(apk ? 200 : 404, apk ? APK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; apk && i < 10; i++) {
                    // Part i starts at i × 30,720, so the ten parts cover the file exactly with no
                    // gap or overlap.
                    out.write(APK, i * APK.length / 10, APK.length / 10);
                    out.flush();
                    if (slow) {
                        Thread.sleep(200);
                    }
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        files.start();
    }

    @AfterClass
    public static void stopFiles() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        files.stop(0);
    }

    static String fileUrl(String path) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    /** Starts the app with consent and waits for the login and its page. */
    static TbsBridgeWebView startPage() {
        MainActivity activity = startApp(true).get();
        // The login fills AppState.loginInfo, so the returned page belongs to a logged-in user.
        waitUntil("login", () -> AppState.loginInfo != null);
        return activity.findViewById(R.id.webView);
    }

    static void call(TbsBridgeWebView tbs, String handler, String data) throws Exception {
        // The callbackId is cb_ followed by the handler name, so each handler's answer can be told
        // apart.
        tbs.onPageMessage(new JSONObject().put("handlerName", handler).put("data", data)
                .put("callbackId", "cb_" + handler).toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The last message sent to the page. */
    static JSONObject lastMessage(TbsBridgeWebView tbs) throws Exception {
        String js = shadowOf((WebView) tbs.getView()).getLastEvaluatedJavascript();
        // Anything other than a bridge dispatch, including no script at all, yields an empty
        // object instead of an error.
        if (js == null || !js.contains("_handleMessageFromNative(")) {
            return new JSONObject();
        }
        // 25 is the length of "_handleMessageFromNative(", so the slice runs from just after the
        // opening parenthesis to the last closing one, leaving the quoted argument.
        String quoted = js.substring(js.indexOf("_handleMessageFromNative(") + 25, js.lastIndexOf(')'));
        // The argument is a JSON string literal; nextValue unquotes it, and the resulting text is
        // parsed as the message object.
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    /** The data of the last message: a call's answer or a handler the app calls. */
    static JSONObject lastData(TbsBridgeWebView tbs) throws Exception {
        JSONObject m = lastMessage(tbs);
        // An answer carries responseData, while a call from the app to a page handler carries
        // data.
        String data = m.has("responseData") ? m.optString("responseData") : m.optString("data");
        // Data that is not a JSON object, or is missing (optString gives an empty string), yields
        // an empty object.
        return data.startsWith("{") ? new JSONObject(data) : new JSONObject();
    }

    /** The package installed, as the system installs it and tells the apps. */
    static void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package is added to the shadow package manager first, so code reacting to the
        // broadcast can find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        // A toast without a custom view has its text read directly; the app's own toasts keep
        // their text in native_toast_msg.
        if (ShadowToast.getLatestToast().getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.native_toast_msg))
                .getText().toString();
    }
}
