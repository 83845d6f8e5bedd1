package com.yy.base.okhttp.websocket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
 * J10 against a local WebSocket server; reconnect delays run on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class WsClientTest {

    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final Map<Integer, WebSocket> serverSockets = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private volatile boolean refuse;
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
                if (refuse) {
                    // slower than connect() itself, which reads the socket again after creating it
                    return new MockResponse().setResponseCode(503).setHeadersDelay(100, TimeUnit.MILLISECONDS);
                }
                int n = Integer.parseInt(request.getHeader("X-Seq"));
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        serverSockets.put(n, ws);
                    }

                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        if (text.equals("die")) {
                            throw new IllegalStateException("server fails the connection");
                        }
                        received.add(n + " text " + text);
                    }

                    @Override
                    public void onMessage(WebSocket ws, ByteString bytes) {
                        CountDownLatch latch = hold;
                        try {
                            if (latch != null) latch.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                        }
                        received.add(n + " bytes " + (bytes.size() > 16 ? bytes.size() : bytes.hex()));
                    }

                    @Override
                    public void onClosing(WebSocket ws, int code, String reason) {
                        received.add(n + " closed " + code);
                        ws.close(code, null);
                    }
                });
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        client = new WsClient("ws://127.0.0.1:" + server.getPort() + "/");
        client.setWsCallback(new WsCallback() {
            public void onConnecting(WsClient c, String uri, int code) { events.add("connecting"); }
            public void onConnectSucceed(WsClient c, String uri) { events.add("open"); }
            public void onResponse(WsClient c, String uri, String text) { events.add("text " + text); }
            public void onResponse(WsClient c, String uri, byte[] data) { events.add("bytes " + ByteString.of(data).hex()); }
            public void onDisconnect(WsClient c, String uri, int code) { events.add("disconnect " + code); }
            public void onError(WsClient c, String uri, int code, String reason) { events.add("error"); }
            public void onConnectFailed(WsClient c, String uri, int code) { events.add("failed"); }
            public boolean isEnableBackgroundReconnect(WsClient c, String uri) { return false; }
        });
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
        assertEquals("tk", server.takeRequest().getHeader("X-Token"));

        assertTrue(client.send("hi"));
        assertTrue(client.send(new byte[]{1, 2}));
        assertTrue(client.send(ByteString.encodeUtf8("bs")));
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
        expectReceived("0 closed 1000");
        advance(60_000);
        expectNothing();
        client.open();
        expect("connecting", "open");

        // a failure reconnects after the back-off
        client.send("die");
        expect("error");
        advance(500);
        expect("connecting", "open");

        // network loss closes the socket; its return reconnects at once
        setNetwork(false);
        expectReceived("2 closed 1000");
        assertEquals(WsStatus.CONNECT_NONE, client.getStatuse());
        setNetwork(true);
        expect("connecting", "open");

        // after more than 180 s in the background a failure waits for the foreground
        client.changeToBackground();
        advance(181_000);
        client.send("die");
        expect("error");
        advance(600);
        expectNothing();
        client.changeToForeground();
        expect("connecting", "open");

        client.destroy();
        expectReceived("4 closed 1000");
        assertEquals(-1, client.queueSize());
        server(4).close(4000, "late");
        advance(60_000);
        expectNothing();
    }

    @Test
    public void eventsOfAReplacedSocketAreIgnored() throws Exception {
        client.open();
        client.close(true, "replaced before it opened");
        expect("connecting");
        expectReceived("0 closed 1000");
        expectNothing();
        assertEquals(WsStatus.CONNECT_NONE, client.getStatuse());
    }

    @Test
    public void failuresBackOffStepByStepUntilTheLimit() throws Exception {
        refuse = true;
        client.setMaxReconnectTime(3);
        client.open();
        expect("connecting", "error");
        // 500 ms, then 1000 + up to 500 ms, then 3000 + up to 1000 ms
        long[][] steps = {{499, 1}, {999, 501}, {2999, 1001}};
        for (int i = 0; i < steps.length; i++) {
            advance(steps[i][0]);
            expectNothing();
            advance(steps[i][1]);
            expect("connecting");
            if (i == steps.length - 1) {
                expect("failed");
            }
            expect("error");
        }
        advance(60_000);
        expectNothing();
    }

    @Test
    public void aFailureInTheBackgroundReconnectsWithin180Seconds() throws Exception {
        client.open();
        expect("connecting", "open");
        client.changeToBackground();
        advance(179_000);
        client.send("die");
        expect("error");
        advance(500);
        expect("connecting", "open");
    }

    private void advance(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        client.onChange(ConnectivityManager.TYPE_WIFI, info);
    }

    private WebSocket server(int n) throws InterruptedException {
        waitUntil(() -> serverSockets.containsKey(n));
        return serverSockets.get(n);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void expect(String... expected) throws InterruptedException {
        for (String e : expected) {
            assertEquals(e, poll(events, 5000));
        }
    }

    private void expectReceived(String... expected) throws InterruptedException {
        for (String e : expected) {
            assertEquals(e, poll(received, 5000));
        }
    }

    private void expectNothing() throws InterruptedException {
        assertNull(poll(events, 300));
    }

    private static String poll(BlockingQueue<String> queue, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        String s;
        while ((s = queue.poll(10, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
        }
        return s;
    }
}
