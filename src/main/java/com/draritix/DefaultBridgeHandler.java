package com.draritix;

/**
 * Fallback handler: the reply does not depend on method.
 */
public class DefaultBridgeHandler implements BridgeHandler {


    @Override
    public void handle(String method, ResponseCallback callback) {
        // A null callback means nothing is sent and nothing is thrown.
        if (callback != null) {
            // 处理逻辑：这里假设返回一个默认的响应数据
            String responseData = "DefaultHandler response data";
            // handle("x", cb) passes "DefaultHandler response data" to cb.
            callback.onResponse(responseData);
        }
    }
}
