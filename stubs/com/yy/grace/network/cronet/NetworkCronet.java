package com.yy.grace.network.cronet;

import com.yy.grace.NetworkConverter;

/**
 * Plain stand-in for Grace's Cronet network: Cronet (Chromium's network stack) cannot run here,
 * so this network refuses every request. GraceUtil only registers it; OkHttp is the default.
 */
public final class NetworkCronet {
    private static final NetworkConverter.Network NETWORK = request -> {
        throw new UnsupportedOperationException("Cronet is not available: stand-in network");
    };

    private NetworkCronet() {
    }

    public static NetworkConverter.Network network() {
        return NETWORK;
    }
}
