/*
 * Exercises GraceUtil's get, post and download helpers against a local MockWebServer, using a
 * plain OkHttpClient. setUp fixes the environment every test relies on: a Wi-Fi network, no retry
 * settings, and an init callback whose request interceptor adds an X-Req header. The callbacks
 * push the body or error into a queue, along with a flag for whether they ran on the main thread.
 * await idles the main looper while polling that queue, so results posted to the main thread get
 * delivered. Progress reports land in the progress and total fields.
 */
package com.yy.base.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.SettingFlags;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.RequestInterceptor;
import com.yy.grace.Response;
import com.yy.grace.converter.file.FileCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GraceUtilTest {
    /**
     * The expected digest, in upper-case hex, checked against the downloaded bytes. The "hello"
     * body must match it and "hellO" must not.
     */
    private static final String HELLO_MD5 = "5D41402ABC4B2A76B9719D911017C592";
    private final MockWebServer server = new MockWebServer();
    /** What the callbacks were told: the body or error, and whether on the main thread. */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * The last values reported through onProgress.
     */
    private long progress;
    private long total;

    @Before
    public void setUp() throws Exception {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        OkHttpUtilsTest.setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        // Both retry keys are removed so each test starts from the default retry settings; only
        // the retry test sets them.
        SettingFlags.removeKey("grace_enable_retry");
        SettingFlags.removeKey("grace_error_retry_times");
        OkHttpUtils.setInitCallBack(new OkHttpUtils.IOkHttpClientInitCallBack() {
            public Dns getDns() {
                return Dns.SYSTEM;
            }

            public Interceptor getCommonInterceptor() {
                return null;
            }

            public int closeConnectionTestType() {
                return DEFAULT_TEST;
            }

            public RequestInterceptor getRequestInterceptor() {
                // Every request gets the X-Req: 1 header, which the GET test reads back.
                return request -> request.newBuilder().header("X-Req", "1").build();
            }
        });
        // GraceUtil is handed a supplier of default OkHttpClient instances.
        GraceUtil.setOkHttpClient(OkHttpClient::new);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private <T> Callback<T> callback() {
        // Wraps a FileCallback so plain calls record into the same queue. The wrapper itself has
        // no progress method.
        FileCallback<T> all = fileCallback();
        return new Callback<T>() {
            public void onResponse(Call<T> call, Response<T> response) {
                all.onResponse(call, response);
            }

            public void onFailure(Call<T> call, Throwable error) {
                all.onFailure(call, error);
            }
        };
    }

    private <T> FileCallback<T> fileCallback() {
        return new FileCallback<T>() {
            public void onProgress(long current, long all) {
                progress = current;
                total = all;
            }

            public boolean isCancel() {
                return false;
            }

            public void onResponse(Call<T> call, Response<T> response) {
                // Each result is the body or error, plus whether it arrived on the main looper.
                results.add(new Object[]{response.body(), Looper.myLooper() == Looper.getMainLooper()});
            }

            public void onFailure(Call<T> call, Throwable error) {
                results.add(new Object[]{error, Looper.myLooper() == Looper.getMainLooper()});
            }
        };
    }

    /**
     * Runs pending main-looper tasks between 10 ms polls of the queue, for up to 10 s, then fails
     * with "no callback". Only the first result is returned.
     */
    private Object[] await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no callback");
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void getAndPostDeliverTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        // The query map becomes ?a=1, and the header map adds H: v.
        GraceUtil.get(url("/g"), Collections.singletonMap("a", "1"), Collections.singletonMap("H", "v"), callback());
        assertEquals("got", await()[0]);
        RecordedRequest r = server.takeRequest();
        assertEquals("GET /g?a=1 v 1", r.getMethod() + " " + r.getPath() + " " + r.getHeader("H") + " " + r.getHeader("X-Req"));

        server.enqueue(new MockResponse().setBody("posted"));
        // Form fields are URL-encoded with a space as %20, and a null header map is allowed.
        GraceUtil.post(url("/p"), Collections.singletonMap("k", "v w"), null, callback());
        assertEquals("posted", await()[0]);
        r = server.takeRequest();
        assertEquals("POST /p k=v%20w", r.getMethod() + " " + r.getPath() + " " + r.getBody().readUtf8());
    }

    @Test
    public void downloadFileWritesTheFile() throws Exception {
        // The dl directory is not created beforehand, so the download must make it.
        File file = new File(RuntimeContext.sApplicationContext.getCacheDir(), "dl/plain.txt");
        server.enqueue(new MockResponse().setBody("hello"));
        GraceUtil.downloadFile(url("/f"), file.getPath(), callback());
        assertEquals(file, await()[0]);
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void downloadWithMd5ReportsOnMainThreadAndDeletesABadFile() throws Exception {
        File file = new File(RuntimeContext.sApplicationContext.getCacheDir(), "ok.txt");
        server.enqueue(new MockResponse().setBody("hello"));
        // With the MD5 argument, a FileCallback receives progress up to all 5 bytes of 5.
        GraceUtil.downloadFile(url("/f"), file.getPath(), HELLO_MD5, fileCallback());
        Object[] result = await();
        assertEquals(file, result[0]);
        assertTrue("on main thread", (Boolean) result[1]);
        assertEquals(5, progress);
        assertEquals(5, total);

        File bad = new File(RuntimeContext.sApplicationContext.getCacheDir(), "bad.txt");
        server.enqueue(new MockResponse().setBody("hellO"));
        // A body that differs in one letter fails the check. The failure still reaches the main
        // thread, and the file is removed.
        GraceUtil.downloadFile(url("/f"), bad.getPath(), HELLO_MD5, callback());
        result = await();
        assertTrue(String.valueOf(result[0]), result[0] instanceof Exception);
        assertTrue("on main thread", (Boolean) result[1]);
        assertFalse(bad.exists());
    }

    @Test
    public void failuresAreRetriedAsTheSettingsAllow() throws Exception {
        // Two retries allow three requests in all, so both the 500 and the 503 are retried and the
        // third response is delivered.
        SettingFlags.setIntValue("grace_error_retry_times", 2);
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("third"));
        GraceUtil.get(url("/r"), null, null, callback());
        assertEquals("third", await()[0]);
        assertEquals(3, server.getRequestCount());

        // With retry disabled, the first 500 is reported as an error. The request count rises by
        // one, to 4, and the queued "unused" response is never taken.
        SettingFlags.setBoolean("grace_enable_retry", false);
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("unused"));
        GraceUtil.get(url("/r"), null, null, callback());
        assertTrue(await()[0] instanceof Exception);
        assertEquals(4, server.getRequestCount());
    }
}
