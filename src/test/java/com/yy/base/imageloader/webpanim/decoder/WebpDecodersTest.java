/*
 * Tests the WebP and HEIF decoders against images built in memory. compress writes single-frame
 * files through Bitmap.compress. animatedWebp assembles a RIFF container by hand from VP8X, ANIM
 * and three ANMF chunks, whose payloads are cut out of single-frame WebP files. One test asks each
 * decoder's handles method about seven files, and each decoder must accept only its own kind. The
 * other tests decode through ByteBufferWebpDecoder and the still and first-frame decoders, then
 * read back sizes and centre colours. attach posts frame updates to the main looper, so
 * Robolectric's idleFor moves the animation by whole frames, and near compares lossy output with a
 * tolerance.
 */
package com.yy.base.imageloader.webpanim.decoder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.ByteBufferUtil;
import com.yy.base.imageloader.heif.decoder.HeifDownsampler;
import com.yy.base.imageloader.heif.decoder.StreamBitmapHeifDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebpDecodersTest {
    /**
     * These are the frame colours. HALF_BLUE has alpha 0x80, so drawing it over the previous frame
     * tests blending.
     */
    private static final int RED = Color.RED, GREEN = Color.GREEN, HALF_BLUE = 0x800000FF;
    /**
     * A BitmapPoolAdapter keeps nothing, so decoders always get fresh bitmaps. The same pools and
     * parsers serve every decoder below.
     */
    private final BitmapPool bitmapPool = new BitmapPoolAdapter();
    private final ArrayPool arrayPool = new LruArrayPool();
    private final List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
    /**
     * Default display metrics, passed to the downsamplers.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();

    // ---- test images ----

    public static byte[] compress(int width, int height, int color, Bitmap.CompressFormat format) {
        // Fills a bitmap with one colour and encodes it at quality 90. For the WebP formats, the
        // result is a complete single-frame RIFF file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String tag, byte[] payload) {
        // Writes a RIFF chunk: a four-character tag, then the payload length as a 32-bit
        // little-endian int, then the payload, then one zero byte if the length is odd. The size
        // field leaves the pad byte out, so a 5-byte payload takes 8 + 5 + 1 bytes. The tag must
        // be four ASCII characters, or the 8-byte header overflows.
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        head.put(tag.getBytes()).putInt(payload.length);
        out.write(head.array(), 0, 8);
        out.write(payload, 0, payload.length);
        if ((payload.length & 1) != 0) {
            out.write(0);
        }
    }

    private static byte[] le(int... values) { // 3-byte little-endian fields
        // Each value takes three bytes, lowest byte first, and a value above 0xFFFFFF loses its
        // top byte. For example, le(0x010203) gives 03 02 01.
        byte[] out = new byte[values.length * 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (values[i / 3] >> (8 * (i % 3)));
        }
        return out;
    }

    /** An animated WebP of full-size frames, 100 ms each: red, green (lossless), half-blue (lossy, ALPH). */
    public static byte[] animatedWebp(int width, int height, int loops) {
        // All chunks after the RIFF header are gathered here first, because the RIFF size field
        // must cover all of them.
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        byte[] vp8x = new byte[10];
        vp8x[0] = 0x12; // animation, alpha
        // Canvas width and height are stored minus one, as 24-bit fields at offset 4, after the
        // flags byte and three reserved bytes.
        System.arraycopy(le(width - 1, height - 1), 0, vp8x, 4, 6);
        chunk(chunks, "VP8X", vp8x);
        // ANIM holds a 4-byte background colour and a 16-bit loop count. Only the count's low byte
        // is set, and 0 means repeat forever.
        chunk(chunks, "ANIM", new byte[]{0, 0, 0, 0, (byte) loops, 0});
        int[] colors = {RED, GREEN, HALF_BLUE};
        for (int color : colors) {
            // The red and green frames are lossless. The half-blue frame is lossy, which with
            // alpha yields a separate ALPH chunk.
            byte[] file = compress(width, height, color, color == HALF_BLUE
                    ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP_LOSSLESS);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // The frame header is five 24-bit fields making 15 bytes: X and Y offsets (0, 0),
            // width and height minus one, and a 100 ms duration.
            frame.write(le(0, 0, width - 1, height - 1, 100), 0, 15);
            frame.write(0); // blend, no dispose
            ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            // Walks the single-frame file's chunks from offset 12, which is past the RIFF header
            // and the WEBP tag. Each step skips the 8-byte header, the payload and its pad byte.
            for (int pos = 12, size; pos < file.length; pos += 8 + size + (size & 1)) {
                size = in.getInt(pos + 4);
                if (new String(file, pos, 4).matches("ALPH|VP8 |VP8L")) { // not VP8X, ICCP
                    // Math.min keeps the copy inside the array when the file lacks the final
                    // chunk's pad byte.
                    frame.write(file, pos, Math.min(8 + size + (size & 1), file.length - pos));
                }
            }
            chunk(chunks, "ANMF", frame.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The RIFF payload is the WEBP tag followed by all chunks, so its size field is 4 plus
        // their length.
        chunk(out, "RIFF", concat("WEBP".getBytes(), chunks.toByteArray()));
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] heif() throws Exception {
        // Reads a small HEIF image from the test classpath into a byte array.
        try (InputStream in = WebpDecodersTest.class.getResourceAsStream("/tiny.heic")) {
            return ByteBufferUtil.toBytes(ByteBufferUtil.fromStream(in));
        }
    }

    private static int centerColor(Drawable drawable) {
        // Draws the drawable at its intrinsic size onto a fresh bitmap and returns the middle
        // pixel. So a 16x16 frame is sampled at (8, 8).
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The main looper runs the drawable's frame updates, as a view does. */
    private static void attach(Drawable d) {
        Handler handler = new Handler(getMainLooper());
        // Each frame update is posted with the drawable as its token, so unscheduling removes only
        // that drawable's runnable. Invalidation is ignored because the tests draw frames
        // themselves through centerColor.
        d.setCallback(new Drawable.Callback() {
            @Override public void invalidateDrawable(Drawable who) { }
            @Override public void scheduleDrawable(Drawable who, Runnable what, long when) {
                handler.postAtTime(what, who, when);
            }
            @Override public void unscheduleDrawable(Drawable who, Runnable what) {
                handler.removeCallbacks(what, who);
            }
        });
    }

    private static boolean near(int expected, int actual) {
        // Alpha is ignored, and each of red, green and blue may differ by up to 23, which leaves
        // room for lossy coding.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    // ---- rules ----

    @Test
    public void eachDecoderHandlesOnlyItsFormat() throws Exception {
        // A 28-byte (0x1c) ISO box with the ftyp brand avif and heic among its compatible brands.
        // Every decoder must reject it, HEIF included.
        byte[] avif = {0, 0, 0, 0x1c, 'f', 't', 'y', 'p', 'a', 'v', 'i', 'f', 0, 0, 0, 0,
                'm', 'i', 'f', '1', 'h', 'e', 'i', 'c', 'm', 'i', 'a', 'f'};
        byte[][] files = {
                compress(8, 8, RED, Bitmap.CompressFormat.WEBP_LOSSY),
                compress(8, 8, HALF_BLUE, Bitmap.CompressFormat.WEBP_LOSSY), // VP8X, no animation
                compress(8, 8, RED, Bitmap.CompressFormat.WEBP_LOSSLESS),
                animatedWebp(8, 8, 0),
                heif(),
                avif,
                compress(8, 8, RED, Bitmap.CompressFormat.PNG)};
        // One letter per file: S for the still WebP decoders, A for the animated and first-frame
        // decoders, H for HEIF, and a dot for none.
        String expected = "SSSAH..";
        WebpDownsampler webp = new WebpDownsampler(parsers, metrics, bitmapPool, arrayPool);
        StreamBitmapWebpDecoder staticStream = new StreamBitmapWebpDecoder(webp, arrayPool);
        ByteBufferBitmapWebpDecoder staticBuffer = new ByteBufferBitmapWebpDecoder(webp);
        ByteBufferWebpDecoder animBuffer = new ByteBufferWebpDecoder(null, arrayPool, bitmapPool);
        StreamWebpDecoder animStream = new StreamWebpDecoder(animBuffer, arrayPool);
        AnimatedWebpBitmapDecoder firstFrame = new AnimatedWebpBitmapDecoder(arrayPool, bitmapPool);
        StreamBitmapHeifDecoder heif = new StreamBitmapHeifDecoder(
                new HeifDownsampler(parsers, metrics, bitmapPool, arrayPool));
        Options options = new Options();
        for (int i = 0; i < files.length; i++) {
            char kind = expected.charAt(i);
            // One stream serves all of a file's stream checks, so each handles call must leave it
            // at its start. The last assertion confirms this by reading the first byte.
            ByteArrayInputStream in = new ByteArrayInputStream(files[i]);
            ByteBuffer buffer = ByteBuffer.wrap(files[i]);
            assertEquals("file " + i, kind == 'S', staticStream.handles(in, options));
            assertEquals("file " + i, kind == 'S', staticBuffer.handles(buffer, options));
            assertEquals("file " + i, kind == 'A', animStream.handles(in, options));
            assertEquals("file " + i, kind == 'A', animBuffer.handles(buffer, options));
            assertEquals("file " + i, kind == 'A', firstFrame.handles(in));
            assertEquals("file " + i, kind == 'H', heif.handles(in, options));
            assertEquals("stream reset", files[i][0], (byte) in.read());
        }
    }

    @Test
    public void decodersDownsampleToTheRequestedSize() throws Exception {
        byte[] anim = animatedWebp(200, 100, 0);
        ByteBufferWebpDecoder decoder = new ByteBufferWebpDecoder(null, arrayPool, bitmapPool);
        Options fit = new Options().set(DownsampleStrategy.OPTION, DownsampleStrategy.FIT_CENTER);
        // The default CENTER_OUTSIDE strategy scales by the larger ratio and never scales up. For
        // 50x50 on 200x100 it takes max(0.25, 0.5) = 0.5, giving 100x50. Both 400x400 and
        // SIZE_ORIGINAL keep 200x100.
        int[][] cases = { // target width, height, expected width, height (CENTER_OUTSIDE by default)
                {50, 50, 100, 50}, {400, 400, 200, 100}, {Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL, 200, 100}};
        for (int[] c : cases) {
            Drawable d = decoder.decode(ByteBuffer.wrap(anim), c[0], c[1], new Options()).get();
            assertEquals(c[2], d.getIntrinsicWidth());
            assertEquals(c[3], d.getIntrinsicHeight());
            // A fresh drawable draws the first frame, which is red.
            assertTrue(near(RED, centerColor(d)));
        }
        // FIT_CENTER takes the smaller ratio, min(0.25, 0.5) = 0.25, so 200x100 becomes 50x25.
        assertEquals(50, decoder.decode(ByteBuffer.wrap(anim), 50, 50, fit).get().getIntrinsicWidth());
        Bitmap first = new AnimatedWebpBitmapDecoder(arrayPool, bitmapPool)
                .decode(new ByteArrayInputStream(anim), 50, 50, fit).get();
        assertEquals(50, first.getWidth());
        assertEquals(25, first.getHeight());
        // (25, 12) is the centre of the 50x25 first frame.
        assertTrue(near(RED, first.getPixel(25, 12)));
        // The still decoder follows the same FIT_CENTER rule for a single-frame lossy file.
        Bitmap still = new StreamBitmapWebpDecoder(new WebpDownsampler(parsers, metrics, bitmapPool, arrayPool), arrayPool)
                .decode(new ByteArrayInputStream(compress(200, 100, GREEN, Bitmap.CompressFormat.WEBP_LOSSY)), 50, 50, fit).get();
        assertEquals(50, still.getWidth());
        assertTrue(near(GREEN, still.getPixel(25, 12)));
    }

    @Test
    public void drawablePlaysStopsWhenHiddenAndRestarts() throws Exception {
        WebpDrawable d = new ByteBufferWebpDecoder(null, arrayPool, bitmapPool)
                .decode(ByteBuffer.wrap(animatedWebp(16, 16, 0)), 16, 16, new Options()).get();
        attach(d);
        // Nothing advances until the main looper is idled, so the first frame can be read right
        // after start.
        d.start();
        assertTrue(d.isRunning());
        assertTrue(near(RED, centerColor(d)));
        // Idling for one 100 ms frame duration moves the animation to the second frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(near(GREEN, centerColor(d)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        int blended = centerColor(d); // half blue over green
        // Both channels above 90 show that the green frame is still under the half-transparent
        // blue.
        assertTrue(Integer.toHexString(blended), Color.blue(blended) > 90 && Color.green(blended) > 90);
        // Hiding stops playback, and 500 ms of idling must leave the shown frame unchanged.
        d.setVisible(false, false);
        assertFalse(d.isRunning());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(blended, centerColor(d));
        // Becoming visible with restart set to true starts again from the red first frame.
        d.setVisible(true, true);
        assertTrue(d.isRunning());
        assertTrue(near(RED, centerColor(d)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(near(GREEN, centerColor(d)));
    }

    @Test
    public void animationStopsAfterItsLoopsAndEncodesForTheDiskCache() throws Exception {
        // A loop count of 1 plays the three frames once, 300 ms in all, which is well within the
        // 1000 ms idled below.
        byte[] anim = animatedWebp(16, 16, 1);
        ByteBufferWebpDecoder decoder = new ByteBufferWebpDecoder(null, arrayPool, bitmapPool);
        Resource<WebpDrawable> resource = decoder.decode(ByteBuffer.wrap(anim), 16, 16, new Options());
        WebpDrawable d = resource.get();
        attach(d);
        d.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(d.isRunning());
        assertTrue(Color.blue(centerColor(d)) > 90); // stays on the last frame

        File file = File.createTempFile("webp", ".cache");
        // The cached file must equal the built animation byte for byte, and decoding it again must
        // give a red first frame.
        assertTrue(new WebpDrawableEncoder().encode(resource, file, new Options()));
        assertArrayEquals(anim, ByteBufferUtil.toBytes(ByteBufferUtil.fromFile(file)));
        assertTrue(near(RED, centerColor(decoder.decode(ByteBufferUtil.fromFile(file), 16, 16, new Options()).get())));
    }
}
