/*
 * Parses a WebP RIFF container held in memory. type() sniffs a header to classify the file. The
 * constructor walks the chunks of an animated file and keeps the canvas size, the loop count and
 * one Frame per ANMF chunk with its placement, timing and byte range in buffer. render composes
 * frames onto the caller's canvas: it applies the previous frame's dispose, wraps the current
 * frame's chunks as a standalone WebP with frameFile, decodes it with BitmapFactory and draws it
 * scaled. Frames must be rendered in order from 0, because each one builds on what the canvas
 * already holds.
 */
package com.yy.base.imageloader.webpanim.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The RIFF container of a WebP file: tells static from animated WebP and composes the frames of an
 * animated one (ANIM/ANMF chunks); BitmapFactory decodes the pixels of each frame.
 */
final class WebpImage {
    static final int NONE = 0, STATIC = 1, ANIMATED = 2;
    /**
     * Chunk tags as little-endian ints, so they compare directly with getInt on a little-endian
     * buffer.
     */
    private static final int RIFF = fourCc("RIFF"), WEBP = fourCc("WEBP"), VP8X = fourCc("VP8X"),
            ANIM = fourCc("ANIM"), ANMF = fourCc("ANMF"), ALPH = fourCc("ALPH");
    private static final int FLAG_ANIMATION = 0x02, FLAG_ALPHA = 0x10;

    final ByteBuffer buffer;
    final int width, height, loopCount;
    final List<Frame> frames = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint clear = new Paint();

    static final class Frame {
        /**
         * Position and size are in canvas pixels, and offset and length locate the frame data in
         * buffer. When blend is false the area is cleared before drawing; when dispose is true it
         * is cleared before the next frame.
         */
        int x, y, width, height, duration, offset, length;
        boolean blend, dispose, alpha;
    }

    private static int fourCc(String s) {
        // The first char goes into the low byte, which matches how a little-endian getInt reads
        // four ASCII bytes.
        return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
    }

    private static int u24(ByteBuffer b, int pos) {
        // Unsigned 24-bit little-endian value, the field width that VP8X and ANMF use.
        return (b.get(pos) & 0xff) | (b.get(pos + 1) & 0xff) << 8 | (b.get(pos + 2) & 0xff) << 16;
    }

    /** Format of a file from its first 21 bytes: RIFF/WEBP, then VP8X with the animation flag. */
    static int type(ByteBuffer header) {
        // After slice(), index 0 is the header's position. Sixteen bytes are needed to read the
        // RIFF and WEBP tags and the first chunk tag.
        ByteBuffer b = header.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (b.limit() < 16 || b.getInt(0) != RIFF || b.getInt(8) != WEBP) {
            return NONE;
        }
        // The animation flag is the byte at offset 20, so a short header or a first chunk other
        // than VP8X counts as static.
        return b.getInt(12) == VP8X && b.limit() > 20 && (b.get(20) & FLAG_ANIMATION) != 0
                ? ANIMATED : STATIC;
    }

    static int type(InputStream is, ArrayPool arrayPool) {
        // Pooled array; the wrapped length is the count peek returns, so a short stream gives a
        // short header.
        byte[] header = arrayPool.get(32, byte[].class);
        try {
            return type(ByteBuffer.wrap(header, 0, WebpDownsampler.peek(is, header, 32)));
        } finally {
            // Returned in finally so the pool gets the array back even if peek throws.
            arrayPool.put(header);
        }
    }

    WebpImage(ByteBuffer data) throws IOException {
        // After slice(), position 0 is the data's current position; every frame offset counts from
        // there.
        buffer = data.slice();
        ByteBuffer b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (type(b) != ANIMATED) {
            throw new IOException("Not an animated WebP");
        }
        int w = 0, h = 0, loops = 0;
        // Chunks start after the 12-byte RIFF header, each with an 8-byte tag and size. A negative
        // or overrunning size ends the walk and keeps whatever was already parsed.
        for (int pos = 12; pos + 8 <= b.limit(); ) {
            int tag = b.getInt(pos), size = b.getInt(pos + 4), body = pos + 8;
            if (size < 0 || body + size > b.limit()) {
                break;
            }
            if (tag == VP8X) {
                // VP8X stores canvas width-1 and height-1 as 24-bit values after 4 flag bytes; a
                // stored 399 gives 400.
                w = 1 + u24(b, body + 4);
                h = 1 + u24(b, body + 7);
            } else if (tag == ANIM) {
                // Unsigned 16-bit value read after 4 bytes; 0 makes WebpDrawable.run play forever.
                loops = b.getShort(body + 4) & 0xffff;
            } else if (tag == ANMF && size > 24) {
                Frame f = new Frame();
                // Offsets are stored halved, so a stored 5 means x = 10.
                f.x = 2 * u24(b, body);
                f.y = 2 * u24(b, body + 3);
                f.width = 1 + u24(b, body + 6);
                f.height = 1 + u24(b, body + 9);
                int duration = u24(b, body + 12);
                // Durations of 10 ms or less play as 100 ms.
                f.duration = duration <= 10 ? 100 : duration;
                // Bit 1 set means do not blend; bit 0 set means dispose the area.
                f.blend = (b.get(body + 15) & 0x02) == 0;
                f.dispose = (b.get(body + 15) & 0x01) != 0;
                // Frame data follows the 16-byte ANMF header. If it starts with ALPH, frameFile
                // has to add a VP8X header.
                f.offset = body + 16;
                f.length = size - 16;
                f.alpha = b.getInt(f.offset) == ALPH;
                frames.add(f);
            }
            // Chunks are padded to an even size; a 13-byte body advances the position by 8 + 13 +
            // 1.
            pos = body + size + (size & 1);
        }
        // Without VP8X or at least one valid ANMF the file cannot be shown.
        if (w <= 0 || h <= 0 || frames.isEmpty()) {
            throw new IOException("Animated WebP without frames");
        }
        width = w;
        height = h;
        loopCount = loops;
        // CLEAR mode makes drawRect with this paint erase to transparent.
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Scale (at most 1) that the request's DownsampleStrategy gives for the target size. */
    float scale(int targetWidth, int targetHeight, Options options) {
        if (targetWidth == Target.SIZE_ORIGINAL || targetHeight == Target.SIZE_ORIGINAL) {
            return 1f;
        }
        DownsampleStrategy strategy = options.get(DownsampleStrategy.OPTION);
        // Capped at 1 so the animation is never upscaled.
        return Math.min(1f, strategy.getScaleFactor(width, height, targetWidth, targetHeight));
    }

    /** Draws frame {@code index} onto a canvas that holds frame index - 1 (or is clear for 0). */
    void render(Canvas canvas, int index, float scale) throws IOException {
        // Frame 0 starts on a cleared canvas. Later frames assume the canvas holds the previous
        // frame, so skipped or repeated indices compose wrongly.
        if (index == 0) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            Frame prev = frames.get(index - 1);
            if (prev.dispose) {
                canvas.drawRect(rect(prev, scale), clear);
            }
        }
        Frame f = frames.get(index);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Picks the largest power of two not above 1/scale. With scale 0.3, 1/0.3 ≈ 3.33 gives 2,
        // and scale 1 keeps 1; drawBitmap then scales the rest of the way.
        while (opts.inSampleSize * 2 <= 1 / scale) {
            opts.inSampleSize *= 2;
        }
        byte[] bytes = frameFile(f);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (bitmap == null) {
            throw new IOException("Cannot decode frame " + index);
        }
        RectF dst = rect(f, scale);
        // A frame that does not blend replaces its area, so that area is cleared first.
        if (!f.blend) {
            canvas.drawRect(dst, clear);
        }
        canvas.drawBitmap(bitmap, null, dst, paint);
        // The decoded frame is freed right away; only the canvas keeps its pixels.
        bitmap.recycle();
    }

    private static RectF rect(Frame f, float scale) {
        // At x 10, width 40 and scale 0.5 this gives left 5 and right 25.
        return new RectF(f.x * scale, f.y * scale, (f.x + f.width) * scale, (f.y + f.height) * scale);
    }

    /** A frame's ALPH/VP8/VP8L chunks as a WebP file of their own. */
    private byte[] frameFile(Frame f) {
        // An ALPH chunk needs an extended header: 18 bytes for the VP8X tag, its size and its
        // 10-byte body.
        int extended = f.alpha ? 18 : 0;
        ByteBuffer out = ByteBuffer.allocate(12 + extended + f.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the first 8 bytes: WEBP, the optional VP8X and the
        // frame chunks.
        out.putInt(RIFF).putInt(4 + extended + f.length).putInt(WEBP);
        if (f.alpha) {
            // The flags int plus 3 bytes each of width-1 and height-1 fill the 10-byte VP8X body.
            out.putInt(VP8X).putInt(10).putInt(FLAG_ALPHA);
            out.put((byte) (f.width - 1)).put((byte) ((f.width - 1) >> 8)).put((byte) ((f.width - 1) >> 16));
            out.put((byte) (f.height - 1)).put((byte) ((f.height - 1) >> 8)).put((byte) ((f.height - 1) >> 16));
        }
        // Uses a duplicate so narrowing position and limit leaves the held buffer untouched.
        ByteBuffer src = buffer.duplicate();
        src.position(f.offset);
        src.limit(f.offset + f.length);
        out.put(src);
        return out.array();
    }
}
