/*
 * Serves the stream and ByteBuffer first-frame decoders. handles asks WebpImage for the container
 * type. decode parses the whole image, picks a scale, and renders frame 0 onto a pooled ARGB_8888
 * bitmap of the scaled size.
 */
package com.yy.base.imageloader.webpanim.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Decodes the first frame of an animated WebP into a Bitmap, downsampled to the requested size. */
public class AnimatedWebpBitmapDecoder {
    private final ArrayPool arrayPool;
    private final BitmapPool bitmapPool;

    public AnimatedWebpBitmapDecoder(ArrayPool arrayPool, BitmapPool bitmapPool) {
        this.arrayPool = arrayPool;
        this.bitmapPool = bitmapPool;
    }

    public boolean handles(InputStream source) {
        return WebpImage.type(source, arrayPool) == WebpImage.ANIMATED;
    }

    public boolean handles(ByteBuffer source) {
        return WebpImage.type(source) == WebpImage.ANIMATED;
    }

    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options)
            throws IOException {
        // The whole stream is read into memory before parsing.
        return decode(ByteBufferUtil.fromStream(source), width, height, options);
    }

    public Resource<Bitmap> decode(ByteBuffer source, int width, int height, Options options)
            throws IOException {
        WebpImage image = new WebpImage(source);
        float scale = image.scale(width, height, options);
        // The floor of 1 stops a small scale from asking for a zero-sized bitmap: width 3 at scale
        // 0.1 rounds to 0, then becomes 1.
        Bitmap bitmap = bitmapPool.get(Math.max(1, Math.round(image.width * scale)),
                Math.max(1, Math.round(image.height * scale)), Bitmap.Config.ARGB_8888);
        image.render(new Canvas(bitmap), 0, scale);
        // The resource puts the bitmap back into bitmapPool when Glide recycles it.
        return BitmapResource.obtain(bitmap, bitmapPool);
    }
}
