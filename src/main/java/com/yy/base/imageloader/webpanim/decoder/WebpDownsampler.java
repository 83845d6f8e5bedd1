package com.yy.base.imageloader.webpanim.decoder;

import android.util.DisplayMetrics;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Glide's Downsampler limited to static WebP: the decoders built on it handle nothing else, and it
 * decodes with BitmapFactory, sampled to the requested size.
 */
public class WebpDownsampler {
    final Downsampler downsampler;
    final ArrayPool arrayPool;

    public WebpDownsampler(List<ImageHeaderParser> parsers, DisplayMetrics displayMetrics,
                           BitmapPool bitmapPool, ArrayPool arrayPool) {
        this.downsampler = new Downsampler(parsers, displayMetrics, bitmapPool, arrayPool);
        this.arrayPool = arrayPool;
    }

    public boolean handles(InputStream is) {
        return WebpImage.type(is, arrayPool) == WebpImage.STATIC;
    }

    public boolean handles(ByteBuffer buffer) {
        return WebpImage.type(buffer) == WebpImage.STATIC;
    }

    /**
     * Reads up to {@code count} first bytes of a mark-supporting stream into {@code header} and
     * resets the stream.
     *
     * @return the number of bytes read, 0 if the stream cannot be reset
     */
    public static int peek(InputStream is, byte[] header, int count) {
        if (!is.markSupported()) {
            return 0;
        }
        int n = 0;
        try {
            is.mark(count);
            for (int r; n < count && (r = is.read(header, n, count - n)) > 0; ) {
                n += r;
            }
            is.reset();
        } catch (IOException e) {
            return 0;
        }
        return n;
    }
}
