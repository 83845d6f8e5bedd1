package com.yy.grace.network.okhttp;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the maker's Grace HTTP library (not served): supplies the OkHttpClient Grace's
 * OkHttp network uses. The provider is asked once, at the first request after it is set.
 */
public final class ClientProvider {
    public interface OnClientProvider {
        OkHttpClient okhttpClient();
    }

    private static OnClientProvider sProvider;
    private static OkHttpClient sClient;

    private ClientProvider() {
    }

    public static synchronized void setOnClientProvider(OnClientProvider provider) {
        sProvider = provider;
        sClient = null;
    }

    static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = sProvider != null ? sProvider.okhttpClient() : new OkHttpClient();
        }
        return sClient;
    }
}
