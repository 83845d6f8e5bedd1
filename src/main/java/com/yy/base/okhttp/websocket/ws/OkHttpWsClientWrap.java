/*
 * Holds an OkHttpClient set up through its Builder (connect timeout, ping interval, optional DNS)
 * and opens RealWebSocket wrappers on it. The constructor is private, so Builder.build is the only
 * way to create one.
 */
package com.yy.base.okhttp.websocket.ws;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;

/**
 * 长连接用的OkHttpClient, 连接由OkHttp自己的WebSocket实现
 */
public class OkHttpWsClientWrap {

    private final OkHttpClient mClient;

    private OkHttpWsClientWrap(OkHttpClient client) {
        mClient = client;
    }

    /**
     * Each call starts a new connection attempt at once, and the listener receives the wrapper
     * rather than OkHttp's socket.
     */
    public RealWebSocket newWebSocket(Request request, WebSocketListener listener) {
        return new RealWebSocket(mClient, request, listener);
    }

    public static class Builder {
        private final OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            mBuilder.connectTimeout(timeout, unit);
            return this;
        }

        /**
         * OkHttp sends pings at this interval and fails the socket when a pong does not arrive; 0
         * turns pings off.
         */
        public Builder pingInterval(long interval, TimeUnit unit) {
            mBuilder.pingInterval(interval, unit);
            return this;
        }

        /**
         * null保留OkHttp默认的dns
         */
        public Builder dns(Dns dns) {
            if (dns != null) {
                mBuilder.dns(dns);
            }
            return this;
        }

        public OkHttpWsClientWrap build() {
            return new OkHttpWsClientWrap(mBuilder.build());
        }
    }
}
