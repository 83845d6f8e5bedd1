package com.yy.base.okhttp.websocket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yy.base.env.RuntimeContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * WsClient against a local WebSocket server. The 180 s background rule reads SystemClock, which
 * Robolectric's clock moves; reconnect delays run on YYTaskExecutor's real-time timer.
 */
@RunWith(RobolectricTestRunner.class)
public class WsClientTest {

    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Server-side socket of each connection, keyed by its X-Seq number; it is filled on the
     * server's thread, hence a concurrent map.
     */
    private final Map<Integer, WebSocket> serverSockets = new ConcurrentHashMap<>();
    /**
     * Time (ms from now()) at which each refused request was answered; assertWaited reads it as
     * the earliest moment a reconnect delay could start.
     */
    private final BlockingQueue<Long> refusedAt = new LinkedBlockingQueue<>();
    /**
     * Counter behind X-Seq; the first test expects connections numbered 0 to 4, one per attempt.
     */
    private final AtomicInteger seq = new AtomicInteger();
    private volatile boolean refuse;
    /**
     * Time of the last event consumed by expect; assertWaited uses it as the onError time.
     */
    private long lastEventAt;
    /**
     * When set, the server's binary-message handler waits on it for up to 10 s before recording,
     * which stalls the server's reading.
     */
    private volatile CountDownLatch hold;
    private WsClient client;

    @Before
    public void setUp() throws Exception {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        WsClient.setHeadersCreator(() -> Headers.of("X-Seq", String.valueOf(seq.getAndIncrement()),
                "X-Token", "tk"), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A 503 answer fails the upgrade, so the client sees a failed attempt rather than
                // an open socket.
                if (refuse) {
                    refusedAt.add(now());
                    return new MockResponse().setResponseCode(503);
                }
                // The number comes from the client's header, which ties every server event to one
                // connection attempt.
                int n = Integer.parseInt(request.getHeader("X-Seq"));
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        serverSockets.put(n, ws);
                    }

                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        // The exception in the server's listener fails that connection, and the
                        // client then reports "error".
                        if (text.equals("die")) {
                            throw new IllegalStateException("server fails the connection");
                        }
                        received.add(n + " text " + text);
                    }

                    @Override
                    public void onMessage(WebSocket ws, ByteString bytes) {
                        // Reads the field once into a local, so the value checked for null is the
                        // same latch that is awaited.
                        CountDownLatch latch = hold;
                        try {
                            if (latch != null) latch.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                        }
                        // Messages over 16 bytes are logged by size and smaller ones by hex, so a
                        // 1 MiB message shows as "bytes 1048576".
                        received.add(n + " bytes " + (bytes.size() > 16 ? bytes.size() : bytes.hex()));
                    }

                    @Override
                    public void onClosing(WebSocket ws, int code, String reason) {
                        // Answers the client's close with the same code, which completes the close
                        // handshake; the recorded code is the one the client sent.
                        received.add(n + " closed " + code);
                        ws.close(code, null);
                    }
                });
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        client = new WsClient("ws://127.0.0.1:" + server.getPort() + "/");
        client.setWsCallback(new WsCallback() {
            public void onConnecting(WsClient c, String uri, int code) { event("connecting"); }
            public void onConnectSucceed(WsClient c, String uri) { event("open"); }
            public void onResponse(WsClient c, String uri, String text) { event("text " + text); }
            public void onResponse(WsClient c, String uri, byte[] data) { event("bytes " + ByteString.of(data).hex()); }
            public void onDisconnect(WsClient c, String uri, int code) { event("disconnect " + code); }
            public void onError(WsClient c, String uri, int code, String reason) { event("error"); }
            public void onConnectFailed(WsClient c, String uri, int code) { event("failed"); }
            // Background reconnect is turned off here, so the background tests check only the 180
            // s rule.
            public boolean isEnableBackgroundReconnect(WsClient c, String uri) { return false; }
        });
        // Registers for connectivity changes, which setNetwork sends as a broadcast.
        client.watchNetChange();
    }

    @After
    public void tearDown() throws Exception {
        client.destroy();
        server.shutdown();
    }

    @Test
    public void connectsSendsReceivesAndReconnectsByTheRules() throws Exception {
        client.open();
        expect("connecting", "open");
        // The first handshake request carries the header from the headers creator.
        assertEquals("tk", server.takeRequest().getHeader("X-Token"));

        assertTrue(client.send("hi"));
        assertTrue(client.send(new byte[]{1, 2}));
        assertTrue(client.send(ByteString.encodeUtf8("bs")));
        // The server gets the three messages on connection 0 in the order they were sent.
        expectReceived("0 text hi", "0 bytes 0102", "0 bytes 6273");
        server(0).send("yo");
        server(0).send(ByteString.of((byte) 3, (byte) 4));
        expect("text yo", "bytes 0304");

        // the server stops reading: big messages wait in the client's queue until it reads again
        hold = new CountDownLatch(1);
        byte[] big = new byte[1024 * 1024];
        for (int i = 0; i < 14; i++) {
            assertTrue(client.send(big));
        }
        // While the server is stalled, queueSize counts bytes: it must equal the number of queued
        // messages times 1 MiB.
        waitUntil(() -> client.queueLength() > 0
                && client.queueSize() == (long) client.queueLength() * big.length);
        hold.countDown();
        for (int i = 0; i < 14; i++) {
            expectReceived("0 bytes " + big.length);
        }
        waitUntil(() -> client.queueLength() == 0 && client.queueSize() == 0);

        // a server close is reported and not retried until open() again
        server(0).close(4000, "kick");
        expect("disconnect 4000");
        // The server logs the client's answer to its 4000 close, which is 1000.
        expectReceived("0 closed 1000");
        expectNothing(800);
        client.open();
        expect("connecting", "open");

        // a failure reconnects after the back-off
        client.send("die");
        expect("error");
        // The failure leads to one automatic reconnect, which becomes connection 2.
        expect("connecting", "open");

        // network loss closes the socket; its return reconnects at once
        setNetwork(false);
        expectReceived("2 closed 1000");
        // Right after the network loss the status is CONNECT_NONE, before any reconnect.
        assertEquals(WsStatus.CONNECT_NONE, client.getStatuse());
        setNetwork(true);
        expect("connecting", "open");

        // after more than 180 s in the background a failure waits for the foreground
        client.changeToBackground();
        // 181 000 ms takes the background time past the 180 s limit.
        advance(181_000);
        client.send("die");
        expect("error");
        expectNothing(800);
        client.changeToForeground();
        expect("connecting", "open");

        client.destroy();
        expectReceived("4 closed 1000");
        // After destroy, queueSize reports -1.
        assertEquals(-1, client.queueSize());
        server(4).close(4000, "late");
        // A close that arrives after destroy produces no callback.
        expectNothing(300);
    }

    @Test
    public void eventsOfAReplacedSocketAreIgnored() throws Exception {
        client.open();
        client.close(true, "replaced before it opened");
        expect("connecting");
        expectReceived("0 closed 1000");
        expectNothing(300);
        assertEquals(WsStatus.CONNECT_NONE, client.getStatuse());
    }

    @Test
    public void failuresBackOffStepByStepUntilTheLimit() throws Exception {
        // Every attempt gets 503; with a maximum of 2 reconnects the third failure reports
        // "failed" and no further "connecting" follows.
        refuse = true;
        client.setMaxReconnectTime(2);
        client.open();
        expect("connecting", "error");
        // YYTaskExecutor's timer runs in real time: 500 ms, then 1000 ms plus up to 500 ms
        assertWaited(500, 500);
        expect("error");
        assertWaited(1000, 1500);
        expect("failed", "error");
        expectNothing(800);
    }

    /**
     * The reconnect is scheduled after the server took the request and before onError, so the delay
     * is at least the time since the first, at most the time since the second.
     */
    private void assertWaited(long min, long max) throws InterruptedException {
        long answered = refusedAt.poll(10, TimeUnit.SECONDS);
        long failed = lastEventAt;
        long at = expect("connecting");
        assertTrue((at - answered) + " ms", at - answered >= min);
        // 700 ms of slack is allowed on the upper bound, measured from onError, for scheduling
        // delay.
        assertTrue((at - failed) + " ms", at - failed <= max + 700);
    }

    @Test
    public void aFailureInTheBackgroundReconnectsWithin180Seconds() throws Exception {
        client.open();
        expect("connecting", "open");
        client.changeToBackground();
        advance(179_000);
        client.send("die");
        expect("error");
        expect("connecting", "open");
    }

    /**
     * Moves Robolectric's clock forward and runs any main-looper tasks that fall due; SystemClock
     * readings follow this clock.
     */
    private void advance(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sets the active network, sends CONNECTIVITY_ACTION and then idles the main looper, so
     * receivers have run before this returns.
     */
    private void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits up to 10 s for connection n's server socket to open.
     */
    private WebSocket server(int n) throws InterruptedException {
        waitUntil(() -> serverSockets.containsKey(n));
        return serverSockets.get(n);
    }

    /**
     * Checks every 10 ms for up to 10 s, then asserts the condition one final time.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static long now() {
        // Milliseconds from nanoTime, used only for differences between two readings.
        return System.nanoTime() / 1_000_000;
    }

    private void event(String name) {
        events.add(name + "@" + now());
    }

    /** Returns when (ms) the last of the events happened. */
    private long expect(String... expected) throws InterruptedException {
        for (String e : expected) {
            // String.valueOf turns a timed-out null into "null", so the mismatch fails the
            // assertion with a message instead of throwing.
            String[] got = String.valueOf(poll(events, 10_000)).split("@");
            assertEquals(e, got[0]);
            lastEventAt = got.length > 1 ? Long.parseLong(got[1]) : 0;
        }
        return lastEventAt;
    }

    private void expectReceived(String... expected) throws InterruptedException {
        for (String e : expected) {
            assertEquals(e, poll(received, 10_000));
        }
    }

    /**
     * Waits the full period and fails if any client event arrives within it.
     */
    private void expectNothing(long ms) throws InterruptedException {
        assertNull(poll(events, ms));
    }

    /**
     * Returns the first element within ms, checking in 10 ms slices, or null once the deadline
     * passes.
     */
    private static String poll(BlockingQueue<String> queue, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        String s;
        do {
            s = queue.poll(10, TimeUnit.MILLISECONDS);
        } while (s == null && System.currentTimeMillis() < deadline);
        return s;
    }
}
