package com.draritix;

/**
 * A native handler the page calls by name through TbsBridgeWebView.
 */
public interface BridgeHandler {
    /**
     * @param data     what the page sent ("" when it sent nothing)
     * @param callback answers the page; never null
     */
    void handle(String data, ResponseCallback callback);
}
