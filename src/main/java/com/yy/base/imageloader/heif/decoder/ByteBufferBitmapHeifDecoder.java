package com.yy.base.imageloader.heif.decoder;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.ByteBufferBitmapDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Decodes a HEIF image from a ByteBuffer into a Bitmap. */
public class ByteBufferBitmapHeifDecoder extends ByteBufferBitmapDecoder {
    private final HeifDownsampler heifDownsampler;

    public ByteBufferBitmapHeifDecoder(HeifDownsampler heifDownsampler) {
        super(heifDownsampler.downsampler);
        this.heifDownsampler = heifDownsampler;
    }

    @Override
    public boolean handles(@NonNull ByteBuffer source, @NonNull Options options) {
        return heifDownsampler.handles(source);
    }

    /** Fails, rather than giving way to the next decoder, where the platform cannot decode HEIF. */
    @Override
    public Resource<Bitmap> decode(@NonNull ByteBuffer source, int width, int height,
                                   @NonNull Options options) throws IOException {
        return HeifDownsampler.check(super.decode(source, width, height, options));
    }
}
