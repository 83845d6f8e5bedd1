/*
 * Turns an animated WebP buffer into a WebpDrawable resource. decode parses the image, picks a
 * scale, and takes one pooled ARGB_8888 bitmap of the scaled size for the drawable. It wraps them
 * in a DrawableResource whose size and recycle account for that bitmap.
 */
package com.yy.base.imageloader.webpanim.decoder;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Decodes an animated WebP into a WebpDrawable whose frames are downsampled to the requested size. */
public class ByteBufferWebpDecoder implements ResourceDecoder<ByteBuffer, WebpDrawable> {
    private final BitmapPool bitmapPool;

    public ByteBufferWebpDecoder(Context context, ArrayPool arrayPool, BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(@NonNull ByteBuffer source, @NonNull Options options) {
        // Static WebP is refused here and left to the bitmap decoders.
        return WebpImage.type(source) == WebpImage.ANIMATED;
    }

    @Override
    public Resource<WebpDrawable> decode(@NonNull ByteBuffer source, int width, int height,
                                         @NonNull Options options) throws IOException {
        WebpImage image = new WebpImage(source);
        float scale = image.scale(width, height, options);
        // The floor of 1 keeps a tiny scale from asking the pool for a zero-sized bitmap.
        Bitmap bitmap = bitmapPool.get(Math.max(1, Math.round(image.width * scale)),
                Math.max(1, Math.round(image.height * scale)), Bitmap.Config.ARGB_8888);
        return new DrawableResource<WebpDrawable>(new WebpDrawable(image, scale, bitmap)) {
            @NonNull
            @Override
            public Class<WebpDrawable> getResourceClass() {
                return WebpDrawable.class;
            }

            @Override
            public int getSize() {
                // Counts both the frame bitmap and the encoded buffer the drawable keeps. A
                // 100x100 ARGB_8888 frame adds 40000 bytes to the buffer's limit.
                return Util.getBitmapByteSize(drawable.getBitmap()) + drawable.getBuffer().limit();
            }

            @Override
            public void recycle() {
                // The animation is stopped before its bitmap returns to the pool, where it may be
                // handed out again.
                drawable.stop();
                bitmapPool.put(drawable.getBitmap());
            }
        };
    }
}
