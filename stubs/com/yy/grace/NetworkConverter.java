package com.yy.grace;

/**
 * Stand-in for the maker's Grace HTTP library (not served): the network a request goes over.
 */
public final class NetworkConverter {
    private NetworkConverter() {
    }

    public interface Network {
        okhttp3.Call newCall(okhttp3.Request request);
    }
}
