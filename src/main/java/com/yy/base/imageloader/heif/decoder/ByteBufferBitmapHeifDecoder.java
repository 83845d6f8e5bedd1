package com.yy.base.imageloader.heif.decoder;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bitmap.ByteBufferBitmapDecoder;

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
}
