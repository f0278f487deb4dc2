/*
 * Stand-in for the QQ connect SDK, which is not available here: the listener a share answers.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
