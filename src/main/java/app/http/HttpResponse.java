/*
 * Holds one attempt of a request. The request parts are fixed when HttpClient creates it, and
 * HttpClient's worker writes the mutable status and body after the call. encodedForm turns the
 * form into the POST body, and copyRequest starts a new attempt with the same parts.
 */
package app.http;

import app.callback.JsonCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One attempt of a request: what was sent (url, form, callback), kept for HttpClient.retry, and
 * what came back.
 */
public class HttpResponse {

    final String url;
    final LinkedHashMap<String, String> form;
    final JsonCallback callback;
    int status;
    /**
     * Starts empty so getBody never returns null, even when the request failed before any answer
     * came.
     */
    String body = "";

    HttpResponse(String url, LinkedHashMap<String, String> form, JsonCallback callback) {
        this.url = url;
        this.form = form;
        this.callback = callback;
    }

    /**
     * The answer text; empty when none came.
     */
    public String getBody() {
        return body;
    }

    /**
     * A new attempt of the same request.
     */
    HttpResponse copyRequest() {
        return new HttpResponse(url, form, callback);
    }

    /**
     * The form, application/x-www-form-urlencoded in UTF-8.
     */
    String encodedForm() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns spaces into "+", so {q="a b"} becomes q=a+b. A null value would
                // throw here; toForm prevents that by sending empty strings.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
