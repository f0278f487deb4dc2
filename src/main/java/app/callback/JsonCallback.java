/*
 * Callback receiving either a parsed JSON object or an HTTP error with its response.
 */
package app.callback;

import app.http.HttpResponse;
import app.http.HttpError;

import org.json.JSONObject;

public interface JsonCallback {

    void onJson(JSONObject json);

    void onResponse(HttpError e, HttpResponse response);
}
