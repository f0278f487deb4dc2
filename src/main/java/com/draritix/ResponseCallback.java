/*
 * Callback through which a handler hands back its reply string.
 */
package com.draritix;

public interface ResponseCallback {
    void onResponse(String responseData);
}
