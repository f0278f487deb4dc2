package com.draritix;

/**
 * Fallback handler: the reply does not depend on data.
 */
public class DefaultBridgeHandler implements BridgeHandler {


    @Override
    public void handle(String data, ResponseCallback callback) {
        // A null callback means nothing is sent and nothing is thrown.
        if (callback != null) {
            // 处理逻辑：这里假设返回一个默认的响应数据
            // handle("x", cb) passes "DefaultHandler response data" to cb.
            callback.onResponse("DefaultHandler response data");
        }
    }
}
