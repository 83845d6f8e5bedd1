/*
 * Runs Glide's ByteBuffer bitmap decoder on the WebpDownsampler's Downsampler, narrowing only
 * handles.
 */
package com.yy.base.imageloader.webpanim.decoder;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bitmap.ByteBufferBitmapDecoder;

import java.nio.ByteBuffer;

/** Decodes a static WebP from a ByteBuffer into a Bitmap. */
public class ByteBufferBitmapWebpDecoder extends ByteBufferBitmapDecoder {
    private final WebpDownsampler webpDownsampler;

    public ByteBufferBitmapWebpDecoder(WebpDownsampler webpDownsampler) {
        super(webpDownsampler.downsampler);
        this.webpDownsampler = webpDownsampler;
    }

    @Override
    public boolean handles(@NonNull ByteBuffer source, @NonNull Options options) {
        // Animated WebP fails this check and is left to the animated decoders.
        return webpDownsampler.handles(source);
    }
}
