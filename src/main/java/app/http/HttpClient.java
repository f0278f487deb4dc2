/*
 * Sends form-encoded POST requests and turns each answer into a callback on the main thread. A
 * request, post or retry call wraps url, form and callback in an HttpResponse. send hands it to a
 * daemon worker pool, where execute does the blocking I/O, fills in status and body, and then
 * picks deliverJson or fail. The only shared state is the volatile config set by init. Before init
 * runs, requests still go out, but with no debug logging, no User-Agent and no login-url masking.
 */
package app.http;

import android.os.Handler;
import android.os.Looper;

import app.callback.JsonCallback;
import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Posts forms to the backend and reads its answer envelope {"code":0,"msg":"...","data":{...}}.
 * The call runs on a worker thread; the callback runs on the main thread: onJson(data) for code 0,
 * onResponse(error, response) otherwise, also for the client's own codes 10010 (network failed)
 * and 10020 (status not 200 or no envelope).
 */
public class HttpClient {

    public static final int CODE_NETWORK = 10010;
    public static final int CODE_BAD_ANSWER = 10020;
    private static final String MSG_NETWORK = "网络连接失败，请检查网络后重试";
    private static final String MSG_BAD_ANSWER = "服务器数据异常";
    private static final String TAG = "HttpClient";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Each request reads this once into a local, so a later init cannot change a request midway.
     * It stays null until init is called.
     */
    private static volatile HttpConfigBuilder.Config config;
    /**
     * Daemon threads do not keep the process alive. The cached pool adds a thread for each
     * concurrent request and reuses idle ones.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "http-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void init(HttpConfigBuilder.Config httpConfig) {
        config = httpConfig;
    }

    public static void request(String url, Map<?, ?> params, JsonCallback callback) {
        send(new HttpResponse(url, toForm(params), callback));
    }

    /**
     * The same as request(url, params, callback) with "code" added to the form.
     */
    public static void request(String url, int code, Map<?, ?> params, JsonCallback callback) {
        // Put after the params are copied, so a "code" entry in params is overwritten by the int
        // argument.
        LinkedHashMap<String, String> form = toForm(params);
        form.put("code", String.valueOf(code));
        send(new HttpResponse(url, form, callback));
    }

    public static void post(String url, Map<?, ?> params, JsonCallback callback) {
        send(new HttpResponse(url, toForm(params), callback));
    }

    /**
     * Sends the request kept in response again; the same callback gets the new answer.
     */
    public static void retry(HttpResponse response) {
        // A fresh HttpResponse keeps the old attempt's status and body from being overwritten. The
        // form map itself is shared, not copied.
        send(response.copyRequest());
    }

    /**
     * Null keys are left out and null values sent empty.
     */
    private static LinkedHashMap<String, String> toForm(Map<?, ?> params) {
        // A LinkedHashMap keeps the caller's iteration order, so the encoded form lists fields in
        // that order. A null params map gives an empty form.
        LinkedHashMap<String, String> form = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                if (entry.getKey() != null) {
                    // For example, {page=2, q=null} is sent as page=2&q=, while an entry with a
                    // null key is dropped. Keys and values both go through String.valueOf.
                    form.put(String.valueOf(entry.getKey()),
                            entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
                }
            }
        }
        return form;
    }

    private static void send(final HttpResponse response) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                execute(response);
            }
        });
    }

    private static void execute(final HttpResponse response) {
        HttpConfigBuilder.Config cfg = config;
        boolean debug = cfg != null && cfg.mode == HttpConfigBuilder.MODE_DEBUG;
        boolean isLogin = cfg != null && response.url != null && response.url.equals(cfg.loginUrl);
        String form = response.encodedForm();
        String request = response.url + "?" + form;
        if (debug) {
            Logger.d(TAG, "POST " + (isLogin ? response.url : request));
        }
        HttpURLConnection conn = null;
        try {
            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(response.url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            if (cfg != null) {
                conn.setRequestProperty("User-Agent", cfg.userAgent);
            }
            // Fixed-length mode streams the body instead of buffering it and sends its
            // Content-Length. Writing more or fewer bytes than body.length throws.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode completes the exchange. For statuses of 400 and above the body is on
            // getErrorStream, which may be null.
            response.status = conn.getResponseCode();
            InputStream in = response.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response.body = readText(in);
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "request failed " + response.url + ": " + e);
            fail(response, new HttpError(CODE_NETWORK, MSG_NETWORK, isLogin ? response.url : request, e.toString()));
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (debug) {
            Logger.d(TAG, "answer " + response.status + " " + response.url + ": " + response.body);
        }
        String requestText = isLogin ? response.url : request;
        // Any status other than 200 counts as a bad answer, including other 2xx codes such as 204.
        // The body is kept for error reports.
        if (response.status != HttpURLConnection.HTTP_OK) {
            Logger.e(TAG, "HTTP " + response.status + " from " + response.url);
            fail(response, new HttpError(CODE_BAD_ANSWER, MSG_BAD_ANSWER, requestText, response.body));
            return;
        }
        try {
            JSONObject envelope = new JSONObject(response.body);
            // opt returns the raw value. A quoted "0" is not a Number, so it counts as no envelope
            // and gives 10020.
            Object code = envelope.opt("code");
            if (!(code instanceof Number)) {
                throw new JSONException("no code");
            }
            // intValue truncates, so a code of 0.5 becomes 0 and is treated as success.
            int value = ((Number) code).intValue();
            if (value == 0) {
                JSONObject data = envelope.optJSONObject("data");
                // A missing or non-object data field still succeeds with an empty object, so
                // onJson never gets null.
                deliverJson(response, data != null ? data : new JSONObject());
            } else {
                // Server codes pass through unchanged. A missing msg becomes empty, which
                // HttpError.getToastMsg replaces with a generic line.
                fail(response, new HttpError(value, envelope.optString("msg", ""), requestText, response.body));
            }
        } catch (JSONException e) {
            Logger.e(TAG, "not an answer envelope from " + response.url + ": " + response.body);
            fail(response, new HttpError(CODE_BAD_ANSWER, MSG_BAD_ANSWER, requestText, response.body));
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The answer is always decoded as UTF-8, whatever charset the server names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void deliverJson(final HttpResponse response, final JSONObject data) {
        // Each delivery uses a new main-looper Handler. Callbacks run in the order they were
        // posted, after the worker has disconnected.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                response.callback.onJson(data);
            }
        });
    }

    private static void fail(final HttpResponse response, final HttpError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                response.callback.onResponse(error, response);
            }
        });
    }
}
