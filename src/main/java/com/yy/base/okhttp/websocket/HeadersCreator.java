/*
 * Supplies the headers sent with the long-lived connection's request.
 */
package com.yy.base.okhttp.websocket;

import okhttp3.Headers;

/**
 * 建立长连接时附带的请求头
 */
public interface HeadersCreator {
    Headers headers();
}
