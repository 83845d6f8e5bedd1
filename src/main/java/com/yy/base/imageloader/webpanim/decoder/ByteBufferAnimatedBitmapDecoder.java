/*
 * Adapts AnimatedWebpBitmapDecoder to Glide's ResourceDecoder for ByteBuffer sources, passing
 * handles and decode straight through.
 */
package com.yy.base.imageloader.webpanim.decoder;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The first frame of an animated WebP from a ByteBuffer, as a Bitmap. */
public class ByteBufferAnimatedBitmapDecoder implements ResourceDecoder<ByteBuffer, Bitmap> {
    private final AnimatedWebpBitmapDecoder decoder;

    public ByteBufferAnimatedBitmapDecoder(AnimatedWebpBitmapDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public boolean handles(@NonNull ByteBuffer source, @NonNull Options options) {
        // Only animated WebP is accepted. On false, Glide moves on to its other registered
        // decoders for the buffer.
        return decoder.handles(source);
    }

    @Override
    public Resource<Bitmap> decode(@NonNull ByteBuffer source, int width, int height,
                                   @NonNull Options options) throws IOException {
        return decoder.decode(source, width, height, options);
    }
}
