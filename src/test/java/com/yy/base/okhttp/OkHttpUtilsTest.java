/*
 * Robolectric tests that run OkHttpUtils against a local MockWebServer. They cover the default
 * client's setup from SettingFlags and the init callback, every request builder, cancelling by
 * tag, clearing idle connections after a socket time-out, and the choice of timeout. setUp gives
 * every test the same start: the application context, a connected Wi-Fi network, four setting keys
 * removed, and the cached default instance cleared by reflection so getDefault builds a new one
 * under this test's flags and callback. tearDown puts back the HTTP/2 switch and the init
 * callback. The send helper queues exactly one response per request, so each call to it uses up
 * one server answer.
 */
package com.yy.base.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.yy.base.env.RuntimeContext;
import com.yy.base.env.TargetBuildConstant;
import com.yy.base.utils.SettingFlags;
import com.yy.grace.RequestInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Adds "X-Common: 1" to each request; tests read that header to tell whether a client carries
     * this interceptor.
     */
    private final Interceptor common = chain -> chain.proceed(chain.request().newBuilder().header("X-Common", "1").build());

    @Before
    public void setUp() throws Exception {
        // Must come before setNetwork, which looks up the connectivity service through this
        // context.
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        // Wi-Fi with subtype 0, so the timeout rules start from the Wi-Fi branch unless a test
        // changes the network.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        // Removes keys such as the "8000_10000_20000" timeout value so a value set by one test
        // does not leak into the next.
        for (String key : new String[]{"httptimeoutvalue", "httptimeoutswitch", "useconnectpollpercent", "httpconnectionretry"}) {
            SettingFlags.removeKey(key);
        }
        // Without this reset, getDefault would hand back the client built by an earlier test, with
        // that test's interceptor and timeouts.
        Field instance = OkHttpUtils.class.getDeclaredField("mDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        // Later tests would otherwise build their default client with the HTTP/2 setting left at
        // 2.
        TargetBuildConstant.enableHttp2 = 0;
        OkHttpUtils.setInitCallBack(null);
        server.shutdown();
    }

    /**
     * Replaces only the shadow ConnectivityManager's active NetworkInfo and sends no broadcast, so
     * only code that asks for the active network sees the change; type is a
     * ConnectivityManager.TYPE_* value and subtype a TelephonyManager.NETWORK_TYPE_* value.
     */
    static void setNetwork(int type, int subtype, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeContext.sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, connected));
    }

    /**
     * Init callback with system DNS and no request interceptor; only the common interceptor and
     * the close-connection test type vary between tests.
     */
    static OkHttpUtils.IOkHttpClientInitCallBack callBack(Interceptor interceptor, int testType) {
        return new OkHttpUtils.IOkHttpClientInitCallBack() {
            public Dns getDns() {
                return Dns.SYSTEM;
            }

            public Interceptor getCommonInterceptor() {
                return interceptor;
            }

            public int closeConnectionTestType() {
                return testType;
            }

            public RequestInterceptor getRequestInterceptor() {
                return null;
            }
        };
    }

    /**
     * Runs the call synchronously and closes the response, which hands the connection back to the
     * pool (the idle-count checks depend on this); returns the request the server saw, or null
     * after 5 s.
     */
    private RecordedRequest send(Call call) throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        try (Response response = call.execute()) {
            assertEquals(200, response.code());
        }
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void defaultClientIsConfiguredAndBuildersSendRequests() throws Exception {
        // With Wi-Fi active, the first figure of the three, 8000 ms, becomes the connect, read and
        // write timeout, as the next asserts show.
        SettingFlags.setStringValue("httptimeoutvalue", "8000_10000_20000");
        // Even with this switch at 2, the client offers only HTTP/1.1, as the protocols assert
        // below shows.
        TargetBuildConstant.enableHttp2 = 2;
        OkHttpUtils.setInitCallBack(callBack(common, OkHttpUtils.IOkHttpClientInitCallBack.SOCKETIMEOUT_CLEAR_CONNECTION_TEST));
        OkHttpUtils utils = OkHttpUtils.getDefault();
        OkHttpClient client = utils.getOkHttpClient();
        assertEquals(8000, client.connectTimeoutMillis());
        assertEquals(8000, client.readTimeoutMillis());
        assertEquals(8000, client.writeTimeoutMillis());
        assertEquals(Collections.singletonList(Protocol.HTTP_1_1), client.protocols());
        assertTrue(client.retryOnConnectionFailure());
        assertEquals(Collections.singletonList(common), client.interceptors());
        assertTrue(utils.isUseConnectionPool());
        // the platform's CAs, not a trust-everything manager
        assertTrue(client.x509TrustManager().getAcceptedIssuers().length > 0);

        // On GET the params go into the query string, with the space in "1 2" encoded as %20;
        // X-Common = 1 shows the common interceptor ran.
        RecordedRequest r = send(utils.get().url(server.url("/g").toString()).addParam("a", "1 2").addHeader("H", "v").build());
        assertEquals("GET /g?a=1%202 1", r.getMethod() + " " + r.getPath() + " " + r.getHeader("X-Common"));
        assertEquals("v", r.getHeader("H"));
        // POST params become a form body, joined with & in the order they were added.
        r = send(utils.post().url(server.url("/f").toString()).addParam("k", "v").addParam("x", "y").build());
        assertEquals("POST k=v&x=y", r.getMethod() + " " + r.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", r.getHeader("Content-Type"));
        // OkHttp adds "; charset=utf-8" to a text body whose media type names no charset, hence
        // the longer Content-Type expected below.
        r = send(utils.postString().url(server.url("/s").toString()).content("{}")
                .mediaType(okhttp3.MediaType.get("application/json")).build());
        assertEquals("POST {} application/json; charset=utf-8", r.getMethod() + " " + r.getBody().readUtf8() + " " + r.getHeader("Content-Type"));
        r = send(utils.postByte().url(server.url("/b").toString()).content(new byte[]{1, 2, 3}).build());
        assertEquals(3, r.getBodySize());
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        r = send(utils.postFile().url(server.url("/u").toString()).file(file).build());
        assertEquals("POST file body", r.getMethod() + " " + r.getBody().readUtf8());
        r = send(utils.put().url(server.url("/p").toString()).content("put").build());
        assertEquals("PUT /p put", r.getMethod() + " " + r.getPath() + " " + r.getBody().readUtf8());
        // A PATCH with no content is still sent, with an empty body.
        r = send(utils.patch().url(server.url("/p").toString()).build());
        assertEquals("PATCH 0", r.getMethod() + " " + r.getBodySize());
        assertEquals("DELETE", send(utils.delete().url(server.url("/d").toString()).build()).getMethod());
        // A second client with no interceptors, so a request built on it through the static
        // get(client) has no X-Common header.
        OkHttpClient plain = utils.getExculdeCommonInterceptorOkHttpClient();
        assertTrue(plain.interceptors().isEmpty());
        assertNull(send(OkHttpUtils.get(plain).url(server.url("/n").toString()).build()).getHeader("X-Common"));
        assertEquals("HEAD", send(utils.head().url(server.url("/h").toString()).build()).getMethod());

        // Idle connections are present because send closed every response; evictConnectionPoolAll
        // must empty the pool that the default client uses.
        assertTrue(client.connectionPool().idleConnectionCount() > 0);
        utils.evictConnectionPoolAll();
        assertEquals(0, client.connectionPool().idleConnectionCount());
    }

    @Test
    public void secondCallerGetsTheDefaultClientOnlyOnceItHasTheCommonInterceptor() throws Exception {
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        OkHttpUtils.IOkHttpClientInitCallBack plain = callBack(common, 0);
        // The proxy forwards every method to plain, but blocks in getCommonInterceptor until
        // release is counted down, or for at most 5 s.
        OkHttpUtils.setInitCallBack((OkHttpUtils.IOkHttpClientInitCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{OkHttpUtils.IOkHttpClientInitCallBack.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getCommonInterceptor")) {
                        inside.countDown();
                        release.await(5, TimeUnit.SECONDS);
                    }
                    return method.invoke(plain, args);
                }));
        Thread first = new Thread(OkHttpUtils::getDefault);
        first.start();
        // Once inside is counted down, the first thread is building the client and has not
        // finished.
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        AtomicReference<List<Interceptor>> seen = new AtomicReference<>();
        Thread second = new Thread(() -> seen.set(OkHttpUtils.getDefault().getOkHttpClient().interceptors()));
        second.start();
        // No latch can report that the second thread is waiting in getDefault, so the 100 ms sleep
        // gives it time to get there before the first thread is released.
        Thread.sleep(100);
        release.countDown();
        first.join(5000);
        second.join(5000);
        assertEquals(Collections.singletonList(common), seen.get());
    }

    @Test
    public void cancelTagCancelsQueuedAndRunningCalls() throws Exception {
        OkHttpUtils utils = OkHttpUtils.getDefault();
        // With at most one request running, the second call waits in the dispatcher's queue while
        // the first hangs on the NO_RESPONSE answer.
        utils.getOkHttpClient().dispatcher().setMaxRequests(1);
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        Callback callback = new Callback() {
            public void onFailure(Call call, IOException e) {
                results.add(e);
            }

            public void onResponse(Call call, Response response) {
                results.add(response);
            }
        };
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        utils.get().url(server.url("/running").toString()).tag("t").build().enqueue(callback);
        utils.get().url(server.url("/queued").toString()).tag("t").build().enqueue(callback);
        // Confirms the first call reached the server before the queue size is checked and the tag
        // is cancelled.
        assertEquals("/running", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(1, utils.getOkHttpClient().dispatcher().queuedCallsCount());
        // Both calls carry tag "t"; the loop below expects each one's callback to get an
        // IOException within 5 s.
        utils.cancelTag("t");
        for (int i = 0; i < 2; i++) {
            Object result = results.poll(5, TimeUnit.SECONDS);
            assertTrue(String.valueOf(result), result instanceof IOException);
        }
        // Only one request ever reached the server, so the queued call was cancelled before it was
        // sent.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void socketTimeoutEvictsIdleConnectionsOnlyInCloseConnectionTest() throws Exception {
        for (int testType : new int[]{OkHttpUtils.IOkHttpClientInitCallBack.DEFAULT_TEST,
                OkHttpUtils.IOkHttpClientInitCallBack.SOCKETIMEOUT_CLEAR_CONNECTION_TEST}) {
            OkHttpUtils.setInitCallBack(callBack(null, testType));
            OkHttpUtils utils = new OkHttpUtils(null);
            OkHttpClient client = utils.getOkHttpClient();
            // One finished request leaves exactly one idle connection to the main server.
            send(utils.get().url(server.url("/idle").toString()).build());
            assertEquals(1, client.connectionPool().idleConnectionCount());
            try (MockWebServer slow = new MockWebServer()) {
                slow.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
                // newBuilder keeps the original client's connection pool and the rest of its setup
                // and changes only the read timeout to 300 ms, so the time-out against the silent
                // server happens under the same settings and is checked against the same pool.
                OkHttpClient impatient = client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build();
                impatient.newCall(new okhttp3.Request.Builder().url(slow.url("/slow")).build()).execute();
                // Reached only if execute returns; the AssertionError is not a
                // SocketTimeoutException, so the catch below does not hide it.
                fail("no time-out");
            } catch (SocketTimeoutException expected) {
                // the time-out is what is tested
            }
            boolean clears = testType == OkHttpUtils.IOkHttpClientInitCallBack.SOCKETIMEOUT_CLEAR_CONNECTION_TEST;
            // After the time-out, DEFAULT_TEST still has the one idle connection and the
            // clear-connection test type has none.
            assertEquals(clears ? 0 : 1, client.connectionPool().idleConnectionCount());
        }
    }

    @Test
    public void timeoutComesFromConfigWithinBoundsElseFromNetworkType() {
        int wifi = ConnectivityManager.TYPE_WIFI;
        int mobile = ConnectivityManager.TYPE_MOBILE;
        Object[][] cases = {
                // config, network type, subtype, expected ms
                {"8000_10000_20000", wifi, 0, 8000L},
                {"8000_10000_20000", mobile, TelephonyManager.NETWORK_TYPE_LTE, 10000L},
                {"8000_10000_20000", mobile, TelephonyManager.NETWORK_TYPE_UMTS, 20000L},
                {"59999_10000_20000", wifi, 0, 59999L},
                {"5000_10000_20000", wifi, 0, 7000L},
                {"60000_10000_20000", wifi, 0, 7000L},
                {"x_10000_20000", wifi, 0, 7000L},
                {"8000_10000", wifi, 0, 7000L},
                {null, mobile, TelephonyManager.NETWORK_TYPE_LTE, 9000L},
                {null, mobile, TelephonyManager.NETWORK_TYPE_UMTS, 12000L},
                {null, mobile, TelephonyManager.NETWORK_TYPE_EDGE, 15000L},
        };
        // One instance serves every row, so getTimeoutValue must read the config and the network
        // again on each call.
        OkHttpUtils utils = new OkHttpUtils(null);
        for (Object[] c : cases) {
            SettingFlags.setStringValue("httptimeoutvalue", (String) c[0]);
            setNetwork((int) c[1], (int) c[2], true);
            assertEquals(String.valueOf(c[0]) + " " + c[2], c[3], utils.getTimeoutValue());
        }
        // offline: the value last applied, 15000 for a client whose timeouts were never changed
        setNetwork(wifi, 0, false);
        assertEquals(15000L, utils.getTimeoutValue());
        // the switch off keeps the default client timeouts
        setNetwork(wifi, 0, true);
        SettingFlags.setBoolean("httptimeoutswitch", false);
        // getDefault has not been called earlier in this test, so the default instance is built
        // here, with the switch off.
        assertEquals(15000, OkHttpUtils.getDefault().getOkHttpClient().connectTimeoutMillis());
    }
}
