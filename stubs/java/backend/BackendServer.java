/*
 * Stand-in for the app's backend (AppText.baseUrl: /android/login, /appErr/log, /web/actStat,
 * /android/actBrushVideoInit, /android/gameTaskDetail, the page the login answer names and the consent
 * dialog's /h5/agreement.html and /h5/privacy.html) and for
 * WeChat's two OAuth endpoints that WeixinLogin calls (/sns/oauth2/access_token, /sns/userinfo).
 * Neither can be had here. Users, tokens and codes live in memory; game tasks come from
 * /backend/game_tasks.json.
 *
 * Answers use the envelope {"code":0,"msg":"...","data":{...}}; errors: 10001 验证码错误 (bad phone
 * code), 10002 登录已失效，请重新登录 (unknown LoginToken), 10003 任务不存在 (unknown IDTask), 10004
 * 微信授权信息无效 (bad WXInfo).
 * Phone login: there is no SMS endpoint in the app, so the code the server "sent" to a phone is
 * the phone number's last four digits (13800001234 -> 1234).
 * WeChat: wxCode(...) issues a one-time authorization code, as the WeChat app would; the code
 * buys an access_token, which buys the user info. Unknown codes answer errcode 40029.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject gameTasks;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    // Each user is a map: IDUser, LoginToken, DeviceKey, Phone, OpenId, UnionId, NickName, HeadUrl,
    // IDMaster, ShareType, IDShare, EmulatorId, WatchTimes.
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String> emulators = new HashMap<>();
    private final Map<String, Map<String, String>> wxCodes = new HashMap<>();
    private final Map<String, Map<String, String>> wxTokens = new HashMap<>();
    private final Map<String, Object[]> failNext = new HashMap<>();
    private JsonArray welcomePicConfig = new JsonArray();
    private int signStatus = 1;
    private int nextUserId = 100001;
    private int nextEmulatorId = 1;

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/game_tasks.json")) {
            gameTasks = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in failed to start on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forms (body plus query) received on a path, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    /** A copy of the user record, or null. */
    public synchronized Map<String, String> user(String idUser) {
        Map<String, String> user = users.get(idUser);
        return user == null ? null : new LinkedHashMap<>(user);
    }

    public synchronized int userCount() {
        return users.size();
    }

    /** JSON array of tagLoginInfor.WelcomeConfig objects, answered as WelcomePicConfig. */
    public synchronized void setWelcomePicConfig(String jsonArray) {
        welcomePicConfig = JsonParser.parseString(jsonArray).getAsJsonArray();
    }

    public synchronized void setSignStatus(int status) {
        signStatus = status;
    }

    /** Sets (or replaces) the data gameTaskDetail answers for a task id: a tagGameUserInfo object. */
    public synchronized void setGameTask(String idTask, String json) {
        gameTasks.add(idTask, JsonParser.parseString(json));
    }

    /** The next request on path answers this error code and message once. */
    public synchronized void failNext(String path, int code, String msg) {
        failNext.put(path, new Object[]{code, msg});
    }

    /** Issues a one-time WeChat authorization code for this WeChat user, as the WeChat app does. */
    public synchronized String wxCode(String openId, String unionId, String nickName, String headImgUrl) {
        String code = randomHex(16);
        Map<String, String> info = new LinkedHashMap<>();
        info.put("openid", openId);
        info.put("unionid", unionId);
        info.put("nickname", nickName);
        info.put("headimgurl", headImgUrl);
        wxCodes.put(code, info);
        return code;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        Object answer;
        synchronized (this) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
            Object[] fail = failNext.remove(path);
            if (fail != null) {
                answer = envelope((Integer) fail[0], (String) fail[1], null);
            } else {
                answer = route(path, form);
            }
        }
        if (answer == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
        } else if (answer instanceof String) {
            send(ex, 200, "text/html; charset=utf-8", (String) answer);
        } else {
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) answer));
        }
    }

    private Object route(String path, Map<String, String> form) {
        switch (path) {
            case "/android/login":
                return login(form);
            case "/android/gameTaskDetail":
                return gameTaskDetail(form);
            case "/android/actBrushVideoInit":
                return brushVideo(form);
            case "/appErr/log":
            case "/web/actStat":
                return envelope(0, "ok", new JsonObject());
            case "/h5/index.html":
                return page(form);
            case "/h5/agreement.html":
                return document("用户协议", "<p>这是游易赚的用户协议。</p>");
            case "/h5/privacy.html":
                return document("隐私政策", "<p>这是游易赚的隐私政策。</p>");
            case "/sns/oauth2/access_token":
                return wxAccessToken(form);
            case "/sns/userinfo":
                return wxUserInfo(form);
            default:
                return null;
        }
    }

    private JsonObject login(Map<String, String> form) {
        Map<String, String> user;
        boolean isNew = false;
        String token = form.get("LoginToken");
        if (!isEmpty(token)) {
            user = find("LoginToken", token);
            if (user == null) {
                return envelope(10002, "登录已失效，请重新登录", null);
            }
        } else if (form.containsKey("PhoneNum")) {
            String phone = form.get("PhoneNum");
            if (isEmpty(phone) || phone.length() < 4 || !phone.substring(phone.length() - 4).equals(form.get("VerifyCode"))) {
                return envelope(10001, "验证码错误", null);
            }
            user = find("Phone", phone);
            if (isNew = user == null) {
                user = newUser(form);
                user.put("Phone", phone);
            }
        } else if (form.containsKey("WXInfo")) {
            JsonObject wx;
            try {
                wx = JsonParser.parseString(new String(Base64.getDecoder().decode(form.get("WXInfo")),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                wx = new JsonObject();
            }
            String openId = str(wx, "OpenId");
            String unionId = str(wx, "UnionId");
            if (isEmpty(openId) && isEmpty(unionId)) {
                return envelope(10004, "微信授权信息无效", null);
            }
            user = isEmpty(unionId) ? null : find("UnionId", unionId);
            if (user == null && !isEmpty(openId)) {
                user = find("OpenId", openId);
            }
            if (isNew = user == null) {
                user = newUser(form);
            }
            user.put("OpenId", openId);
            user.put("UnionId", unionId);
            user.put("NickName", str(wx, "NickName"));
            user.put("HeadUrl", str(wx, "HeadUrl"));
        } else {
            String deviceKey = deviceKey(form);
            user = deviceKey == null ? null : find("DeviceKey", deviceKey);
            if (isNew = user == null) {
                user = newUser(form);
                user.put("DeviceKey", deviceKey);
            }
        }
        String emulatorId = form.get("EmulatorId");
        if (!isEmpty(form.get("Emulator"))) {
            emulatorId = "EM" + nextEmulatorId++;
            emulators.put(emulatorId, form.get("Emulator"));
        }
        if (emulatorId == null) {
            emulatorId = user.getOrDefault("EmulatorId", "");
        }
        user.put("EmulatorId", emulatorId);
        JsonObject data = new JsonObject();
        data.addProperty("IDUser", user.get("IDUser"));
        data.addProperty("LoginToken", user.get("LoginToken"));
        data.addProperty("IsNewReg", isNew ? 1 : 0);
        data.addProperty("EmulatorId", emulatorId);
        data.addProperty("SignStatus", signStatus);
        data.addProperty("Url", baseUrl() + "/h5/index.html?IDUser=" + user.get("IDUser")
                + "&LoginToken=" + user.get("LoginToken"));
        data.add("WelcomePicConfig", welcomePicConfig.deepCopy());
        data.add("CheatAppList", new JsonArray());
        return envelope(0, "登录成功", data);
    }

    private Map<String, String> newUser(Map<String, String> form) {
        Map<String, String> user = new LinkedHashMap<>();
        String id = String.valueOf(nextUserId++);
        user.put("IDUser", id);
        user.put("LoginToken", randomHex(16));
        for (String key : new String[]{"IDMaster", "ShareType", "IDShare"}) {
            if (form.containsKey(key)) {
                user.put(key, form.get(key));
            }
        }
        users.put(id, user);
        return user;
    }

    private Map<String, String> find(String key, String value) {
        for (Map<String, String> user : users.values()) {
            if (value.equals(user.get(key))) {
                return user;
            }
        }
        return null;
    }

    /** OAID (API 29+), else DeviceId, else AndroidId, else IMEI, as "Field:value". */
    private static String deviceKey(Map<String, String> form) {
        for (String key : new String[]{"OAID", "DeviceId", "AndroidId", "IMEI"}) {
            if (!isEmpty(form.get(key))) {
                return key + ":" + form.get(key);
            }
        }
        return null;
    }

    private JsonObject gameTaskDetail(Map<String, String> form) {
        Map<String, String> user = isEmpty(form.get("LoginToken")) ? null : find("LoginToken", form.get("LoginToken"));
        if (user == null) {
            return envelope(10002, "登录已失效，请重新登录", null);
        }
        JsonElement task = form.get("IDTask") == null ? null : gameTasks.get(form.get("IDTask"));
        if (task == null) {
            return envelope(10003, "任务不存在", null);
        }
        JsonObject data = task.getAsJsonObject().deepCopy();
        // "{IDUser}" in an account value stands for the asking user's id.
        JsonArray accounts = data.has("AccountInfo") ? data.getAsJsonArray("AccountInfo") : new JsonArray();
        for (JsonElement item : accounts) {
            JsonObject account = item.getAsJsonObject();
            account.addProperty("Val", str(account, "Val").replace("{IDUser}", user.get("IDUser")));
        }
        data.add("AccountInfo", accounts);
        double total = 0;
        if (data.has("RewardData")) {
            for (JsonElement reward : data.getAsJsonArray("RewardData")) {
                total += Double.parseDouble(str(reward.getAsJsonObject(), "Amount"));
            }
        }
        data.addProperty("TodayAmount", String.format("%.2f", total));
        return envelope(0, "ok", data);
    }

    private JsonObject brushVideo(Map<String, String> form) {
        Map<String, String> user = isEmpty(form.get("LoginToken")) ? null : find("LoginToken", form.get("LoginToken"));
        if (user == null) {
            return envelope(10002, "登录已失效，请重新登录", null);
        }
        int times = Integer.parseInt(user.getOrDefault("WatchTimes", "0"));
        try {
            times += Integer.parseInt(form.getOrDefault("watchTimes", "0"));
        } catch (NumberFormatException ignored) {
        }
        user.put("WatchTimes", String.valueOf(times));
        JsonObject data = new JsonObject();
        data.addProperty("watchTimes", times);
        data.addProperty("serverTime", System.currentTimeMillis() / 1000);
        return envelope(0, "ok", data);
    }

    private String page(Map<String, String> form) {
        String id = form.getOrDefault("IDUser", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return document("有赚", "<p id=\"user\">用户ID：" + id + "</p>");
    }

    /** A plain page: the title as its heading, then the body's HTML. */
    private static String document(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>\n";
    }

    private JsonObject wxAccessToken(Map<String, String> form) {
        // A code is removed on first use, as with WeChat. An unused code, however, stays valid
        // here until the server stops, while WeChat's codes expire after a few minutes.
        Map<String, String> info = form.get("code") == null ? null : wxCodes.remove(form.get("code"));
        // Unlike WeChat's access_token endpoint, this one never reads the secret parameter and
        // accepts any non-empty appid. Every failure, including a wrong grant_type, answers 40029.
        if (info == null || isEmpty(form.get("appid")) || !"authorization_code".equals(form.get("grant_type"))) {
            return wxError(40029, "invalid code");
        }
        // expires_in says 7200, but tokens here never lapse, while WeChat's access tokens do after
        // that time. The refresh_token is random, and no path accepts it.
        String token = randomHex(24);
        wxTokens.put(token, info);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", 7200);
        answer.addProperty("refresh_token", randomHex(24));
        answer.addProperty("openid", info.get("openid"));
        answer.addProperty("scope", "snsapi_userinfo");
        answer.addProperty("unionid", info.get("unionid"));
        return answer;
    }

    private JsonObject wxUserInfo(Map<String, String> form) {
        Map<String, String> info = form.get("access_token") == null ? null : wxTokens.get(form.get("access_token"));
        if (info == null) {
            return wxError(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (!info.get("openid").equals(form.get("openid"))) {
            return wxError(40003, "invalid openid");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("openid", info.get("openid"));
        answer.addProperty("nickname", info.get("nickname"));
        answer.addProperty("sex", 0);
        answer.addProperty("province", "");
        answer.addProperty("city", "");
        answer.addProperty("country", "");
        answer.addProperty("headimgurl", info.get("headimgurl"));
        answer.add("privilege", new JsonArray());
        answer.addProperty("unionid", info.get("unionid"));
        return answer;
    }

    private static JsonObject wxError(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errcode", code);
        answer.addProperty("errmsg", msg);
        return answer;
    }

    private static JsonObject envelope(int code, String msg, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static void parseForm(String raw, Map<String, String> form) {
        if (isEmpty(raw)) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println(server.baseUrl());
    }
}
