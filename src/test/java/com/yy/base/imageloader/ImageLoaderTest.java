/*
 * Drives ImageLoader's public entry points end to end under Robolectric native graphics, against a
 * MockWebServer bound to 127.0.0.1. The server returns a half-black PNG, a two-frame GIF or an
 * animated WebP, chosen by the path's suffix. Paths starting with "/e" get the status code written
 * in the path, "/bad" paths get a zeroed body, and every requested path is recorded. setUp
 * initialises ImageLoader with Glide's HTTP loader and installs a monitor that appends start,
 * success, error and httpError entries to events, so tests can assert the exact order of attempts.
 * Tests attach RecycleImageViews to an activity's FrameLayout and poll with waitFor. tearDown
 * clears the monitor, resets Glide and stops the server.
 */
package com.yy.base.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.PerformanceData;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.customcache.ImageCache;
import com.yy.base.imageloader.transform.BlurTransformation;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.imageloader.webpanim.decoder.WebpDecodersTest;
import com.yy.base.imageloader.webpanim.decoder.WebpDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** ImageLoader as the app calls it, against images served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    /** A 1x1 GIF of two frames (red, blue), looping. */
    private static final String GIF = "R0lGODlhAQABAIAAAP8AAAAA/yH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAAAQABAAACAkQBACH5"
            + "BAAKAAAALAAAAAABAAEAAAICTAEAOw==";
    private MockWebServer server;
    private byte[] png;
    private Activity activity;
    private FrameLayout group;
    /**
     * Synchronized lists because MockWebServer's dispatcher threads and Glide callbacks append to
     * them while the test thread reads them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        png = png(40, 20);
        // Decoded fresh in each setUp from the constant above.
        final byte[] gif = Base64.decode(GIF, Base64.DEFAULT);
        // A 16x16 animated WebP for the ".webp" paths.
        final byte[] webp = WebpDecodersTest.animatedWebp(16, 16, 0);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                if (path.startsWith("/e")) {
                    // Characters 2 to 5 of the path are the status code, so "/e404.png" yields 404
                    // and "/e500.png" yields 500.
                    return new MockResponse().setResponseCode(Integer.parseInt(path.substring(2, 5)));
                }
                // Any other suffix, such as "/backup.png" or "/s.png", gets the PNG.
                byte[] body = path.endsWith(".gif") ? gif : path.endsWith(".webp") ? webp : png;
                // "/bad" paths get an 8-byte zero body in place of the image, whatever their
                // suffix.
                return new MockResponse().setBody(new Buffer().write(path.startsWith("/bad") ? new byte[8] : body));
            }
        });
        // Port 0 lets the system pick a free port; url() builds URLs with the same literal host
        // and server.getPort().
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Glide's stock HTTP loader serves as the network loader for these tests.
        ImageLoader.init(0, 0, new HttpGlideUrlLoader.Factory());
        ImageLoader.setMonitor(new ImageLoader.IMonitor() {
            @Override
            public void onStart(int index, boolean isGifDrawable, String url, int width, int height) {
                events.add("start " + url.replaceFirst("//[^/]+", ""));
            }

            @Override
            public void onSuccess(int index, String url, int normalSize, boolean isGifDrawable, DataSource dataSource, PerformanceData performanceData) {
                events.add("success");
            }

            @Override
            public void onError(int index, String url, Exception e) {
                events.add("error");
            }

            @Override
            public void onHappenHttpError(String url) {
                events.add("httpError");
            }

            // Clears are not recorded; no test asserts on them.
            @Override
            public void onClear(int index) {
            }
        });
        // A fully set-up activity lets added views get laid out and measured, which Glide waits
        // for before it loads into a view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = new FrameLayout(activity);
        activity.setContentView(group);
    }

    @After
    public void tearDown() throws Exception {
        // The monitor is set through a static call, so it is cleared here to keep this test's list
        // from collecting the next test's events.
        ImageLoader.setMonitor(null);
        Glide.tearDown();
        server.shutdown();
    }

    /** A PNG, left half black and right half white. */
    private static byte[] png(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // For w=40, columns 0 to 19 are black and columns 20 to 39 stay white, so the vertical
        // midline is where colour changes.
        for (int x = 0; x < w / 2; x++) {
            for (int y = 0; y < h; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded pixels match exactly, and the quality argument has no
        // effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private RecycleImageView view() {
        RecycleImageView view = new RecycleImageView(activity);
        // A fixed 100x100 size gives Glide a concrete target size once the view is laid out.
        group.addView(view, new FrameLayout.LayoutParams(100, 100));
        return view;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Fails the test with "timed out" once 15 seconds have passed without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the paused main looper by 50 ms so posted callbacks run. The short sleep
            // lets the server and decode threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static Bitmap bitmapOf(RecycleImageView view) {
        Drawable d = view.getDrawable();
        // Returns null while a placeholder ColorDrawable or an animated drawable is showing, so
        // callers can wait for a real bitmap.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Keeps the last resource or error so waitFor conditions can check for completion.
     */
    private static class Listener implements ImageLoader.ImageLoadListener {
        volatile Object resource;
        volatile Exception error;

        @Override
        public void onLoadFailed(Exception e) {
            error = e;
        }

        @Override
        public void onResourceReady(Object resource, boolean isFromMemoryCache, DataSource dataSource) {
            this.resource = resource;
        }
    }

    @Test
    public void loadImageShowsPlaceholderThenImageOrErrorAndTellsListenerAndMonitor() throws Exception {
        RecycleImageView view = view();
        Drawable placeholder = new ColorDrawable(Color.RED);
        Drawable error = new ColorDrawable(Color.BLUE);
        Listener listener = new Listener();
        ImageLoader.loadImage(view, url("/a.png"), placeholder, error, listener);
        // The placeholder is set synchronously, before any network traffic.
        assertSame(placeholder, view.getDrawable());
        waitFor(() -> listener.resource != null && bitmapOf(view) != null);
        // A successful load logs exactly one start and one success, with no retry.
        assertEquals(Arrays.asList("start http:/a.png", "success"), events);

        events.clear();
        Listener failed = new Listener();
        ImageLoader.loadImage(view, url("/e404.png"), placeholder, error, failed);
        waitFor(() -> failed.error != null);
        // A 404 shows the error drawable. The events below contain no httpError entry and only one
        // start, so nothing was retried.
        assertSame(error, view.getDrawable());
        assertEquals(Arrays.asList("start http:/e404.png", "error"), events);

        RecycleImageView empty = view();
        ImageLoader.loadImage(empty, "", android.R.drawable.ic_delete);
        // An empty URL with a resource id still leaves a drawable in the view.
        assertNotNull(empty.getDrawable());
    }

    @Test
    public void loadsGifAndAnimatedWebpAndAppliesSizeShapeAndTransforms() throws Exception {
        RecycleImageView gif = view();
        ImageLoader.Builder.obtain(gif, url("/b.gif")).load();
        waitFor(() -> gif.getDrawable() instanceof GifDrawable);
        RecycleImageView webp = view();
        ImageLoader.loadImage(webp, url("/anim.webp"));
        waitFor(() -> webp.getDrawable() instanceof WebpDrawable);

        RecycleImageView circle = view();
        // The 40x20 PNG is requested at 30x30 and cropped to a circle, giving a square bitmap no
        // wider than 30. Its corner is transparent and its centre opaque.
        ImageLoader.Builder.obtain(circle, url("/a.png")).override(30, 30).overrideSize(true).setCircle(true).load();
        waitFor(() -> bitmapOf(circle) != null);
        Bitmap c = bitmapOf(circle);
        assertEquals(c.getHeight(), c.getWidth());
        assertTrue(c.getWidth() <= 30);
        assertEquals(0, Color.alpha(c.getPixel(0, 0)));
        assertEquals(255, Color.alpha(c.getPixel(15, 15)));

        RecycleImageView round = view();
        // A radius-4 rounded corner leaves pixel (0,0) fully transparent while the middle stays
        // opaque.
        ImageLoader.Builder.obtain(round, url("/a.png")).setRound(4).load();
        waitFor(() -> bitmapOf(round) != null);
        Bitmap r = bitmapOf(round);
        assertEquals(0, Color.alpha(r.getPixel(0, 0)));
        assertEquals(255, Color.alpha(r.getPixel(r.getWidth() / 2, r.getHeight() / 2)));

        RecycleImageView blur = view();
        ImageLoader.Builder.obtain(blur, url("/a.png")).setTransform(new BlurTransformation(3)).load();
        waitFor(() -> bitmapOf(blur) != null);
        Bitmap b = bitmapOf(blur);
        // The centre column sits on the black/white boundary, so blurring should give a mid grey
        // there instead of 0 or 255. The far-left pixel stays within 8 of black.
        int edge = Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        assertTrue("blurred edge " + edge, edge > 40 && edge < 215);
        assertEquals(0, Color.red(b.getPixel(0, 0)), 8);
    }

    @Test
    public void failedLoadRetriesOverHttpsThenBackupUrlThenFails() throws Exception {
        RecycleImageView view = view();
        Listener listener = new Listener();
        // The server answers 500 to "/e500.png" on every attempt, since it matches only the path.
        ImageLoader.Builder builder = ImageLoader.Builder.obtain(view, url("/e500.png")).setListener(listener);
        // The backup URL is set on the builder state held for this view, before load() starts the
        // first attempt.
        ImageLoader.Builder.check(view).backUrl = url("/backup.png");
        builder.load();
        waitFor(() -> listener.error != null);
        // attempt 0 over http; retry 1 switches both URLs to https and takes the backup; retry 2
        // takes the main URL again; then the failure is reported once
        assertEquals(Arrays.asList("start http:/e500.png", "httpError", "start https:/backup.png",
                "start https:/e500.png", "error"), events);
    }

    @Test
    public void aDecoderFailureDeletesTheUrlsDiskCacheFile() throws Exception {
        // Prepended so it runs before Glide's own decoders. It accepts every ByteBuffer and always
        // throws, so the download succeeds but the decode fails.
        Glide.get(activity).getRegistry().prepend(ByteBuffer.class, Bitmap.class, new ResourceDecoder<ByteBuffer, Bitmap>() {
            @Override
            public boolean handles(ByteBuffer source, Options options) {
                return true;
            }

            @Override
            public Resource<Bitmap> decode(ByteBuffer source, int width, int height, Options options) throws IOException {
                throw new IOException("setDataSource failed: status = 0x80000000");
            }
        });
        Listener listener = new Listener();
        ImageLoader.loadImage(view(), url("/bad.png"), -1, -1, listener);
        waitFor(() -> listener.error != null);
        // the downloaded data went into the disk cache (a CLEAN journal entry), and its file is gone
        File dir = Glide.getPhotoCacheDir(activity);
        // Journal lines read "CLEAN <key> <length>". The key is the second field and the data file
        // is "<key>.0", so this counts clean entries whose file no longer exists.
        long deleted = java.nio.file.Files.readAllLines(new File(dir, "journal").toPath()).stream()
                .filter(l -> l.startsWith("CLEAN ") && !new File(dir, l.split(" ")[1] + ".0").exists()).count();
        // Exactly one such entry, the one for "/bad.png", is expected.
        assertEquals(1, deleted);
    }

    @Test
    public void notFoundIsNotRetried() throws Exception {
        RecycleImageView view = view();
        Listener listener = new Listener();
        ImageLoader.loadImage(view, url("/e404.png"), -1, -1, listener);
        waitFor(() -> listener.error != null);
        // Gives the main looper two more seconds after the error, so any delayed retry would have
        // run and shown up in events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("start http:/e404.png", "error"), events);
    }

    @Test
    public void bitmapsWithoutViewAndTheBitmapCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap[] got = new Bitmap[1];
        ImageLoader.loadBitmap(context, url("/a.png"), new ImageLoader.BitmapLoadListener() {
            @Override
            public void onLoadFailed(Exception e) {
            }

            @Override
            public void onResourceReady(Bitmap bitmap) {
                got[0] = bitmap;
            }
        });
        waitFor(() -> got[0] != null);
        // A load without a view keeps the source's 40 px width.
        assertEquals(40, got[0].getWidth());

        ImageLoader.preloadBitmap(url("/c.png"), null, 0);
        // preloadBitmap makes the bitmap reachable through getBitmapFromCache. For preloadImage,
        // only the request reaching the server is checked.
        waitFor(() -> ImageLoader.getBitmapFromCache(url("/c.png")) != null);
        ImageLoader.preloadImage(context, url("/d.png"));
        waitFor(() -> paths.contains("/d.png"));

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), got[0]);
        ImageConfig config = ImageConfig.defaultImageConfig();
        // An empty key is refused.
        assertFalse(ImageLoader.addBitmapToCache("", drawable));
        assertTrue(ImageLoader.addBitmapToCache("k", drawable, config));
        // An entry stored with a config is not found by the lookup without one.
        assertNull(ImageLoader.getBitmapFromCache("k"));
        assertSame(drawable, ImageLoader.getBitmapFromCache("k", config));
        ImageLoader.removeBitmapFromCache("k", config);
        assertNull(ImageLoader.getBitmapFromCache("k", config));
    }

    @Test
    public void blurImageAndBlurPlaceholders() throws Exception {
        RecycleImageView blur = view();
        // The blurred result at (0,10) lies in the black half, so a red value above zero means
        // white was blended in; an unblurred copy would read 0 there.
        ImageLoader.loadBlurImage(blur, url("/a.png"), 0);
        waitFor(() -> bitmapOf(blur) != null);
        assertTrue(Color.red(bitmapOf(blur).getPixel(0, 10)) > 0);

        RecycleImageView bytes = view();
        // One blur placeholder comes from bytes (the test PNG) and one from a URL. The wait holds
        // until all three paths were requested and both builders report loadSuccess with a bitmap
        // showing.
        ImageLoader.loadImageByBlurPlaceholder(bytes, url("/clear1.png"), png, 100, 100);
        RecycleImageView urls = view();
        ImageLoader.loadImageByBlurPlaceholder(urls, url("/clear2.png"), url("/blur2.png"), 100, 100);
        waitFor(() -> paths.containsAll(Arrays.asList("/clear1.png", "/clear2.png", "/blur2.png"))
                && bitmapOf(bytes) != null && bitmapOf(urls) != null
                && ImageLoader.Builder.check(bytes).loadSuccess && ImageLoader.Builder.check(urls).loadSuccess);
    }

    @Test
    public void savePhoto() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File blocking = new File(dir, "blocking.png");
        Exception[] thrown = new Exception[1];
        // The two blocking saves run on a worker thread while waitFor keeps idling the main looper
        // on the test thread.
        Thread worker = new Thread(() -> {
            try {
                ImageLoader.savePhotoSync(url("/s.png"), blocking);
                ImageLoader.savePhotoSyncToMedia(url("/s.png"), new File(dir, "media.png"), "media.png");
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        worker.start();
        waitFor(() -> !worker.isAlive());
        assertNull(thrown[0]);
        // Byte-for-byte equal to the served PNG, so the file holds the downloaded data unchanged.
        assertTrue(Arrays.equals(png, java.nio.file.Files.readAllBytes(blocking.toPath())));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        // The last MediaStore insert recorded by the shadow resolver carries the requested display
        // name.
        assertEquals("media.png", inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        File async = new File(dir, "async.png");
        boolean[] ok = new boolean[1];
        // This overload reports through the listener, so the test polls for onSuccess and then
        // checks the saved file decodes at 40 px.
        ImageLoader.savePhotoSync(url("/s.png"), async, new ImageLoader.ISavePicListener() {
            @Override
            public void onFailed(Exception e) {
            }

            @Override
            public void onSuccess() {
                ok[0] = true;
            }
        });
        waitFor(() -> ok[0]);
        byte[] saved = java.nio.file.Files.readAllBytes(async.toPath());
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
    }

    @Test
    public void imageCacheCountsKilobytesAndTrimsToAHalfOrAThird() {
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication()); // 15360 KB
        BitmapDrawable mb = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)); // 1024 KB
        // 16 entries of 1024 KB make 16384 KB, more than the 15360 KB limit, so the oldest entry,
        // k0, is evicted.
        for (int i = 0; i < 16; i++) {
            cache.addBitmapToCache("k" + i, mb);
        }
        assertNull(cache.getBitmapFromMemCache("k0"));
        cache.cleanHalfMemCache(); // 15360 KB > 12288: half
        // 15 entries (15360 KB) halved to 7680 KB leave 7 whole 1024 KB entries.
        assertEquals(7, count(cache));
        cache.cleanHalfMemCache(); // 7168 KB: a third
        // A third of 7168 KB is about 2389 KB, which holds 2 entries.
        assertEquals(2, count(cache));
    }

    private static int count(ImageCache cache) {
        int n = 0;
        for (int i = 0; i < 16; i++) {
            // Probes all 16 keys, so evicted keys simply count as zero.
            n += cache.getBitmapFromMemCache("k" + i) != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void memoryPoolsCachesAndPausing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each getter returns the same pool and cache instance on every call.
        assertSame(ImageLoader.getBitmapPool(), ImageLoader.getBitmapPool());
        assertSame(ImageLoader.getResourceCache(), ImageLoader.getResourceCache());
        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        ImageLoader.getBitmapPool().put(small);
        // A 10x10 bitmap put into the pool comes back as the same instance for the same size and
        // config.
        assertSame(small, ImageLoader.getBitmapPool().get(10, 10, Bitmap.Config.ARGB_8888));
        Bitmap big = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888); // over 1.5 MB: not pooled
        ImageLoader.getBitmapPool().put(big);
        assertFalse(big == ImageLoader.getBitmapPool().get(1000, 1000, Bitmap.Config.ARGB_8888));

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), small);
        ImageLoader.addBitmapToCache("m", drawable);
        ImageLoader.trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // keeps a third: 1 KB -> 0
        assertNull(ImageLoader.getBitmapFromCache("m"));
        ImageLoader.addBitmapToCache("m", drawable);
        // clearMemory empties the bitmap cache outright, whatever it holds.
        ImageLoader.clearMemory();
        assertNull(ImageLoader.getBitmapFromCache("m"));

        ImageLoader.pauseRequests();
        // Pausing is checked on the RequestManager of the application context.
        assertTrue(Glide.with(context).isPaused());
        ImageLoader.resumeRequests();
        assertFalse(Glide.with(context).isPaused());
    }
}
