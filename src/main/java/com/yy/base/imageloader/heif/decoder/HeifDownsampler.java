package com.yy.base.imageloader.heif.decoder;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.yy.base.imageloader.webpanim.decoder.WebpDownsampler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Glide's Downsampler limited to HEIF images (an ISO BMFF "ftyp" box naming a HEVC brand); the
 * platform decodes them (BitmapFactory, Android 8.1+), sampled to the requested size.
 */
public class HeifDownsampler {
    private static final List<String> BRANDS =
            Arrays.asList("heic", "heix", "hevc", "hevx", "heim", "heis", "hevm", "hevs");
    final Downsampler downsampler;
    final ArrayPool arrayPool;

    public HeifDownsampler(List<ImageHeaderParser> parsers, DisplayMetrics displayMetrics,
                           BitmapPool bitmapPool, ArrayPool arrayPool) {
        this.downsampler = new Downsampler(parsers, displayMetrics, bitmapPool, arrayPool);
        this.arrayPool = arrayPool;
    }

    public boolean handles(InputStream is) {
        byte[] header = arrayPool.get(64, byte[].class);
        try {
            return isHeif(ByteBuffer.wrap(header, 0, WebpDownsampler.peek(is, header, 64)));
        } finally {
            arrayPool.put(header);
        }
    }

    public boolean handles(ByteBuffer buffer) {
        return isHeif(buffer);
    }

    static Resource<Bitmap> check(Resource<Bitmap> decoded) throws IOException {
        if (decoded == null) {
            throw new IOException("HEIF image not decoded: the platform has no HEIF decoder");
        }
        return decoded;
    }

    /** The major or a compatible brand of the ftyp box is a HEVC one, and none is AVIF. */
    private static boolean isHeif(ByteBuffer header) {
        ByteBuffer b = header.slice();
        if (b.limit() < 12 || b.getInt(4) != 0x66747970 /* ftyp */) {
            return false;
        }
        boolean heif = false;
        int end = Math.min(b.getInt(0), b.limit() - 3);
        for (int pos = 8; pos < end; pos += pos == 8 ? 8 : 4) {
            String brand = new String(new byte[]{b.get(pos), b.get(pos + 1), b.get(pos + 2), b.get(pos + 3)});
            if (brand.startsWith("avi")) {
                return false;
            }
            heif |= BRANDS.contains(brand);
        }
        return heif;
    }
}
