/*
 * Carries one failed request to the callback as an Exception: a code, a message for the user, and
 * the request and answer texts kept for reports.
 */
package app.http;

import android.text.TextUtils;

/**
 * A failed request: the server's non-zero code and msg, or the client's own code (10010 network,
 * 10020 bad answer), with the request and the answer text for error reports.
 */
public class HttpError extends Exception {

    private final int code;
    private final String request;
    private final String response;

    public HttpError(int code, String message, String request, String response) {
        // A null message is stored as empty, so getMessage never returns null and getToastMsg
        // falls back to its generic line.
        super(message == null ? "" : message);
        this.code = code;
        this.request = request;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    /**
     * The request as "url?form".
     */
    public String getRequest() {
        return request;
    }

    /**
     * The answer text, or the cause when no answer came.
     */
    public String getResponse() {
        return response;
    }

    /**
     * The text for the user: the message, or a generic line with the code when it is empty.
     */
    public String getToastMsg() {
        String message = getMessage();
        // For example, code 500 with an empty message gives "请求失败（500）".
        return TextUtils.isEmpty(message) ? "请求失败（" + code + "）" : message;
    }
}
