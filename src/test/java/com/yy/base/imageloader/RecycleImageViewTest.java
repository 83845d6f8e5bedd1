/*
 * Drives RecycleImageView through real Glide loads inside a Robolectric activity, with images
 * served by a local MockWebServer, and checks when the view's drawable is dropped and when it
 * comes back. Each test first calls load, which requests a URL and runs the main looper until a
 * drawable appears. It then detaches the view, hides its parent, or calls BigPicRecycler or
 * GifHandler on the parent group, and asserts on getImageDrawableInner. Reloads are asynchronous,
 * so they are awaited with waitFor; recycling is checked at once. The keepOffWindow field is read
 * by the view's override and lets one test turn off recycling on detach.
 */
package com.yy.base.imageloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.view.RecycleImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** A RecycleImageView gives up its image when it is not seen and gets it back; big pictures; GIF pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecycleImageViewTest {
    /** A 1x1 GIF of two frames (red, blue), looping. */
    private static final String GIF = "R0lGODlhAQABAIAAAP8AAAAA/yH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAAAQABAAACAkQBACH5"
            + "BAAKAAAALAAAAAABAAEAAAICTAEAOw==";
    private MockWebServer server;
    private FrameLayout group;
    private RecycleImageView view;
    /**
     * Returned by the view's closeAutoRecycleDrawables override. While it is true, detaching the
     * view leaves its drawable in place.
     */
    private boolean keepOffWindow;

    @Before
    public void setUp() throws Exception {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        // Every non-GIF path gets this same 600x600 green PNG, so /a.png and /big.png are
        // identical images.
        Bitmap png = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        final byte[] pngBytes = out.toByteArray();
        final byte[] gifBytes = Base64.decode(GIF, Base64.DEFAULT);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is chosen by path suffix alone, so a test path only needs the right
                // ending.
                byte[] body = request.getPath().endsWith(".gif") ? gifBytes : pngBytes;
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        server.start();
        // ImageLoader is set up before any load, here with Glide's HttpGlideUrlLoader factory for
        // fetching URLs.
        ImageLoader.init(0, 0, new HttpGlideUrlLoader.Factory());
        // The view must sit in an activity's content so that removing and re-adding it detaches it
        // from a window and attaches it again.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = new FrameLayout(activity);
        activity.setContentView(group);
        view = new RecycleImageView(activity) {
            @Override
            public boolean closeAutoRecycleDrawables() {
                return keepOffWindow;
            }
        };
        group.addView(view, new FrameLayout.LayoutParams(300, 300));
    }

    @After
    public void tearDown() throws Exception {
        // Glide is a process-wide singleton, so tearing it down lets the next test's init start
        // fresh. Shutting down the server frees its port.
        Glide.tearDown();
        server.shutdown();
    }

    /**
     * Polls for up to 10 s. Each round runs pending main-looper work, which is where Glide
     * delivers results, then sleeps 10 ms so background decoding can move on. It fails with "timed
     * out" once the deadline passes.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void load(String path) throws InterruptedException {
        // Returns once any drawable is set, not necessarily a BitmapDrawable.
        ImageLoader.loadImage(view, server.url(path).toString());
        waitFor(() -> view.getImageDrawableInner() != null);
    }

    @Test
    public void leavingTheWindowRecyclesAndComingBackReloads() throws Exception {
        load("/a.png");
        // Detaching recycles at once, with no looper run needed.
        group.removeView(view);
        assertNull(view.getImageDrawableInner());
        group.addView(view);
        // The reload is asynchronous and must bring back a bitmap, not just any drawable.
        waitFor(() -> view.getImageDrawableInner() instanceof BitmapDrawable);
    }

    @Test
    public void bigPictureIsRecycledOverTheThresholdAndRecovered() throws Exception {
        load("/big.png");
        // The byte size of the bitmap as decoded for this view, which is the figure the threshold
        // is compared against.
        int bytes = ((BitmapDrawable) view.getImageDrawableInner()).getBitmap().getByteCount();
        // the base size is 77760 bytes for a screen under 777600 pixels, times the multiplier
        BigPicRecycler.recycleBigPicIfNeed(group, bytes / 77760 + 1);
        // A multiplier one above bytes / 77760 puts the threshold above the bitmap's size, so the
        // bitmap is kept. The floor value puts the threshold at or below that size, so the bitmap
        // is dropped. If the bitmap were 360000 bytes, multipliers 5 and 4 would give thresholds
        // of 388800 and 311040.
        assertNotNull(view.getImageDrawableInner());
        BigPicRecycler.recycleBigPicIfNeed(group, bytes / 77760);
        assertNull(view.getImageDrawableInner());
        // Recovery reloads asynchronously, so it is awaited.
        BigPicRecycler.recoveryBigPicIfNeed(group);
        waitFor(() -> view.getImageDrawableInner() != null);
    }

    @Test
    public void bigPictureIsRecoveredWithTheSwitchOff() throws Exception {
        load("/big.png");
        // With these switch values, the one-argument recycle clears the image.
        ImageLoader.updateSwitchs(false, true, true, 1);
        try {
            BigPicRecycler.recycleBigPicIfNeed(group);
            assertNull(view.getImageDrawableInner());
            // Recovery still restores the image after the third switch is turned off.
            ImageLoader.updateSwitchs(false, true, false, 1);
            BigPicRecycler.recoveryBigPicIfNeed(group);
            waitFor(() -> view.getImageDrawableInner() != null);
        } finally {
            // Puts back (false, true, true, 5) even if an assertion fails, because ImageLoader
            // keeps the switches across tests.
            ImageLoader.updateSwitchs(false, true, true, 5);
        }
    }

    @Test
    public void gifPausesUnderAPausedGroupAndRestarts() throws Exception {
        load("/a.gif");
        final GifDrawable gif = (GifDrawable) view.getImageDrawableInner();
        // A GIF only counts as paused if it was running first.
        waitFor(gif::isRunning);
        GifHandler.stopGif(group);
        gif.invalidateSelf(); // what the next frame does
        assertFalse(gif.isRunning());
        GifHandler.restartGif(group);
        // restartGif starts the GIF again at once, without a looper run.
        assertTrue(gif.isRunning());
    }

    @Test
    public void recycleRules() throws Exception {
        load("/a.png");
        // hidden by an ancestor: recycled; shown again: reloaded
        group.setVisibility(View.INVISIBLE);
        assertNull(view.getImageDrawableInner());
        group.setVisibility(View.VISIBLE);
        waitFor(() -> view.getImageDrawableInner() != null);
        // a view that opts out keeps its image off the window
        keepOffWindow = true;
        // Saved so the test can check that the very same instance stays after detaching.
        Drawable shown = view.getImageDrawableInner();
        group.removeView(view);
        assertSame(shown, view.getImageDrawableInner());
        group.addView(view);
        keepOffWindow = false;
        // an image emptied by the caller is not brought back
        view.setImageDrawable(null);
        group.removeView(view);
        group.addView(view);
        // Twenty rounds of about 10 ms give any reload a chance to happen. An absence cannot be
        // waited for the way waitFor waits for a drawable.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(view.getImageDrawableInner());
    }
}
