/*
 * Stand-in for the Kuaishou ad SDK, which is not available here: the answer to KsAdSDK's start.
 */
package com.kwad.sdk.api;

public interface KsInitCallback {
    void onSuccess();

    void onFail(int errorCode, String msg);
}
