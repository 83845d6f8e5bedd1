/*
 * Runs Glide's stream bitmap decoder on the WebpDownsampler's Downsampler, with handles narrowed
 * to static WebP.
 */
package com.yy.base.imageloader.webpanim.decoder;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

import java.io.InputStream;

/** Decodes a static WebP from an InputStream into a Bitmap. */
public class StreamBitmapWebpDecoder extends StreamBitmapDecoder {
    private final WebpDownsampler webpDownsampler;

    public StreamBitmapWebpDecoder(WebpDownsampler webpDownsampler, ArrayPool arrayPool) {
        super(webpDownsampler.downsampler, arrayPool);
        this.webpDownsampler = webpDownsampler;
    }

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options) {
        // Animated WebP fails this check and is left to the animated decoders.
        return webpDownsampler.handles(source);
    }
}
