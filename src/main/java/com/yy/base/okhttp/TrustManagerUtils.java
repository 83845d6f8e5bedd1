/*
 * Gives an OkHttpClient.Builder an SSL socket factory built from the platform's default X509 trust
 * manager. Any exception is caught and logged, and the builder then keeps its previous setting.
 */
package com.yy.base.okhttp;

import com.yy.base.logger.MLog;

import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Sets up TLS with the platform's default trust manager, so certificates are checked against the
 * system's trusted CAs.
 */
public class TrustManagerUtils {
    private static final String TAG = "TrustManagerUtils";

    public static void trustManager(OkHttpClient.Builder builder) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            // sslSocketFactory needs exactly one X509TrustManager to pair with the factory;
            // anything else throws and ends up in the catch.
            if (managers.length != 1 || !(managers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(managers));
            }
            X509TrustManager trustManager = (X509TrustManager) managers[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered, and a null SecureRandom
            // uses the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // OkHttp's own platform default stays in place.
            MLog.error(TAG, "trustManager", e);
        }
    }
}
