package com.yy.grace.network.okhttp;

import com.yy.grace.NetworkConverter;

/**
 * Stand-in for the maker's Grace HTTP library (not served): the network that sends requests with
 * the client from {@link ClientProvider}.
 */
public final class NetworkOkHttp {
    private static final NetworkConverter.Network NETWORK =
            request -> ClientProvider.client().newCall(request);

    private NetworkOkHttp() {
    }

    public static NetworkConverter.Network network() {
        return NETWORK;
    }
}
