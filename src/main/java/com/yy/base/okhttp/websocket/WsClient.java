/*
 * Keeps one reconnecting WebSocket alive over OkHttp and reports its life to a WsCallback. connect
 * builds a request (with headers from the static HeadersCreator) and stores the new socket in
 * mWebSocket; the listener drops any event whose socket is no longer mWebSocket, so events from
 * sockets closed or replaced by close are ignored. A failure schedules tryReconnect after a
 * growing, jittered delay, and tryReconnect(String) does a close then connect, stopping once the
 * server has closed the link, the network is gone, or the app has stayed in the background too
 * long. Network changes (via watchNetChange) and foreground/background calls feed mNetValid and
 * mBackgroundTime, which gate open and every reconnect.
 */
package com.yy.base.okhttp.websocket;

import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.OkHttpUtils;
import com.yy.base.okhttp.websocket.ws.OkHttpWsClientWrap;
import com.yy.base.okhttp.websocket.ws.RealWebSocket;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 基于OKHttp封装WebSocket
 */
public class WsClient implements NetworkChangeListener {

    private static final String TAG = "WsClient";
    private static final String TAG_CONNECT = "长连接状态";

    /**
     * Seconds, passed to pingInterval in the constructor; CONNECT_TIMEOUT below is also in
     * seconds.
     */
    private static final long PING_INTERVAL = 20L;
    private static final long CONNECT_TIMEOUT = 30L;
    // app在退到后台之后，允许的，不重新长连接的最长时间
    private static final long BACKGROUND_MAX_TIME_RECONNECT = 180 * 1000L;
    /**
     * Used as the reconnect cap until setMaxReconnectTime changes it, and as the modulus in
     * reconnectInterval when the cap is not positive.
     */
    private static final int DEFAULT_RECONNECT_COUNT_MAX = 8;

    /**
     * Sent with MYSELF_CLOSE_CODE on every close this class makes, including ones caused by server
     * close or failure.
     */
    private static final String MYSELF_CLOSE_REASON = "close by myself";

    /**
     * Static, so one creator serves every client; it is read on each connect, so a change applies
     * from the next connection.
     */
    private static HeadersCreator mHeadersCreator;
    private static volatile boolean mUseGzip = false;
    // 连接地址
    private String mUri;
    // WebSocket客户端
    private OkHttpWsClientWrap mHagoWsClient;
    // 客户端当前的WebSocket
    private volatile WebSocket mWebSocket;
    // 回调函数
    private WsCallback mWsCallback;
    // 当前状态
    private volatile WsStatus mCurStatus = WsStatus.CONNECT_NONE; // 长连接状态

    // 最大重连接次数
    private int mMaxReconnect = DEFAULT_RECONNECT_COUNT_MAX;
    //当前重连次数
    private int mCurReconnectCount = 0;
    // 最后切换到后台的时间
    private long mBackgroundTime = -1L;
    // 是否打开长连接
    private boolean mOpen = false;
    // 当前连接的序号
    public int mConnectSeq = 0;

    /**
     * Shared by all clients; connect takes the current value and bumps it, so each connection gets
     * a distinct mConnectSeq, e.g. 0, 1, 2.
     */
    public static int sSeq = 0;

    public static int newSocketSeq() {
        return (sSeq++);
    }

    // 被服务端踢下线
    public static final int KICKOFF_CODE = 4000;

    // 因为别的应用登录导致被踢
    public static final int KICKOFF_CODE_BY_OUR_OTHER_APP = 4004;

    // 因为封禁了被踢
    public static final int BANNED_CODE = 4002;

    // token 解析失败，service端断开长连接
    public static final int TOKEN_PARSE_FAIL = 4101;

    // 主动关闭连接
    public static final int MYSELF_CLOSE_CODE = 1000;
    //因为连接的地址不在白名单，被断开连接
    public static final int TEST_ENV_NOT_IN_WHITE_LIST = 4010;

    // 失败代码
    // 使用未知代码
    public static final int UNKNOWN_DISCONNECT = 0;
    public static final int UNKNOWN_CODE = -1;
    /**
     * Stays UNKNOWN_DISCONNECT until onClosing stores the server's close code; any other value
     * makes tryReconnect(String) refuse to reconnect until open resets it.
     */
    private int disconnectReason = UNKNOWN_DISCONNECT;

    public static final int NO_TOKEN = 100;

    public static final int ERROR_URL = 101;
    public static final int CONNECT_SUCCESS = 102;
    public static final int CONNECTING = 103;
    /**
     * Passed to onConnectFailed when the reconnect cap is reached.
     */
    private static final int RECONNECT_MAX_TIME = 0;

    /**
     * Read only in the constructor, so setDns must run before a client is built for its Dns to be
     * used.
     */
    private static volatile OkHttpUtils.IOkHttpClientInitCallBack sClientInitCallBack;
    /**
     * Starts false and is set only by watchNetChange, onChange and changeToForeground, so open
     * connects only after one of them has seen a working network.
     */
    private boolean mNetValid;

    /**
     * A single shared task, so at most one reconnect is pending: every scheduling path removes it
     * first, and a later tag overwrites tryLog.
     */
    private final MyRunnable mReConnectTask = new MyRunnable() {
        @Override
        public void run() {
            tryReconnect(this.tryLog);
        }
    };

    public abstract class MyRunnable implements Runnable {
        public String tryLog;
    }

    /**
     * Every handler except onClosed first checks isStale, so a socket replaced by connect or
     * cleared by close cannot change the state or reach the callback.
     */
    private WebSocketListener mWebSocketListener = new WebSocketListener() {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "[socket:%d] onOpen url: %s, response: %s", webSocket.hashCode(), mUri, response);
            }
            // Because isStale waits on the same lock as connect, a fast onOpen still sees the
            // socket connect has just stored.
            if (isStale(webSocket)) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onOpen");
                return;
            }
            // "连接成功回调"
            // 去掉重试任务
            YYTaskExecutor.removeTask(mReConnectTask);
            // 连接成功
            setStatus(WsStatus.CONNECT_SUCCESS);

            // 重连接次数
            mCurReconnectCount = 0;
            // The attempt counter is already zero here, so a later failure starts the backoff
            // again from its first step.
            if (mWsCallback != null) {
                mWsCallback.onConnectSucceed(WsClient.this, mUri);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);

            MLog.error(TAG, "服务器返回错误的格式");

            if (isStale(webSocket)) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onMessage.text");
                return;
            }
            // 接受到服务器传递回来的数据
            if (mWsCallback != null) {
                mWsCallback.onResponse(WsClient.this, mUri, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            if (isStale(webSocket)) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onMessage.bytes");
                return;
            }

            // 接受到服务器传递回来的数据
            if (mWsCallback != null) {
                // Binary frames are copied out of the ByteString before reaching the callback.
                mWsCallback.onResponse(WsClient.this, mUri, bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);

            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "[socket:%d] onClosing url: %s, code: %d, reason: %s", webSocket.hashCode(), mUri, code, reason);
            }
            if (isStale(webSocket)) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onClosed");
                return;
            }

            // Passing false keeps close from resetting the status to CONNECT_NONE; the line after
            // sets CONNECT_FAIL instead.
            if (mWebSocket != null) {
                close(false, "服务器主动关闭");
            }
            setStatus(WsStatus.CONNECT_FAIL);
            MLog.error(TAG, "服务器自己关闭, code:" + code + ", reason:" + reason);

            // Storing the code blocks later reconnects; no reconnect is scheduled from here,
            // unlike onFailure.
            disconnectReason = code;
            if (mWsCallback != null) {
                mWsCallback.onDisconnect(WsClient.this, mUri, code);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);

            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "[socket:%d] onClosed url: %s, code: %d, reason: %s", webSocket.hashCode(), mUri, code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);

            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "[socket:%d] onFailure url: %s, throwable: %s, response: %s", webSocket.hashCode(), mUri, t, response);
            }
            if (isStale(webSocket)) {
                return;
            }

            // Clearing mWebSocket first makes any later event from this failed socket stale.
            if (mWebSocket != null) {
                close(false, "连接服务器失败，关闭后重试");
            }
            setStatus(WsStatus.CONNECT_FAIL);

            // The delay grows with mCurReconnectCount; if the cap is reached no task is scheduled
            // and onConnectFailed fires instead.
            tryReconnect(reconnectInterval(), "发起重连：服务器连接失败");
            // 执行回调
            if (mWsCallback != null) {
                // Failures carry UNKNOWN_CODE and the throwable text, or an empty string when
                // there is none.
                mWsCallback.onError(WsClient.this, mUri, UNKNOWN_CODE, t != null ? t.toString() : "");
            }
        }
    };

    public static void setHeadersCreator(HeadersCreator headersCreator, boolean useGzip) {
        mHeadersCreator = headersCreator;
        mUseGzip = useGzip;
    }

    public static boolean isUseSupportGzip() {
        return mUseGzip;
    }

    /**
     * Each client builds its own socket factory with fixed 30 s connect timeout and 20 s pings;
     * Dns is null when setDns has not been called.
     */
    public WsClient(@NonNull String uri) {
        mUri = uri;
        mHagoWsClient = new OkHttpWsClientWrap.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
                .dns(sClientInitCallBack != null ? sClientInitCallBack.getDns() : null)
                .build();
    }

    public static void setDns(OkHttpUtils.IOkHttpClientInitCallBack clientInitCallBack) {
        sClientInitCallBack = clientInitCallBack;
    }

    public int identifySeq() {
        return mConnectSeq;
    }

    /**
     * Clears a stored server close code, so open is the only way to resume after the server closed
     * the link.
     */
    public void open() {
        mOpen = true;
        disconnectReason = UNKNOWN_DISCONNECT;

        // 如果网络已经连接则连接
        if (mNetValid) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG_CONNECT, "打开");
            }

            connect("打开");
        } else {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG_CONNECT, "打开：失败，网络未连接");
            }
        }
    }

    /**
     * Call before open: it takes the current network state so open knows whether to connect.
     */
    public void watchNetChange() {
        mNetValid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        NetworkUtils.addNetworkChangeListener(this);
    }

    public void removeWatchNet() {
        NetworkUtils.removeNetworkChangeListener(this);
    }

    @Override
    public void onChange(int networkTyp, NetworkInfo networkInfo) {
        // Only real transitions act; a repeated notification with the same availability returns
        // early.
        boolean newNetValid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        // 之前网络状态未改变
        if (newNetValid == mNetValid) {
            return;
        }
        mNetValid = newNetValid;

        // 没有打开长连接
        if (!mOpen) return;

        // 网络状态变成已连接
        if (mNetValid) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "the network is connected, tryReconnect right now");
            }
            // A restored network restarts the backoff and reconnects at once through the
            // zero-delay path.
            mCurReconnectCount = 0;
            tryReconnect(0, "发起重连：网络连接状态变成已连接");
        } else {  // 网络状态变成未连接
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "the network  disconnected");
            }
            // Status goes to CONNECT_NONE and nothing is scheduled; the next transition to
            // connected reconnects.
            close(true, "网络连接状态变成未连接，关闭长连接; 等待网络连接再重试");
        }
    }

    public boolean send(String data) {
        // Both volatile fields are copied once, so the check and the send use the same socket even
        // if close runs meanwhile.
        WebSocket ws = mWebSocket;
        WsStatus status = mCurStatus;
        if (!checkWs(ws, status)) {
            return false;
        }
        return ws.send(data);
    }

    public boolean send(byte[] data) {
        // Null or empty byte arrays are refused before the connection state is checked.
        if (data == null || data.length == 0) {
            return false;
        }
        WebSocket ws = mWebSocket;
        WsStatus status = mCurStatus;
        if (!checkWs(ws, status)) {
            return false;
        }
        return ws.send(ByteString.of(data));
    }

    public boolean send(ByteString data) {
        WebSocket ws = mWebSocket;
        WsStatus status = mCurStatus;
        if (!checkWs(ws, status)) {
            return false;
        }
        return ws.send(data);
    }

    /**
     * When no socket is held this only logs, so the status is left as it was.
     */
    public void close(boolean normal, String logReason) {
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG, "close resetState: %b, reasonLog: %s, mWebSocket: %s, mCurStatus: %s, mUri: %s", normal, logReason, mWebSocket, mCurStatus, mUri);
        }

        WebSocket ws = mWebSocket;
        // The field is cleared before closing, so events the closing socket fires are treated as
        // stale.
        mWebSocket = null;
        if (ws != null) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG_CONNECT, "关闭连接,原因-%s 连接地址-%s 关闭前状态-%s", logReason, mUri, mCurStatus);
            }

            // normal=true means a deliberate reset (status CONNECT_NONE); false leaves the status
            // for the caller to set.
            if (normal) {
                setStatus(WsStatus.CONNECT_NONE);
            }
            ws.close(MYSELF_CLOSE_CODE, MYSELF_CLOSE_REASON);
        }
    }

    /**
     * Returns -1 when no socket is held, otherwise the socket's queued byte count.
     */
    public long queueSize() {
        WebSocket ws = mWebSocket;
        if (ws != null) {
            return ws.queueSize();
        }

        return -1;
    }

    public int queueLength() {
        WebSocket ws = mWebSocket;
        // Only the RealWebSocket from the ws package exposes a length; any other socket type also
        // yields -1.
        if (ws instanceof RealWebSocket) {
            return ((RealWebSocket)ws).queueLength();
        }

        return -1;
    }

    /**
     * The pending reconnect is removed first so it cannot reopen the link after close; the
     * callback is cleared last so close's effects are complete before that.
     */
    public void destroy() {
        YYTaskExecutor.removeTask(mReConnectTask);
        removeWatchNet();
        close(true, "销毁该条长连接");
        mWsCallback = null;
    }

    public void setWsCallback(WsCallback callback) {
        mWsCallback = callback;
    }

    /**
     * 设置最大重试次数
     * @param max 默认为8
     */
    public void setMaxReconnectTime(int max) {
        // -1 removes the cap; 0 or another negative value stops every scheduled reconnect without
        // calling onConnectFailed.
        mMaxReconnect = max;
    }


    /**
     * Logs an error and returns false unless a socket exists and its status is CONNECT_SUCCESS.
     */
    public boolean checkWs() {
        if (mWebSocket == null) {
            MLog.error(TAG, "web socket had not create");
            return false;
        }

        if (mCurStatus != WsStatus.CONNECT_SUCCESS) {
            MLog.error(TAG, "web socket had not connected");
            return false;
        }

        return true;
    }

    /**
     * The socket's events can come before connect() has stored it: waiting for this lock (held
     * by connect and tryReconnect) lets them see the socket and count that connect set.
     */
    private synchronized boolean isStale(WebSocket webSocket) {
        return webSocket != mWebSocket;
    }

    /**
     * Same test as checkWs() but on values the caller read once.
     */
    private boolean checkWs(WebSocket webSocket, WsStatus status) {
        if (webSocket == null) {
            MLog.error(TAG, "web socket had not create");
            return false;
        }

        if (status != WsStatus.CONNECT_SUCCESS) {
            MLog.error(TAG, "web socket had not connected");
            return false;
        }

        return true;
    }

    /**
     * Synchronized with isStale, so listener events for the new socket wait until it is stored and
     * its status set.
     */
    public synchronized void connect(String cause) {
        mConnectSeq = newSocketSeq();
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG_CONNECT, "开始连接：%s 创建连接url: %s", cause, mUri);
        }

        // Without a creator the request carries an empty header set.
        Headers headers = mHeadersCreator != null ? mHeadersCreator.headers() : new Headers.Builder().build();

        // 创建新的长连接
        Request request = new Request.Builder().get()
                .headers(headers)
                .url(mUri)
                .build();
        // 连接服务器
        mWebSocket = mHagoWsClient.newWebSocket(request, mWebSocketListener);
        // The status is set after mWebSocket is assigned. onOpen compares the socket, not the
        // status, and waits for connect() to return (isStale), so a fast onOpen still matches.
        setStatus(WsStatus.CONNECTING);

        // 通知进入连接中的连接状态
        if (mWsCallback != null) {
            // Reported before the null check, so onConnecting fires even when creating the socket
            // failed.
            mWsCallback.onConnecting(this, mUri, CONNECTING);
        }

        WebSocket webSocket = mWebSocket;
        if (webSocket != null) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "[Socket:%s] connect url: %s", webSocket.hashCode(), mUri);
            }

        } else {
            // A null socket is treated like a failed attempt and goes through the same backoff.
            setStatus(WsStatus.CONNECT_FAIL);
            tryReconnect(reconnectInterval(), "发起重连：创建连接异常");

            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "url: %s", mUri);
            }
        }
    }

    private void tryReconnect(long interval, String tag) {
        // 超过最大连接次数, 将本条连接置为失败状态
        if (mMaxReconnect != -1 && mCurReconnectCount >= mMaxReconnect) {
            // Reached with a positive cap: e.g. cap 8 and 8 attempts made reports onConnectFailed;
            // a cap of 0 lands in the else branch and only logs.
            if (mCurReconnectCount >= mMaxReconnect && mMaxReconnect > 0) {
                // 执行连接失败-最大连接次数过后触发
                if (mWsCallback != null) {
                    mWsCallback.onConnectFailed(this, mUri, RECONNECT_MAX_TIME);
                }

                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG, "connect failed after try max times:", mCurReconnectCount);
                }
            } else {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG, "tryReconnect failed, the status wrong %s", mCurStatus);
                }
            }
        } else {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "tryReconnect url: %s, dealy:%d", mUri, interval);
            }

            // Any earlier pending reconnect is dropped, so the newest interval and tag win.
            YYTaskExecutor.removeTask(mReConnectTask);
            // A zero delay reconnects synchronously on the calling thread.
            if (interval <= 0) {
                tryReconnect(tag);
            } else {
                mReConnectTask.tryLog = tag;
                YYTaskExecutor.execute(mReConnectTask, interval);
            }
        }
    }

    /**
     * Public entry that runs a reconnect now; it is also what the scheduled task calls.
     */
    public synchronized void tryReconnect(String cause) {
        // A server close code stops every reconnect path, including network-restored and
        // foreground ones.
        if (disconnectReason != UNKNOWN_DISCONNECT) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "disconnectReason is %d ,stop reconnecting", disconnectReason);
            }
            return;
        }
        // With no network nothing is closed; onChange reconnects when it returns.
        if (!mNetValid) {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "as the network is invalid, stop reconnecting");
            }
            return;
        }

        // 如果mBackgroundTime大于0，说明按home在后台了
        if (mBackgroundTime > 0 &&
                (mWsCallback == null || !mWsCallback.isEnableBackgroundReconnect(this, mUri))) {
            // After more than 180 000 ms in the background, reconnecting stops unless the callback
            // allows background reconnects.
            long curTime = SystemClock.elapsedRealtime();
            // The absolute value keeps a backwards clock step from producing a negative duration.
            long duration = Math.abs(curTime - mBackgroundTime); //前后台切换的时候，时间有可能后退?
            if (duration > BACKGROUND_MAX_TIME_RECONNECT) {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG, "tryReconnect mBackgroundTime: %d, stay background: %d, exceed BACKGROUND_MAX_TIME_RECONNECT： %d",
                            mBackgroundTime, duration, BACKGROUND_MAX_TIME_RECONNECT);
                }
                return;
            }
        }
        // 先close一下再连接
        close(true, "重连：先关闭连接，再重连");

        // connect replaces mWebSocket, so events from the socket closed just before are stale.
        connect(cause);
        // Counted after connect, so every call, including foreground and network-restored ones,
        // uses up one attempt toward the cap.
        mCurReconnectCount++;
    }

    /**
     * Only stores and logs; callbacks are invoked by the callers, not here.
     */
    private void setStatus(WsStatus status) {
        mCurStatus = status;
        switch (status) {
            case CONNECTING:
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG_CONNECT, "长连接连接中...");
                }

                break;
            case CONNECT_FAIL:
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG_CONNECT, "长连接连接失败");
                }

                break;
            case CONNECT_SUCCESS:
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG_CONNECT, "长连接连接成功");
                }

                break;
            case CONNECT_NONE:
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(TAG, "长连接状态重置");
                }
                break;
        }
    }

    /**
     * 获取当前的WebSocket状态
     */
    public WsStatus getStatuse() {
        // Volatile field, readable from any thread without the lock.
        return mCurStatus;
    }

    // 各个重试时间梯度(下标0-5),逐渐递增重试时间
    private final long[] intervals = {500, 1000, 3000, 5000, 8000, 12000};

    // 重试连接时间间隔梯次
    private long reconnectInterval() {
        // Used when the step index is beyond the table, with no jitter.
        long interval = 500;
        long random = 0;
        // A non-positive cap wraps over 8 steps instead, avoiding a modulus by zero.
        int maxcount = mMaxReconnect > 0 ? mMaxReconnect : DEFAULT_RECONNECT_COUNT_MAX;
        // Example with cap 8: attempt 2 gives step 2, a base of 3000 plus jitter in [0, 1000), so
        // 3000 to 3999; attempt 6 gives step 6, past the table, so 500.
        int count = mCurReconnectCount % maxcount;
        if (intervals.length > count) {
            interval = intervals[count];
            // Jitter grows with the attempt count, from 0 on the first attempt up to about 500
            // times the count.
            random = (long)(Math.random() * 500 * mCurReconnectCount);    // 增加随机数
        }
        return interval + random;
    }

    public void changeToForeground() {
        if (MLog.isLogLevelBlowInfo()) {
            MLog.info(TAG, "前后台发生变化");
        }

        // Clearing the timestamp lifts the background limit in tryReconnect(String).
        mBackgroundTime = -1;

        // The network is read again directly, since changes while in the background may not have
        // reached onChange.
        mNetValid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        // 如果网络没连接，需要关闭长连接
        if (!mNetValid) {
            close(true, "前后台切换：切到前台，当网络未连接时，关闭长连接");
        } else {
            // Reconnects only when there is no socket or its status is not CONNECT_SUCCESS; a
            // working link is left alone.
            if (!checkWs()) {
                tryReconnect("发起重连：前后台切换：切到前台");
            }
        }
    }

    public void changeToBackground() {
        // Uses elapsedRealtime, matching tryReconnect(String); the value stays positive, so the
        // background limit applies until changeToForeground.
        mBackgroundTime = SystemClock.elapsedRealtime();
    }
}
