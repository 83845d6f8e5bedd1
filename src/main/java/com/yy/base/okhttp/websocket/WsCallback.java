/*
 * Callbacks implemented by the user of a WsClient. Each one passes the client and the uri, so one
 * implementation can serve several connections.
 */
package com.yy.base.okhttp.websocket;

/**
 * WsClient的回调, 由使用方实现
 */
public interface WsCallback {

    void onConnecting(WsClient client, String uri, int code);

    void onConnectSucceed(WsClient client, String uri);

    void onResponse(WsClient client, String uri, String text);

    /**
     * Binary messages arrive here; text messages go to the String overload.
     */
    void onResponse(WsClient client, String uri, byte[] data);

    void onDisconnect(WsClient client, String uri, int code);

    void onError(WsClient client, String uri, int code, String reason);

    /**
     * 超过最大重连次数
     */
    void onConnectFailed(WsClient client, String uri, int code);

    /**
     * 在后台超过180秒后是否仍然允许重连
     */
    boolean isEnableBackgroundReconnect(WsClient client, String uri);
}
