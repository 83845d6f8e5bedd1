package com.yy.base.okhttp.listener;

import androidx.annotation.NonNull;

import com.yy.base.logger.MLog;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.connection.RealCall;

/**
 * Watches one call. When it fails with a socket time-out and closing connections is on, the idle
 * connections of the call's pool are evicted, so the next calls open fresh ones.
 */
public class OkHttpStat extends EventListener {
    private static final String TAG = "OkHttpStat";
    private final Call mCall;
    private final boolean mCloseConnectionOnTimeout;

    public OkHttpStat(Call call, boolean closeConnectionOnTimeout) {
        mCall = call;
        mCloseConnectionOnTimeout = closeConnectionOnTimeout;
    }

    @Override
    public void callFailed(@NonNull Call call, @NonNull IOException ioe) {
        if (mCloseConnectionOnTimeout && ioe instanceof SocketTimeoutException && mCall instanceof RealCall) {
            MLog.info(TAG, "socket timeout %s, evict idle connections", mCall.request().url().host());
            ((RealCall) mCall).getClient().connectionPool().evictAll();
        }
    }
}
