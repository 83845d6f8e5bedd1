/*
 * States of a long-lived connection: none, connecting, success or failure.
 */
package com.yy.base.okhttp.websocket;

/**
 * 长连接状态
 */
public enum WsStatus {
    CONNECT_NONE,
    CONNECTING,
    CONNECT_SUCCESS,
    CONNECT_FAIL
}
