/*
 * Builds and holds one shared OkHttpClient and hands out request builders bound to it. getDefault
 * creates that client once, from the init callback's DNS and common interceptor. It then keeps the
 * client's timeouts in line with the network type: whenever the network changes it re-reads a
 * remote timeout setting and rebuilds the client. Connection pooling, clearing the pool on error,
 * and HTTP/2 are decided once, when the client is created, from remote settings or random
 * sampling. setInitCallBack should run before the first getDefault, because the callback is read
 * during creation.
 */
package com.yy.base.okhttp;

import android.net.NetworkInfo;

import com.yy.base.env.RuntimeContext;
import com.yy.base.env.TargetBuildConstant;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.builder.GetBuilder;
import com.yy.base.okhttp.builder.HeadBuilder;
import com.yy.base.okhttp.builder.OtherRequestBuilder;
import com.yy.base.okhttp.builder.PostByteBuilder;
import com.yy.base.okhttp.builder.PostFileBuilder;
import com.yy.base.okhttp.builder.PostFormBuilder;
import com.yy.base.okhttp.builder.PostStringBuilder;
import com.yy.base.okhttp.listener.OkHttpStat;
import com.yy.base.taskexecutor.NewYYTaskExecutor;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.grace.RequestInterceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class OkHttpUtils {
    private static final String TAG = "OkHttpUtils";
    public static final long DEFAULT_MILLISECONDS = 15000L;
    /**
     * Lazily created in getDefault; volatile so the unlocked check sees only a fully initialised
     * instance.
     */
    private static volatile OkHttpUtils mDefaultInstance;

    /**
     * Replaced, never mutated: timeout changes and addInterceptor assign a freshly built client,
     * so the builder methods use whatever client is current when they are called.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Starts at 15000 ms; initTimeoutValue and network changes update it.
     */
    private long mTimeoutValue = DEFAULT_MILLISECONDS;
    /**
     * Sampled once in createDefaultClient; when false the pool keeps 0 idle connections.
     */
    private boolean mUseConnectionPool = true;
    /**
     * Sampled once in createDefaultClient and only exposed through
     * shouldClearConnectionPoolByError.
     */
    private boolean mClearConnectionPoolByError = true;
    /**
     * Read on every evaluation of enableCloseConnection, not just at build time.
     */
    private volatile static IOkHttpClientInitCallBack sInitCallBack;

    /**
     * A null dns leaves OkHttp's default resolver in place.
     */
    public OkHttpUtils(Dns dns) {
        mOkHttpClient = createDefaultClient(dns);
    }

    /**
     * Also forwards the callback to GraceUtil so both clients share DNS and test-type settings.
     */
    public static void setInitCallBack(IOkHttpClientInitCallBack initCallBack) {
        sInitCallBack = initCallBack;
        GraceUtil.setInitCallBack(sInitCallBack);
    }

    /**
     * 绝大多数开发者应该使用这个
     */
    public static OkHttpUtils getDefault() {
        // The instance is published only after the interceptor, timeouts and network monitor are
        // set up, so other threads never see it half-configured.
        if (mDefaultInstance == null) {
            synchronized (OkHttpUtils.class) {
                if (mDefaultInstance == null) {
                    OkHttpUtils instance;
                    if(sInitCallBack != null) {
                        instance = new OkHttpUtils(sInitCallBack.getDns());
                        instance.addInterceptor(sInitCallBack.getCommonInterceptor());
                    } else {
                        instance = new OkHttpUtils(null);
                    }
                    // The interceptor is added before the timeout rebuild; because that rebuild
                    // copies the client with newBuilder, the interceptor is kept.
                    instance.initTimeoutValue();
                    instance.initNetworkChangeMonitor();
                    mDefaultInstance = instance;
                }
            }
        }
        return mDefaultInstance;
    }

    /**
     * Applies the network-based timeout now and again on every network change. Skipped when
     * SettingFlags is not initialised or the remote switch is off, leaving 15000 ms.
     */
    private void initTimeoutValue() {
        if (!SettingFlags.hasInited() || !SettingFlags.getBoolean("httptimeoutswitch", true)) {
            return;
        }
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                long value = getTimeoutValue();
                // The client is rebuilt only when the value actually changes, e.g. from 15000 to
                // 7000 on first Wi-Fi detection.
                if (value != mTimeoutValue) {
                    mTimeoutValue = value;
                    if (mOkHttpClient != null) {
                        mOkHttpClient = mOkHttpClient.newBuilder()
                                .connectTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                                .writeTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                                .readTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                                .build();
                    }
                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info(TAG, "TimeoutValue:%d", mTimeoutValue);
                    }
                }
            }
        };
        command.run();
        NetworkUtils.addNetworkChangeListener(new NetworkChangeListener() {
            @Override
            public void onChange(int networkTyp, NetworkInfo info) {
                command.run();
            }
        });
    }

    /**
     * On each network change toward a connected or connecting state, idle pooled connections are
     * evicted on a worker thread. This happens when there is no init callback or when a
     * close-connection test mode is active.
     */
    private void initNetworkChangeMonitor() {
        NetworkUtils.addNetworkChangeListener(new NetworkChangeListener() {
            @Override
            public void onChange(int networkTyp, NetworkInfo info) {
                if (sInitCallBack == null || enableCloseConnection()) {
                    if (info != null && info.isConnectedOrConnecting()) {
                        YYTaskExecutor.execute(() -> {
                            MLog.debug(TAG, "network change type: " + networkTyp + ", evictAll idle connection");
                            evictConnectionPoolAll();
                        });
                    }
                }
            }
        });
    }

    /**
     * Resolves a timeout in ms for the current network. A valid remote value wins; otherwise Wi-Fi
     * gives 7000, 4G 9000, 3G 12000 and anything else 15000. With no network the current value is
     * kept unchanged.
     */
    public long getTimeoutValue() {
        if (NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext)) {
            int netType = NetworkUtils.getNetworkType(RuntimeContext.sApplicationContext);
            long configValue = getConfigValue(netType);
            if (configValue > 0) {
                return configValue;
            }
            if (netType == NetworkUtils.NET_WIFI) {
                return 7000L;
            } else if (netType == NetworkUtils.NET_4G) {
                return 9000L;
            } else if (netType == NetworkUtils.NET_3G) {
                return 12000L;
            }
            return DEFAULT_MILLISECONDS;
        }
        return mTimeoutValue;
    }

    /**
     * Parses the remote "wifi_4g_other" setting; for example "8000_10000_20000" on 4G yields
     * 10000. Returns -1 when the setting is empty, has fewer than three parts, or the chosen part
     * is outside the exclusive range 5000–60000.
     */
    private long getConfigValue(int netType) {
        final String HTTP_TIME_KEY = "httptimeoutvalue";
        String configvalue = SettingFlags.getStringValue(HTTP_TIME_KEY);
        String[] timevalues = null;
        if (StringUtils.isNotEmpty(configvalue)) {
            try {
                timevalues = configvalue.split("_");
            } catch (Throwable e) {
                MLog.error(TAG, e);
            }
        }
        if (timevalues == null || timevalues.length < 3) {
            return -1;
        }
        int minValue = 5000;
        int maxValue = 60 * 1000;
        int valueInt = -1;
        if (netType == NetworkUtils.NET_WIFI) {
            valueInt = StringUtils.parseInt(timevalues[0]);
        } else if (netType == NetworkUtils.NET_4G) {
            valueInt = StringUtils.parseInt(timevalues[1]);
        } else {
            valueInt = StringUtils.parseInt(timevalues[2]);
        }
        if (valueInt > minValue && valueInt < maxValue) {
            return valueInt;
        }
        return -1;
    }

    /**
     * Decides whether idle connections are pooled. Debuggable builds use 50; otherwise the remote
     * percent applies, default 100. Values of 100 or more, or negative, mean always; 0 means
     * never. For 1–99 a random draw from 0..99 is compared, so percent 30 passes for 31 of the 100
     * draws.
     */
    private boolean useConnectionPool() {
        int percent = 50;
        if (!RuntimeContext.sIsDebuggable) {
            percent = SettingFlags.getIntValue("useconnectpollpercent", 100);
        }

        if (percent < 100 && percent >= 0) {
            if (percent == 0) { //关闭连接冲洗
                return false;
            }
            Random r = new Random();
            int v = r.nextInt(100);
            if (v >= 0 && v <= 100) {
                return v <= percent;
            }
            return false;
        }
        return true;
    }

    public boolean isUseConnectionPool() {
        return mUseConnectionPool;
    }

    /**
     * Same sampling scheme as useConnectionPool, but 100 is included in the sampling branch, where
     * every draw from 0..99 passes. Negative values or values above 100 give false.
     */
    private boolean shouldClearConnectionPoolByErrorInner() {
        int percent = 50;
        if (!RuntimeContext.sIsDebuggable) {
            percent = SettingFlags.getIntValue("clearconnectpollwhenerror", 100);
        }

        if (percent <= 100 && percent >= 0) {
            if (percent == 0) { //关闭连接冲洗
                return false;
            }
            Random r = new Random();
            int v = r.nextInt(100);
            if (v >= 0 && v <= 100) {
                return v <= percent;
            }
            return false;
        }
        return false;
    }

    public boolean shouldClearConnectionPoolByError() {
        return mClearConnectionPoolByError;
    }


    /**
     * Builds the base client from the fields sampled above. The pool keeps up to 5 idle
     * connections, or 0 when pooling is off, each for 5 minutes. When the build constant
     * enableHttp2 is 2, the client is limited to HTTP/1.1.
     */
    private synchronized OkHttpClient createDefaultClient(Dns dns) {
        mUseConnectionPool = useConnectionPool();
        mClearConnectionPoolByError = shouldClearConnectionPoolByErrorInner();
        int http2Type = TargetBuildConstant.enableHttp2;
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG, "UseConnectionPool %s ClearConnectionPoolByError %s, http2Type:%d",
                    String.valueOf(mUseConnectionPool), String.valueOf(mClearConnectionPoolByError), http2Type);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                .writeTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                .readTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(mUseConnectionPool ? 5 : 0, 5, TimeUnit.MINUTES));

        if (PageResponse.isNewTaskExecuteEnable()) {
            builder.dispatcher(new Dispatcher(NewYYTaskExecutor.getCachePool()));
        } else {
            builder.dispatcher(new Dispatcher(YYTaskExecutor.getThreadPool()));
        }

        if (SettingFlags.getBoolean("httpconnectionretry", true)) {
            builder.retryOnConnectionFailure(true);
        }

        if (http2Type == 2) {
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }

        TrustManagerUtils.trustManager(builder);
        // Unlike the Grace client, this one also accepts COMPATIBLE_TLS.
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
        if (dns != null) {
            builder.dns(dns);
        }
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG, "sInitCallBack " + sInitCallBack);
        }
        // The lambda calls enableCloseConnection for each new call, so a later callback change
        // affects new calls. The ping interval below is fixed when the client is built.
        builder.eventListenerFactory(call -> new OkHttpStat(call, enableCloseConnection()));
        if (enableH2PingInterval()) {
            // The interval between H2 Ping frames.
            builder.pingInterval(15000L, TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }

    /**
     * True for the socket-timeout clear test and the H2 ping test; false when no callback is set.
     */
    public static boolean enableCloseConnection() {
        return sInitCallBack != null && (sInitCallBack.closeConnectionTestType() == IOkHttpClientInitCallBack.SOCKETIMEOUT_CLEAR_CONNECTION_TEST
                || sInitCallBack.closeConnectionTestType() == IOkHttpClientInitCallBack.H2_PING_TEST);
    }

    private boolean enableH2PingInterval() {
        return sInitCallBack != null && sInitCallBack.closeConnectionTestType() == IOkHttpClientInitCallBack.H2_PING_TEST;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Returns a copy without application interceptors; newBuilder shares the original's connection
     * pool and dispatcher. Network interceptors are kept.
     */
    public OkHttpClient getExculdeCommonInterceptorOkHttpClient() {
        OkHttpClient.Builder builder = getOkHttpClient().newBuilder();
        builder.interceptors().clear();
        if(RuntimeContext.sIsDebuggable) {
            MLog.error(TAG, "origin interceptor " + getOkHttpClient().interceptors());
            MLog.error(TAG, "newBuilder interceptor " + builder.interceptors() + " size " + builder.interceptors().size());
        }
        return builder.build();
    }

    /**
     * Closes idle pooled connections; connections in use are left alone. Errors are only printed.
     */
    public void evictConnectionPoolAll() {
        if (mOkHttpClient == null)
            return;
        final ConnectionPool connectionPool = mOkHttpClient.connectionPool();
        if (connectionPool == null)
            return;
        try {
            connectionPool.evictAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Instance builders bind to the client current at call time; the static overloads bind to a
     * client the caller supplies.
     */
    public GetBuilder get() {
        return new GetBuilder(getOkHttpClient());
    }

    public static GetBuilder get(OkHttpClient okHttpClient) {
        return new GetBuilder(okHttpClient);
    }

    public PostStringBuilder postString() {
        return new PostStringBuilder(getOkHttpClient());
    }

    public PostByteBuilder postByte() {
        return new PostByteBuilder(getOkHttpClient());
    }

    public PostFileBuilder postFile() {
        return new PostFileBuilder(getOkHttpClient());
    }

    public PostFormBuilder post() {
        return new PostFormBuilder(getOkHttpClient());
    }

    public static PostFormBuilder post(OkHttpClient okHttpClient) {
        return new PostFormBuilder(okHttpClient);
    }

    public OtherRequestBuilder put() {
        return new OtherRequestBuilder(getOkHttpClient(), METHOD.PUT);
    }

    public HeadBuilder head() {
        return new HeadBuilder(getOkHttpClient());
    }

    public OtherRequestBuilder delete() {
        return new OtherRequestBuilder(getOkHttpClient(), METHOD.DELETE);
    }

    public OtherRequestBuilder patch() {
        return new OtherRequestBuilder(getOkHttpClient(), METHOD.PATCH);
    }

    /**
     * Cancels queued and running calls whose request tag equals the given one; the tag must be
     * non-null because equals is called on it.
     */
    public void cancelTag(Object tag) {
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Null is ignored. Callers that already hold the previous client do not get the new
     * interceptor.
     */
    public void addInterceptor(Interceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        mOkHttpClient = mOkHttpClient.newBuilder().addInterceptor(interceptor).build();
    }


    /**
     * Supplies DNS, interceptors and the connection test mode to both OkHttpUtils and GraceUtil.
     */
    public interface IOkHttpClientInitCallBack {
        int DEFAULT_TEST = 0;
        int SOCKETIMEOUT_CLEAR_CONNECTION_TEST = 1;
        /**
         * The HTTP2 Protocol Ping mechanism detects the connection status,
         * and closes the connection in the connection pool when the ping times out
         */
        int H2_PING_TEST = 2;

        Dns getDns();

        Interceptor getCommonInterceptor();

        /**
         * see {@link IOkHttpClientInitCallBack#DEFAULT_TEST}
         */
        int closeConnectionTestType();

        RequestInterceptor getRequestInterceptor();
    }


    /**
     * HTTP method names passed to OtherRequestBuilder.
     */
    public static class METHOD {
        public static final String HEAD = "HEAD";
        public static final String DELETE = "DELETE";
        public static final String PUT = "PUT";
        public static final String PATCH = "PATCH";
    }


}
