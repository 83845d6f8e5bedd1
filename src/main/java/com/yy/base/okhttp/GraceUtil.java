/*
 * Sets up and hands out one shared Grace HTTP client, and uses it for plain GET, form POST and
 * file downloads. getGrace builds that client lazily on first use. Its OkHttp side gets its
 * OkHttpClient from the provider lambda that setOkHttpClient installs. That lambda reads the init
 * callback passed in through setInitCallBack, so the callback should be set before either is used.
 * Downloads that come with an MD5 wrap the caller's callback. The wrapper checks the file's digest
 * on a worker thread and then reports to the caller on the main thread.
 */
package com.yy.base.okhttp;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.listener.OkHttpStat;
import com.yy.base.taskexecutor.NewYYTaskExecutor;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.MD5Utils;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.YYFileUtils;
import com.yy.base.utils.json.JsonParser;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Grace;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Request;
import com.yy.grace.Response;
import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.converter.file.FileConverterFactory;
import com.yy.grace.converter.gson.GsonBodyConverterFactory;
import com.yy.grace.network.cronet.NetworkCronet;
import com.yy.grace.network.okhttp.ClientProvider;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.BizScenc;
import com.yy.grace.networkinterceptor.GraceNetworkInterceptor;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class GraceUtil {
    private static final String TEXT_PLAIN_CHARSET_UTF_8 = "text/plain;charset=utf-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON_CHARSET_UTF_8 =
            "application/json; charset=utf-8";
    private static final String APPLICATION_PROTO = "application/proto";
    /**
     * Built at most once under the class lock; volatile so the unlocked first check in getGrace
     * sees a fully built instance.
     */
    private static volatile Grace sGrace;
    /**
     * Kept so the provider lambda can fall back to the caller's own client when the TLS 1.3
     * setting is off.
     */
    private static OnClientProvider sOnClientProvider;
    /**
     * Supplies DNS, the request interceptor and the connection test type;
     * OkHttpUtils.setInitCallBack forwards its callback here.
     */
    private volatile static OkHttpUtils.IOkHttpClientInitCallBack sInitCallBack;
    public static void setInitCallBack(OkHttpUtils.IOkHttpClientInitCallBack initCallBack){
        sInitCallBack = initCallBack;
    }

    public static NetworkConverter.Network cronetNetwork(){
        return NetworkCronet.network();
    }
    public static NetworkConverter.Network okhttpNetwork(){
        return NetworkOkHttp.network();
    }
    public interface OnClientProvider {
        OkHttpClient okhttpClient();
    }

    /**
     * Registers a lambda that builds the OkHttp client when asked; the settings flags and timeout
     * are read each time it runs, not at registration.
     */
    public static void setOkHttpClient(@NotNull OnClientProvider clientProvider) {
        sOnClientProvider = clientProvider;
        ClientProvider.setOnClientProvider(() -> {
            // With this flag off, the caller's client is returned unchanged and none of the
            // settings below apply.
            boolean enableTls1v3 = SettingFlags.getBoolean("grace_enable_tls_1_3", true);
            if(!enableTls1v3){
                return sOnClientProvider.okhttpClient();
            }
            // Timeout depends on the current network type, for example 7000 ms on Wi-Fi when no
            // remote value is configured (see OkHttpUtils.getTimeoutValue).
            long timeoutValue = OkHttpUtils.getDefault().getTimeoutValue();
            // Only MODERN_TLS and CLEARTEXT are allowed here, unlike OkHttpUtils, which also
            // accepts COMPATIBLE_TLS.
            OkHttpClient.Builder builder = new OkHttpClient()
                    .newBuilder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS,
                            ConnectionSpec.CLEARTEXT))
                    .connectTimeout(timeoutValue, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutValue, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutValue, TimeUnit.MILLISECONDS);
            // The handshake interceptor is only added in debuggable builds.
            if (RuntimeContext.sIsDebuggable) {
                builder.addInterceptor(new SSLHandshakeInterceptor());
            }

            // Dispatcher runs calls on the same pool family that getGrace picks for its executor.
            if (PageResponse.isNewTaskExecuteEnable()) {
                builder.dispatcher(new Dispatcher(NewYYTaskExecutor.getCachePool()));
            } else {
                builder.dispatcher(new Dispatcher(YYTaskExecutor.getThreadPool()));
            }

            if (SettingFlags.getBoolean("httpconnectionretry", true)) {
                builder.retryOnConnectionFailure(true);
            }
            TrustManagerUtils.trustManager(builder);
            // Without an init callback the client keeps OkHttp's default DNS.
            if(sInitCallBack != null) {
                builder.dns(sInitCallBack.getDns());
            }
            // Each call gets its own stat listener; the close-connection switch is evaluated when
            // the listener is created.
            builder.eventListenerFactory(call -> new OkHttpStat(call, OkHttpUtils.enableCloseConnection()));
            if (enableH2PingInterval()) {
                // The interval between H2 Ping frames
                builder.pingInterval(
                        15000L, TimeUnit.MILLISECONDS);
            }
            return builder.build();
        });
    }

    /**
     * True only when the init callback selects H2_PING_TEST; false when no callback is set.
     */
    private static boolean enableH2PingInterval() {
        return sInitCallBack != null
                && sInitCallBack.closeConnectionTestType() == OkHttpUtils.IOkHttpClientInitCallBack.H2_PING_TEST;
    }

    /**
     * Double-checked lazy init: the inner null check stops two threads that both passed the outer
     * check from each building a Grace.
     */
    public static Grace getGrace() {
        if (sGrace == null) {
            synchronized (GraceUtil.class) {
                if (sGrace != null) {
                    return sGrace;
                }
                // Callbacks run on the cache pool when the new task executor is enabled; otherwise
                // each task is submitted through YYTaskExecutor.execute.
                Executor executor;
                if (PageResponse.isNewTaskExecuteEnable()) {
                    executor = NewYYTaskExecutor.getCachePool();
                } else {
                    executor = YYTaskExecutor::execute;
                }
                // Both Cronet and OkHttp networks are registered, with OkHttp as the default; file
                // and Gson converters handle File and JSON bodies. Requires sInitCallBack to be
                // set, because its request interceptor is read here.
                sGrace = new Grace.Builder()
                        .addConverterFactory(new FileConverterFactory())
                        .addConverterFactory(new GsonBodyConverterFactory(JsonParser.getGson()))
                        .addNetworkFactory(cronetNetwork())
                        .addNetworkFactory(okhttpNetwork())
                        .setDefaultNetwork(okhttpNetwork())
                        .addRequestInterceptor(sInitCallBack.getRequestInterceptor())
                        .setNetworkInterceptor(new GraceNetworkInterceptor())
                        .executor(executor)
                        .addRetryStrategy(new RetryStrategy())
                        .build();
            }
        }
        return sGrace;
    }

    /**
     * Adds remote switches on top of the default retry rules.
     */
    private static class RetryStrategy extends DefaultRetryStrategy {
        @Override
        public boolean enableRetry(int code, Throwable throwable, Request.Group group) {
            // Null pointer exceptions are logged before the retry decision; they are not treated
            // differently when deciding.
            if (throwable instanceof NullPointerException) {
                MLog.error("vanda", "enableRetry", throwable);
            }
            // Retries happen only when the remote flag (default true) and the base strategy both
            // allow them.
            return SettingFlags.getBoolean("grace_enable_retry", true) &&
                    super.enableRetry(code, throwable, group);
        }

        /**
         * Remote setting, default 1 retry.
         */
        public int retryTimes() {
            return SettingFlags.getIntValue("grace_error_retry_times", 1);
        }
    }

    /**
     * Hashes the downloaded file on a worker thread so the main thread is not blocked. On a
     * case-insensitive match the response goes to the caller; otherwise the file is deleted and a
     * failure carrying both digests is posted. Both outcomes are delivered on the main thread.
     */
    private static void handleFileMd5Verify(Call<File> call,
                                             Response<File> response,
                                             Callback<File> callback,
                                             String md5) {
        YYTaskExecutor.execute(() -> {
            File file = response.body();
            String fileMd5 = MD5Utils.fileMd5(file);
            if (StringUtils.equalsIgnoreCase(md5, fileMd5)) {
                YYTaskExecutor.postToMainThread(() -> {
                    callback.onResponse(call, response);
                });
            } else {
                YYFileUtils.delete(file);
                YYTaskExecutor.postToMainThread(() -> {
                    callback.onFailure(call, new Exception("File Md5 error! origin md5 " + md5 + " file md5 " + fileMd5));
                });
            }
        });
    }

    /**
     * Download that checks the file's MD5. An empty md5 skips the check and behaves like the
     * three-argument overload.
     */
    public static void downloadFile(String url, String path,
                                    @NonNull String md5, Callback<File> callback) {
        if (TextUtils.isEmpty(md5)) {
            downloadFile(url, path, callback);
            return;
        }
        Callback<File> wrappedCallback;
        // A FileCallback is wrapped in another FileCallback so that progress and cancel queries
        // still reach the caller while the response goes through the MD5 check.
        if (callback instanceof FileCallback) {
            FileCallback<File> fileCallback = (FileCallback<File>) callback;
            wrappedCallback = new FileCallback<File>() {
                @Override
                public void onProgress(long current, long total) {
                    fileCallback.onProgress(current, total);
                }

                @Override
                public boolean isCancel() {
                    return fileCallback.isCancel();
                }

                @Override
                public void onResponse(Call<File> call, Response<File> response) {
                    // The original callback, not the wrapper, is handed on so the caller gets the
                    // checked result.
                    handleFileMd5Verify(call, response, callback, md5);
                }

                @Override
                public void onFailure(Call<File> call, Throwable error) {
                    fileCallback.onFailure(call, error);
                }
            };
        } else {
            // Plain callbacks only need the response and failure paths wrapped.
            wrappedCallback = new Callback<File>() {
                @Override
                public void onResponse(Call<File> call, Response<File> response) {
                    handleFileMd5Verify(call, response, callback, md5);
                }

                @Override
                public void onFailure(Call<File> call, Throwable error) {
                    // Failure is dropped silently when no callback was given.
                    if (callback != null) {
                        callback.onFailure(call, error);
                    }
                }
            };
        }
        // The empty braces create an anonymous subclass, so its generic superclass records File at
        // runtime.
        getGrace().newCall(new Request.Builder<File>() {
        }
                .get().url(url)
                .filePath(path)
                .group(BizScenc.GENERAL_DOWNLOAD)
                .build())
                .enqueue(wrappedCallback);
    }

    /**
     * Download with no integrity check, tagged with the general-download group like the MD5
     * variant.
     */
    public static void downloadFile(String url, String path, Callback<File> callback) {
        getGrace().newCall(new Request.Builder<File>() {
        }
                .get().url(url)
                .filePath(path)
                .group(BizScenc.GENERAL_DOWNLOAD)
                .build())
                .enqueue(callback);
    }

    /**
     * Sends the params as a POST body under the HTTP service group; a null headerMap is passed
     * straight to addHeader.
     */
    public static void post(String url,
                            Map<String, String> params,
                            Map<String, String> headerMap,
                            Callback<String> callback) {
        // A null params map becomes an empty map so the request builder always gets a map.
        params = params != null ? params : new HashMap<>();

        getGrace().newCall(new Request.Builder<String>() {
        }
                .url(url)
                .method("POST", params)
                .addHeader(headerMap)
                .group(BizScenc.HTTP_SERVICE)
                .build())
                .enqueue(callback);
    }

    /**
     * Sends params as query parameters; unlike post, no request group is set.
     */
    public static void get(String url,
                           Map<String, String> params,
                           Map<String, String> headerMap,
                           Callback<String> callback) {
        params = params != null ? params : new HashMap<>();
        getGrace().newCall(new Request.Builder<String>() {
        }
                .url(url)
                .get()
                .addQueryParam(params)
                .addHeader(headerMap)
                .build())
                .enqueue(callback);
    }
}
