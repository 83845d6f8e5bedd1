/*
 * Adapts AnimatedWebpBitmapDecoder to Glide's ResourceDecoder for InputStream sources, passing
 * handles and decode straight through.
 */
package com.yy.base.imageloader.webpanim.decoder;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.InputStream;

/** The first frame of an animated WebP from an InputStream, as a Bitmap. */
public class StreamAnimatedBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final AnimatedWebpBitmapDecoder decoder;

    public StreamAnimatedBitmapDecoder(AnimatedWebpBitmapDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options) {
        // The type is read from the stream with the help of the shared array pool.
        return decoder.handles(source);
    }

    @Override
    public Resource<Bitmap> decode(@NonNull InputStream source, int width, int height,
                                   @NonNull Options options) throws IOException {
        // decode loads the whole stream into a ByteBuffer before parsing it.
        return decoder.decode(source, width, height, options);
    }
}
