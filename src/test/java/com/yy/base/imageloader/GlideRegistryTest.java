/*
 * Runs Glide under Robolectric's native graphics against a local MockWebServer that answers each
 * path with an animated WebP, a still WebP, a PNG or HEIF bytes, picked by a substring of the
 * path. Each test first calls GlideRegistry.registry, either with appFactory or with null, and
 * then loads through Glide. await collects each result by idling the main looper until the future
 * completes. The shared loads counter records whether appFactory's loader served the requests, and
 * the null-factory test expects it to stay at zero. tearDown resets the Glide singleton and the
 * debuggable flag so the next test registers from scratch.
 */
package com.yy.base.imageloader;

import static android.os.Looper.getMainLooper;
import static com.yy.base.imageloader.webpanim.decoder.WebpDecodersTest.animatedWebp;
import static com.yy.base.imageloader.webpanim.decoder.WebpDecodersTest.compress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.request.FutureTarget;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.webpanim.decoder.WebpDecodersTest;
import com.yy.base.imageloader.webpanim.decoder.WebpDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideRegistryTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own server and its own
     * counter.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Atomic because Glide may call buildLoadData off the test thread.
     */
    private final AtomicInteger loads = new AtomicInteger();
    private Context context;

    /** The app's network loader: Glide's HTTP loader, counting the loads it serves. */
    private final ModelLoaderFactory<GlideUrl, InputStream> appFactory = new ModelLoaderFactory<GlideUrl, InputStream>() {
        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // Uses the no-argument HttpGlideUrlLoader, so the network fetch is Glide's own; the
            // override only counts calls before delegating.
            return new HttpGlideUrlLoader() {
                @Override
                public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int w, int h, @NonNull Options o) {
                    // Glide can call buildLoadData more than once for one request, so tests assert
                    // only a lower bound on this count.
                    loads.incrementAndGet();
                    return super.buildLoadData(model, w, h, o);
                }
            };
        }

        // The loader holds nothing that needs releasing.
        @Override
        public void teardown() {
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Set before any registry call so code that reads the static application context finds
        // one.
        RuntimeContext.sApplicationContext = context;
        // The bitmap test below expects the first frame of this image to be red at its centre.
        byte[] anim = animatedWebp(64, 64, 0);
        byte[] still = compress(64, 64, Color.GREEN, Bitmap.CompressFormat.WEBP_LOSSY);
        byte[] png = compress(64, 64, Color.BLUE, Bitmap.CompressFormat.PNG);
        byte[] heif = WebpDecodersTest.heif();
        server.setDispatcher(new Dispatcher() {
            @NonNull
            @Override
            public MockResponse dispatch(@NonNull RecordedRequest request) {
                String path = request.getPath();
                // "anim.webp" is checked first, so "anim.webp?b" still gets the animation. Any
                // path that matches nothing, such as "c.heic", falls through to the HEIF bytes.
                byte[] body = path.contains("anim.webp") ? anim : path.contains("still.webp") ? still
                        : path.contains(".png") ? png : heif;
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Drops the Glide singleton so the next test's registry call builds a new registry instead
        // of adding to this one.
        Glide.tearDown();
        server.shutdown();
        // Undoes the flag the null-factory test turns on, in case that test fails midway.
        RuntimeContext.sIsDebuggable = false;
    }

    private String url(String name) {
        return server.url("/" + name).toString();
    }

    private static <T> T await(FutureTarget<T> target) throws Exception {
        // Polls for at most 10 seconds. Robolectric's main looper runs only when idled, and Glide
        // delivers results on it, so without idle() the target would never complete.
        long end = System.currentTimeMillis() + 10_000;
        while (!target.isDone() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returns the resource, or throws ExecutionException that carries the load failure.
        return target.get();
    }

    @Test
    public void glideDecodesWebpAndHeifThroughTheRegisteredDecoders() throws Exception {
        GlideRegistry.registry(appFactory);

        // The 64x64 source requested at 32x32 should come back as a WebpDrawable scaled to 32.
        Drawable anim = await(Glide.with(context).load(url("anim.webp")).submit(32, 32));
        assertTrue(anim instanceof WebpDrawable);
        assertEquals(32, anim.getIntrinsicWidth());
        // The "?b" query makes a different model, so this bitmap request is not served from the
        // drawable just cached under the plain URL.
        Bitmap first = await(Glide.with(context).asBitmap().load(url("anim.webp?b")).submit(32, 32));
        assertEquals(32, first.getWidth());
        assertTrue(Color.red(first.getPixel(16, 16)) > 200 && Color.green(first.getPixel(16, 16)) < 50);
        Bitmap still = await(Glide.with(context).asBitmap().load(url("still.webp")).submit(32, 32));
        assertEquals(32, still.getWidth());
        assertTrue(Color.green(still.getPixel(16, 16)) > 200);
        // submit() with no size keeps the source size, so pixel (10,10) lies inside the solid blue
        // 64x64 PNG.
        Bitmap png = await(Glide.with(context).asBitmap().load(url("b.png")).submit());
        assertEquals(Color.BLUE, png.getPixel(10, 10));
        try {
            // Either outcome is accepted here: a decoded width of 32, or the decoder's own failure
            // caught below.
            assertEquals(32, await(Glide.with(context).asBitmap().load(url("c.heic")).submit(32, 24)).getWidth());
        } catch (ExecutionException e) {
            // Robolectric's native graphics have no HEIF codec: the HEIF decoder took the file and failed.
            assertTrue(e.getCause().toString().contains("HEIF image not decoded"));
        }
        // At least five network loads were requested through appFactory: anim, anim?b, still,
        // b.png and c.heic.
        assertTrue(loads.get() >= 5);
    }

    @Test
    public void animatedWebpStreamWithoutDiskCacheStaysAnimated() throws Exception {
        GlideRegistry.registry(appFactory);
        // DiskCacheStrategy.NONE makes Glide decode straight from the network stream rather than
        // from a cached file. The assertion message prints whatever drawable came back.
        Drawable anim = await(Glide.with(context).load(url("anim.webp"))
                .diskCacheStrategy(DiskCacheStrategy.NONE).submit(32, 32));
        assertTrue(String.valueOf(anim), anim instanceof WebpDrawable);
    }

    @Test
    public void nullFactoryThrowsWhenDebuggableElseKeepsGlideLoader() throws Exception {
        RuntimeContext.sIsDebuggable = true;
        // In debuggable mode a null factory is rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> GlideRegistry.registry(null));
        RuntimeContext.sIsDebuggable = false;
        // In non-debuggable mode the same call returns quietly and leaves Glide's default loader
        // in place.
        GlideRegistry.registry(null);
        List<ModelLoader<GlideUrl, ?>> loaders = Glide.get(context).getRegistry().getModelLoaders(new GlideUrl(url("b.png")));
        // appFactory's loader is also an HttpGlideUrlLoader, so this check alone cannot tell them
        // apart; loads staying at 0 below is what shows appFactory was never used.
        assertTrue(loaders.get(0) instanceof HttpGlideUrlLoader);
        Bitmap png = await(Glide.with(context).asBitmap().load(url("b.png")).submit());
        assertEquals(Color.BLUE, png.getPixel(10, 10));
        assertEquals(0, loads.get());
    }
}
