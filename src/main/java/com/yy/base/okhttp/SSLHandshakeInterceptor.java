/*
 * OkHttp interceptor that lets the request proceed unchanged. When the response came over TLS, it
 * logs the host, TLS version, cipher suite and peer principal at info level, then returns the
 * response.
 */
package com.yy.base.okhttp;

import androidx.annotation.NonNull;

import com.yy.base.logger.MLog;

import java.io.IOException;

import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Debug builds: logs the TLS handshake (version, cipher suite, peer) of each response.
 */
public class SSLHandshakeInterceptor implements Interceptor {
    private static final String TAG = "SSLHandshakeInterceptor";

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Handshake handshake = response.handshake();
        // Plain HTTP responses have no handshake and are not logged.
        if (handshake != null) {
            MLog.info(TAG, "%s tls:%s cipher:%s peer:%s", chain.request().url().host(),
                    handshake.tlsVersion(), handshake.cipherSuite(), handshake.peerPrincipal());
        }
        return response;
    }
}
