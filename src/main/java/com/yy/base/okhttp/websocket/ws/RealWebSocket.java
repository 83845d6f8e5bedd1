/*
 * Wraps an OkHttp WebSocket and forwards every listener event with this wrapper in place of
 * OkHttp's socket. Sends go to the delegate, and the byte size of each accepted message is
 * recorded. queueLength compares those records with the delegate's queueSize to count messages not
 * yet written. send, enqueued and queueLength use the deque and the byte total under this object's
 * lock, while close and cancel pass straight through.
 */
package com.yy.base.okhttp.websocket.ws;

import java.util.ArrayDeque;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * OkHttp的WebSocket外包一层: 回调里交出的是本对象, 并记录已发送但未写出的消息条数.
 */
public class RealWebSocket implements WebSocket {

    private final WebSocketListener mListener;
    private final WebSocket mDelegate;
    // 已交给OkHttp但可能还没写出的消息的字节数, 先进先出
    private final ArrayDeque<Long> mPendingSizes = new ArrayDeque<>();
    /**
     * Sum of the sizes in mPendingSizes, kept so queueLength does not have to add up the deque.
     */
    private long mPendingBytes;

    RealWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        mListener = listener;
        // Events are forwarded with RealWebSocket.this, so the listener sees the same object that
        // newWebSocket returned.
        mDelegate = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mListener.onOpen(RealWebSocket.this, response);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mListener.onMessage(RealWebSocket.this, text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                mListener.onMessage(RealWebSocket.this, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                mListener.onClosing(RealWebSocket.this, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mListener.onClosed(RealWebSocket.this, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                mListener.onFailure(RealWebSocket.this, t, response);
            }
        });
    }

    /**
     * 已发送但还没写到连接上的消息条数
     */
    public synchronized int queueLength() {
        // OkHttp按顺序写出消息, 写出后从queueSize里减去其字节数, 所以未写出的是队尾那几条
        long remaining = mDelegate.queueSize();
        // Drops the oldest entries until the tracked total fits in what OkHttp still holds.
        // Pending 100, 50 and 30 (180 bytes) with queueSize 80 drops the 100 and leaves 2.
        while (mPendingBytes > remaining && !mPendingSizes.isEmpty()) {
            mPendingBytes -= mPendingSizes.poll();
        }
        // Zero-byte messages add nothing to the total and survive the loop above; an empty OkHttp
        // queue means they were written too.
        if (remaining == 0) {
            mPendingSizes.clear();
        }
        return mPendingSizes.size();
    }

    /**
     * Records a message only when OkHttp accepted it; a false return adds nothing.
     */
    private synchronized boolean enqueued(boolean sent, long size) {
        if (sent) {
            mPendingSizes.add(size);
            mPendingBytes += size;
        }
        return sent;
    }

    @Override
    public Request request() {
        return mDelegate.request();
    }

    @Override
    public long queueSize() {
        // Raw byte count from OkHttp, unlike the message count that queueLength returns.
        return mDelegate.queueSize();
    }

    @Override
    public synchronized boolean send(String text) {
        // Size is counted in UTF-8 bytes, the measure OkHttp's queueSize uses for text. The lock
        // is held across the delegate send, so the order of the records matches OkHttp's queue
        // order.
        return enqueued(mDelegate.send(text), ByteString.encodeUtf8(text).size());
    }

    @Override
    public synchronized boolean send(ByteString bytes) {
        return enqueued(mDelegate.send(bytes), bytes.size());
    }

    @Override
    public boolean close(int code, String reason) {
        // Closing leaves the recorded sizes alone; queueLength keeps trimming them as OkHttp
        // drains its queue.
        return mDelegate.close(code, reason);
    }

    @Override
    public void cancel() {
        mDelegate.cancel();
    }
}
